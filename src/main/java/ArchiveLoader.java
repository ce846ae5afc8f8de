import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
* Loads files from a URL.
*/

public final class ArchiveLoader {

	/**
	 * Keyed by the uppercased base name without its directory, holding each entry's full inflated
	 * bytes; a later entry with the same base name replaces an earlier one.
	 */
	public Hashtable entries;
	public URL baseUrl;
	/**
	 * Non-null means construction or loading failed; it is volatile, like ready, because the
	 * loader thread writes it while other threads may poll it.
	 */
	public volatile String error;
	/**
	 * Set true only at the end of a successful loadSprites.
	 */
	public volatile boolean ready;
	public Vector sprites;
	public Vector hotspots;
	public Properties properties;
	/**
	 * Expected download size: the connection's content length, or 300 KiB when that is unknown or
	 * below 1.
	 */
	public int sizeLimit;
	/**
	 * bytesRead counts bytes pulled from the network before any gzip or zip inflation. jpgCount
	 * starts at 100 and is replaced by the number of entry names containing ".JPG"; it is raised
	 * whenever frameCount passes it.
	 */
	public int bytesRead, jpgCount;
	public int frameCount;
	/**
	 * Zero until verifySeal finishes a comparison; then it holds the type argument on a matching
	 * seal, or the character 'X' on a mismatch.
	 */
	public int sealState;
	/**
	 * Non-null only while findOrCreateClip is building a new Clip.
	 */
	public Clip lastMatch;
	public boolean gzipped;

	private AppHost context;
	private boolean dirty, oldJava, indexed;
	private static Properties sharedProperties = new Properties();
	private static String lineErrorPrefix = "Data format error on line ";
	/**
	 * The base URL before target is resolved against it; it is passed on to each Scene.
	 */
	private URL originUrl;
	/**
	 * The 40-digit hex digest from the latest verifySeal run that got past its early returns.
	 */
	private String digest;

	public ArchiveLoader(URL base, String target, AppHost host) {

		this.entries = new Hashtable();
		this.baseUrl = null;
		this.error = null;
		this.ready = false;
		this.context = null;
		this.sprites = new Vector();
		this.hotspots = new Vector();
		this.properties = new Properties();
		this.sizeLimit = 300 * 1024;
		this.jpgCount = 100;
		this.dirty = false;
		this.originUrl = null;
		this.indexed = false;

		this.context = host;
		this.originUrl = base;

		// A bad relative target leaves baseUrl null and records the message, so loadArchive and
		// loadSprites both return false without touching the network.
		if ( target == null ) {
			this.baseUrl = base;
		} else try {
			this.baseUrl = new URL( base , target );
		} catch ( Exception ex ) {
			this.error = ex.getMessage();
		}

		String jv = System.getProperty( "java.version" );
		// Only this exact version string counts; when it matches, startLoading runs loadSprites
		// while holding the Toolkit class lock.
		this.oldJava = jv.equals( "1.1.5" );

	} // ArchiveLoader

	public String toString() {
		return baseUrl.toString();
	} // toString

	/**
	* Inflate an archive into the entries hash table.
	* @return true if successful, else false.
	*/

