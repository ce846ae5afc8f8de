import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/** An object for viewing a generic graphic file.
  */
public final class ImageOverlay extends BaseBehavior {

   /** Offset subtracted from the trigger region's center to get the
     * upper left corner of the shown image.
     */
   public int offsetX, offsetY;

   /** Image that will be overlayed if the region this is attached to
     * is being looked at.
     */
   public Image image;

   /** Is this image currently being shown?  Set by {@link #handleEvent}. */
   private boolean shown;

   /** Region whose position this image is drawn relative to. */
   private Region trigger;

   /** Is this a generic text bubble? */
   private boolean textMode;

   /** Should this image be active from the start? */
   private boolean activeOnInit;

   /** Constructor. */
   public ImageOverlay(String name, int op, String target, int offsetX, int offsetY, ArchiveLoader al) {
      super(name, op, target, al);

      this.offsetX = offsetX;
      this.offsetY = offsetY;

      // Only an overlay named "ON-INIT" starts active; every other one waits for its region to be
      // entered.
      updateActive(false);
   }

   /** Load this object with the given image. */
   public void loadTarget(String target, ArchiveLoader al) {
      super.loadTarget(target, al);

      if (AppHost.component == null) {
         image = null;

      } else if (target != null && target.startsWith("*")) {
         textMode = true;
         image = createTextImage(target);

      } else if (data == null) {
         image = null;

      } else {
         image = Toolkit.getDefaultToolkit().createImage(data);
      }

      // Make sure image gets loaded in current thread.
      if (image != null)
	 image.getWidth(null);
   }

   public void updateActive(boolean forceUpdate) {
      activeOnInit = (forceUpdate || ("ON-INIT".equals(name)));
   }

   public void handleEvent(int code, Region region) {
      if (code == Region.RESULT_ENTERED) {
	 shown = true;
	 trigger = region;

      } else if (code == Region.RESULT_EXITED) {
	 shown = false;

      } else if (code == Region.RESULT_NONE) {
	 // RESULT_NONE updates the anchor region without changing visibility, so a shown image follows
	 // its region.
	 trigger = region;
      }
   }

   public void draw(Graphics g, AppHost host) {
      if ((shown || activeOnInit) && image != null) {
	 // With no region yet, the image is placed relative to the origin and then clamped to 0.
	 Vector3 tmp = (trigger == null) ? new Vector3(0,0,0) :
	                                   trigger.getCenter(host);
         int x = (int) tmp.x - offsetX;
         int y = (int) tmp.y - offsetY;

	 // This adjusts the image position so that it is always entirely
	 // on screen.
	 if (x < 0) x = 0;
	 int imageWidth = image.getWidth(null);
	 // The right-edge clamp runs after the left one, so an image wider than the host ends up at a
	 // negative x. For example, width 200 and image 250 give x = -51.
	 if (x + imageWidth >= host.width) x = host.width - imageWidth - 1;
	 if (y < 0) y = 0;
	 int imageHeight = image.getHeight(null);
	 if (y + imageHeight >= host.height) y = host.height - imageHeight - 1;

	 g.drawImage(image, x, y, null);
      }
   }

