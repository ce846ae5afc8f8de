import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The viewer's software renderer and scene host. It keeps the loaded nodes, hotspot scenes and
 * behaviours, the view that orbits the model, and draws textured, lit, depth-tested triangles
 * into a pixel buffer whose bottom rows belong to the toolbar.
 */
public final class AppHost {

	/** The view's placement on screen, handed to camera behaviours and taken back each frame. */
	public static class Motion {
		public float x, y, endX, endY, depth;
	}

	public static AppHost instance;
	public static Component component;
	public static PrintStream debug, debugLog;

	public int width, height, screenWidth, screenHeight, toolbarY;
	public float projectionScale, centerX, centerY, originX, originY, originZ, zoom, pixelScale;
	public float baseScaleX = 1, baseScaleY = 1, baseScaleZ, scaleFactorX = 1, scaleFactorY = 1;
	public Camera viewRotation = new Camera(0, 0, 0);
	public Vector3 cameraPosition = new Vector3();
	public SphericalCamera viewCamera = new SphericalCamera();
	public Motion motion = new Motion();
	public Toolbar sink;

	public int[] pixels;
	public Image frame;
	public int pendingFrames;

	public Vector nodes = new Vector(), scenes = new Vector(), behaviors = new Vector();
	public int colorKey;
	public boolean visibilityChanged, depthSortNeeded, audioDirty, idle;
	public int sealStatus;

	Vector translucent = new Vector();

	private SphericalCamera shown = new SphericalCamera();
	private float[] depths;
	private int[] sums;
	private BufferedImage back;
	private Vector lights = new Vector();
	private Vector3 defaultLight = new Vector3(0.25f, 0.4f, 0.35f);
	private float ambient = 0.5f;
	private Clip background;
	private boolean backgroundVisible, dirty = true, moved = true, easing;
	private int detail, passes, toolbarHeight;
	private float spin, smoothing, distance = 1.75f, radius = 1;
	private float moveX, moveY, turnX, turnY;
	private float minPhi = -1.3962634f, maxPhi = 1.3962634f, minTheta, maxTheta, minFov = 10, maxFov = 60;
	private Vector3 center = new Vector3();
	private long lastTime;

	public AppHost(Component component, int width, int height, int quality, boolean show) {
		AppHost.component = component;
		instance = this;
		detail = quality;
		setViewSize(width, height);
	}

