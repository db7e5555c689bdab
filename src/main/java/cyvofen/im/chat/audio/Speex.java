package cyvofen.im.chat.audio;

/**
 * The Speex codec, handed on to JSpeex (Debian's libjspeex-java), whose whole-file coders
 * JSpeexEnc and JSpeexDec lie in the default package and so are reached by name.
 */
public class Speex {

    /** Encodes a PCM .wav file into an Ogg Speex (.spx) file. */
    public void speexenc(String wavPath, String spxPath) {
        run("JSpeexEnc", wavPath, spxPath);
    }

    /** Decodes an Ogg Speex (.spx) file into a PCM .wav file. */
    public void speexdec(String spxPath, String wavPath) {
        run("JSpeexDec", spxPath, wavPath);
    }

    private void run(String coder, String from, String to) {
        try {
            Class.forName(coder).getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] { "--quiet", from, to });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
