package cyvofen.im.chat.audio;

/**
 * Told by MyAudioRecorder of each recorded period: a status code and the volume level.
 */
public interface IAudioEvent {

    void audioRecordPeriodic(int status, int length);
}
