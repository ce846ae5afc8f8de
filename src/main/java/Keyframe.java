/**
* The Keyframe holds the state of a sprite point together with
* its x and y values.
*/

public final class Keyframe {

	/**
	* The keyframe's sprite state.
	*/
	public SpriteState state;

	/**
	* The keyframe's x position in the texture.
	*/
	public float x;

	/**
	* The keyframe's y position in the texture.
	*/
	public float y;

	/**
	* The index into the vertex buffer.
	*/
	public int index;

	/**
	 * The state is the buffer's own SpriteState object, not a copy, so changes through either are
	 * seen by both.
	 */
	public Keyframe(VertexBuffer buffer, int index, float x, float y) {

		this.index = index;
		this.state = buffer.points[index];
		this.x = x;
		this.y = y;

	} // constructor

	/**
	* Prepare a Keyframe for interpolation.
	*/

	public Keyframe() {

		// Gives this keyframe a private state for interpolate to write into.
		state = new SpriteState(new Vector3());

	} // constructor

	/**
	* Interpolate between two keyframes to the point where the
	* cameraSpace z value reaches 1.
	* @param host The application host.
	* @param k0 The first keyframe (time = 0).
	* @param k1 The second keyframe (time = 1).
	*/

	public void interpolate(AppHost host, Keyframe k0, Keyframe k1) {

		SpriteState s0 = k0.state;
		SpriteState s1 = k1.state;
		SpriteState s = this.state;
		float w0, zoom;

		// Fraction of the way from k0 to k1 where cameraSpace.z equals 1. For example, z 0.5 and 2 give
		// 0.5 / 1.5 = 1/3. Equal z values divide by zero.
		w0 = ( 1.0f - s0.cameraSpace.z ) / ( s1.cameraSpace.z - s0.cameraSpace.z );
		s.cameraSpace.copyFrom(s1.cameraSpace);
		s.cameraSpace.subtract(s0.cameraSpace);
		s.cameraSpace.scale(w0);
		s.cameraSpace.add(s0.cameraSpace);
		zoom = host.zoom * host.pixelScale;
		s.projected.x = host.originX +
		zoom * s.cameraSpace.x;
		// The y value is subtracted, so a positive cameraSpace.y lands above originY.
		s.projected.y = host.originY -
		zoom * s.cameraSpace.y;
		s.projected.z = 1.0f;

		s.scale = s0.scale + w0 * ( s1.scale - s0.scale );
		this.x = k0.x + w0 * ( k1.x - k0.x );
		this.y = k0.y + w0 * ( k1.y - k0.y );

	} // interpolate

} // Keyframe