	public boolean loadArchive() {

		if ( error != null ) {
			return false;
		}

		InputStream is = null;
		try {

		// Opening is retried up to ten times, but only when it throws NullPointerException, and
		// the tenth such failure is rethrown. Any other exception leaves at once through the outer
		// catch.
		for ( int tries = 0; tries<10; tries++ ) {

		try {

		URLConnection conn = this.baseUrl.openConnection();
		is = conn.getInputStream();
		this.sizeLimit = conn.getContentLength();
		is = new BufferedInputStream( is , 16384 );

		} catch ( NullPointerException ex ) {
			is = null;
			if ( tries == 9 ) {
				throw ex;
			}
		} // try

		if ( is != null ) {
			break;
		}

		} // polling loop

		// The first two bytes are peeked and the stream is rewound, so the gzip or zip reader
		// below still starts at byte zero; 31 and 139 are the gzip magic bytes.
		is.mark( 2 );
		int b1 = is.read();
		int b2 = is.read();
		gzipped = ( b1 == 31 && b2 == 139);
		is.reset();

		// If the system doesn't know the size of the
		// file, assume a default value.
		if ( this.sizeLimit < 1 ) {
			this.sizeLimit = 300 * 1024;
		}

		// Counts raw bytes as they leave the buffered network stream, below the decompressors, so
		// bytesRead is on the same compressed scale as sizeLimit.
		InputStream fis = new FilterInputStream( is ) {
			private ArchiveLoader owner = ArchiveLoader.this;

			public int read() throws IOException {
				owner.bytesRead++;
				return super.read();
			} // read

			public int read( byte[] data ) throws IOException {
				int n = super.read( data );
				owner.bytesRead += n;
				return n;
			} // read

			public int read( byte[] data, int ofs, int length )
						throws IOException {
				int n = super.read( data , ofs , length );
				owner.bytesRead += n;
				return n;
			} // read

		}; // anonymous FilterInputStream

		if ( gzipped ) {
			fis = new GZIPInputStream( fis );
		}
		ZipInputStream zis = new ZipInputStream( fis );

		ZipEntry entry;
		int blockSize = 1024;
		int i, ln, ofs;
		byte[] data;
		ByteArrayOutputStream baos;
		int extensionCount = 0;

		while ( (entry = zis.getNextEntry()) != null ) {
			if ( entry.isDirectory() ) {
				zis.closeEntry();
				continue;
			}
			// getSize is -1 when the zip header does not record a size.
			int len = (int)entry.getSize();
			// unknown or empty sizes read in blocks, so the
			// end of the entry is always reached
			if ( len < 1 ) {
				len = blockSize;
			}

			baos = new ByteArrayOutputStream( len );
			data = new byte[len];
			// Each pass fills up to len bytes, and the pass that reaches the end of the entry
			// marks done and still writes its partial block. With a known size of 5000, the first
			// pass fills all 5000 bytes and the second reads -1 at once with ofs 0, so nothing
			// extra is written.
			for ( boolean done = false; !done; ) {
				ofs = 0;
				ln = len;
				while ( ln > 0 ) {
					i = zis.read( data , ofs , ln );
					if ( i == -1 ) {
						done = true;
						break;
					}
					ln -= i;
					ofs += i;
				} // read block of bytes

				if ( ofs > 0 ) {
					baos.write( data , 0 , ofs );
				}
			} // decompression

			// Example: "gfx/Wall.jpg" is stored as "WALL.JPG", the same key getBytes builds from
			// any case.
			if ( baos.size() > 0 ) {
				String filename = entry.getName();
				int sep = filename.lastIndexOf( '/' );
				if ( sep != -1 ) {
					filename = filename.substring( sep + 1 );
				}
				filename = filename.toUpperCase();
				this.entries.put( filename , baos.toByteArray() );

				// lastIndexOf finds ".JPG" anywhere in the name, not only at the end.
				sep = filename.lastIndexOf( ".JPG" );
				if ( sep != -1 ) {
					extensionCount++;
				}
			} // ignore zero length files

			zis.closeEntry();

		} // loop through entries

		zis.close();
		this.jpgCount = extensionCount;
		return true;

		} catch ( Exception ex ) {
			// Any failure in opening, peeking or inflating lands here, and entries read before the
			// failure stay in the table.
			if ( AppHost.debugLog != null ) {
				String msg = ex.getMessage();
				if ( msg == null ) {
					ex.printStackTrace();
				} else {
					System.err.println( msg );
				}
			}
			if ( is != null ) try {
				is.close();
			} catch ( IOException e ) {
			}
			this.error = "Error loading " + this.baseUrl;
			return false;
		}

	} // loadArchive

	/**
	* Load sprites and clips after the byte array data is inflated.
	* @return true if successful.
	*/

