/**
* Dynamic state of a Sprite.
*/

public final class SpriteState {

	public Vector3 position;
	public Vector3 world;
	public Vector3 projected;
	public Vector3 cameraSpace;
	public Vector3 normal, turnedNormal;
	public float scale;
	public int layer;

	/**
	* Constructor.
	*/

	public SpriteState(Vector3 position) {

		this.position = position;

		this.world = new Vector3();
		this.projected = new Vector3();
		this.cameraSpace = new Vector3();
		normal = new Vector3( 0 , 0 , 0 );
		// turnedNormal and normal are the same Vector3, so changing the fields of one changes the other.
		turnedNormal = normal;
		scale = 1;

	} // SpriteState

} // SpriteState
