/**
 * The view orbiting the model's centre: turn (theta), tilt (phi) and roll (psi) in radians, the
 * shift of the centre on screen in pixels and the field of view in degrees. It keeps the initial
 * view that a reset returns to.
 */
public final class SphericalCamera {

	public float theta = 3.1415f, phi, psi, offsetX, offsetY, fov = 60;

	private float initialX, initialY, initialTheta = 3.1415f, initialPhi, initialPsi;

	public void setInitialView(float cx, float cy, float theta, float phi, float psi) {
		initialX = cx;
		initialY = cy;
		initialTheta = theta;
		initialPhi = phi;
		initialPsi = psi;
	}

	public void reset() {
		offsetX = initialX;
		offsetY = initialY;
		theta = initialTheta;
		phi = initialPhi;
		psi = initialPsi;
	}

	/**
	 * Moves this view towards another one, keeping the given share of the way left, and snaps to
	 * it once the rest is too small to see. Returns whether this view changed.
	 */
	public boolean ease(SphericalCamera to, float keep) {
		float d = Math.abs(to.theta - theta) + Math.abs(to.phi - phi) + Math.abs(to.psi - psi)
			+ (Math.abs(to.offsetX - offsetX) + Math.abs(to.offsetY - offsetY) + Math.abs(to.fov - fov)) / 100;
		if (d < 1e-4f)
			keep = 0;
		theta = to.theta + (theta - to.theta) * keep;
		phi = to.phi + (phi - to.phi) * keep;
		psi = to.psi + (psi - to.psi) * keep;
		offsetX = to.offsetX + (offsetX - to.offsetX) * keep;
		offsetY = to.offsetY + (offsetY - to.offsetY) * keep;
		fov = to.fov + (fov - to.fov) * keep;
		return d != 0;
	}
}
