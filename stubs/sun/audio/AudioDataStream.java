// Stand-in for sun.audio.AudioDataStream of the old JDKs (gone from today's JDK): reads an AudioData.
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream {

	public AudioDataStream(AudioData data) {
		super(data.bytes);
	}
}
