// Stand-in for sun.audio.AudioPlayer of the old JDKs (gone from today's JDK): plays the streams it
// is given through javax.sound.
package sun.audio;

import java.io.InputStream;
import java.util.Hashtable;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class AudioPlayer {

	public static final AudioPlayer player = new AudioPlayer();

	private Hashtable playing = new Hashtable();

	public synchronized void start(InputStream in) {
		try {
			Clip clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(in));
			clip.start();
			playing.put(in, clip);
		} catch (Exception ex) {
			System.err.println("AudioPlayer: " + ex);
		}
	}

	public synchronized void stop(InputStream in) {
		Clip clip = (Clip)playing.remove(in);
		if (clip != null)
			clip.close();
	}
}