	public boolean loadSprites() {

		if ( error != null ) {
			return false;
		}

		// When indexed is set, the load counts as done without re-parsing entries.
		if ( indexed ) {
			return true;
		}

		try {

		// Stage one only loads .PRP entries, so every properties file is in place before stage two
		// builds objects from .IDX, .HOT and .STP entries, whatever the Hashtable's key order.
		// Entries with other extensions are ignored.
		for ( int stage = 1; stage <= 2; stage++ ) {

		Enumeration e = entries.keys();
		String filename;

		while ( e.hasMoreElements() ) {

		filename = (String)e.nextElement();

		if ( filename.endsWith( ".PRP" ) ) {
			if ( stage == 1 ) {
				loadProperties( filename );
			}
			continue;
		}
		if ( stage == 1 ) {
			continue;
		}

		if ( filename.endsWith( ".IDX" ) ) {
			new SceneNode( context, this, filename );
		} else if ( filename.endsWith( ".HOT" ) ) {
			hotspots.addElement(
				new Scene( this , filename , originUrl ) );
		} else if ( filename.endsWith( ".STP" ) ) {
			parseSequences( filename );
		}

		} // loop through hash table of entries

		} // two pass load

		} catch ( Exception ex ) {
			if ( AppHost.debugLog != null ) {
				String msg = ex.getMessage();
				if ( msg == null ) {
					ex.printStackTrace();
				} else {
					System.err.println( msg );
				}
			}
			error = "Error loading " + baseUrl;
			return false;
		}

		ready = true;

		// verifySeal returns true only on a seal mismatch or, in the first check, when a type-0
		// sprite is not opaque. Each later check runs only when the one before it returned true.
		if ( verifySeal( 76 , this.context.sealStatus ) )
		if ( verifySeal( 83 , this.context.sealStatus ) ) {
		    verifySeal( 68 , 2 );
		}

		return true;

	} // loadSprites

	/**
	* Start loading sprites in a new thread.
	*/

	public void startLoading() {

		// loadSprites runs only if loadArchive succeeds; on the runtime flagged in the
		// constructor, it holds the Toolkit class lock for the whole call.
		Runnable r = new Runnable() {
			private ArchiveLoader owner = ArchiveLoader.this;
			public void run() {
				if ( owner.loadArchive() ) {
					if ( ArchiveLoader.isOldJava( owner ) ) {
						synchronized ( Toolkit.class ) {
							owner.loadSprites();
						}
					} else {
						owner.loadSprites();
					}
				}
			} // run
		}; // anonymous Runnable

		Thread loaderThread = new Thread( r , "Archive Loader" );
		loaderThread.start();

	} // startLoading

	/**
	* Parse the Sprite details in a script.
	*/

	private void parseSequences( String filename )
	throws IOException {

		// Reads records until a leading field does not start with Y, S or W. readString gives ""
		// for numbers and end of input, so running out of tokens also ends the loop. A non-number
		// where a float is due throws an IOException naming the line.
		InputStream is = openStream( filename );
		StreamTokenizer st = new StreamTokenizer( is );
		st.eolIsSignificant( false );
		st.quoteChar('\"');

		String scriptUid, spriteId, info;
		int spriteType;
		Vector3 position;
		float width, height;
		float pivotX, pivotY;
		float angle, scaleX, scaleY;
		int facetype;

		while ( true ) {

			scriptUid = readString( st );
			spriteId = null;
			// An optional "A" prefix carries a link name, applied later with setLinkName, before
			// the real UID.
			if ( scriptUid.equals( "A" ) ) {
				spriteId = readString( st );
				scriptUid = readString( st );
			}

			// first field is the script UID.
			if ( scriptUid.startsWith( "Y" ) ) {
				// Y gives sprite type 1 with face type 0; S gives 2 with 3, and W gives 3 with 1.
				spriteType = 1;
				facetype = 0;
			} else if ( scriptUid.startsWith( "S" ) ) {
				spriteType = 2;
				facetype = 3;
			} else if ( scriptUid.startsWith( "W" ) ) {
				spriteType = 3;
				facetype = 1;
			} else {
				return;
			}
			// Field order after the UID: the info string, the x y z position, width, height, pivot
			// x and y, then for W only the angle and two scales.
			info = readString( st );

			// parse the vector
			position = readVector( st );

			width = readFloat( st );
			height = readFloat( st );
			pivotX = readFloat( st );
			pivotY = readFloat( st );

			// only "W" sprites carry a rotation and scale
			if ( spriteType == 3 ) {
				angle = readFloat( st );
				scaleX = readFloat( st );
				scaleY = readFloat( st );
			} else {
				angle = 0;
				scaleX = 1;
				scaleY = 1;
			}

			// info splits at its last '&' into node name and clip file: "door&wood.jpg" names the
			// node "door" with clip "wood.jpg", while a plain "wood.jpg" serves as both.
			int k = info.lastIndexOf('&');
			String name;
			Clip texture;

			if ( k == -1 ) {
				texture = findOrCreateClip( info );
				name = info;
			} else {
				name = info.substring( 0 , k );
				texture = findOrCreateClip(
					info.substring( k + 1 ) );
			}

			SceneNode s = new SceneNode(
					this.context,
					position,
					width, height,
					pivotX, pivotY,
					texture,
					spriteType );
			s.name = name;

			// Rotation is set only for a non-zero angle, but both scales are always applied, as 1
			// for Y and S.
			if ( angle != 0 ) {
				s.setRotation( new Camera( angle , 0 , 0 ) );
			}
			s.setScaleX( scaleX );
			s.setScaleY( scaleY );

			// A second UID letter overrides the face type: "WB" gives 4 instead of W's default of
			// 1, and unknown letters keep the default.
			if ( scriptUid.length() > 1 ) {
				char ch = scriptUid.charAt(1);
				if ( ch == 'F' ) {
					facetype = 1;
				} else if ( ch == 'S' ) {
					facetype = 3;
				} else if ( ch == 'B' ) {
					facetype = 4;
				} else if ( ch == 'N' ) {
					facetype = 0;
				}
			}
			s.setFaceFlags( facetype , null );

			if ( spriteId != null ) {
				s.setLinkName( spriteId );
			}

			// findOrCreateClip calls for later records search the textures of the nodes added
			// here.
			this.sprites.addElement( s );

		} // loop through vectors

	} // parseSequences