	/** Reads a resource from the class path, else from the code base. */
	public static byte[] loadResource(Class owner, URL codeBase, String name) throws Exception {
		InputStream in = owner.getResourceAsStream("/" + name);
		if (in == null)
			in = new URL(codeBase, name).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** Projection scale (focal length over screen width) of a field of view in degrees. */
	public static float toDepth(float fov) {
		return (float)(0.5 / Math.tan(fov * Math.PI / 360));
	}

	/** Position of the zoom slider, 0 at the bottom to 1 at the top, for a field of view. */
	public static float toAngle(float fov) {
		return (instance.maxFov - fov) / (instance.maxFov - instance.minFov);
	}

	public void setViewSize(int w, int h) {
		if (w == width && h == height && pixels != null)
			return;
		width = w;
		height = h;
		toolbarY = screenHeight = h - toolbarHeight;
		screenWidth = w;
		BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
		synchronized (this) {
			pixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		}
		frame = image;
		back = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		depths = new float[pixels.length];
		sums = new int[3 * pixels.length];
		if (sink != null)
			sink.redraw();
		invalidate();
	}

	public void addToolbar(Toolbar toolbar) {
		toolbarHeight = toolbar.frameHeight;
		pixels = null;
		setViewSize(width, height);
		sink = toolbar;
		toolbar.setOwner(this);
	}

	public void fillPixels(int color, int start, int count) {
		for (int i = start; i < start + count; i++)
			pixels[i] = color;
	}

	// ---- view

	public void setDistance(float distance) {
		this.distance = distance;
		invalidate();
	}

	public void setPhiLimits(float min, float max) {
		minPhi = min;
		maxPhi = max;
		limit();
	}

	/** Both 0 means the turn is not limited. */
	public void setThetaLimits(float min, float max) {
		minTheta = min;
		maxTheta = max;
		limit();
	}

	public void setFovLimits(float min, float max) {
		minFov = min;
		maxFov = max;
		limit();
	}

	/** The share of a view change still left after each frame. */
	public void setSmoothing(float smoothing) {
		this.smoothing = smoothing;
	}

	/** Keeps the model turning, in radians a second, until the visitor takes over. */
	public void setSpin(float spin) {
		this.spin = spin;
	}

	/** 0 draws every other row while the visitor drags; n above 1 refines n passes at rest. */
	public void setDetail(int detail) {
		if (detail == 0 || this.detail == 0)
			invalidate();
		this.detail = detail;
	}

	/** Sets the view's own motion and stops any other, leaving it where it is. */
	public void setView(float moveX, float moveY, float turnX, float turnY) {
		viewCamera.ease(shown, 0);
		setMotion(moveX, moveY, turnX, turnY);
	}

	/** Moves (x, y) and turns (theta, phi) the view steadily until called with zeros. */
	public void setMotion(float moveX, float moveY, float turnX, float turnY) {
		this.moveX = moveX;
		this.moveY = moveY;
		this.turnX = turnX;
		this.turnY = turnY;
		spin = 0;
	}

	/** Zooms to a fraction of the field of view's range, 1 the narrowest; not final while dragged. */
	public void setZoom(float fraction, boolean reschedule) {
		viewCamera.fov = maxFov - fraction * (maxFov - minFov);
		if (!reschedule)
			setDetail(0);
		limit();
	}

	/** Turns the model by a mouse movement. */
	public void turn(int dx, int dy) {
		viewCamera.theta += dx * 0.01f;
		viewCamera.phi -= dy * 0.01f;
		spin = 0;
		limit();
		invalidate();
	}

	/** Moves the model sideways by a mouse movement. */
	public void move(int dx, int dy) {
		viewCamera.offsetX -= dx;
		viewCamera.offsetY -= dy;
		spin = 0;
	}

	public void zoom(int dy) {
		viewCamera.fov -= dy * 0.2f;
		spin = 0;
		limit();
		if (sink != null)
			sink.setSliderFraction(toAngle(viewCamera.fov));
	}

	/** Back to the initial view, with the hotspot scenes and the toolbar reset too. */
	public void resetView() {
		viewCamera.reset();
		baseScaleX = baseScaleY = 1;
		spin = 0;
		for (Enumeration e = scenes.elements(); e.hasMoreElements();)
			((Scene)e.nextElement()).reset();
		sink.reset();
	}

	/** Redraws, lighting every node anew when asked. */
	public void refresh(boolean relight) {
		markDirty(relight);
	}

	private void limit() {
		SphericalCamera c = viewCamera;
		c.phi = Math.max(minPhi, Math.min(maxPhi, c.phi));
		if (minTheta != 0 || maxTheta != 0)
			c.theta = Math.max(minTheta, Math.min(maxTheta, c.theta));
		c.fov = Math.max(minFov, Math.min(maxFov, c.fov));
	}

	/** Measures the loaded nodes: the view orbits their centre at the set distance. */
	public void commit() {
		Vector3 first = new Vector3(), size = new Vector3();
		updateView(0, 0);
		for (Enumeration e = nodes.elements(); e.hasMoreElements();)
			((SceneNode)e.nextElement()).computeBounds(first, size);
		center.copyFrom(first);
		radius = Math.max(1, (float)Math.sqrt(size.dot(size)) / 2);
		shown.ease(viewCamera, 0);
		invalidate();
	}

	public boolean isAnimating() {
		if (visibilityChanged) {
			visibilityChanged = false;
			dirty = true;
		}
		boolean busy = dirty || easing || passes < detail || spin != 0
			|| moveX != 0 || moveY != 0 || turnX != 0 || turnY != 0;
		for (Enumeration e = behaviors.elements(); e.hasMoreElements();) {
			int phase = ((ActionBehavior)e.nextElement()).phase;
			busy |= phase == 1 || phase == 2;
		}
		idle = !busy;
		return busy;
	}

	/** World point to screen x, y and depth. */
	public Vector3 toScreen(Vector3 p) {
		Vector3 r = new Vector3();
		viewRotation.toCameraSpace(p, cameraPosition, r);
		float f = screenWidth * projectionScale / r.z, x = centerX + f * r.x;
		r.y = centerY - f * r.y;
		r.x = x;
		return r;
	}

	/** The surface point drawn at a pixel, or null where there is none. */
	public Vector3 toWorld(int x, int y) {
		float z = depthAt(x, y);
		if (z == Float.POSITIVE_INFINITY)
			return null;
		Vector3 r = viewRotation.right, u = viewRotation.up, p = new Vector3(viewRotation.forward);
		float f = z / (screenWidth * projectionScale);
		float a = (x + 0.5f - centerX) * f / r.dot(r), b = (centerY - y - 0.5f) * f / u.dot(u);
		p.scale(z);
		p.add(cameraPosition);
		p.setXyz(p.x + r.x * a + u.x * b, p.y + r.y * a + u.y * b, p.z + r.z * a + u.z * b);
		return p;
	}

	/** Depth of the surface drawn at a pixel, infinite where there is none. */
	public float depthAt(int x, int y) {
		if (x < 0 || y < 0 || x >= screenWidth || y >= screenHeight)
			return Float.POSITIVE_INFINITY;
		return 1 / depths[y * width + x];
	}

	// ---- scene

	/** Takes the loaded nodes; a replaced part's links are looked up again. */
	public void addScenes(Enumeration models, boolean first) {
		nodes.removeAllElements();
		while (models.hasMoreElements()) {
			SceneNode node = (SceneNode)models.nextElement();
			nodes.addElement(node);
			node.setLinkName(node.linkName);
		}
	}

	/** Registers a hotspot scene and its actions, then fires its ON-INIT behaviours. */
	public void addScene(Scene scene) {
		scenes.addElement(scene);
		for (Enumeration e = scene.behaviors.elements(); e.hasMoreElements();) {
			Object behavior = e.nextElement();
			if (behavior instanceof ActionBehavior) {
				((ActionBehavior)behavior).stage = this;
				behaviors.addElement(behavior);
			}
		}
		scene.triggerInit();
	}

	public SceneNode findNode(String name) {
		for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
			SceneNode node = (SceneNode)e.nextElement();
			if (node.toString().equalsIgnoreCase(name))
				return node;
		}
		return null;
	}

