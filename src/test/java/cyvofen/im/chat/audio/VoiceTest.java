/*
 * Tests the voice path on Robolectric shadows. Holding the audio button records from a fake
 * microphone into a .wav in the external cache, and releasing sends it. Short, cancelled and
 * deleted recordings are dropped, MyAudioRecorder can be prepared again after a reset, and tapping
 * voice bubbles starts and stops playback. A downloaded Speex voice is decoded to a wave.
 * plugInTheDevices runs before each test and installs the microphone source and the media info.
 * period() needs the AudioRecord captured by that source, and both touch() and period() idle the
 * main looper so that posted UI work has run before the next assertion.
 */
package cyvofen.im.chat.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyvofen.im.ChatTestBase;
import com.cyvofen.im.IMActivity;
import com.cyvofen.im.R;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.ChatMessage.MessageType;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import host.Host;

/** Recording, sending and playing voice; the decode of a received one. */
public class VoiceTest extends ChatTestBase {

    /** The microphone: a loud square wave. */
    private AudioRecord microphone;

    @Before
    public void plugInTheDevices() {
        // The provider stores each AudioRecord it is given in microphone, for period() to post
        // events to.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Fills 16-bit little-endian samples two bytes at a time. The bound stops
                    // before a lone trailing byte when size is odd.
                    for (int i = offset; i + 1 < offset + size; i += 2) {
                        // With an even offset, a sample starting at a byte index divisible by 4 is
                        // +8000 and the next is -8000, so the sign alternates every sample. For
                        // example, 8000 is written as bytes 0x40, 0x1F.
                        short sample = (short) (i % 4 == 0 ? 8000 : -8000);
                        data[i] = (byte) sample;
                        data[i + 1] = (byte) (sample >> 8);
                    }
                    // Reports the whole request as read on every call, so reading never blocks or
                    // ends.
                    return size;
                }
            };
        });
        // Any source the player opens reports 60 000 ms of duration and no preparation delay. A
        // playback started in a test is therefore still running when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /**
     * Builds a one-off touch event at x 10 and the given y, dispatches it, and runs the main
     * looper's pending work.
     */
    private static void touch(View button, int action, float y) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the device does while recording: a periodic position event per period. */
    private void period() throws Exception {
        // Calls AudioRecord's private static event entry reflectively, with a weak reference to
        // the captured recorder, as the native side would do. Idling afterwards lets the
        // recorder's listener run on the main looper.
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(microphone), 3, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assembles four bytes, lowest first, into an int. The 0xff masks stop negative bytes from
     * sign-extending; for example, 2C 01 00 00 gives 300.
     */
    private static int littleEndianInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    /**
     * Gives the resource id the view's background drawable was created from, so that tests can
     * compare which image it shows.
     */
    private static int image(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Opens a chat with d1 and switches to voice input, where the hold-to-talk button must then be
     * visible.
     */
    private IMActivity voiceInput() {
        IMActivity screen = open(chatWith("d1"));
        screen.findViewById(R.id.chat_voice_change_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chat_input_audio_send_button).getVisibility());
        return screen;
    }

    /**
     * Expects at least one .wav in the external cache directory and takes the first one listed.
     */
    private File recording(IMActivity screen) {
        return new File(screen.getExternalCacheDir().listFiles((dir, name) -> name.endsWith(".wav"))[0].getPath());
    }

    /**
     * A 1.7 s hold is expected to leave a well-formed wave on disk, plus a Speex file beside it.
     * The Speex file is uploaded and its URL becomes the voice message's content.
     */
    @Test
    public void holdingRecordsAWaveAndReleasingSendsItAsSpeex() throws Exception {
        IMActivity screen = voiceInput();
        View button = screen.findViewById(R.id.chat_input_audio_send_button);
        View level = screen.findViewById(R.id.im_chat_record_status_float);
        touch(button, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, level.getVisibility());
        // The sleep makes the recording long enough to send, unlike the immediate release in the
        // too-short case.
        Thread.sleep(1700);
        for (int i = 0; i < 3; i++) {
            period();
        }
        // The loud square wave is expected to drive the level indicator to its fifth image.
        assertEquals(R.drawable.chat_voice_volumn_5, image(level));
        File wav = recording(screen);
        touch(button, MotionEvent.ACTION_UP, 10);
        Host.settle();

        byte[] bytes = Files.readAllBytes(wav.toPath());
        // The wave is expected to have the canonical 44-byte header. The data size sits at offset
        // 40, and the RIFF size at offset 4 equals the file length minus 8, which is 36 plus the
        // data size.
        int data = littleEndianInt(bytes, 40);
        assertEquals(bytes.length - 44, data);
        assertEquals(36 + data, littleEndianInt(bytes, 4));
        assertTrue(data > 0 && data % 3 == 0);

        ChatMessage voice = last(screen);
        assertEquals(MessageType.voice, voice.getType());
        assertEquals(wav.getPath(), voice.getLocalContent());
        // The 1.7 s hold is expected to be recorded as a duration of 1.
        assertEquals(1, voice.getVoiceDuration());
        // The Speex file is expected next to the wave, with the same name and an .spx ending.
        File spx = new File(wav.getPath().replace(".wav", ".spx"));
        assertTrue(spx.length() > 0);
        JsonObject sent = server.messages().get(0);
        assertEquals(voice.getContent(), sent.get("content").getAsString());
        // Fetching the content URL through the proxy is expected to return exactly the .spx bytes,
        // so the upload carried the Speex file rather than the wave.
        assertArrayEquals(Files.readAllBytes(spx.toPath()),
                new URL(sent.get("content").getAsString()).openStream().readAllBytes());
        assertEquals(View.GONE, level.getVisibility());
    }

    /**
     * Three recordings are made and none may reach the list or the server. One is released at
     * once, one is released after sliding up, and one has its file deleted while the button is
     * held.
     */
    @Test
    public void tooShortCancelledOrMissingRecordingsAreNotSent() throws Exception {
        IMActivity screen = voiceInput();
        View button = screen.findViewById(R.id.chat_input_audio_send_button);
        View level = screen.findViewById(R.id.im_chat_record_status_float);
        int listedBefore = listed(screen).size();

        touch(button, MotionEvent.ACTION_DOWN, 10);
        File wav = recording(screen);
        // Releasing without waiting is expected to show the too-short image and delete the wave.
        touch(button, MotionEvent.ACTION_UP, 10);
        assertEquals(R.drawable.chat_record_duration_short, image(level));
        assertFalse(wav.exists());

        touch(button, MotionEvent.ACTION_DOWN, 10);
        wav = recording(screen);
        Thread.sleep(1700);
        // A y of -50 lies above the button's top edge. Moving there shows the cancel image, and
        // releasing there discards the wave.
        touch(button, MotionEvent.ACTION_MOVE, -50);
        assertEquals(R.drawable.chat_record_cancel, image(level));
        touch(button, MotionEvent.ACTION_UP, -50);
        assertFalse(wav.exists());

        touch(button, MotionEvent.ACTION_DOWN, 10);
        Thread.sleep(1700);
        // The wave is deleted while the button is still held. Releasing is then expected to show
        // the not-exist toast instead of sending.
        assertTrue(recording(screen).delete());
        touch(button, MotionEvent.ACTION_UP, 10);
        assertEquals(screen.getString(R.string.im_chat_input_audio_not_exist), ShadowToast.getTextOfLatestToast());

        Host.settle();
        assertEquals(listedBefore, listed(screen).size());
        assertTrue(server.messages().isEmpty());
    }

    @Test
    public void aResetRecorderPreparesAgain() throws Exception {
        // Two prepare and reset rounds on the same instance. The second round only passes if reset
        // leaves the recorder able to reach READY again.
        MyAudioRecorder recorder = MyAudioRecorder.getInstanse(true);
        for (String name : new String[] { "a.wav", "b.wav" }) {
            recorder.setOutputFile(new File(app.getCacheDir(), name).getPath());
            recorder.prepare((status, length) -> { });
            assertEquals(MyAudioRecorder.State.READY, recorder.getState());
            recorder.reset();
        }
    }

    /**
     * Two received voice messages are stored with local paths in the external cache. Playback is
     * driven through the media info provider, which answers for any source. Tapping a bubble is
     * expected to switch it to the first play frame, and tapping it again to restore the still
     * image.
     */
    @Test
    public void tappingAVoiceBubblePlaysItAndTappingAgainStops() {
        for (String name : new String[] { "a.wav", "b.wav" }) {
            ChatMessage m = Host.message("d1", "p1", MessageType.voice, "http://chat.example/files/" + name);
            m.setLocalContent(new File(app.getExternalCacheDir(), name).getPath());
            messages.localAddMessage(m);
        }
        IMActivity screen = open(chatWith("d1"));
        ImageView first = bubble(screen, 0).findViewById(R.id.im_message_left_audio_content);
        ImageView second = bubble(screen, 1).findViewById(R.id.im_message_left_audio_content);

        first.performClick();
        assertTrue(screen.isPlaying());
        assertEquals(R.drawable.chat_voice_play_left_1, shadowOf(first.getDrawable()).getCreatedFromResId());
        first.performClick();
        assertFalse(screen.isPlaying());
        assertEquals(R.drawable.chat_message_voice_left, shadowOf(first.getDrawable()).getCreatedFromResId());

        // Starting the second bubble while the first plays is expected to reset the first bubble's
        // image and leave only the second one playing.
        first.performClick();
        second.performClick();
        assertTrue(screen.isPlaying());
        assertEquals(R.drawable.chat_message_voice_left, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.chat_voice_play_left_1, shadowOf(second.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aReceivedVoiceIsFetchedAndDecodedToAWave() throws Exception {
        File wav = new File(app.getCacheDir(), "doctor.wav");
        // 22 050 bytes hold 11 025 mono 16-bit samples, which is one second at 11 025 Hz. Only the
        // high bytes are set, so each sample is ±30 × 256 = ±7680. i % 40 < 20 keeps 10 samples
        // high, then 10 low.
        byte[] pcm = new byte[22050];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i + 1] = (byte) (i % 40 < 20 ? 30 : -30);
        }
        AudioFormat format = new AudioFormat(11025, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
                AudioFileFormat.Type.WAVE, wav);
        // The wave is encoded into a .spx file beside it, with the same name.
        new Speex().speexenc(wav.getPath(), wav.getPath().replace(".wav", ".spx"));
        ChatMessage voice = Host.message("d1", "p1", MessageType.voice, null);
        voice.setLocalContent(wav.getPath());
        server.store(Host.json(voice));

        assertEquals(1, messages.remoteMessages(conversation("d1")));

        ChatMessage stored = messages.localLastMessages(conversation("d1"), 1).getFirst();
        // After the download, the local content is expected to be a decoded .wav. It should play
        // back at the same 11 025 Hz and hold most of the 11 025 frames written.
        File decoded = new File(stored.getLocalContent());
        assertTrue(decoded.getName().endsWith(".wav"));
        AudioInputStream back = AudioSystem.getAudioInputStream(decoded);
        assertEquals(11025f, back.getFormat().getSampleRate(), 0f);
        assertTrue(back.getFrameLength() > 10_000);
        assertTrue(stored.getContent().startsWith("http://chat.example/files/"));
    }
}
