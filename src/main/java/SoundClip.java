import sun.audio.AudioData;
import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;

// Plays a sound held in memory through the sun.audio player.
public class SoundClip {
    private AudioData audioData;
    private AudioDataStream stream = null;

    public SoundClip(byte[] sound) throws Exception {
        audioData = new AudioData(sound);
    }

    public void play() {
        if (audioData == null) {
            return;
        }
        try {
            // restart from the beginning if it is already playing
            if (stream != null) {
                AudioPlayer.player.stop(stream);
            }
            AudioPlayer.player.start(stream = new AudioDataStream(audioData));
        } catch (Exception e) {
            // playback failed; no further attempts
            audioData = null;
        }
    }

}
