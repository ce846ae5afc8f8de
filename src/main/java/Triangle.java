/**
 * A triangle over three shared Keyframes with a face normal, a brightness and a screen-space
 * classification. The constructor adds its normal into each corner point's normal and bumps that
 * point's layer. classify reads projected corners: with all three z below 1 the face is hidden,
 * with some below 1 it is clipped into one or two reused piece triangles that are classified in
 * turn, otherwise it is screen-tested and its winding recorded. countLeaves hands every triangle
 * without pieces to its material's enqueue, and isSeparatedBy tests another face against this
 * face's plane.
 */
final public class Triangle
{
	public Clip material;
	public Keyframe [] corners = new Keyframe[3];
	public int shadingMode;
	public boolean doubleSided;
	public Vector3 normal, turnedNormal;
	public Vector3 maxCorner = new Vector3(), minCorner = new Vector3();
	public float depth, brightness;
	public boolean hidden, flipped, inView, dirty;	
	
	private Triangle primaryPiece, secondaryPiece, pieceA, pieceB;
	private Keyframe clipCornerA, clipCornerB;
	
	public Triangle(Keyframe [] keyframes,
			int a, int b, int c,
			Clip material, int shadingMode)
	{
		corners[0] = keyframes[a];
		corners[1] = keyframes[b];
		corners[2] = keyframes[c];
		this.material = material;
		this.shadingMode = shadingMode;
		
		// Face normal, accumulated into each corner's point
		normal = new Vector3();
		// turnedNormal aliases normal until projectWith needs a separate rotated vector;
		// resetProjection restores the alias.
		turnedNormal = normal;
		
		SpriteState a0 = corners[0].state;
		SpriteState a1 = corners[1].state;
		SpriteState a2 = corners[2].state;
		normal.setFaceNormal(a1.position, a0.position, a2.position, a0.position);
		resetProjection();
		a0.normal.add(normal);
		a1.normal.add(normal);
		a2.normal.add(normal);
		a0.layer++;
		a1.layer++;
		a2.layer++;
	}
	
	public void resetProjection()
	{
		turnedNormal = normal;
		
        // Modes 0, 3 and 4 are full brightness; the others are shaded by the material's host from
        // the normal.
        if (shadingMode == 0 || shadingMode == 3 ||
                shadingMode == 4)
            brightness = 1;
        else
            brightness = material.host.shade(turnedNormal);
	}
	
	
	public void projectWith(Camera camera) 
	{
		// The first rotation allocates a separate vector so the shared normal is not overwritten.
		if (turnedNormal == normal)
			turnedNormal = new Vector3();
		camera.transformVector(normal, turnedNormal);
        
        if (shadingMode == 0 || shadingMode == 3 ||
                shadingMode == 4)
            brightness = 1;
        else
            brightness = material.host.shade(turnedNormal);
	}
	
	public void classify()
	{
		Vector3 p0 = corners[0].state.projected;
		Vector3 p1 = corners[1].state.projected;
		Vector3 p2 = corners[2].state.projected;
		float n0 = p0.z;
		float n1 = p1.z;
		float n2 = p2.z;
		boolean front0 = n0 < 1;
		boolean front1 = n1 < 1;
		boolean front2 = n2 < 1;
		
		// All corners below z 1: hidden, with depth 0; pieces and bounds are left as they were.
		if (front0 && front1 && front2) {
			hidden = true;
			maxCorner.z = 0;
			depth = 0; 
			return;
		}
		
		// Double-sided faces get the fixed depth 5e27 and no bounds, other faces that are not mode
		// 3, 4 or translucent get 1e28; only the remaining faces get a real depth and request a
		// depth sort.
		if (doubleSided) {
			inView  = false;
			depth   = 5e27f;
		}
		else
		if (inView = (shadingMode == 3 || shadingMode == 4 ||
				material.isTranslucent())) {
			material.host.depthSortNeeded = true;
			minCorner.z = Math.min(Math.min(n0, n1), n2);
			maxCorner.z = Math.max(Math.max(n0, n1), n2);		
			// flipped here still holds the value from the previous classify, since it is updated
			// further down.
			depth = flipped ? maxCorner.z : minCorner.z;
		}
		else
			depth = 1e28f;
		
		float x0 = p0.x;
		float y0 = p0.y;
		float x1 = p1.x;
		float y1 = p1.y;
		float x2 = p2.x;
		float y2 = p2.y;
	
        if (inView) {
            minCorner.x = Math.min(Math.min(x0, x1), x2);
            maxCorner.x = Math.max(Math.max(x0, x1), x2);

            minCorner.y = Math.min(Math.min(y0, y1), y2);
            maxCorner.y = Math.max(Math.max(y0, y1), y2);
        }

		hidden = false;
		
		// No corner below z 1: pieces are dropped, the face is hidden when all three corners lie
		// past the same screen edge, and the winding sign sets flipped.
		if (!front0 && !front1 && !front2) 
		{
			// No corner crosses the near plane
			secondaryPiece = primaryPiece = null;
		
			if (!hidden) {
				float width = material.host.screenWidth;
				float height = material.host.screenHeight;
				hidden = (x0  < 0 && x1 < 0 && x2 < 0) || (width  <= x0 && width <= x1 && width <= x2) ||
				         (y0  < 0 && y1 < 0 && y2 < 0) || (height  <= y0 && height <= y1 && height <= y2);		
			}
			
			if (!hidden)
				flipped = (x2 - x1) * (y0 - y1) < 
			              (x0 - x1) * (y2 - y1);
			return;
		}
		
		// Some but not all corners have z below 1.
		clip(front0, front1, front2);
	}
	
