/*
 * Tests hotspot scripts end to end. Each test packs a SPOTS.HOT script, textures and sounds into a
 * model archive with a LID cube beside the BOX node, and opens it as a page. It then triggers
 * actions by mouse events or by getParameter("!name") calls, and checks pixels, node placement,
 * visibility, scene state, sound playback, HTTP requests and showDocument output.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Event;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.After;
import org.junit.Test;

public class HotspotTest {

	Page page;

	/**
	 * Runs after every test, even a failed one, so no page stays open into the next test.
	 */
	@After
	public void close() {
		if (page != null)
			page.close();
	}

	/**
	 * 4000 zero bytes of 8-bit mono PCM at 8000 Hz make half a second of silent WAV, long enough
	 * to still be playing or advanced 400 ms after the hover starts it.
	 */
	static byte[] wav() throws Exception {
		byte[] pcm = new byte[4000];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false), 4000),
			AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	Page open(String hot, String params) throws Exception {
		// bad.wav holds plain text, so javax.sound cannot read it and that sound gets no player.
		ModelArchive m = Page.box(0xFF3366CC).put("img.png", ModelArchive.image("png", 20, 20, 0xFF00FF00))
			.put("blue.png", ModelArchive.image("png", 8, 8, 0xFF0000FF)).put("bg.png", ModelArchive.image("png", 8, 8, 0xFF996633))
			.put("good.wav", wav()).put("bad.wav", "no sound").put("SPOTS.HOT", hot);
		// blue.png is 8 pixels high, so "@4" cuts it into four frames of 2 rows each; the
		// animation test later expects frame 3, the last one.
		m.part("LID", "blue.png@4", "F", ModelArchive.cube(10), "P 0 40 0");
		return new Page("<param name=antialias value=1><param name=distance value=4>" + params, m);
	}

	int rgb(int x, int y) {
		// Each call paints the applet afresh into a 400 by 300 image, and the mask drops the alpha
		// byte.
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		page.applet.update(img.getGraphics());
		return img.getRGB(x, y) & 0xFFFFFF;
	}

	Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void hoverFiresOneShotsAClickTogglesAndOnInitShowsFromTheStart() throws Exception {
		final int[] pings = new int[1];
		// Port 0 lets the system pick a free port, which the script's A record then embeds; the
		// handler counts each request and answers with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				pings[0]++;
				x.sendResponseHeaders(200, -1);
				x.close();
			}
		});
		server.start();
		try {
			page = open("R ON-INIT 0 0 0 0\nI ON-INIT C \"*BG00FF00*TXhello\" 0 0\n"
				+ "H front 0 0 20 8\nH2 lamp 0 14 20 5\nR corner 10 30 50 30\n"
				+ "I front O img.png -50 -50\nS front O good.wav\nS lamp O bad.wav\n"
				+ "A front O \"http://127.0.0.1:" + server.getAddress().getPort() + "/ping\" \"\"\n"
				+ "A corner C \"page.html\" frame1\n"
				+ "B front O lift 0 0.3 \"\" O BOX TP 0 10 0\n"
				+ "B \"lamp [2]\" C off 0 0 \"\" O LID HI\nB \"lamp [1]\" C on 0 0 \"\" O LID SH\n", "");
			// The ON-INIT image has to be on screen before any mouse event.
			assertEquals(0x00FF00, rgb(2, 2));
			Vector3 front = page.screenOf(0, 0, 20);
			page.mouse(Event.MOUSE_MOVE, (int)front.x, (int)front.y, 1);
			assertEquals(0x00FF00, rgb((int)front.x + 60, (int)front.y + 60));
			Thread.sleep(400);
			// After 400 ms the 0.3 s lift has finished, so BOX sits exactly at its target height.
			assertEquals(10, page.renderer.findNode("BOX").position.y, 0);
			assertEquals(1, pings[0]);
			Scene scene = (Scene)page.applet.sceneItems.elementAt(0);
			Object good = field(scene.behaviors.elementAt(2), "player"), bad = field(scene.behaviors.elementAt(3), "player");
			assertNull(bad);
			javax.sound.sampled.Clip clip = (javax.sound.sampled.Clip)field(good, "clip");
			assertTrue(clip.isRunning() || clip.getFramePosition() > 0);

			page.mouse(Event.MOUSE_MOVE, 5, 5, 1);
			assertFalse(((Region)scene.regions.elementAt(1)).hovered);
			Vector3 lamp = page.screenOf(0, 14, 20);
			for (int click = 0; click < 2; click++) {
				page.mouse(Event.MOUSE_DOWN, (int)lamp.x, (int)lamp.y, 1);
				page.mouse(Event.MOUSE_UP, (int)lamp.x, (int)lamp.y, 1);
				// The first click hides LID and the second shows it again, so visibility is true
				// only after the second.
				assertEquals(click == 1, page.renderer.findNode("LID").visible);
			}

			// Only output written after this mark is searched, so earlier messages cannot satisfy
			// the check.
			int mark = Page.out.size();
			page.mouse(Event.MOUSE_MOVE, 20, 40, 1);
			assertTrue(((Region)scene.regions.elementAt(3)).hovered);
			page.mouse(Event.MOUSE_DOWN, 20, 40, 1);
			page.mouse(Event.MOUSE_UP, 20, 40, 1);
			// (20, 40) lies inside the corner region, and page.html is resolved against the page
			// folder with frame1 as the target.
			assertTrue(Page.out.toString().substring(mark).contains("showDocument file:" + Page.dir.getPath() + "/page.html frame1"));
		} finally {
			// Stopping the server in finally releases its port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void timedActionsDoTheirPartWhenThePageTriggersThem() throws Exception {
		page = open("R bell 0 0 0 0\nI bell O img.png 0 0\n"
			+ "B x O hide 0 0 \"\" O LID HI\nB x O show 0 0 \"\" O LID SH\nB x O mute 0 0 \"\" B hide DI\n"
			+ "B x O off 0 0 \"\" H SPOTS DI\nB x O ring 0 5 \"\" H SPOTS MM bell\n"
			+ "B x O paint 0 0 \"\" O BOX CM 0 blue.png\nB x O sky 0 0 \"\" V view CM 0 bg.png\n"
			+ "B x O cam 0 0.2 \"\" V view CA 100 90 2 2 30\nB x O anim 0 0.2 \"\" O LID AL 0 3\n"
			+ "B x O turn 0 0.2 \"\" O BOX TO 1.5 0 0\nB x O both 0 0.2 \"\" O LID TB 1 2 3 0 0.5 0\n",
			"<param name=back value=1>");
		AppHost r = page.renderer;
		SceneNode lid = r.findNode("LID"), box = r.findNode("BOX");
		Scene scene = (Scene)page.applet.sceneItems.elementAt(0);
		page.applet.getParameter("!hide");
		page.settle();
		assertFalse(lid.visible);
		page.applet.getParameter("!show");
		page.applet.getParameter("!mute");
		page.settle();
		page.applet.getParameter("!hide");
		page.settle();
		// LID stays visible because mute disabled the hide action before it was triggered again.
		assertTrue(lid.visible);

		page.applet.getParameter("!ring");
		Thread.sleep(300);
		assertEquals(0x00FF00, rgb(5, 5));
		page.applet.getParameter("!paint");
		page.applet.getParameter("!sky");
		page.settle();
		assertEquals("blue.png", box.getTexture(0).toString());
		assertEquals(0x0000FF, page.pixel(200, 138));
		assertEquals(0x996633, page.pixel(100, 100));

		page.applet.getParameter("!cam");
		page.applet.getParameter("!anim");
		page.applet.getParameter("!turn");
		page.applet.getParameter("!both");
		page.settle();
		// AppHost.backBuffer turns the behaviours' motion.x into the view offset and then back
		// into centerX, so the camera action's x becomes the screen centre directly.
		assertEquals(100, r.centerX, 0.01);
		assertEquals(90, r.centerY, 0.01);
		assertEquals(2, r.baseScaleX, 0);
		// The field of view goes through toDepth and back: 0.5 / tan 15° is about 1.866, and
		// 2·atan(0.5 / 1.866) gives 30° again, hence the small tolerance.
		assertEquals(30, r.viewCamera.fov, 0.01);
		assertEquals(3, lid.getTexture(0).frame);
		assertEquals(1.5, box.rotation.angles.x, 0);
		assertEquals(2, lid.position.y, 0);
		assertEquals(0.5, lid.rotation.angles.y, 0);

		page.applet.getParameter("!off");
		page.settle();
		assertFalse(scene.enabled);
	}

	@Test
	public void stopResumeAndGoControlOtherBehaviours() throws Exception {
		page = open("B x O slide 0 1 \"\" O BOX TP 0 40 0\nB x O halt 0 0 \"\" B slide ST\n"
			+ "B x O cont 0 0 \"\" B slide RE\nB x O go 0 0 \"\" B slide GO\n"
			+ "B x O \"\" 0 0.5 \"\" O LID TP 0 20 0\n", "");
		SceneNode box = page.renderer.findNode("BOX");
		page.applet.getParameter("!go");
		Thread.sleep(300);
		page.applet.getParameter("!halt");
		page.settle();
		float y = box.position.y;
		// Halted 300 ms into a 1 s slide, BOX must stand somewhere between its start and the
		// target 40.
		assertTrue(y > 0 && y < 40);
		Thread.sleep(300);
		assertEquals(y, box.position.y, 0);
		page.applet.getParameter("!cont");
		Thread.sleep(1200);
		assertEquals(40, box.position.y, 0);
		// actions with no target name send their stop and go to no unnamed one
		SceneNode lid = page.renderer.findNode("LID");
		// The P record added in open places LID at height 40 before the unnamed action moves it.
		assertEquals(40, lid.position.y, 0);
		page.applet.getParameter("!");
		Thread.sleep(800);
		assertEquals(20, lid.position.y, 0);
	}
}