	public void addBackground(Clip clip) {
		background = clip;
		invalidate();
	}

	public void setBackgroundVisible(boolean visible) {
		backgroundVisible = visible;
		invalidate();
	}

	public void setAmbient(float ambient) {
		this.ambient = ambient;
		markDirty(true);
	}

	public void addLight(Vector3 light) {
		lights.addElement(light);
		markDirty(true);
	}

	public void removeLight(Vector3 light) {
		lights.removeElement(light);
		markDirty(true);
	}

	/** Brightness of a surface facing the given way: ambient plus each light's share. */
	public float shade(Vector3 normal) {
		float b = ambient;
		if (lights.isEmpty())
			return b + Math.max(0, normal.dot(defaultLight));
		for (Enumeration e = lights.elements(); e.hasMoreElements();)
			b += Math.max(0, normal.dot((Vector3)e.nextElement()));
		return b;
	}

	public void invalidate() {
		dirty = true;
	}

	/** Redraws; a moved or turned node is lit anew too. */
	public void markDirty(boolean turned) {
		moved |= turned;
		dirty = true;
	}

	/** A hidden node moved: lit anew when next drawn. */
	public void markMoved() {
		moved = true;
	}

	// ---- frames

	/** Steps the view and the behaviours, draws what changed and returns the picture to draw on. */
	public Image backBuffer() {
		long now = System.currentTimeMillis();
		float dt = lastTime == 0 ? 0 : Math.min(now - lastTime, 200) / 1000f;
		lastTime = now;
		SphericalCamera c = viewCamera;
		c.theta += (spin - turnX) * dt;
		c.phi += turnY * dt;
		c.offsetX += moveX * 100 * dt;
		c.offsetY += moveY * 100 * dt;
		limit();

		motion.x = screenWidth / 2f + c.offsetX;
		motion.y = screenHeight / 2f + c.offsetY;
		motion.endX = baseScaleX;
		motion.endY = baseScaleY;
		float depth = motion.depth = toDepth(baseScaleZ = c.fov);
		for (Enumeration e = behaviors.elements(); e.hasMoreElements();)
			((ActionBehavior)e.nextElement()).update(now);
		c.offsetX = motion.x - screenWidth / 2f;
		c.offsetY = motion.y - screenHeight / 2f;
		if (baseScaleX != motion.endX || baseScaleY != motion.endY)
			invalidate();
		baseScaleX = motion.endX;
		baseScaleY = motion.endY;
		if (motion.depth != depth)
			c.fov = (float)Math.toDegrees(2 * Math.atan(0.5 / motion.depth));

		easing = shown.ease(viewCamera, smoothing);
		if (easing)
			invalidate();
		if (dirty || passes < detail)
			render();
		Graphics g = back.getGraphics();
		g.drawImage(frame, 0, 0, null);
		g.dispose();
		pendingFrames++;
		return back;
	}