	/**
	* Load a properties file into the archive's properties.
	*/

	private void loadProperties( String filename )
	throws Exception {

		InputStream is = openStream( filename );
		// Keys from every .PRP entry merge into one Properties; a repeated key keeps the value
		// from whichever file loads last.
		this.properties.load( is );

	} // loadProperties

	/**
	* Find a clip that is already in use, or create a new clip.
	* A partially matching clip is kept in lastMatch only while
	* the new clip is created.
	* @param name is the clip file name.
	* @return the clip object.
	*/

	public Clip findOrCreateClip( String name ) {

		Clip clip;
		String clipFilename;

		// Each texture's toString is compared with name, and the first exact match is returned. A
		// clip whose matches accepts name is kept in lastMatch, with the last one found winning.
		// The finally block clears lastMatch on every exit, including the early return.
		try {

		this.lastMatch = null;
		Enumeration e = this.sprites.elements();

		while ( e.hasMoreElements() ) {

			SceneNode s;
			s = (SceneNode)e.nextElement();
			if ( s.textures == null ) {
				continue;
			}

			for ( int i=0; i<s.textures.length; i++ ) {

				clip = s.textures[i];
				if ( clip == null ) {
					continue;
				}

				clipFilename = clip.toString();

				if ( clipFilename.equals( name ) ) {
					return clip;
				}
				if ( clip.matches( name ) ) {
					this.lastMatch = clip;
				}
			}
		} // search existing clips

		// Only a new clip bumps frameCount, and jpgCount is kept at least as large as frameCount.
		clip = new Clip( this.context , this , name , false );
		this.frameCount++;
		if ( this.frameCount > this.jpgCount ) {
			this.jpgCount = this.frameCount;
		}
		return clip;

		} finally {
			this.lastMatch = null;
		}

	} // findOrCreateClip

	/**
	* Open a stream from the archive with a specified file name.
	*/

	public InputStream openStream( String name ) {

		byte[] data = getBytes( name );
		if ( data == null ) {
			return null;
		}
		return new ByteArrayInputStream( data );

	} // openStream

	/**
	* Get a byte array from the archive with a specified file name.
	* This method is ignorant of case: an all uppercase string is used
	* as a key to shared instances of the data. 
	*/

	public byte[ ] getBytes( String name ) {

		// Everything from the last '@' on is dropped before uppercasing, so "Wall.jpg@2" looks up
		// "WALL.JPG". A missing name gives null, which openStream passes on.
		int k = name.lastIndexOf( '@' );
		if ( k != -1 ) {
			name = name.substring( 0 , k );
		}
		return (byte[])entries.get( name.toUpperCase() );

	} // getBytes

