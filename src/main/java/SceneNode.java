/*
 * Builds a renderable node either from an archive or as a textured four-point quad, and keeps its
 * points, faces and textures in step with its placement. Loading reads a text header through a
 * StreamTokenizer and a packed binary stream read bit by bit, filling a VertexBuffer and a
 * Triangle array whose faces share Keyframe corners. Position and rotation can be chained through
 * a linked node found by name, and world values are resolved recursively with flags that end a
 * cycle. updateCorners places and projects points and classifies faces, refresh updates shading
 * from the world rotation, and changes notify the owning AppHost through markDirty, markMoved or
 * invalidate.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;

final public class SceneNode
{
	public VertexBuffer body;	
	public Triangle []faces;
	public Clip [] textures;
	public String name;
	public int type;
	public float pivotX, pivotY, width, height;	
	public float scaleX = 1, scaleY = 1;
	public boolean visible, resolvingPosition, resolvingRotation, opaque;
	public Vector3 position;
	public Camera rotation;
	public String linkName;
		
	private AppHost scene;
	private float offsetLeft, offsetRight, offsetTop, offsetBottom;
	private SceneNode linkedNode;
		
	private InputStream input;
	private int bitBuffer = 0;
	private int bitCount = 0;
	
	public Vector3 tmpVector = new Vector3();
	
	/**
	 * Loading constructor: the node joins the loader's sprites before parsing, so it stays
	 * registered even when loading fails; errors are rethrown with the archive name and body set
	 * to null. Type stays 0, which takes the general mesh path in computeBounds and updateCorners.
	 */
	public SceneNode(AppHost scene, ArchiveLoader al, String name)
			throws Exception
	{			
		this.scene = scene;
		type = 0;
		this.name = SceneNode.stripExtension(name);
		al.sprites.addElement(this);
		
		try {
			loadGeometry(al, name);
		} catch (Exception e) {		
			body = null;
			if (AppHost.debug != null)
				e.printStackTrace();
			
			throw new Exception("Reading " + name + ": " + e.getMessage());
		}
		
		// The bit stream is dropped once geometry is read; readBits returns 0 whenever input is
		// null.
		input = null;
		setVisible(true);
	}
	
	private int defaultDelay = 25;
	
	/**
	 * Quad constructor: in updateCorners, type 1 turns the quad toward the camera, type 2 lays it
	 * flat in the XZ plane (and initGeometry makes it double-sided), and other types keep local
	 * coordinates.
	 */
	public SceneNode(AppHost scene, Vector3 position, float width, 
			float height, float pivotX, float pivotY, Clip texture, 
			int type)
	{
		this.scene = scene;
		this.type = type;
		initGeometry(position, width, height, pivotX, pivotY, texture, false);
		setVisible(true);
	}
	
	/**
	 * Builds a type 3 quad with front and back faces, sized from a Clip created with an empty name
	 * and pivoted at its center.
	 */
	public SceneNode(AppHost scene)
	{
		this.scene = scene;
		type = 3;
		Clip texture = new Clip(this.scene, null, "", true); 
		initGeometry(new Vector3(0,0,0), texture.width, texture.height, 
				0.5f, 0.5f, texture, true);
		
		setVisible(true);
	}

	/**
	 * visible starts false, so the first setVisible(true) in each constructor always flags the
	 * scene; later calls with an unchanged state do nothing.
	 */
	public void setVisible(boolean state) {
		if (visible != state) {
			visible = state;
			scene.visibilityChanged = true;
		}
	}

	/**
	 * Offsets are the quad edges relative to the node center: width 10 with pivotX 0.25 gives left
	 * -2.5 and right 7.5.
	 */
	private void updateOffsets() {
		offsetLeft  = -width * pivotX;
		offsetRight = width*(1 - pivotX);
		offsetTop   = -height * pivotY;
		offsetBottom = height*(1 - pivotY);
		
		// During initGeometry this runs before any face exists, so faces[0] is null and the
		// Keyframe constructors set the texture coordinates instead; later calls rewrite u of
		// keyframes 1 and 3 and v of keyframes 0 and 1, the corners built at scaleX or scaleY.
		if (faces[0] != null) {
			faces[1].corners[0].x = faces[1].corners[2].x = scaleX;
			faces[0].corners[0].y = faces[0].corners[2].y = scaleY;
		}

		// Type 3: flat quad in local coordinates
		if (type == 3) {
			// Points 0 and 1 form the top edge and 2 and 3 the bottom; 0 and 2 are the left side,
			// 1 and 3 the right.
			SpriteState [] p = body.points;

			// H
			p[0].position.x = p[2].position.x = offsetLeft;
			p[1].position.x = p[3].position.x = offsetRight;

			// V
			p[0].position.y = p[1].position.y = offsetTop;
			p[2].position.y = p[3].position.y = offsetBottom;
		}
		
		scene.invalidate();
	}
	
	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
		updateOffsets();
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
		updateOffsets();
	}
	
	/**
	 * An empty name counts as no link; the cached node is cleared so getLinkedNode looks the name
	 * up again.
	 */
	public void setLinkName(String linkName) {
		linkedNode = null;
		if (linkName != null && linkName.equals(""))
			linkName = null;
		
		this.linkName = linkName;
		
		scene.markDirty(true);
	}
		
	/**
	 * A successful lookup is cached; when findNode returns null nothing is cached and the next
	 * call searches again.
	 */
	public SceneNode getLinkedNode() {
		if (linkedNode != null)
			return linkedNode;
			
		if (linkName == null)
			return null;
		
		linkedNode = scene.findNode(linkName);
		
		return linkedNode;
	}
	
	/**
	 * A hidden node only reports a move instead of marking the scene dirty.
	 */
	public void setPosition(Vector3 position) {
		this.position = position;
		if (visible)
			scene.markDirty(true);
		else
			scene.markMoved(); 
	}
	
	public void setRotation(Camera rotation) {
		this.rotation = rotation;
		if (visible)
			scene.markDirty(true);
		else
			scene.markMoved();
	}
	
	/**
	 * Without a link this returns the position field itself, not a copy, and it may be null.
	 */
	public Vector3 getWorldPosition() {
		if (getLinkedNode() == null)
			return position;
		
		return linkedNode.transformPoint(position);
	}
	
	/**
	 * Maps a point from this node's frame to world space using the world position and rotation; a
	 * null point returns the world position alone. resolvingPosition makes a re-entered call
	 * return null, ending a cycle of links. Without rotation the point is just offset: position
	 * (1,0,0) maps point (0,2,0) to (1,2,0).
	 */
	public Vector3 transformPoint(Vector3 point) {
		if (resolvingPosition)
			return null;
		
		resolvingPosition = true;
		Vector3 linkedPosition = getWorldPosition();
		resolvingPosition = false;
		
		if (point == null)
			return linkedPosition;
		
		Camera c = getWorldRotation();
		if (c == null) {
			if (linkedPosition == null)
				return point;
			
			Vector3 rp = new Vector3(linkedPosition);
			rp.add(point);
			return rp;
		}
		else {
			Vector3 rp = new Vector3();
			if (linkedPosition == null) {
				c.transformVector(point, rp);
			} else {
				c.transformOffset(point, linkedPosition, rp);
			}

			return rp;
		}
	}
	
	/**
	 * Combines the linked node's world rotation with this node's own; when either is null the
	 * other is returned unchanged. In a link cycle the node already being resolved returns null,
	 * so the node that asked falls back to its own rotation.
	 */
	public Camera getWorldRotation() {
		if (getLinkedNode() == null)
			return rotation;
		
		if (resolvingRotation)
			return null;
		
		resolvingRotation = true;
		
		Camera linkedRotation = linkedNode.getWorldRotation();
		resolvingRotation = false;
				
		if (linkedRotation == null)
			return rotation;
		if (rotation == null)
			return linkedRotation;
			
		Camera rp = new Camera();
		rp.combine(linkedRotation, rotation);
				
		return rp;
	}
	
	/**
	 * Faces are matched by identity with the old Clip, so if the same Clip sits on several layers,
	 * faces on all of them switch.
	 */
	public void setTexture(int layer, Clip newTex) {
		Clip oldTex = textures[layer];
		textures[layer] = newTex;
		
		for (int i = 0; i < faces.length; i++) 
			if (faces[i].material == oldTex)
				faces[i].material = newTex;
		
		scene.invalidate();
	}
	
	public Clip getTexture(int layer) {
		return textures[layer];
	}
	
    // --------------------------------------------------------------
	
	public String toString()
	{
		return name;
	}
	
	/**
	 * Cuts at the last dot anywhere in the string: "a.b.png" becomes "a.b", and a name without a
	 * dot is returned whole.
	 */
	public static String stripExtension(String filename)
	{
		int	i = filename.lastIndexOf('.');
		if (i == -1)
			return filename;	// No extension
		
		return filename.substring(0, i);
	}
	
	/**
	 * Builds four shared points and two triangles, plus two reverse-wound triangles when bothSides
	 * is set. The back side gets its own keyframes because u is mirrored (0 and scaleX swapped)
	 * while the points are shared. Type 2 uses shading mode 3 and marks every face double-sided.
	 */
	private void initGeometry(Vector3 position, float width, 
			float height, float pivotX, float pivotY, 
			Clip texture, boolean bothSides)
	{
		name = stripExtension(texture.toString());
		
		textures = new Clip[1];
		textures[0] = texture;
		body = new VertexBuffer(scene, 4);

		// Keyframes 0 to 3 belong to the front faces and 4 to 7 to the back faces.
		Keyframe [] pn = new Keyframe[bothSides ? 8 : 4];		
		int pi = 0;
		
		faces = new Triangle[bothSides ? 4 : 2];
		this.position = position;
		this.width = width;
		this.height = height;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		
		for (int i = 0; i < 4; i++)
			body.addPoint(new Vector3());
		
		// Must follow the addPoint loop, because for type 3 it writes into those four points.
		updateOffsets();
		
		int mode = type == 2 ? 3 : 0;
		pn[pi++] = new Keyframe(body, 0, 0, scaleY);
		pn[pi++] = new Keyframe(body, 1, scaleX, scaleY);
		pn[pi++] = new Keyframe(body, 2, 0, 0);
		pn[pi++] = new Keyframe(body, 3, scaleX, 0);
		
		// Front triangles 0,2,1 and 1,2,3 cover the quad; the back pair 6,4,5 and 6,5,7 uses the
		// mirrored keyframes.
		faces[0] = new Triangle(pn, 0, 2, 1, textures[0], mode);
		faces[1] = new Triangle(pn, 1, 2, 3, textures[0], mode);
		
		if (bothSides) {
			pn[pi++] = new Keyframe(body, 0, scaleX, scaleY);
			pn[pi++] = new Keyframe(body, 1, 0, scaleY);
			pn[pi++] = new Keyframe(body, 2, scaleX, 0);
			pn[pi++] = new Keyframe(body, 3, 0, 0);
			
			faces[2] = new Triangle(pn, 6, 4, 5, textures[0], mode);
			faces[3] = new Triangle(pn, 6, 5, 7, textures[0], mode);
		}
		
		if (type == 2)
			for (int i = 0; i < faces.length; i++)
				faces[i].doubleSided = true;
			
		// Normalizes the normals the Triangle constructors summed into each point, then sets their
		// shading.
		body.prepare();
	}

	/**
	 * Step size for an n-bit quantized value: 4 bits gives 1/15, so codes 0 to 15 span the whole
	 * range; zero bits gives 0, which collapses the channel to its minimum.
	 */
	public static float levelScale(int bits)
	{
		float M = 0;
		
		if (bits > 0)
			M = 1f / ((1 << bits) - 1);
		
		return M;
	}
	
	/**
	 * Maps a code back into [minV, maxV]: with min 2, max 4 and M = 1/15, code 15 gives 4 and code
	 * 0 gives 2.
	 */
	public static float interpolate(int value, float minV, float maxV, float M)
	{
		return minV + (maxV - minV) * value * M;
	}
	
	/**
	 * Reads nBits least significant first, keeping leftover bits in bitBuffer between calls: after
	 * byte 0xB4, reading 3 bits gives 4 and leaves 5 bits. At end of stream input becomes null and
	 * this and every later call return 0 instead of failing.
	 */
	private int readBits(int nBits) throws IOException
	{
		if (nBits == 0 || input == null)
			return 0;

		while (bitCount < nBits) {
			int n = input.read();
			if (n == -1) {
				input = null;
				return 0;
			}

			bitBuffer |= n << bitCount;
			bitCount += 8;
		}

		int value = bitBuffer & ((1 << nBits) - 1);
		bitBuffer >>>= nBits;
		bitCount -= nBits;

		return value;
	}
	
	/**
	 * Rejects negative counts from the header before they size arrays.
	 */
	private static int checkCount(int count) throws IOException
	{
		if (count < 0)
			throw new IOException("Invalid count: " + count);
		return count;
	}
	
	/**
	 * Returns the index so it can be checked inline, as the jump lookup does.
	 */
	private static int checkIndex(int index, int length) throws IOException
	{
		if (index < 0 || index >= length)
			throw new IOException("Index out of range: " + index);
		return index;
	}
	
	/**
	 * Header order: texture count, vertex count, face count, one name per texture, then the name
	 * of the binary stream. Records are then read by tag until an unknown one ends the loop: V and
	 * W add vertices, F faces, P position, O rotation, A link name. F records index keyframes read
	 * so far, so vertex records must precede the faces that use them.
	 */
	private void loadGeometry(ArchiveLoader al, String name) 
		throws IOException
	{
		StreamTokenizer tok = new StreamTokenizer(al.openStream(name));
		tok.eolIsSignificant(false);
		tok.quoteChar('"');
		
		int nTex = checkCount(ArchiveLoader.readInt(tok));
		textures = new Clip[nTex];

		int nVertex = checkCount(ArchiveLoader.readInt(tok));
		body = new VertexBuffer(scene, nVertex);

		Keyframe [] pn = new Keyframe[nVertex];		
		int pi = 0;
		
		faces = new Triangle[checkCount(ArchiveLoader.readInt(tok))];

		for (int i = 0; i < nTex; i++) {
			String item = ArchiveLoader.readString(tok);
			textures[i] = al.findOrCreateClip(item);
			
			// An interrupt is swallowed and loading goes on.
			try {
				// Short pause after each texture
				Thread.sleep(33L);
			} catch (InterruptedException e) {
			}
		}
				
		input = al.openStream(ArchiveLoader.readString(tok));
		if (input == null)
			throw new IOException("No geometry in archive");
		
        Vector3 lastPoint = null;
        // lastA, lastB and lastC hold the previous quantized x, y, z so that a repeated vertex can
        // share its point.
        int pointNumber = 0, lastA = -1, lastB = -1, lastC = -1;
        int faceNumber = 0;
        
        for (;;) 
		{
			String itemName = ArchiveLoader.readString(tok);
			boolean isDeltaFrame = itemName.equals("W");
			if (!itemName.equals("V") && !isDeltaFrame) 
			{
				if (itemName.startsWith("F")) 
				{
					// F record: face count, first vertex, bits per index and texture number. With
					// zero index bits the faces take consecutive triples 0,1,2 then 3,4,5 from the
					// first vertex and get grid UVs from applyUV.
					int nFaces = ArchiveLoader.readInt(tok);
					int faceFirstVertex = ArchiveLoader.readInt(tok);
					int indexBits = ArchiveLoader.readInt(tok); 
					int textureNumber = ArchiveLoader.readInt(tok);
					// The texture index is only checked when the record has faces.
					if (nFaces > 0)
						checkIndex(textureNumber, textures.length);
					int a = 0, b = 1, c = 2;
					
					for (int i = 0; i < nFaces; i++) 
					{
						int bits = indexBits;
						
						if (bits > 0) {
							a = readBits(bits);		
							b = readBits(bits);		
							c = readBits(bits);		
						}
						
						// Indices are checked against pi, the number of keyframes read so far, not
						// the declared vertex count.
						checkIndex(faceFirstVertex + a, pi);
						checkIndex(faceFirstVertex + b, pi);
						checkIndex(faceFirstVertex + c, pi);
						checkIndex(faceNumber, faces.length);
						
						if (bits == 0) {
							Clip texture = textures[textureNumber];
							int textureWidth = texture.width, textureHeight = texture.height;
							applyUV(faceNumber, pn[faceFirstVertex + a], textureWidth, textureHeight);
							applyUV(faceNumber, pn[faceFirstVertex + b], textureWidth, textureHeight);
							applyUV(faceNumber, pn[faceFirstVertex + c], textureWidth, textureHeight);
						}
						
						// The second tag letter selects the shading mode: F 1, G 2, S 3, B 4,
						// anything else 0.
						char kind = ' ';
						if (itemName.length() > 1)
							kind = itemName.charAt(1);
						
						int mode = 0;
						if (kind == 'F')
							mode = 1;
						else if (kind == 'G')
							mode = 2;
						else if (kind == 'S')
							mode = 3;
						else if (kind == 'B')
							mode = 4;
							
						faces[faceNumber++] = new Triangle(pn, faceFirstVertex + a, 
								faceFirstVertex + b, faceFirstVertex + c, 
								textures[textureNumber], mode);
						
						if (indexBits == 0)
						{
							a += 3;
							b += 3;
							c += 3;
						}
					}
				} 
				else if (itemName.startsWith("P")) 
				{
					position = new Vector3(); 
					position.x = ArchiveLoader.readFloat(tok); 
					position.y = ArchiveLoader.readFloat(tok);
					position.z = ArchiveLoader.readFloat(tok);
				}
				else if (itemName.startsWith("O")) 
				{
					// Angles are given in degrees: 90 becomes about 1.5708 radians.
					final float DEG2RAD = 0.0174532925f;
					float x = DEG2RAD * ArchiveLoader.readFloat(tok);
					float y = DEG2RAD * ArchiveLoader.readFloat(tok);
					float z = DEG2RAD * ArchiveLoader.readFloat(tok);
					rotation = new Camera(x, y, z);
				}
				else if (itemName.startsWith("A"))
				{
					linkName = ArchiveLoader.readString(tok);					
				}
				else
					break;
			}
			else 
			{
				// V and W records: frame count, then min, max and bit width for each of x, y, z,
				// u, v in that order.
				int nFrames = ArchiveLoader.readInt(tok);
				Vector3 point = null;

				// Per channel (x, y, z, u, v): range and bit width
				float[] minValues = new float[5];
				float[] maxValues = new float[5];
				int[] bits = new int[5];
				float[] M = new float[5];

				for (int i = 0; i < 5; i++) {
					float minV = ArchiveLoader.readFloat(tok);
					float maxV = ArchiveLoader.readFloat(tok);
					int nBits = ArchiveLoader.readInt(tok);

					minValues[i] = minV;
					maxValues[i] = maxV;
					bits[i] = nBits;

					M[i] = levelScale(nBits);
				}

				if (bits[3] > 0 || bits[4] > 0)
					opaque = false;
				
				// Reset so the first vertex of each record always creates a new point.
				lastA=lastB=lastC=-1;
				
				// In W records each vertex starts with a 2-bit jump; a nonzero jump skips x, y, z
				// and reuses the point of the keyframe that many places before the start of the
				// current triple. With pi 7 the triple starts at 6, so jump 1 reuses keyframe 5. u
				// and v are always read.
				for (int i = 0; i < nFrames; i++) {
					int jump = 0;
					if (isDeltaFrame)
						jump = readBits(2);

					int x = 0, y = 0, z = 0;
					
					if (jump == 0) {
						x = readBits(bits[0]);
						y = readBits(bits[1]);
						z = readBits(bits[2]);
					}
					
					int u = readBits(bits[3]);
					int v = readBits(bits[4]);
					
					checkIndex(pi, pn.length);
					
					// In V records an x, y, z equal to the previous vertex keeps pointNumber, so
					// both keyframes share one point.
					if (jump != 0)
						pointNumber = pn[checkIndex(pi / 3 * 3 - jump, pi)].index;
					else if (!isDeltaFrame && x == lastA &&
							y == lastB && z == lastC)
						;
					else {
						lastA = x;
						lastB = y;
						lastC = z;
												
						point = new Vector3(
								interpolate(lastA, minValues[0], maxValues[0], M[0]), 
								interpolate(lastB, minValues[1], maxValues[1], M[1]),
								interpolate(lastC, minValues[2], maxValues[2], M[2]));
						pointNumber = body.addPoint(point);
					}
					
						
					// v is stored flipped: code 0 with range 0 to 1 gives 1.
					Keyframe keyframe = new Keyframe(body, pointNumber,
							interpolate(u, minValues[3], maxValues[3], M[3]), 
							1 - interpolate(v, minValues[4], maxValues[4], M[4]));
					pn[pi++] = keyframe;
				}
			}
		}
		
		body.prepare();
	}

	/**
	 * Places texture coordinates into a cell of a grid 32 cells wide: face 37 gives row 5 and col
	 * 1, so u becomes (5 + u)/32. v uses the flipped y and is scaled by width/height so each cell
	 * is as tall in pixels as it is wide.
	 */
	public void applyUV(int faceNumber, Keyframe keyframe, int textureWidth, int textureHeight) 
	{
		float q = 1 / 32f;
		int row = faceNumber & 31, col = faceNumber >> 5;
		float d = q * textureWidth / textureHeight;
		
		keyframe.x = (row + keyframe.x) * q;
		keyframe.y = (col + (1 - keyframe.y)) * d;
	}
		
	/**
	 * Takes first as a center and last as a size, grows the box by this node's points, and returns
	 * it in the same form. A zero size means no box yet, so it starts from getBoundingBox. Center
	 * (0,0,0) and size (2,2,2) become corners (-1,-1,-1) and (1,1,1) before the points are merged.
	 */
	public void computeBounds(Vector3 first, Vector3 last) 
	{
		if (body == null)
			return;
		
		Vector3 a = new Vector3(first), b = new Vector3(last);
		Vector3 position = null;
		Camera ls = null;
		
		// After updateCorners, types 1 and 2 hold world-space point positions, so they are bounded
		// with null position and rotation.
		if (type == 1 || type == 2)
			updateCorners();
		else {	
			position = getWorldPosition();
			ls = getWorldRotation();
		}
		
		if (last.dot(last) == 0)
			getBoundingBox(a, b);
		else {
			b.scale(0.5f);
			a.subtract(b);
			b.scale(2);
			b.add(a);
			body.accumulateBounds(position, ls, a, b);			
		}
		
		last.copyFrom(b);
		last.subtract(a);
		first.x = a.x + last.x * 0.5f;
		first.y = a.y + last.y * 0.5f;
		first.z = a.z + last.z * 0.5f;
	}

	public void getBoundingBox(Vector3 first, Vector3 last) 
	{
		// The ±1e29 sentinels let the first point set both corners.
		first.setXyz(1e29f, 1e29f, 1e29f);
		last.setXyz(-1e29f, -1e29f, -1e29f);		
		body.accumulateBounds(getWorldPosition(), getWorldRotation(), first, last);
	}
	
	/**
	 * Types 1 and 2 write world positions straight into the points and project them with no extra
	 * transform; other types keep local positions and pass the world position and rotation to
	 * projectPoints. Every face is then classified against the new projection.
	 */
	public void updateCorners() 
	{
		if (body == null)
			return;
		
		SpriteState[] points = body.points;
		Vector3 position = null;
		Camera rotation = null;
		Vector3 mid = getWorldPosition();
				
		if (type == 2)
		{	
			// H
			points[0].position.x = points[2].position.x = mid.x + offsetLeft;
			points[1].position.x = points[3].position.x = mid.x + offsetRight;

			// V
			points[0].position.z = points[1].position.z = mid.z + offsetTop;
			points[2].position.z = points[3].position.z = mid.z + offsetBottom;
			points[0].position.y = points[1].position.y = mid.y;
			points[2].position.y = points[3].position.y = mid.y;	
		}
		else if (type == 1)
		{
			// Direction (X, Z) from the node center to the camera; the
			// quad is spanned along the perpendicular (-Z, X).
			
			float dx = scene.cameraPosition.x - mid.x;
			float dz = scene.cameraPosition.z - mid.z;
			float length = (float)Math.sqrt(dx*dx + dz*dz);
			// With the camera almost straight above or below the center no facing direction
			// exists, and the method returns before projecting, so the previous projection and
			// classification stay.
			if (length < 0.001f)
				return;
			
			float x = dx/length;
			float z = dz/length;

			// U
			points[0].position.x = points[2].position.x = mid.x - z * offsetLeft;
			points[0].position.z = points[2].position.z = mid.z + x * offsetLeft;
			points[1].position.x = points[3].position.x = mid.x - z * offsetRight;
			points[1].position.z = points[3].position.z = mid.z + x * offsetRight;
			
			// V (Y)
			points[0].position.y = points[1].position.y = mid.y + offsetTop;
			points[2].position.y = points[3].position.y = mid.y + offsetBottom;
			
			// Shade the billboard from the camera direction
			if (faces[0].shadingMode == 1) {
				tmpVector.setXyz(x, 0, z);
				float alpha = scene.shade(tmpVector);
				
				for (int i = 0; i < faces.length; i++)
					faces[i].brightness = alpha;
			}
		}
		else {
			position = mid;
			rotation = getWorldRotation();
		}

		body.projectPoints(position, rotation);
		
		for (int i = 0; i < faces.length; i++)
			faces[i].classify();
	}
	
	/**
	 * Sets the shading mode of faces that use image, or of every face when image is null; the
	 * parameter face is the mode value.
	 */
	public void setFaceFlags(int face, Clip image) 
	{
		for (int i = 0; i < faces.length; i++)
		{
			Triangle f = faces[i];
			if (image == null || f.material == image)
				f.shadingMode = face;
		}

		scene.markDirty(true);
	}

	/**
	 * With a world rotation, face and point normals are rotated and reshaded; without one they
	 * fall back to their unrotated normals.
	 */
	public void refresh() 
	{
		Camera ls = getWorldRotation();
		
		if (ls != null) {
			for (int i = 0; i < faces.length; i++)
				faces[i].projectWith(ls);
			
			body.transformPoints(ls);
			return;
		}
		
		for (int i = 0; i < faces.length; i++)
			faces[i].resetProjection();
		
		body.syncPoints();		
	}
}