	public void flush() {
		Toolkit.getDefaultToolkit().sync();
	}

	private void updateView(float jitterX, float jitterY) {
		viewRotation.setAngles(shown.theta, -shown.phi, shown.psi);
		viewRotation.right.scale(baseScaleX);
		viewRotation.up.scale(baseScaleY);
		float d = distance * radius;
		Vector3 f = viewRotation.forward;
		cameraPosition.setXyz(center.x - f.x * d, center.y - f.y * d, center.z - f.z * d);
		zoom = projectionScale = toDepth(shown.fov);
		pixelScale = screenWidth;
		originX = centerX = screenWidth / 2f + shown.offsetX + jitterX;
		originY = centerY = screenHeight / 2f + shown.offsetY + jitterY;
	}

	private void render() {
		if (dirty)
			passes = 0;
		dirty = false;
		// later passes are shifted by a fraction of a pixel and averaged with the earlier ones
		updateView(passes == 0 ? 0 : (passes * 5 % 8) / 8f - 0.44f, passes == 0 ? 0 : (passes * 3 % 8) / 8f - 0.44f);
		int n = screenWidth * screenHeight;
		for (int i = 0; i < n; i++) {
			depths[i] = 0;
			pixels[i] = backgroundVisible && background != null
				? background.texel((i % width + 0.5f) / screenWidth, (i / width + 0.5f) / screenHeight) | 0xFF000000
				: 0xFFFFFFFF;
		}
		boolean relight = moved;
		moved = false;
		translucent.removeAllElements();
		depthSortNeeded = false;
		for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
			SceneNode node = (SceneNode)e.nextElement();
			if (relight && node.body != null)
				node.refresh();
			if (!node.visible || node.body == null)
				continue;
			node.updateCorners();
			for (int i = 0; i < node.faces.length; i++)
				if (!node.faces[i].hidden)
					node.faces[i].countLeaves();
		}
		if (depthSortNeeded) {
			Vector sorted = new Vector();
			for (Enumeration e = translucent.elements(); e.hasMoreElements();) {
				Triangle t = (Triangle)e.nextElement();
				int i = sorted.size();
				while (i > 0 && drawsBefore(t, (Triangle)sorted.elementAt(i - 1)))
					i--;
				sorted.insertElementAt(t, i);
			}
			for (Enumeration e = sorted.elements(); e.hasMoreElements();)
				draw((Triangle)e.nextElement());
		}
		if (detail == 0)
			for (int y = 1; y < screenHeight; y += 2) {
				System.arraycopy(pixels, (y - 1) * width, pixels, y * width, screenWidth);
				System.arraycopy(depths, (y - 1) * width, depths, y * width, screenWidth);
			}
		if (detail > 1) {
			for (int i = 0; i < n; i++) {
				int p = pixels[i], s = 3 * i;
				if (passes == 0)
					sums[s] = sums[s + 1] = sums[s + 2] = 0;
				sums[s] += p >> 16 & 255;
				sums[s + 1] += p >> 8 & 255;
				sums[s + 2] += p & 255;
				pixels[i] = 0xFF000000 | sums[s] / (passes + 1) << 16 | sums[s + 1] / (passes + 1) << 8 | sums[s + 2] / (passes + 1);
			}
		}
		passes++;
	}

	/** A see-through piece goes first when the other lies on the viewer's side of it, else the farther one. */
	private static boolean drawsBefore(Triangle t, Triangle u) {
		return t.isSeparatedBy(u, false) || !u.isSeparatedBy(t, false) && t.depth > u.depth;
	}

	/**
	 * Fills one triangle: texture coordinates and depth interpolated with perspective, lit by
	 * face (types 1) or by corner (type 2), see-through texels and the colour key left out, type
	 * 4 blended half with what lies behind.
	 */
	void draw(Triangle t) {
		Keyframe ka = t.corners[0], kb = t.corners[1], kc = t.corners[2];
		Vector3 a = ka.state.projected, b = kb.state.projected, c = kc.state.projected;
		float area = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
		if (area == 0)
			return;
		float wa = 1 / a.z, wb = 1 / b.z, wc = 1 / c.z;
		boolean perCorner = t.shadingMode == 2;
		float ba = perCorner ? ka.state.scale : t.brightness, bb = perCorner ? kb.state.scale : t.brightness,
			bc = perCorner ? kc.state.scale : t.brightness;
		int x0 = Math.max(0, (int)Math.min(a.x, Math.min(b.x, c.x)));
		int x1 = Math.min(screenWidth - 1, (int)Math.max(a.x, Math.max(b.x, c.x)));
		int y0 = Math.max(0, (int)Math.min(a.y, Math.min(b.y, c.y)));
		int y1 = Math.min(screenHeight - 1, (int)Math.max(a.y, Math.max(b.y, c.y)));
		Clip m = t.material;
		for (int y = y0; y <= y1; y++) {
			if (detail == 0 && (y & 1) != 0)
				continue;
			float py = y + 0.5f;
			for (int x = x0; x <= x1; x++) {
				float px = x + 0.5f;
				float la = ((b.x - px) * (c.y - py) - (c.x - px) * (b.y - py)) / area;
				float lb = ((c.x - px) * (a.y - py) - (a.x - px) * (c.y - py)) / area;
				float lc = 1 - la - lb;
				if (la < 0 || lb < 0 || lc < 0)
					continue;
				int i = y * width + x;
				float w = la * wa + lb * wb + lc * wc;
				if (w <= depths[i])
					continue;
				int texel = m.texel((la * ka.x * wa + lb * kb.x * wb + lc * kc.x * wc) / w,
					(la * ka.y * wa + lb * kb.y * wb + lc * kc.y * wc) / w);
				if (texel >>> 24 < 128 || texel == colorKey)
					continue;
				float light = la * ba + lb * bb + lc * bc;
				int r = Math.min(255, (int)((texel >> 16 & 255) * light));
				int g = Math.min(255, (int)((texel >> 8 & 255) * light));
				int bl = Math.min(255, (int)((texel & 255) * light));
				int color = 0xFF000000 | r << 16 | g << 8 | bl;
				if (t.shadingMode == 4)
					color = 0xFF000000 | ((pixels[i] & 0xFEFEFE) >> 1) + ((color & 0xFEFEFE) >> 1);
				pixels[i] = color;
				depths[i] = w;
			}
		}
	}
}
