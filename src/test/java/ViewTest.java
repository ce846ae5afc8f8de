/*
 * Drives the viewer through the same mouse path a visitor uses, via Page.mouse and Page.drag, and
 * checks the camera fields, toolbar state and pixels that result. Page parameters set limits,
 * locks, banner mode, spin and units. The detail helper reads a private renderer field by
 * reflection.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

public class ViewTest {

	/**
	 * Screen row at which toolbar buttons are pressed; the pressed image's row 12 appears there,
	 * so the toolbar starts at row 276.
	 */
	static final int BAR = 288;
	Page page;

	@After
	public void close() {
		if (page != null)
			page.close();
	}

	int detail() throws Exception {
		Field f = AppHost.class.getDeclaredField("detail");
		f.setAccessible(true);
		return f.getInt(page.renderer);
	}

	@Test
	public void aDragTurnsTheModelAtCoarseDetailAndARightDragZoomsWithinLimits() throws Exception {
		page = new Page("<param name=notoolbar value=1><param name=antialias value=2><param name=minFOV value=20>"
			+ "<param name=minPhi value=-10><param name=maxPhi value=10>", Page.box(0xFF3366CC));
		SphericalCamera c = page.renderer.viewCamera;
		float theta = c.theta;
		page.mouse(Event.MOUSE_DOWN, 200, 138, 1);
		page.mouse(Event.MOUSE_DRAG, 150, 100, 1);
		// Detail is 0 during the drag and is back at 2, the page's antialias value, after release.
		assertEquals(0, detail());
		page.mouse(Event.MOUSE_UP, 150, 100, 1);
		assertEquals(2, detail());
		// Moving 50 pixels left raises theta by 0.5, and phi ends at minPhi, −10°.
		assertEquals(theta + 0.5f, c.theta, 0.001);
		assertEquals(-10 * Math.PI / 180, c.phi, 0.001);
		// A right drag 200 pixels up stops at minFOV 20; a drag of 100 pixels down then widens the
		// view to 40.
		page.drag(200, 200, 200, 0, 3);
		assertEquals(20, c.fov, 0.001);
		page.drag(200, 0, 200, 100, 3);
		assertEquals(40, c.fov, 0.001);
	}

	@Test
	public void lockKeepsTheViewStill() throws Exception {
		page = new Page("<param name=lock value=1>", Page.box(0xFF3366CC));
		SphericalCamera c = page.renderer.viewCamera;
		float theta = c.theta, fov = c.fov;
		// With lock set, neither drags nor the button at x 56 may turn, zoom or shift the camera.
		page.drag(200, 138, 100, 100, 1);
		page.drag(200, 138, 100, 0, 3);
		page.mouse(Event.MOUSE_DOWN, 56, BAR, 1);
		page.mouse(Event.MOUSE_UP, 56, BAR, 1);
		page.drag(200, 138, 100, 100, 1);
		assertEquals(theta, c.theta, 0);
		assertEquals(fov, c.fov, 0);
		assertEquals(0, c.offsetX, 0);
	}

	@Test
	public void toolbarButtonsMoveTurnZoomAndReset() throws Exception {
		page = new Page("<param name=antialias value=1><param name=theta value=0><param name=itheta value=45>",
			Page.box(0xFF3366CC));
		AppHost r = page.renderer;
		SphericalCamera c = r.viewCamera;
		assertEquals(0, c.theta, 0.001);
		page.mouse(Event.MOUSE_DOWN, 56, BAR, 1);
		assertEquals(1, page.applet.toolbar.state);
		assertEquals(page.applet.toolbar.pixelsDown[12 * 400 + 56], r.pixels[BAR * 400 + 56]);
		page.mouse(Event.MOUSE_UP, 56, BAR, 1);
		// After the button at x 56, a 50-pixel drag to the right shifts offsetX by 50.
		page.drag(200, 138, 250, 138, 1);
		assertEquals(50, c.offsetX, 0.001);

		page.mouse(Event.MOUSE_DOWN, 128, BAR, 1);
		// Holding the button at x 128 for 500 ms must turn more than 0.3 rad, and the turning
		// stops on release.
		Thread.sleep(500);
		page.mouse(Event.MOUSE_UP, 128, BAR, 1);
		float turned = c.theta;
		assertTrue(turned > 0.3);
		Thread.sleep(300);
		assertEquals(turned, c.theta, 0);
		assertEquals(0, page.applet.toolbar.state);

		page.mouse(Event.MOUSE_DOWN, 316, BAR, 1);
		page.mouse(Event.MOUSE_UP, 316, BAR, 1);
		// One press of the button at x 316 narrows the view by a quarter of 50 degrees: 60 − 12.5
		// = 47.5.
		assertEquals(60 - 0.25 * 50, c.fov, 0.001);
		page.drag(200, 100, 200, 0, 3);
		int gauge = r.pixels[(276 + 20) * 400 + 356];
		assertEquals(page.applet.toolbar.pixelsDown[20 * 400 + 356], gauge);

		page.mouse(Event.MOUSE_DOWN, 376, BAR, 1);
		page.mouse(Event.MOUSE_UP, 376, BAR, 1);
		// Reset returns theta to itheta, 45°, not to the starting theta 0, and clears offset and
		// zoom.
		assertEquals(45 * Math.PI / 180, c.theta, 0.001);
		assertEquals(0, c.offsetX, 0);
		assertEquals(60, c.fov, 0.001);
	}

	@Test
	public void measuresAKnownEdgeInThePageUnits() throws Exception {
		page = new Page("<param name=antialias value=1><param name=multiplier value=0.5><param name=units value=\" cm\">"
			+ "<param name=measure value=\"Pull\">", Page.box(0xFF3366CC));
		page.mouse(Event.MOUSE_DOWN, 100, BAR, 1);
		page.mouse(Event.MOUSE_UP, 100, BAR, 1);
		assertEquals(2, page.applet.toolbar.state);
		page.mouse(Event.MOUSE_DOWN, 5, 5, 1);
		assertFalse(page.applet.measuring);
		page.mouse(Event.MOUSE_UP, 5, 5, 1);
		// Worked case: the points lie 39 units apart on the front face, and with multiplier 0.5
		// the text must read about 19.5 cm.
		Vector3 a = page.screenOf(-19.5f, 0, 20), b = page.screenOf(19.5f, 0, 20);
		page.drag((int)a.x, (int)a.y, (int)b.x, (int)b.y, 1);
		String text = page.applet.dragAnchor.formatDistance(page.applet.dragTarget, page.applet.unitScale, page.applet.units);
		assertTrue(text, text.endsWith(" cm"));
		assertEquals(19.5, Float.parseFloat(text.substring(0, text.length() - 3)), 0.15);
		assertEquals("Pull", page.applet.measureLabel);
	}

	@Test
	public void bannerModeTurnsThreeTimesAndAClickOpensTheLink() throws Exception {
		page = new Page("<param name=banner value=1><param name=href value=\"shop.html\"><param name=target value=shop>",
			Page.box(0xFF3366CC));
		assertNull(page.applet.toolbar);
		SphericalCamera c = page.renderer.viewCamera;
		float theta = c.theta;
		int[] before = (int[])page.renderer.pixels.clone();
		page.mouse(Event.MOUSE_MOVE, 100, 100, 1);
		page.mouse(Event.MOUSE_MOVE, 95, 100, 1);
		// Moving from x 100 to 95 must turn by 0.15 rad and redraw, and a further move to 50
		// leaves theta as it is; releasing the button opens href, resolved against the page, in
		// the target frame.
		assertEquals(theta + 0.15f, c.theta, 0.001);
		assertFalse(java.util.Arrays.equals(before, page.renderer.pixels));
		page.mouse(Event.MOUSE_MOVE, 50, 100, 1);
		assertEquals(theta + 0.15f, c.theta, 0.001);
		int mark = Page.out.size();
		page.mouse(Event.MOUSE_UP, 50, 100, 1);
		assertTrue(Page.out.toString().substring(mark).contains("showDocument file:" + Page.dir.getPath() + "/shop.html shop"));
	}

	@Test
	public void spinKeepsTurningUntilTheVisitorTakesOver() throws Exception {
		page = new Page("<param name=spin value=90>", Page.box(0xFF3366CC));
		SphericalCamera c = page.renderer.viewCamera;
		float theta = c.theta;
		// With spin 90 the view must turn more than 0.5 rad within 500 ms, and a one-pixel drag
		// stops it.
		Thread.sleep(500);
		assertTrue(c.theta - theta > 0.5);
		page.drag(200, 138, 201, 138, 1);
		theta = c.theta;
		Thread.sleep(300);
		assertEquals(theta, c.theta, 0);
	}

	@Test
	public void pageSettingsWinOverTheArchiveProperties() throws Exception {
		ModelArchive m = Page.box(0xFF3366CC).put("S.PRP", "units=\\ mm\nmultiplier=3\ncopyright=Made here\n"
			+ "theta=90\ncx=0.25\nflagColor=00FF00\nlight1.x=1\n");
		page = new Page("<param name=units value=\" ft\"><param name=theta value=180>", m);
		assertEquals(" ft", page.applet.units);
		assertEquals(3, page.applet.unitScale, 0);
		assertEquals("Made here", page.applet.copyright);
		assertEquals(Math.PI, page.renderer.viewCamera.theta, 0.001);
		assertEquals(100, page.renderer.viewCamera.offsetX, 0.001);
		assertEquals(0x00FF00, page.applet.flagColor.getRGB() & 0xFFFFFF);
		page.applet.applySettings(false);
		Field f = AppHost.class.getDeclaredField("lights");
		f.setAccessible(true);
		assertEquals(1, ((java.util.Vector)f.get(page.renderer)).size());
	}
}
