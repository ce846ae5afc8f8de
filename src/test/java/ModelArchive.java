import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/** Builds model archives for the tests: files, textures and bit-packed .IDX geometry. */
public class ModelArchive {

	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private ZipOutputStream zip = new ZipOutputStream(bytes);
	public boolean gzip;

	public ModelArchive put(String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
		return this;
	}

	public ModelArchive put(String name, String text) throws Exception {
		return put(name, text.getBytes("UTF-8"));
	}

	public File write(File dir, String name) throws Exception {
		zip.close();
		File f = new File(dir, name);
		OutputStream out = new FileOutputStream(f);
		if (gzip)
			out = new GZIPOutputStream(out);
		out.write(bytes.toByteArray());
		out.close();
		return f;
	}

	/** An image of one colour with a black frame; format "png", "gif" or "jpg". */
	public static byte[] image(String format, int w, int h, int argb) throws Exception {
		BufferedImage img = new BufferedImage(w, h, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(argb, true));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.black);
		g.drawRect(0, 0, w - 1, h - 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/**
	 * Adds a part: name.IDX with its geometry stream name.BIN. quads holds four corners (x, y, z)
	 * a quad, counter-clockwise seen from outside; each quad shows the whole texture.
	 * faceKind is the F record's name ("F" unlit, "FF" lit...); extra holds P/O/A records.
	 */
	public ModelArchive part(String name, String texture, String faceKind, float[] quads, String extra) throws Exception {
		int n = quads.length / 12;
		float[] uv = { 1, 1, 0, 1, 0, 0, 1, 0 };
		int[] order = { 0, 1, 2, 0, 2, 3 };
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int i = 0; i < quads.length; i++) {
			min = Math.min(min, quads[i]);
			max = Math.max(max, quads[i]);
		}
		Bits bits = new Bits();
		for (int q = 0; q < n; q++)
			for (int k = 0; k < 6; k++) {
				int c = order[k];
				for (int a = 0; a < 3; a++)
					bits.write(Math.round((quads[q * 12 + c * 3 + a] - min) / (max - min) * 4095), 12);
				bits.write((int)uv[c * 2], 1);
				bits.write(1 - (int)uv[c * 2 + 1], 1);
			}
		for (int i = 0; i < 6 * n; i++)
			bits.write(i, 16);
		bits.write(0, 7);
		String r = min + " " + max + " 12 ";
		put(name + ".IDX", "1 " + 6 * n + " " + 2 * n + " \"" + texture + "\" \"" + name + ".BIN\"\n"
			+ "V " + 6 * n + " " + r + r + r + "0 1 1 0 1 1\n"
			+ faceKind + " " + 2 * n + " 0 16 0\n" + extra + "\nE\n");
		return put(name + ".BIN", bits.out.toByteArray());
	}

	/** The six faces of a cube of the given size round the origin. */
	public static float[] cube(float size) {
		float h = size / 2, l = -h;
		return new float[] {
			l, l, h, h, l, h, h, h, h, l, h, h,   h, l, l, l, l, l, l, h, l, h, h, l,
			h, l, h, h, l, l, h, h, l, h, h, h,   l, l, l, l, l, h, l, h, h, l, h, l,
			l, h, h, h, h, h, h, h, l, l, h, l,   l, l, l, h, l, l, h, l, h, l, l, h };
	}

	/** A bit stream written lowest bit first, as the loader reads it. */
	static class Bits {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer, count;

		void write(int value, int n) {
			buffer |= value << count;
			for (count += n; count >= 8; count -= 8) {
				out.write(buffer & 255);
				buffer >>>= 8;
			}
		}
	}
}
