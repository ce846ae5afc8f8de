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
	* delta's z value reaches 1.
	* @param host The application host.
	* @param k0 The first keyframe (time = 0).
	* @param k1 The second keyframe (time = 1).
	*/

	public void interpolate(AppHost host, Keyframe k0, Keyframe k1) {

		SpriteState s0 = k0.state;
		SpriteState s1 = k1.state;
		SpriteState s = this.state;
		float w0, zoom;

		// Fraction of the way from k0 to k1 where delta.z equals 1. For example, z 0.5 and 2 give
		// 0.5 / 1.5 = 1/3. Equal z values divide by zero.
		w0 = ( 1.0f - s0.delta.z ) / ( s1.delta.z - s0.delta.z );
		s.delta.copyFrom(s1.delta);
		s.delta.subtract(s0.delta);
		s.delta.scale(w0);
		s.delta.add(s0.delta);
		zoom = host.zoom * host.pixelScale;
		s.projected.x = host.originX +
		zoom * s.delta.x / (float)( 1.0 );
		// The y value is subtracted, so a positive delta.y lands above originY.
		s.projected.y = host.originY -
		zoom * s.delta.y / (float)( 1.0 );
		s.projected.z = 1.0f;

		s.scale = s0.scale + w0 * ( s1.scale - s0.scale );
		this.x = k0.x + w0 * ( k1.x - k0.x );
		this.y = k0.y + w0 * ( k1.y - k0.y );

	} // interpolate

} // Keyframe
