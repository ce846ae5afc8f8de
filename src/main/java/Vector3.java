/** A mutable 3D vector. */
public final class Vector3 {
	
	public Vector3()
	{
	}
	
	public Vector3(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Vector3(Vector3 v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
	}
	
	public float x;
	public float y;
	public float z;

	
	public float dot(Vector3 v) {
		return v.x * x + v.y * y + v.z * z;
	}
	
	/**
	 * Dot product of (x minus origin) with this vector, computed without building the difference
	 * vector.
	 */
	public float dotRelative(Vector3 x, Vector3 origin) {
		return (x.x - origin.x) * this.x + (x.y - origin.y) * this.y + (x.z - origin.z) * this.z;
	}
	
	public void subtract(Vector3 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}
	
	public void add(Vector3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}
	
	public void setSum(Vector3 v1, Vector3 v2)
	{
		x = v1.x + v2.x;
		y = v1.y + v2.y;
		z = v1.z + v2.z;
	}
	
	public boolean copyFrom(Vector3 v)
	{
		if(v == null)
			return false;
		x = v.x;
		y = v.y;
		z = v.z;
		return true;
	}
	
	public void setXyz(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void scale(float s)
	{
		x *= s;
		y *= s;
		z *= s;
	}
	
	public void setCross(Vector3 v1, Vector3 v2)
	{
		// The inputs are read again after x is written, so this vector must not be v1 or v2.
		// Camera's up.setCross(forward, right) passes two other vectors.
		x = v1.y*v2.z - v2.y*v1.z;
		y = v1.z*v2.x - v2.z*v1.x;
		z = v1.x*v2.y - v2.x*v1.y;
	}
	
	/**
	 * Returns the original length rounded up, such as 3 for a length of 2.5. A zero vector returns
	 * 0 and is left unchanged.
	 */
	public int normalize()
	{
		float mag = (float)Math.sqrt(dot(this));
		
		if(mag == 0)
			return 0;
		
		float magInv = 1 / mag;
		
		x *= magInv;
		y *= magInv;
		z *= magInv;
		
		return (int)Math.ceil(mag);
	}
	
	public void setFaceNormal(Vector3 a, Vector3 b, Vector3 c, Vector3 d)
	{
		// Cross product of (a-b) and (c-d), then normalized. Parallel edges leave a zero vector.
		x = (a.y - b.y)*(c.z - d.z) - (c.y - d.y)*(a.z - b.z);
		y = (a.z - b.z)*(c.x - d.x) - (c.z - d.z)*(a.x - b.x);
		z = (a.x - b.x)*(c.y - d.y) - (c.x - d.x)*(a.y - b.y);
		normalize();
	}
	
	public String formatDistance(Vector3 c, float worldScale, String units)
	{
		float x = c.x-this.x;
		float y = c.y-this.y;
		float z = c.z-this.z;
		double d = worldScale * Math.sqrt(x*x+y*y+z*z);
		
		// A zero distance returns null rather than a string.
		if(d == 0.)
		    return null;
				
		// Adding .05 before truncating rounds to one decimal. For example, 2.97 becomes 3.02 and
		// prints as "3.0" followed by units.
		d = d + .05;		
		return "" + (int)d + "." + (int)(10*(d - (int)d)) + units;
	}
	
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