	/**
	* Read an integer from a tokenizer.
	*/

	public static int readInt( StreamTokenizer st )
	throws IOException {
		// Casting nval truncates toward zero, so 2.9 gives 2.
		if ( st.nextToken() == st.TT_NUMBER ) {
			return (int)st.nval;
		}
		throw new IOException( lineErrorPrefix + st.lineno() );
	} // readInt

	public static float readFloat( StreamTokenizer st )
	throws IOException {
		if ( st.nextToken() == st.TT_NUMBER ) {
			return (float)st.nval;
		}
		throw new IOException( lineErrorPrefix + st.lineno() );
	} // readFloat

	/**
	* Read a string from a tokenizer.
	*/

	public static String readString( StreamTokenizer st )
	throws IOException {
		int i = st.nextToken();
		// Quoted strings and words return their text; numbers, other characters and end of input
		// all give "" rather than an error.
		if ( i != '\"' && i != StreamTokenizer.TT_WORD ) {
			return "";
		}
		return st.sval;
	} // readString

	/**
	* Read a vector from a tokenizer.
	*/

	public static Vector3 readVector( StreamTokenizer st )
	throws IOException {
		Vector3 v = new Vector3();
		v.x = readFloat( st );
		v.y = readFloat( st );
		v.z = readFloat( st );
		return v;
	} // readVector

	/**
	* Verify the digital signature.
	*/

