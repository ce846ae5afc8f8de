/**
 * Fixed-capacity store of SpriteState points for one node, filled by addPoint up to count. prepare
 * normalizes the normals summed by triangles, then syncPoints or transformPoints set each point's
 * shading from its normal, unrotated or rotated. projectPoints takes each point through optional
 * rotation and offset into world space, then camera space, then screen coordinates by dividing by
 * depth; accumulateBounds applies the same placement through one scratch vector to grow a box.
 */
final public class VertexBuffer
{
	public int count = 0;
	public SpriteState []points;
	public AppHost scene;
	
	public Vector3 spare = new Vector3();
	public Vector3 scratch = new Vector3();
	
	public VertexBuffer(AppHost scene, int capacity)
	{
		this.scene = scene;
		points = new SpriteState[capacity];
	}
	
	/**
	 * Points must stay within the capacity given to the constructor; one more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int addPoint(Vector3 point)
	{
		int i = count;
		points[i] = new SpriteState(point);
		count++;
		
		return i;
	}	
   
    public void prepare()
    {
    	for (int i = 0; i < count; i++) {
			SpriteState point = points[i];
			point.normal.normalize();
		}
    	
		syncPoints();
    }
	
	public void syncPoints()
	{
		for (int i = 0; i < count; i++) {
			SpriteState point = points[i];
			point.scale = scene.shade(point.normal);
			point.turnedNormal = point.normal;
		}
	}
	
	public void transformPoints(Camera rotation)
	{
		for (int i = 0; i < count; i++) {
			SpriteState point = points[i];

			if (point.turnedNormal == point.normal)
				point.turnedNormal = new Vector3();

			rotation.transformVector(point.normal, point.turnedNormal);
			point.scale = scene.shade(point.turnedNormal);
		}
	}
	
	public void projectPoints(Vector3 position, Camera rotation)
	{
		float focal = scene.screenWidth * scene.projectionScale;
		float centerX = scene.centerX;
		float centerY = scene.centerY;
		Camera view = scene.viewRotation;
		Vector3 eye = scene.cameraPosition;
		
		for (int i = 0; i < count; i++) {
			SpriteState point = points[i];
			Vector3 local = point.position;
			Vector3 world = point.world;
			Vector3 cameraSpace = point.cameraSpace;

			if (rotation != null) {
				if (position == null) {
					rotation.transformVector(local, world);
					view.toCameraSpace(world, eye, cameraSpace);
				} else {
					rotation.transformOffset(local, position, world);
					view.toCameraSpace(world, eye, cameraSpace);
				}
			}
			else if (position == null) {
				world.copyFrom(local);
				view.toCameraSpace(local, eye, cameraSpace);
			} else {
				world.setSum(local, position);
				view.toCameraSpace(world, eye, cameraSpace);
			}

			float pz = cameraSpace.z;
			// Perspective divide: focal 400, centerX 160 and a point at x 1, z 2 give screen x
			// 360; y is subtracted so larger y appears higher on screen.
			point.projected.x = centerX + focal * cameraSpace.x / pz;
			point.projected.y = centerY - focal * cameraSpace.y / pz;
			point.projected.z = pz;
		}
	}
	
	/**
	 * Returns the shared scratch vector, so each result must be read before the next call.
	 */
	public Vector3 transformInto(Vector3 position, Camera rotation, Vector3 v) 
	{
		if (rotation != null) {
			if (position == null) {
				rotation.transformVector(v, scratch);
			} else {
				rotation.transformOffset(v, position, scratch);
			}
		} 
		else if (position != null) {
			scratch.setSum(v, position);
		}
		else 
			scratch.copyFrom(v);
			
		return scratch;
	}
	
	public void accumulateBounds(Vector3 position, Camera rotation, Vector3 min, Vector3 max) 
	{	
		for (int i = 0; i < count; i++) {
			SpriteState p = points[i];
			Vector3 v = transformInto(position, rotation, p.position);
			min.x = Math.min(min.x, v.x);
			min.y = Math.min(min.y, v.y);
			min.z = Math.min(min.z, v.z);
			max.x = Math.max(max.x, v.x);
			max.y = Math.max(max.y, v.y);
			max.z = Math.max(max.z, v.z);
		}
	}	
}
