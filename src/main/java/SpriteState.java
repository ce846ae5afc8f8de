/**
* Dynamic state of a Sprite.
*/

public final class SpriteState {

	public Vector3 position;
	public Vector3 velocity;
	public Vector3 projected;
	public Vector3 delta;
	public Vector3 origin, anchor;
	public float scale;
	public int layer;

	/**
	* Constructor.
	*/

	public SpriteState(Vector3 position) {

		this.position = position;

		this.velocity = new Vector3();
		this.projected = new Vector3();
		this.delta = new Vector3();
		origin = new Vector3( 0 , 0 , 0 );
		// anchor and origin are the same Vector3, so changing the fields of one changes the other.
		anchor = origin;
		scale = 1;

	} // SpriteState

} // SpriteState
