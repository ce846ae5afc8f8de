// Stand-in for sun.audio.AudioData of the old JDKs (gone from today's JDK): the bytes of one sound.
package sun.audio;

public class AudioData {

	byte[] bytes;

	public AudioData(byte[] bytes) {
		this.bytes = bytes;
	}
}
