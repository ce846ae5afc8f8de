import java.awt.Event;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/** Opens a page with the viewer applet in the host window, as a visitor's browser would. */
public class Page {

	public static File dir;
	public AppletPage host;
	public KaonHSApplet applet;
	public AppHost renderer;
	public static ByteArrayOutputStream out = new ByteArrayOutputStream();

	static {
		System.setOut(new PrintStream(new TeeStream(System.out, out), true));
	}

	/** Writes the archives as model, model1…, the page with the given params, and waits for the load. */
	public Page(String params, ModelArchive[] models) throws Exception {
		dir = Files.createTempDirectory("page").toFile();
		StringBuffer html = new StringBuffer("<html><body><applet code=\"KaonHSApplet\" width=400 height=300>\n");
		for (int i = 0; i < models.length; i++) {
			models[i].write(dir, "m" + i + ".zip");
			html.append("<param name=\"model" + (i > 0 ? "" + i : "") + "\" value=\"m" + i + ".zip\">\n");
		}
		html.append(params).append("</applet></body></html>\n");
		FileOutputStream f = new FileOutputStream(new File(dir, "index.html"));
		f.write(html.toString().getBytes());
		f.close();
		host = new AppletPage(new File(dir, "index.html").toURI().toURL());
		applet = (KaonHSApplet)host.applet;
		renderer = applet.renderer;
		for (int i = 0; i < 400 && !applet.statusText.endsWith("*") && !applet.statusText.startsWith("Error"); i++)
			Thread.sleep(25);
		settle();
	}

	public Page(String params, ModelArchive model) throws Exception {
		this(params, new ModelArchive[] { model });
	}

	/** Waits until the render loop has woken (it sleeps up to 250 ms) and rests again. */
	public void settle() throws Exception {
		Thread.sleep(300);
		for (int i = 0, calm = 0; i < 400 && calm < 3; i++) {
			Thread.sleep(25);
			calm = renderer.idle && !applet.repaintPending ? calm + 1 : 0;
		}
	}

	public int pixel(int x, int y) {
		return renderer.pixels[y * renderer.width + x] & 0xFFFFFF;
	}

	public Vector3 screenOf(float x, float y, float z) {
		return renderer.toScreen(new Vector3(x, y, z));
	}

	/** Sends a mouse event to the applet; button 3 is the right one. */
	public void mouse(int id, int x, int y, int button) throws Exception {
		Event e = new Event(applet, System.currentTimeMillis(), id, x, y, 0, button == 3 ? Event.META_MASK : 0);
		if (id == Event.MOUSE_DOWN)
			applet.mouseDown(e, x, y);
		else if (id == Event.MOUSE_DRAG)
			applet.mouseDrag(e, x, y);
		else if (id == Event.MOUSE_UP)
			applet.mouseUp(e, x, y);
		else
			applet.mouseMove(e, x, y);
		settle();
	}

	public void drag(int x0, int y0, int x1, int y1, int button) throws Exception {
		mouse(Event.MOUSE_DOWN, x0, y0, button);
		mouse(Event.MOUSE_DRAG, (x0 + x1) / 2, (y0 + y1) / 2, button);
		mouse(Event.MOUSE_DRAG, x1, y1, button);
		mouse(Event.MOUSE_UP, x1, y1, button);
	}

	public void close() {
		host.close();
	}

	/** A plain unlit textured cube of size 40 named BOX, with extra files. */
	public static ModelArchive box(int argb) throws Exception {
		return new ModelArchive().put("box.png", ModelArchive.image("png", 16, 16, argb))
			.part("BOX", "box.png", "F", ModelArchive.cube(40), "P 0 0 0");
	}

	static class TeeStream extends java.io.OutputStream {
		java.io.OutputStream a, b;

		TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
			this.a = a;
			this.b = b;
		}

		public synchronized void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}
	}
}