   /** Convert an image target name into a <code>java.awt.Image</code> containing
     * the specified text.
     *
     * The format of the target name is as follows:
     * <pre>
     *    *[XX{VALUE}]*[...]*...*TX{MESSAGE}
     * where XX is a two-letter field type (listed below), one of <tt>{VALUE}
     * </tt>, <tt>{MESSAGE}</tt> is the message to be shown, and numeric values are in hex.
     *
     *    XX Type       VALUE
     *    -- ----       -----
     *    BG background RRGGBB in hex
     *    TC text color RRGGBB in hex
     *    BC border color RRGGBB in hex
     *    TF text font  (see below)
     *    VM vertical margin (pixels, hex)
     *    HM horizontal margin (pixels, hex)
     *    LS line separation (pixels, hex)
     *    BT border thickness (pixels, hex)
     *    TX text       text to be shown (everything from <tt>*TX</tt> to the end of the string)
     * </pre>
     * Font values use the following convention.  Fonts are drawn from
     * the standard <tt>java.awt.Font</tt> categories (SansSerif, Serif,
     * Mono).  Available variations include bold, oblique, and
     * bold-oblique.  Subsequently, the two-letter combinations of
     * &lt;{code}>&lt;{variation}>&lt;digit>&lt;digit>&gt; are allowed:
     * <pre>
     *    &lt;code>
     *       S=Serif;
     *       N=SansSerif;
     *       F=Mono;
     *       B=bold variant
     *       I=oblique variant
     *       X=bold oblique variant
     *       02=size 2 font (minimum 3 pt)
     *       99=size 99 font
     * </pre>
     * Default values are black on white (or
     * <tt>*BG00FFFFFF*TC00000000</tt>), Sans-serif 12pt (or
     * <tt>TFAP12</tt>) and a 3 unit buffer around the text (or
     * <tt>*HM3*VM3</tt>).
     */
   public static Image createTextImage(String target) {
       int background = 0xFFFFFF, text = 0, border = 0; // RGB values
       int borderThickness = 0, hMargin = 3, vMargin = 3;
       int lineSpacing = 0; // in pixels
       String fontDesc = "AP12"; // style and size
       String s;
       StringTokenizer tok = new StringTokenizer(target, "*");
       String message = "";

       while (tok.hasMoreTokens()) {
	 s = tok.nextToken();
         // Each token's first two characters are the field code; the rest is its value.
         String truth = s.substring(Math.min(2, s.length()));

         if (s.startsWith("TX")) {
            // Text comes last: everything left is text.
	    message = truth;
            // The message is cut from the raw target, not the token, so '*' characters inside it
            // survive. For example, "*BG0*TXa*b" gives "a*b".
            int t = target.indexOf("*TX");

	    if (t != -1) {
	       message = target.substring(t + 3);              }

            if (message == null) {
	       message = ""; }
            break;
         }

         else if (s.startsWith("TF")) {
            // Format spec for text.
            if (truth.length() == 4) {
               fontDesc = truth;
            }

            continue; }

         // Numbers.
         int value;
         try {
            // Parsing as long lets eight hex digits through, and the cast keeps the low 32 bits.
            // Values that are not hex are skipped.
            value = (int) Long.parseLong(truth, 16);
         } catch (Exception e) {
            continue; }

         // Unrecognised codes with a hex value are parsed and then dropped.
         if (s.startsWith("BG")) {
            background = value;
         } else if (s.startsWith("TC")) {
            text = value;
         } else if (s.startsWith("VM")) {
            vMargin = value;
         } else if (s.startsWith("HM")) {
            hMargin = value;
         } else if (s.startsWith("LS")) {
            lineSpacing = value;
         } else if (s.startsWith("BC")) {
            border = value;
         } else if (s.startsWith("BT")) {
            borderThickness = value;
         }
      }

      // Break up message into lines here.
      Vector lines = new Vector();
      {
	 // CR and LF are each delimiters, so blank lines vanish. "a\r\n\r\nb" gives two lines.
	 StringTokenizer tok2 = new StringTokenizer(message, "\r\n");
	 while (tok2.hasMoreTokens()) {
	    lines.addElement(tok2.nextToken());
	 }
      }

      // Get format.
      int formatStyle, formatSize;
      String formatFamily;
      // Any family letter other than F or S, including the default 'A', means SansSerif.
      if (fontDesc.charAt(0) == 'F') {
	 formatFamily = "Monospaced";
      } else if (fontDesc.charAt(0) == 'S') {
	 formatFamily = "Serif";
      } else {
	 formatFamily = "SansSerif";
      }
      if (fontDesc.charAt(1) == 'B') {
	 formatStyle = Font.BOLD;
      } else if (fontDesc.charAt(1) == 'I') {
	 formatStyle = Font.ITALIC;
      } else if (fontDesc.charAt(1) == 'X') {
	 formatStyle = Font.BOLD | Font.ITALIC;
      } else {
	 formatStyle = Font.PLAIN;
      }


      // Compute size of image.
      Toolkit tool = Toolkit.getDefaultToolkit();
      // Two decimal digits give the point size, never below 3. "NB08" gives 8. A non-digit counts
      // as -1, so "NBx5" gives -5 and then 3.
      formatSize = Math.max(3, 10 * Character.digit(fontDesc.charAt(2), 10) + Character.digit(fontDesc.charAt(3), 10));
      Font font = new Font(formatFamily, formatStyle, formatSize);
      FontMetrics fontMetrics = tool.getFontMetrics(font);
      // Superscripts use 60% of the text size but at least 9pt. Size 20 gives 12, size 12 gives 9.
      Font superscriptFont = new Font("Serif", Font.PLAIN,
				      Math.max(9, 6 * formatSize / 10));
      FontMetrics superscriptFontMetrics = tool.getFontMetrics(superscriptFont);
      int lineHeight = lineSpacing + fontMetrics.getAscent() + fontMetrics.getDescent();

      int width = 0;
      for(Enumeration e = lines.elements(); e.hasMoreElements();) {
	 String line = (String) e.nextElement();
	 int widthOfLine = fontMetrics.stringWidth(line);

	 // Subtract from widthOfLine for each ^ in the line.
	 for (int i=0; i<line.length(); i++) {
	    if (line.charAt(i) == '^') {
	       // The ^ itself is not drawn and the character after it
	       // is drawn in the smaller superscript font.
	       widthOfLine -= (3 * fontMetrics.charWidth('^')) / 2;
	    }
	 }

	 if (widthOfLine > width) {
	    width = widthOfLine;          }
      }

      // Both sides are at least 1 pixel so that createImage gets positive sizes. An empty message
      // with default margins gives 6x6.
      width = Math.max(1, 2*borderThickness + 2*hMargin + width);
      int height = Math.max(1, 2*borderThickness + 2*vMargin + lineHeight * lines.size());

      // Make image.
      Image image = null;
      Component comp = AppHost.component;
      if (comp == null) {
	 return null;
      }
      image = comp.createImage(width, height);
      if (image == null) {
	 return null;
      }

      // Draw stuff on image.
      Graphics g = image.getGraphics();
      g.setFont(font);

      // Draw background
      g.setColor(new Color(background));
      g.fillRect(0, 0, width, height);

      // Draw border
      g.setColor(new Color(border));
      for (int i=0; i<borderThickness; i++) {
	 // Each pass draws a rectangle one pixel further in, so the border grows inward
	 // borderThickness pixels.
	 g.drawRect(i, i, width - 1 - 2*i, height - 1 - 2*i);
      }

      // Draw text
      g.setColor(new Color(text));
      int bottomOfText = borderThickness + vMargin + lineHeight;
      // This is the first line's baseline: the inset plus one line height, minus the descent.
      int y = bottomOfText - fontMetrics.getDescent();
      for(Enumeration e = lines.elements(); e.hasMoreElements(); y += lineHeight) {
	 int x = borderThickness + hMargin;
	 String line = (String) e.nextElement();

	 // Draw each line in the following manner:
	 //    - Find the first ^
	 //    - Draw up to that ^
	 //    - Update x
	 //    - Update line
	 int k;
	 // A '^' at the end of a line is not a marker and is drawn literally. Each other '^' raises
	 // only the one character after it.
	 while ((k = line.indexOf('^')) != -1 && k != line.length() - 1) {
	    String substring = line.substring(0, k);
	    g.drawString(substring, x, y);
	    x += fontMetrics.stringWidth(substring);

	    g.setFont(superscriptFont);
	       char superscript = line.charAt(k+1);
	       g.drawString(String.valueOf(superscript),
			    x,
			    y - fontMetrics.getAscent() / 2);
	       x += superscriptFontMetrics.charWidth(superscript);
	    g.setFont(font);

	    // This skips both the '^' and the raised character.
	    line = line.substring(k+2);
	 }
	 g.drawString(line, x, y);
      }

      g.dispose();
      return image;
   }
}