	private boolean verifySeal( int type , int status ) {

		// With no sprites, or on the 1.1.5 runtime under Mac OS, no hashing is done and false is
		// returned, which stops the chain in loadSprites.
		if ( this.sprites.isEmpty() ) {
			return false;
		}
		String jv = System.getProperty( "java.version" );
		String os = System.getProperty( "os.name" );
		if ( jv.equals( "1.1.5" ) && os.equals( "Mac OS" ) ) {
			return false;
		}
		int[ ] hash = new int[80];
		SceneNode sprite;
		String s;
		SpriteState[] point;
		int i, index, n;

		// Only type-0 sprites count. Each point with a positive layer bumps one of thirteen
		// buckets at layer % 13, so layers 1 and 14 both land in bucket 1. For the type-76 call,
		// any non-opaque type-0 sprite returns true before hashing.
		Enumeration e = this.sprites.elements();
		while ( e.hasMoreElements() ) {
			sprite = (SceneNode)e.nextElement();
			if ( sprite.type != 0 ) {
				continue;
			}
			if ( !sprite.opaque && type == 76 ) {
				return true;
			}
			point = sprite.body.points;
			i = sprite.body.count;
			for ( int j=0; j<i; j++ ) {
				index = point[j].layer;
				if ( index <= 0 ) {
					continue;
				}
				index = index % 13;
				hash[index]++;
			}
		}

		s = this.properties.getProperty( "copyright" , "" );
		i = hash[0] + s.length();
		for ( int j=0; j<s.length(); j++ ) {
			index = s.charAt( j ) & 127;
			i = rotateLeft( i , 7 ) ^ index;
		}
		hash[0] = i;
		// Words 13 to 15 are fixed apart from type. Words 16 to 79 are each the xor of the words
		// 3, 8, 14 and 16 places back, rotated left by one.
		hash[13] = 128 + ( type << 8 );
		hash[14] = 0;
		hash[15] = 440;
		for ( int j=16; j<80; j++ ) {
			index = hash[j-3] ^ hash[j-8] ^ hash[j-14] ^ hash[j-16];
			index = rotateLeft( index , 1 );
			hash[j] = index;
		}

		// Four stages of 20 rounds mix the 80 words into five registers, laid out like SHA-1
		// compression. The registers start from five constants and add the same constants back at
		// the end.
		int a, b, c, d, t, j;
		a = 0x67452301;
		b = 0xefcdab89;
		c = 0x98badcfe;
		d = 0x10325476;
		t = 0xc3d2e1f0;
		for ( j=0; j<20; j++ ) {
			index = rotateLeft( a , 5 )
				+ ( ( b & c ) | (~b & d) )
				+ t + hash[j] + 0x5a827999;
			t = d; d = c; c = rotateLeft( b , 30 ); b = a; a = index;
		}
		for ( ; j<40; j++ ) {
			index = rotateLeft( a , 5 )
				+ (b ^ c ^ d)
				+ t + hash[j] + 0x6ed9eba1;
			t = d; d = c; c = rotateLeft( b , 30 ); b = a; a = index;
		}
		for ( ; j<60; j++ ) {
			index = rotateLeft( a , 5 )
				+ ( ( b & c ) | ( b & d ) | ( c & d))
				+ t + hash[j] - 0x70e44324;
			t = d; d = c; c = rotateLeft( b , 30 ); b = a; a = index;
		}
		for ( ; j<80; j++ ) {
			index = rotateLeft( a , 5 )
				+ ( b ^ c ^ d ) + t + hash[j] - 0x359d3e2a;
			t = d; d = c; c = rotateLeft( b , 30 ); b = a; a = index;
		}
		a += 0x67452301;
		b += 0xefcdab89;
		c += 0x98badcfe;
		d += 0x10325476;
		t += 0xc3d2e1f0;

		// toHex pads each register to eight digits, giving a 40-digit digest.
		StringBuffer buf = new StringBuffer();
		buf.append( toHex( a ) );
		buf.append( toHex( b ) );
		buf.append( toHex( c ) );
		buf.append( toHex( d ) );
		buf.append( toHex( t ) );
		digest = buf.toString();

		// With no seal, a file: URL sets sealStatus to 1 and any other URL sets it to 2; returning
		// false stops the chain.
		s = this.properties.getProperty( "seal" );
		if ( s == null || s.length() == 0 ) {
			System.err.println( baseUrl + " has no Seal" );
			context.sealStatus =
				baseUrl.toString().startsWith( "file:" )
					? 1 : 2;
			return false;
		}

		// The seal is read as a base-36 number and raised to the power 65537 modulo the fixed
		// modulus, an RSA public-key check.
		BigInteger extensonInteger = new BigInteger(
"65537" );
		BigInteger modulusInteger = new BigInteger(
"su8zq1e1kvbdjzjdram50pbe9bnvnrk8vhu6xhmzy2bk0glqahks901cwku79u7qxf"
+"lv7f8cdvp9atxnwkos0zcr5at2lgxokv4odmcv8rm6ip30ghoi84s47xrwqlnzs8"
+"cdw1nln12sq8dp3x2evgihspl6ee9v4j9qki8azrnrvddbjhqpb19chnygko3sksa2dh",
			Character.MAX_RADIX );
		BigInteger packedInteger = new BigInteger( s , Character.MAX_RADIX );
		packedInteger = packedInteger.modPow( extensonInteger , modulusInteger );
		// BigInteger.toString(16) drops leading zeros, so the digest's leading zeros are skipped
		// before the prefix compare.
		n = 0;
		while ( digest.charAt(n) == '0' ) n++;
		s = packedInteger.toString(16);
		// A mismatch stores the caller's status in sealStatus, sets sealState to 'X' and returns
		// true, so loadSprites runs the next check. A match records type and returns false.
		if ( !s.startsWith( digest.substring(n) ) ) {
			System.err.println( "Invalid seal" );
			context.sealStatus = status;
			sealState = 'X';
			return true;
		}
		sealState = type;
		return false;

	} // verifySeal

	private static int rotateLeft( int n , int distance ) {
		// Example: rotateLeft(0x80000001, 1) gives 0x00000003, with the top bit wrapping to bit
		// zero.
		return ( n << distance ) | ( n >>> (32-distance) );
	} // rotateLeft

	private static String toHex( int n ) {
		String s = Integer.toHexString(n);
		// Pads to eight digits, so 0xabc becomes "00000abc"; negative values already give eight
		// digits.
		return "00000000".substring( 0 , 8 - s.length() ) + s;
	} // toHex

	public static boolean isOldJava( ArchiveLoader a ) {
		// Reports whether the constructor saw the exact "1.1.5" runtime version string.
		return a.oldJava;
	} // isOldJava

} // ArchiveLoader
