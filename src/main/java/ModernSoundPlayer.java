import java.io.ByteArrayInputStream;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Plays a WAV, AU or AIFF sound held in memory through javax.sound. */
public final class ModernSoundPlayer {

	private javax.sound.sampled.Clip clip;

	/** Throws when the bytes are no sound that javax.sound reads, or no line can play it. */
	public ModernSoundPlayer(byte[] data) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
		clip = AudioSystem.getClip();
		clip.open(in);
	}

	/** Plays the sound from its start. */
	public void play() {
		clip.stop();
		clip.setFramePosition(0);
		clip.start();
	}
}
