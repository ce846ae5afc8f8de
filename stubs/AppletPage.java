// Stand-in for a browser's applet plug-in, which no longer runs on today's JDK: it reads the
// <applet> tag of an HTML page (a file or an address) with its <param>s, shows the applet in a
// window of the tag's size and plays the page's part (AppletStub, AppletContext). showDocument
// and showStatus print what they are given on standard output.

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AppletPage extends Frame implements AppletStub, AppletContext {

	public Applet applet;
	private URL page, codeBase;
	private Hashtable params = new Hashtable(), streams = new Hashtable();

	public static void main(String[] args) throws Exception {
		new AppletPage(args[0].indexOf("://") > 0 ? new URL(args[0]) : new File(args[0]).toURI().toURL());
	}

	public AppletPage(URL page) throws Exception {
		super(page.toString());
		this.page = page;
		InputStream in = page.openStream();
		String html = new String(in.readAllBytes(), "ISO-8859-1");
		in.close();
		String lower = html.toLowerCase();
		int start = lower.indexOf("<applet"), end = lower.indexOf("</applet", start);
		String tag = html.substring(start, html.indexOf('>', start));
		for (int i = start; (i = lower.indexOf("<param", i + 1)) != -1 && i < end;) {
			String p = html.substring(i, html.indexOf('>', i));
			params.put(attribute(p, "name").toLowerCase(), attribute(p, "value"));
		}
		String base = attribute(tag, "codebase");
		codeBase = new URL(page, base == null ? "." : base.endsWith("/") ? base : base + "/");
		String code = attribute(tag, "code");
		applet = (Applet)Class.forName(code.endsWith(".class") ? code.substring(0, code.length() - 6) : code)
			.getDeclaredConstructor().newInstance();
		applet.setStub(this);
		setLayout(null);
		add(applet);
		addNotify();
		Insets insets = getInsets();
		int w = Integer.parseInt(attribute(tag, "width")), h = Integer.parseInt(attribute(tag, "height"));
		setSize(w + insets.left + insets.right, h + insets.top + insets.bottom);
		applet.setBounds(insets.left, insets.top, w, h);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		setVisible(true);
		applet.init();
		applet.start();
	}

	/** Ends the applet and closes the window. */
	public void close() {
		applet.stop();
		applet.destroy();
		dispose();
	}

	/** The value of an attribute of a tag, quoted or not, or null. */
	private static String attribute(String tag, String name) {
		String lower = tag.toLowerCase();
		int i = 0;
		do {
			if ((i = lower.indexOf(name, i + 1)) == -1)
				return null;
		} while (!Character.isWhitespace(lower.charAt(i - 1))
			|| lower.substring(i + name.length()).trim().charAt(0) != '=');
		i = lower.indexOf('=', i) + 1;
		while (Character.isWhitespace(tag.charAt(i)))
			i++;
		char q = tag.charAt(i);
		if (q == '"' || q == '\'')
			return tag.substring(i + 1, tag.indexOf(q, i + 1));
		int j = i;
		while (j < tag.length() && !Character.isWhitespace(tag.charAt(j)))
			j++;
		return tag.substring(i, j);
	}

	public boolean isActive() {
		return isVisible();
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return (String)params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	/**
	 * Any name gives the one applet here, unlike AppletContext.getApplet, which returns null when
	 * no applet on the page has that name.
	 */
	public Applet getApplet(String name) {
		return applet;
	}

	public Enumeration getApplets() {
		Vector v = new Vector();
		v.addElement(applet);
		return v.elements();
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return (InputStream)streams.get(key);
	}

	public Iterator getStreamKeys() {
		return streams.keySet().iterator();
	}
}
