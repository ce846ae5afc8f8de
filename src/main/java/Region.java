import java.awt.Point;
import java.awt.Rectangle;

public final class Region {
    private String name;
    private Vector3 position;
    public float radius;
    public String tag;
    private SceneNode cachedNode;
	private double radiusSquared;

    public Rectangle bounds;

    public boolean hovered;
    public boolean toggleable;
    private boolean toggled;
    private boolean enabled = true;


    public static int RESULT_NONE = 0; // for when nothing happens
    public static int RESULT_ENTERED = 1; // ie. mouse entered
    public static int RESULT_EXITED = 2; // ie. mouse left


    public Region(String name, Vector3 pos, float radius, String tag) {
        this.name = name;
        position = pos;
        this.radius = radius;
        this.tag = tag;
		radiusSquared = (double) radius * radius;
        hovered = false;
    }

    public Region(String name, Rectangle rect) {
        this.name = name;
        bounds = rect;
        hovered = false;
    }


    public String toString() {
        return name;
    } // base name


    public String getDisplayName() {
        return name + (toggleable ? (toggled ? " [2]" : " [1]") : "");
    }
    // toggled suffix


    public boolean isAvailable(AppHost stage) {
        if (!enabled)
            return false;
        SceneNode node = resolveNode(stage);
        return node == null || node.visible;
    }


    public void setTag(String tag) {
        cachedNode = null;
        if (tag != null && tag.equals("")) tag = null;
        this.tag = tag;
    }


    public SceneNode resolveNode(AppHost stage) {
        if (cachedNode != null) return cachedNode;
        if (tag == null)
            return null;
        cachedNode = stage.findNode(tag);
        return cachedNode;
    }


    public Vector3 getPosition(AppHost stage) {

        // if untagged, or tag doesn't exist, we have no transform
        if (resolveNode(stage) == null)
            return position;
        return cachedNode.transformPoint(position);
    }


    public void toggle() {
        toggled = !toggled;
    }

    public boolean isActive() {
        return !toggled;
    }


	public int updateState(Vector3 camPos, Point screenPos, AppHost stage) {
		boolean nowHit = isHit(camPos, screenPos, stage);
		if (hovered == nowHit)
			return RESULT_NONE;
		hovered = nowHit;
		return (hovered ? RESULT_ENTERED : RESULT_EXITED);
	}

	public boolean isHit(Vector3 camPos, Point screenPos, AppHost stage) {
		if (!isAvailable(stage))
			return false;

		if (bounds != null) {
			// 2D screen region
			if (camPos != null)
				return false; // not screen coordinates
			return bounds.inside(screenPos.x, screenPos.y);
		}
		// 3D world region -- we check if camera is inside the sphere
		if (camPos == null)
			return false; // not 3D coordinates

		Vector3 pos = position;

		// if tagged we will need to transform
		if (cachedNode != null)
			pos = cachedNode.transformPoint(position);

		// test if within the region
		double xdiff = camPos.x - pos.x;
		double ydiff = camPos.y - pos.y;
		double zdiff = camPos.z - pos.z;
		return (xdiff * xdiff + ydiff * ydiff + zdiff * zdiff) < radiusSquared;
	}

	private Vector3 scratch = new Vector3();

	public Vector3 getCenter(AppHost stage) {
		// used for positioning behaviors at the right screen positions

		if (bounds != null) {
			// 2D screen region -- top-left corner
			scratch.x = bounds.x;
			scratch.y = bounds.y;
			scratch.z = 0;
			return scratch;
		}
		// 3D world region
		Vector3 pos = position;
		if (resolveNode(stage) != null)
			pos = cachedNode.transformPoint(position);
		return stage.toScreen(pos);
    }
}
