/** A camera orientation that handles space transformation. */
public final class Camera {
	
	public Vector3 right = new Vector3();
	public Vector3 up = new Vector3();
	public Vector3 forward = new Vector3();
	
	public Vector3 xAxis = new Vector3();
	public Vector3 yAxis = new Vector3();
	public Vector3 zAxis = new Vector3();
	
	public Vector3 angles = new Vector3();
	
	public Camera(float x, float y, float z)
	{
		setAngles(x, y, z);
	}
	
	public void setAngles(float x, float y, float z)
	{
		angles.x = x;
		angles.y = y;
		angles.z = z;
		
		// Angles are in radians. With all three at zero, forward is (0,0,1), right is (1,0,0) and
		// up works out to (0,1,0).
		float cy = (float)Math.cos(y);
		float sy = (float)Math.sin(y);
		float cx = (float)Math.cos(x);
		float sx = (float)Math.sin(x);
		float cz = (float)Math.cos(z);
		float sz = (float)Math.sin(z);
		
		forward.setXyz(
			-cy*sx,
			sy,
			cy*cx);
		right.setXyz(
			cx*cz+sz*sy*sx,
			sz*cy,
			sx*cz-sz*sy*cx);		
		// up is rebuilt from forward and right. updateAxes must follow, or transformVector would
		// keep using the old basis.
		up.setCross(forward, right);
		updateAxes();
	}

	public Camera() {
	}

	/**
	 * Expresses the driver's basis in the base camera's frame using base's axes. The result is
	 * stored in this camera.
	 */
	public void combine(Camera base, Camera driver) {
		base.transformVector(driver.right, right);
		base.transformVector(driver.up, up);
		base.transformVector(driver.forward, forward);
		updateAxes();
	}
	
	public void updateAxes()
	{
		// The axis rows hold the transpose of the right/up/forward columns, so transformVector
		// returns right*v.x + up*v.y + forward*v.z.
		xAxis.setXyz(right.x, up.x, forward.x);
		yAxis.setXyz(right.y, up.y, forward.y);
		zAxis.setXyz(right.z, up.z, forward.z);		
	}
	
	public void setAnglesFrom(Vector3 x)
	{
		setAngles(x.x, x.y, x.z);
	}

	/**
	 * x is read again after x2.x is written, so passing the same vector as both x and x2 mixes old
	 * and new components.
	 */
	public void transformVector(Vector3 x, Vector3 x2) {
		x2.x = xAxis.dot(x);
		x2.y = yAxis.dot(x);
		x2.z = zAxis.dot(x);
	}
	
	public void toCameraSpace(Vector3 x, Vector3 origin, Vector3 x2) {
		// Projects x minus origin onto each basis vector; this is the opposite direction to
		// transformVector when the basis is orthonormal.
		x2.x = right.dotRelative(x, origin);
		x2.y = up.dotRelative(x, origin);
		x2.z = forward.dotRelative(x, origin);
	}
	
	public void transformOffset(Vector3 x, Vector3 offset, Vector3 x2) {
		transformVector(x, x2);
		x2.add(offset);
	}
}
