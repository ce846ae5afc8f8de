/*
 * Checks the viewer end to end: each test builds model archives, and Page writes them with an HTML
 * page into a temporary folder, starts the applet in a window and waits for the load. The test
 * then reads the rendered pixel buffer, camera projections, status text or the captured standard
 * output. The page field holds the open page so the @After method closes it, and tests that open
 * several pages close the earlier ones themselves.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

public class RendererTest {

	Page page;

	@After
	public void close() {
		if (page != null)
			page.close();
	}

	/**
	 * Lets the applet draw its whole frame, overlays included, into an off-screen image, whereas
	 * Page.pixel reads only the renderer's buffer; getRGB returns ARGB values with the alpha byte
	 * set.
	 */
	int[] frameWithOverlays() {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		page.applet.update(img.getGraphics());
		return img.getRGB(0, 0, 400, 300, null, 0, 400);
	}

	@Test
	public void startsFromThePageAndShowsAGzippedModel() throws Exception {
		ModelArchive box = Page.box(0xFF3366CC);
		box.gzip = true;
		page = new Page("<param name=antialias value=1>", box);
		assertTrue(Page.out.toString().contains("Viewer 3.5"));
		assertTrue(page.applet.statusText.endsWith("*"));
		assertEquals(0x3366CC, page.pixel(200, 138));
		assertEquals(0xFFFFFF, page.pixel(5, 5));
	}

	@Test
	public void projectsAndUnprojectsAKnownPoint() throws Exception {
		page = new Page("<param name=antialias value=1>", Page.box(0xFF3366CC));
		// Worked case: the point lies on the box's front face at z = 20. The expected depth is
		// 1.75·√3·20 − 20 ≈ 40.62 and the focal length is 200 / tan 30° ≈ 346.4 pixels, so the
		// point should land near x = 200 − 346.4·10/40.62 ≈ 114.7 and y = 138 − 346.4·5/40.62 ≈
		// 95.4.
		double z = 1.75 * Math.sqrt(3) * 20 - 20, f = 400 * 0.5 / Math.tan(Math.PI / 6);
		Vector3 s = page.screenOf(10, 5, 20);
		assertEquals(200 - f * 10 / z, s.x, 0.05);
		assertEquals(138 - f * 5 / z, s.y, 0.05);
		assertEquals(z, s.z, 0.01);
		Vector3 w = page.renderer.toWorld((int)s.x, (int)s.y);
		assertEquals(10, w.x, 0.2);
		assertEquals(5, w.y, 0.2);
		assertEquals(20, w.z, 0.01);
		// A background pixel hits no surface, so unprojecting it gives null.
		assertNull(page.renderer.toWorld(5, 5));
	}

	@Test
	public void theNearerFaceHidesTheFartherWhicheverSideIsViewed() throws Exception {
		// A red 10-unit cube centred at z = 25 pokes out of the blue box's front face at z = 20,
		// so the centre shows red at first; after the turn the box must hide it and the centre
		// shows blue.
		ModelArchive m = Page.box(0xFF0000FF).put("red.png", ModelArchive.image("png", 4, 4, 0xFFFF0000));
		m.part("SMALL", "red.png", "F", ModelArchive.cube(10), "P 0 0 25");
		page = new Page("<param name=antialias value=1>", m);
		Vector3 c = page.screenOf(0, 0, 0);
		assertEquals(0xFF0000, page.pixel((int)c.x, (int)c.y));
		page.renderer.turn(-314, 0);
		page.applet.needsRedraw = true;
		page.settle();
		c = page.screenOf(0, 0, 0);
		assertEquals(0x0000FF, page.pixel((int)c.x, (int)c.y));
		page.close();
		// a see-through floor that runs on behind the viewer is cut at the near plane, then sorted
		ModelArchive glass = new ModelArchive().put("glass.png", ModelArchive.image("png", 4, 4, 0x40FF0000));
		glass.part("FLOOR", "glass.png", "F", new float[] { -200, -10, 200, 200, -10, 200, 200, -10, -200, -200, -10, -200 }, "");
		page = new Page("<param name=antialias value=1><param name=distance value=0.3><param name=phi value=30>", glass);
		c = page.screenOf(0, -10, -150);
		assertEquals(0, page.pixel((int)c.x, (int)c.y));
		// The status must still end in the '*' that Page waits for, not in an error.
		assertTrue(page.applet.statusText.endsWith("*"));
	}

	@Test
	public void aMissingOrBadArchiveShowsItsError() throws Exception {
		// With no archive of its own, the page's model parameter names a file that does not exist;
		// the loop waits up to 200 × 25 ms for the error status, whose text must end with that
		// name.
		page = new Page("<param name=model value=nothing.zip>", new ModelArchive[0]);
		for (int i = 0; i < 200 && !page.applet.statusText.startsWith("Error"); i++)
			Thread.sleep(25);
		assertTrue(page.applet.statusText, page.applet.statusText.matches("Error loading file:.*nothing.zip"));
		page.close();
		// An archive whose only entry is an index line naming files it does not contain must also
		// end in a load error.
		page = new Page("", new ModelArchive().put("BAD.IDX", "1 3 1 \"t.png\" \"G.BIN\" V 3 0 1 2"));
		assertTrue(page.applet.statusText.startsWith("Error loading file:"));
	}

	@Test
	public void aLaterArchiveReplacesThePartOfTheSameName() throws Exception {
		ModelArchive first = Page.box(0xFFFF0000).put("lid.png", ModelArchive.image("png", 4, 4, 0xFF00FF00));
		first.part("LID", "lid.png", "F", ModelArchive.cube(10), "P 0 30 0\nA BOX");
		ModelArchive second = new ModelArchive().put("blue.png", ModelArchive.image("png", 4, 4, 0xFF0000FF))
			.part("BOX", "blue.png", "F", ModelArchive.cube(40), "P 80 0 0");
		// Both archives define BOX. The test expects two nodes, not three, and the later texture.
		// The position must stay at x = 0 despite the second placement of 80, lookup must ignore
		// case, and LID must link to the new node.
		page = new Page("<param name=antialias value=1>", new ModelArchive[] { first, second });
		assertTrue(Page.out.toString().contains("Maximum Resolution"));
		assertEquals(2, page.renderer.nodes.size());
		SceneNode box = page.renderer.findNode("box");
		assertEquals("blue.png", box.getTexture(0).toString());
		assertEquals(0, box.position.x, 0);
		assertSame(box, page.renderer.findNode("LID").getLinkedNode());
		assertEquals(0x0000FF, page.pixel(200, 138));
	}

	@Test
	public void spritesStandWhereTheScriptPutsThem() throws Exception {
		ModelArchive m = new ModelArchive().put("s.png", ModelArchive.image("png", 8, 8, 0xFFFFFF00))
			.put("w.png", ModelArchive.image("png", 8, 8, 0xFF00FFFF))
			.put("TAGS.STP", "Y \"tree&s.png\" 0 0 0 20 20 0.5 0.5\nS \"mat&w.png\" 0 -30 0 30 30 0.5 0.5\n"
				+ "W \"sign&w.png\" 0 0 -30 20 20 0.5 0.5 1.5 2 1\nA tree YB \"flag&w.png\" 0 12 0 4 4 0.5 0\n");
		page = new Page("<param name=antialias value=1>", m);
		AppHost r = page.renderer;
		// Each script line makes a node with its own shading mode: flag 4, mat 3, sign 1; the flag
		// is placed under tree at y 12 and must sit at world y 12.
		assertEquals(4, r.findNode("flag").faces[0].shadingMode);
		assertEquals(3, r.findNode("mat").faces[0].shadingMode);
		assertEquals(1, r.findNode("sign").faces[0].shadingMode);
		assertEquals(2, r.findNode("sign").scaleX, 0);
		Vector3 flag = r.findNode("flag").getWorldPosition();
		assertEquals(12, flag.y, 0);
		// The yellow tree sprite must fill the centre after each of four turns, and the cyan mat
		// below must show whether the view tilts down or up.
		for (int turn = 0; turn < 4; turn++) {
			Vector3 c = page.screenOf(0, 0, 0);
			assertEquals("turn " + turn, 0xFFFF00, page.pixel((int)c.x, (int)c.y));
			r.turn(-79, 0);
			page.applet.needsRedraw = true;
			page.settle();
		}
		for (int tilt = -1; tilt <= 1; tilt += 2) {
			r.turn(0, 120 * tilt);
			page.applet.needsRedraw = true;
			page.settle();
			Vector3 c = page.screenOf(10, -30, 0);
			assertEquals("tilt " + tilt, 0x00FFFF, page.pixel((int)c.x, (int)c.y));
		}
	}

	@Test
	public void unsealedContentShowsTheWarningAndOverHttpOpensTheSealPageOnce() throws Exception {
		page = new Page("<param name=antialias value=1>", Page.box(0xFF3366CC));
		assertEquals(1, page.renderer.sealStatus);
		assertTrue(countRed(frameWithOverlays()) > 20);
		page.close();

		// The zip goes next to the earlier page and is served from a loopback server on a free
		// port; the 800 ms delay keeps the load running long enough to see displayState 1 after
		// 300 ms.
		final byte[] zip = Files.readAllBytes(Page.box(0xFF3366CC).write(Page.dir, "h.zip").toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
				}
				x.sendResponseHeaders(200, zip.length);
				x.getResponseBody().write(zip);
				x.close();
			}
		});
		server.start();
		try {
			// Only output printed after this mark belongs to the HTTP page.
			int mark = Page.out.size();
			Files.write(new File(Page.dir, "h.html").toPath(), ("<applet code=KaonHSApplet width=400 height=300>"
				+ "<param name=model value=\"http://127.0.0.1:" + server.getAddress().getPort() + "/h.zip\"></applet>").getBytes());
			page.host = new AppletPage(new File(Page.dir, "h.html").toURI().toURL());
			page.applet = (KaonHSApplet)page.host.applet;
			page.renderer = page.applet.renderer;
			Thread.sleep(300);
			assertEquals(1, page.applet.displayState);
			for (int i = 0; i < 200 && !page.applet.statusText.endsWith("*"); i++)
				Thread.sleep(25);
			page.settle();
			assertEquals(2, page.renderer.sealStatus);
			String printed = Page.out.toString().substring(mark);
			// An indexOf equal to its lastIndexOf proves the seal page was opened at most once;
			// the contains check rules out the case where both are −1.
			assertEquals(printed.indexOf("showDocument http://www.viewer.example/cgi-bin/seal.pl?page=file:"),
				printed.lastIndexOf("showDocument http://www.viewer.example/cgi-bin/seal.pl"));
			assertTrue(printed.contains("seal.pl?page=file:"));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Compares only the low 24 bits because getRGB sets the alpha byte.
	 */
	static int countRed(int[] rgb) {
		int n = 0;
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xFFFFFF) == 0xFF0000)
				n++;
		return n;
	}

	@Test
	public void lightsBackdropAndColorKeyShow() throws Exception {
		ModelArchive m = new ModelArchive().put("g.png", ModelArchive.image("png", 16, 16, 0xFF808080))
			.part("BOX", "g.png", "FF", ModelArchive.cube(40), "");
		page = new Page("<param name=antialias value=1><param name=ambient value=0.25>"
			+ "<param name=light1.x value=0><param name=light1.y value=0><param name=light1.z value=0.5>", m);
		// Grey 128 with ambient 0.25: a light in front gives 96 (3/4 of 128) and a light behind
		// gives only the ambient 32 (1/4); lit is read before the first page closes.
		int lit = page.pixel(200, 138) & 255;
		page.close();
		page = new Page("<param name=antialias value=1><param name=ambient value=0.25>"
			+ "<param name=light1.x value=0><param name=light1.y value=0><param name=light1.z value=-0.5>", m);
		assertEquals(128 * 3 / 4, lit, 1);
		assertEquals(128 / 4, page.pixel(200, 138) & 255, 1);
		page.close();
		// The box colour equals colorKey, so the backdrop's colour is expected at the centre as
		// well as in the corner.
		page = new Page("<param name=antialias value=1><param name=back value=1><param name=background value=bg.png>"
			+ "<param name=colorKey value=FF00FF00>",
			Page.box(0xFF00FF00).put("bg.png", ModelArchive.image("png", 64, 64, 0xFF996633)));
		assertEquals(0x996633, page.pixel(20, 20));
		assertEquals(0x996633, page.pixel(200, 138));
	}

	@Test
	public void restingViewIsRefinedThenTheLoopIdles() throws Exception {
		page = new Page("<param name=antialias value=4>", Page.box(0xFF000000));
		assertTrue(page.renderer.idle);
		// Counts blue values strictly between 0 and 255 along the centre row; antialias 4 must
		// blend the black box's edges with the white backdrop.
		int mixed = 0;
		for (int x = 0; x < 400; x++) {
			int p = page.pixel(x, 138) & 255;
			if (p > 0 && p < 255)
				mixed++;
		}
		assertTrue(mixed >= 2);
		// An unchanged pendingFrames after 600 ms shows that the idle loop draws no more frames.
		int frames = page.renderer.pendingFrames;
		Thread.sleep(600);
		assertEquals(frames, page.renderer.pendingFrames);
	}

	@Test
	public void stopAndDestroyEndTheRenderThread() throws Exception {
		page = new Page("", Page.box(0xFF000000));
		Thread render = page.applet.renderThread;
		page.close();
		// Cleared so @After does not close the page again.
		page = null;
		render.join(2000);
		assertFalse(render.isAlive());
		assertNull(AppHost.instance);
	}
}