	private Triangle()
	{
	}
	
	/**
	 * Pieces and the two cut corners are allocated once and reused, sharing this face's normal and
	 * brightness. Two dropped corners leave one triangle from the kept corner to cuts on its two
	 * edges; one dropped corner leaves a quad split into two triangles sharing clipCornerA. Each
	 * cut is interpolated with the dropped corner passed first.
	 */
	private void clip(boolean drop0, boolean drop1, boolean drop2)
	{
		if (clipCornerA == null) {
			clipCornerA = new Keyframe();
			clipCornerB = new Keyframe();
			pieceA = new Triangle();
			pieceB = new Triangle();
		}
		
		AppHost host = material.host;
		
		primaryPiece = pieceA;
		primaryPiece.doubleSided = doubleSided;
		primaryPiece.material = material;
		primaryPiece.normal = normal;
		primaryPiece.turnedNormal = turnedNormal;
		primaryPiece.shadingMode = shadingMode;
		primaryPiece.brightness = brightness;
		
		Keyframe a = corners[0];
		Keyframe b = corners[1];
		Keyframe c = corners[2];
		
		if ((drop0 && drop1 && !drop2) ||
			(drop0 && !drop1 && drop2) ||
			(!drop0 && drop1 && drop2)) 
		{		
			secondaryPiece = null;
			if (!drop0) 
			{
				primaryPiece.corners[0] = a;
				primaryPiece.corners[1] = clipCornerA;
				primaryPiece.corners[2] = clipCornerB;
				clipCornerA.interpolate(host, b, a);
				clipCornerB.interpolate(host, c, a);
			} 
			else if (!drop1) 
			{
				primaryPiece.corners[0] = clipCornerA;
				primaryPiece.corners[1] = b;
				primaryPiece.corners[2] = clipCornerB;
				clipCornerA.interpolate(host, a, b);
				clipCornerB.interpolate(host, c, b);
			} else 
			{
				primaryPiece.corners[0] = clipCornerA;
				primaryPiece.corners[1] = clipCornerB;
				primaryPiece.corners[2] = c;
				clipCornerA.interpolate(host, a, c);
				clipCornerB.interpolate(host, b, c);
			}
			
			primaryPiece.classify();				
		}
		else // one corner dropped: split into two triangles
		{
			secondaryPiece = pieceB;
			secondaryPiece.doubleSided = doubleSided;
			secondaryPiece.material = material;
			secondaryPiece.normal = normal;
			secondaryPiece.turnedNormal = turnedNormal;
			secondaryPiece.shadingMode = shadingMode;
			secondaryPiece.brightness = brightness;
			
			if (drop0) 
			{
				primaryPiece.corners[0] = clipCornerA;
				primaryPiece.corners[1] = b;
				primaryPiece.corners[2] = c;
				
				secondaryPiece.corners[0] = clipCornerA;
				secondaryPiece.corners[1] = c;
				secondaryPiece.corners[2] = clipCornerB;
				
				clipCornerA.interpolate(host, a, b);
				clipCornerB.interpolate(host, a, c);
			} else 
			if (drop1) 
			{
				primaryPiece.corners[0] = a;
				primaryPiece.corners[1] = clipCornerA;
				primaryPiece.corners[2] = c;
				
				secondaryPiece.corners[0] = a;
				secondaryPiece.corners[1] = clipCornerB;
				secondaryPiece.corners[2] = clipCornerA;
				
				clipCornerA.interpolate(host, b, c);
				clipCornerB.interpolate(host, b, a);				
			} 
			else
			{
				primaryPiece.corners[0] = a;
				primaryPiece.corners[1] = b;
				primaryPiece.corners[2] = clipCornerA;
				
				secondaryPiece.corners[0] = b;
				secondaryPiece.corners[1] = clipCornerB;
				secondaryPiece.corners[2] = clipCornerA;
				
				clipCornerA.interpolate(host, c, a);
				clipCornerB.interpolate(host, c, b);	
			}
			
			primaryPiece.classify();
			secondaryPiece.classify();
		}
	}
	
	/**
	 * Culled when hidden, or when flipped unless the face is double-sided or reversed is set.
	 */
	public boolean isCulled(boolean reversed)
	{
		return hidden || (flipped && 
			 !(doubleSided || reversed)
			);
	}
	
	/**
	 * Recurses into clip pieces, so only triangles without pieces reach enqueue; the result is the
	 * sum of the enqueue results.
	 */
	public int countLeaves() {
		
		if (secondaryPiece != null)
			return primaryPiece.countLeaves() + secondaryPiece.countLeaves();
		else
		if (primaryPiece != null)
			return primaryPiece.countLeaves();
		
		return material.enqueue(this);
	}
	
	/**
	 * True when every corner of other lies on one side of this face's plane through corner 0,
	 * where corners within 1e-4 of the plane are ignored. Without reversal the side must be
	 * positive; reversed or flipped each invert it.
	 */
	public boolean isSeparatedBy(Triangle other, boolean reversed) 
	{
		float epsilon = 1e-4f;
		Vector3 v0 = corners[0].state.world;

		if (flipped)
			reversed = !reversed;
		
		for (int i = 0; i < 3; i++) 
		{
			float n = turnedNormal.dotRelative(other.corners[i].state.world, v0);
			if (Math.abs(n) > epsilon)
				if (reversed != n < 0)
					return false;
		}
		
		return true;
	}
}
