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
			point.origin.normalize();
		}
    	
		syncPoints();
    }
	
	public void syncPoints()
	{
		for (int i = 0; i < count; i++) {
			SpriteState point = points[i];
			point.scale = scene.shade(point.origin);
			point.anchor = point.origin;
		}
	}
	
	public void transformPoints(Camera rotation)
	{
		for (int i = 0; i < count; i++) {
			SpriteState point = points[i];

			if (point.anchor == point.origin)
				point.anchor = new Vector3();

			rotation.transformVector(point.origin, point.anchor);
			point.scale = scene.shade(point.anchor);
		}
	}
	
	public void projectPoints(Vector3 position, Camera rotation)
	{
		float v = scene.screenWidth * scene.projectionScale;
		float u2 = scene.centerX;
		float v2 = scene.centerY;
		Camera vi = scene.viewRotation;
		Vector3 ol = scene.cameraPosition;
		
		for (int i = 0; i < count; i++) {
			SpriteState point = points[i];
			Vector3 rc = point.position;
			Vector3 rd = point.velocity;
			Vector3 rp = point.delta;

			if (rotation != null) {
				if (position == null) {
					rotation.transformVector(rc, rd);
					vi.toCameraSpace(rd, ol, rp);
				} else {
					rotation.transformOffset(rc, position, rd);
					vi.toCameraSpace(rd, ol, rp);
				}
			}
			else if (position == null) {
				rd.copyFrom(rc);
				vi.toCameraSpace(rc, ol, rp);
			} else {
				rd.setSum(rc, position);
				vi.toCameraSpace(rd, ol, rp);
			}

			float pz = rp.z;
			point.projected.x = u2 + v * rp.x / pz;
			point.projected.y = v2 - v * rp.y / pz;
			point.projected.z = pz;
		}
	}
	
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
	
	public void accumulateBounds(Vector3 position, Camera ls, Vector3 a, Vector3 b) 
	{	
		for (int i = 0; i < count; i++) {
			SpriteState p = points[i];
			Vector3 v = transformInto(position, ls, p.position);
			a.x = Math.min(a.x, v.x);
			a.y = Math.min(a.y, v.y);
			a.z = Math.min(a.z, v.z);
			b.x = Math.max(b.x, v.x);
			b.y = Math.max(b.y, v.y);
			b.z = Math.max(b.z, v.z);
		}
	}	
}
