import java.applet.Applet;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.net.URL;

/**
 * A texture image. "name@N" names the same file as "name", cut into N frames stacked from top
 * to bottom, of which the clip shows one at a time.
 */
public final class Clip {

	public AppHost host;
	public int width, height, frame;

	private String name;
	private int frames = 1;
	private int[] pixels;
	private boolean translucent;

	/**
	 * Decodes the named file from the archive, or from the page's folder when the archive has
	 * none. A clip whose file is missing shows plain grey; a blank one loads nothing.
	 */
	public Clip(AppHost host, ArchiveLoader archive, String name, boolean blank) {
		this.host = host;
		this.name = name;
		int k = name.lastIndexOf('@');
		if (k != -1)
			try {
				frames = Math.max(1, Integer.parseInt(name.substring(k + 1)));
			} catch (NumberFormatException ex) {
			}
		int[] grey = new int[frames];
		for (int i = 0; i < frames; i++)
			grey[i] = 0xFFC0C0C0;
		setPixels(grey, 1, frames);
		if (blank)
			return;
		if (archive != null && archive.lastMatch != null) {
			Clip match = archive.lastMatch;
			setPixels(match.pixels, match.width, match.height * match.frames);
			return;
		}
		try {
			byte[] data = archive == null ? null : archive.getBytes(name);
			Toolkit kit = Toolkit.getDefaultToolkit();
			setImage(data != null ? kit.createImage(data)
				: kit.createImage(new URL(((Applet)AppHost.component).getDocumentBase(), k == -1 ? name : name.substring(0, k))));
		} catch (Exception ex) {
			System.err.println("Texture " + name + ": " + ex);
		}
	}

	/** Replaces the picture with the given image, read at once. */
	public void setImage(Image image) {
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			if (grabber.grabPixels() && grabber.getWidth() > 0)
				setPixels((int[])grabber.getPixels(), grabber.getWidth(), grabber.getHeight());
		} catch (InterruptedException ex) {
		}
		host.invalidate();
	}

	private void setPixels(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = Math.max(1, height / frames);
		translucent = false;
		for (int i = 0; i < pixels.length; i++)
			translucent |= (pixels[i] >>> 24) < 128;
	}

	public void setFrame(int frame) {
		this.frame = (frame % frames + frames) % frames;
		host.invalidate();
	}

	/** Whether the other name is of the same file, whatever frame count it gives. */
	public boolean matches(String other) {
		int k = other.lastIndexOf('@'), j = name.lastIndexOf('@');
		return (k == -1 ? other : other.substring(0, k)).equalsIgnoreCase(j == -1 ? name : name.substring(0, j));
	}

	public boolean isTranslucent() {
		return translucent;
	}

	/** The colour at texture coordinates u, v of the frame shown; the texture repeats. */
	public int texel(float u, float v) {
		int x = (int)Math.floor(u * width) % width, y = (int)Math.floor(v * height) % height;
		return pixels[((y < 0 ? y + height : y) + frame * height) * width + (x < 0 ? x + width : x)];
	}

	/**
	 * Hands a piece to the renderer: see-through pieces wait for the depth-sorted pass, the others
	 * are drawn at once. Pieces facing away are culled. Returns the number of pieces queued.
	 */
	public int enqueue(Triangle piece) {
		if (piece.isCulled(false))
			return 0;
		if (piece.inView)
			host.translucent.addElement(piece);
		else
			host.draw(piece);
		return 1;
	}

	public String toString() {
		return name;
	}
}
