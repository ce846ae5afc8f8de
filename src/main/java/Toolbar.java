/*
 * Loads a layout text and a two-frame picture, then paints the toolbar by copying pixel blocks
 * from either frame into the owner's pixel buffer, starting at row owner.toolbarY. The top half of
 * the picture is the released look and the bottom half is the pressed look. Mouse events arrive in
 * owner coordinates, are shifted into toolbar space and hit-tested against the named rectangles. A
 * hit becomes a mode change, motion on the owner, a slider move with a zoom update, or a view
 * reset. setOwner must run before painting, and the mouse methods return false while no owner is
 * set.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.StreamTokenizer;
import java.net.URL;

/** A Toolbar with graphical buttons and owner switching. */
public final class Toolbar
{
    
    public Toolbar(URL url, String fileBase, ArchiveLoader archiver)
    {
        // With no base name the files read are tools.txt and tools.gif.
        if (fileBase == null)
            fileBase = "tools";
        try {
            byte[] layout = null;
            byte[] picture = null;
            if (archiver != null) {
                layout = archiver.getBytes(fileBase + ".txt");
                picture = archiver.getBytes(fileBase + ".gif");
            }
            // If either file is missing from the archive, both files are reloaded together, so the
            // layout and the picture always come from the same source.
            if (layout == null || picture == null) {
                layout = AppHost.loadResource(getClass(), url, fileBase + ".txt");
                picture = AppHost.loadResource(getClass(), url, fileBase + ".gif");
            }
            // Each record is a word key followed by four numbers (x, y, width, height), such as
            // "PA 10 4 20 20". The loop stops at end of stream (-1) or at the first token that is
            // not a word. Unknown keys are parsed and dropped.
            StreamTokenizer streamtokenizer = new StreamTokenizer(new ByteArrayInputStream(layout));
            for (String s; streamtokenizer.nextToken() != -1 && (s = streamtokenizer.sval) != null;)
            {
                String key = streamtokenizer.sval;
                streamtokenizer.nextToken();
                int x = (int)streamtokenizer.nval;
                streamtokenizer.nextToken();
                int y = (int)streamtokenizer.nval;
                streamtokenizer.nextToken();
                int width = (int)streamtokenizer.nval;
                streamtokenizer.nextToken();
                int height = (int)streamtokenizer.nval;
                Rectangle rectangle = new Rectangle(x, y, width, height);
                // A repeated key overwrites the earlier rectangle. A key that never appears keeps
                // the shared zero-size blankRect, which no point is inside.
                if (key.equals("ZO"))
                    area = rectangle;
                else if (key.equals("ZS"))
                    thumbRect = rectangle;
                else if (key.equals("PA"))
                    moveModeRect = rectangle;
                else if (key.equals("RO"))
                    rotateModeRect = rectangle;
                else if (key.equals("ME"))
                    measureModeRect = rectangle;
                else if (key.equals("PL"))
                    moveLeftRect = rectangle;
                else if (key.equals("PR"))
                    moveRightRect = rectangle;
                else if (key.equals("PU"))
                    moveUpRect = rectangle;
                else if (key.equals("PD"))
                    moveDownRect = rectangle;
                else if (key.equals("RL"))
                    rotateLeftRect = rectangle;
                else if (key.equals("RR"))
                    rotateRightRect = rectangle;
                else if (key.equals("RU"))
                    rotateUpRect = rectangle;
                else if (key.equals("RD"))
                    rotateDownRect = rectangle;
                else if (key.equals("RE"))
                    resetRect = rectangle;
                else if (key.equals("ZU"))
                    zoomInRect = rectangle;
                else if (key.equals("ZD"))
                    zoomOutRect = rectangle;
                else if (key.equals("PC"))
                    moveModeAltRect = rectangle;
                else if (key.equals("RC"))
                    rotateModeAltRect = rectangle;
                else if (key.equals("ER"))
                    extraRect = rectangle;
            }

            Image image = Toolkit.getDefaultToolkit().createImage(picture);
            MediaTracker mediatracker = new MediaTracker(AppHost.component);
            mediatracker.addImage(image, 0);
            // Waits up to 30 seconds. If decoding has not finished or has failed, getWidth or
            // getHeight returns -1, and that path is turned into an exception.
            mediatracker.waitForAll(30000L);
            int imgWidth = image.getWidth(null);
            int imgHeight = image.getHeight(null);
            if (imgWidth < 0 || imgHeight < 0)
                throw new Exception("Toolbar Image Not Found");
            width = imgWidth;
            // The frames are stacked vertically. For a 60-pixel-tall picture, frameHeight is 30
            // and pixelsDown starts at row 30. With an odd height, the last row is dropped.
            frameHeight = imgHeight / 2;
            pixelsUp = new int[width * frameHeight];
            pixelsDown = new int[width * frameHeight];
            PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, width, frameHeight, pixelsUp, 0, width);
            PixelGrabber pixelgrabber2 = new PixelGrabber(image, 0, frameHeight, width, frameHeight, pixelsDown, 0, width);
            pixelgrabber.grabPixels();
            pixelgrabber2.grabPixels();
        }
        catch(Exception exception) {
            // Errors are only logged, so a failed load leaves the pixel arrays null and every
            // rectangle blank.
            exception.printStackTrace();
            System.err.println(exception.toString() + ": " + exception.getMessage());
        }
    }

    
    /** Copies a block of toolbar pixels into the owner's pixel buffer. */
    private void copyRegion(int[] src, int dstx, int dsty, int w, int h, int srcx, int srcy)
    {
        try {
            // i and j are the first and one-past-last row starts in src, using width as the
            // stride. For width 200, srcx 10, srcy 5 and h 3, rows start at 1010, 1210 and 1410,
            // and j is 1610.
            int i = srcx + srcy * width;
            int j = srcx + (srcy + h) * width;
            // The destination offset uses the owner's row stride and is pushed down by toolbarY,
            // so toolbar row 0 lands on the owner's toolbarY row.
            int k = dstx + (owner.toolbarY + dsty) * owner.width;
            int data[];
            // Only the fetch of the buffer reference is done under the owner's lock; the row
            // copies run outside it.
            synchronized (owner) {
                data = owner.pixels;
            }
            // An out-of-range row ends the copy silently through the catch below, and rows already
            // copied stay painted.
            for (int m = i; m < j; m += width) {
                System.arraycopy(src, m, data, k, w);
                k += owner.width;
            }
        }
        catch(ArrayIndexOutOfBoundsException e) {}
    }
    
    
    /**
     * Copies from the same position it paints to, which works because both frames share the
     * toolbar's layout.
     */
    private void copyRegionAt(int[] src, int x, int y, int width, int height)
    {
        copyRegion(src, x, y, width, height, x, y);
    }
    
    
    private void copyRect(int[] src, Rectangle rect)
    {
        copyRegionAt(src, rect.x, rect.y, rect.width, rect.height);
    }

    
    public void redraw()
    {
        // Fills the whole toolbar strip with the first pressed-frame pixel as background, then
        // paints the released frame over it. Mode buttons and the slider are painted next.
        // echoBack is true here, so the current zoom is not sent back to the owner.
        owner.fillPixels(pixelsDown[0], owner.width * owner.toolbarY, owner.width * frameHeight);
        copyRegionAt(pixelsUp, 0, 0, width, frameHeight);
        setMode(state);
        moveSlider(area.y + sliderOffset, true, false);
    }

    
    public void setOwner(AppHost owner)
    {
        this.owner = owner;
        // An offset equal to area.height puts the slider at the bottom, which maps to zoom 0.
        sliderOffset = area.height;
        redraw();
    }

    /** Sets the selected mode and redraws the mode buttons. */
    public void setMode(int newMode)
    {
        // Any held button is repainted pressed before the mode buttons. Mode 0 is rotate, 1 is
        // move and 2 is measure. The chosen mode's buttons use the pressed frame and the others
        // use the released frame, so any other value shows all of them released.
        if (dragTarget != null)
            copyRect(pixelsDown, dragTarget);
        state = newMode;
        copyRect(newMode == 0 ? pixelsDown : pixelsUp, rotateModeRect);
        copyRect(newMode == 0 ? pixelsDown : pixelsUp, rotateModeAltRect);
        copyRect(newMode == 1 ? pixelsDown : pixelsUp, moveModeRect);
        copyRect(newMode == 1 ? pixelsDown : pixelsUp, moveModeAltRect);
        copyRect(newMode == 2 ? pixelsDown : pixelsUp, measureModeRect);
    }

    private void nudgeSlider(int direction)
    {
        // Direction 1 moves the slider up by 5 pixels, which raises the zoom. For example, with
        // area.height 100 and offset 50, the offset becomes 45 and the zoom becomes 0.55.
        moveSlider(area.y + sliderOffset - direction * 5, false, true);
    }

    public void setSliderFraction(float fraction) {
        // Fraction 1 maps to the top of the slider and 0 to the bottom. For example, 0.25 with
        // area.height 100 gives offset 75.
        moveSlider(area.y + (int)((1.0F - fraction) * area.height), true, false);
    }

    
    private void moveSlider(int newY, boolean echoBack, boolean reschedule)
    {
        // Clamps the offset into 0..area.height, which is why reset can pass 32767 to pin the
        // slider at the bottom.
        int offset = newY - area.y;
        if (offset < 0)
            offset = 0;
        if (offset > area.height)
            offset = area.height;
        // echoBack marks a value that already came from the owner, so setZoom is skipped to avoid
        // echoing it back. The zoom is 1 minus the offset's share of the height.
        if (!echoBack)
            owner.setZoom(1.0F - (float)offset / (float)area.height, reschedule);
        // With no thumb, the slider is drawn as a fill: released pixels above the offset and
        // pressed pixels below it.
        if (thumbRect.width == 0) {
            sliderOffset = offset;
            copyRegionAt(pixelsUp, area.x, area.y, area.width, offset);
            copyRegionAt(pixelsDown, area.x, area.y + offset, area.width, area.height - offset);
        } else {
            int x = area.x + area.width - thumbRect.width;
            // The old thumb is erased at the old sliderOffset before that field changes. Then the
            // track is repainted and the thumb is drawn from its own source spot, centred on the
            // new offset.
            copyRegionAt(pixelsUp, x, (area.y + sliderOffset) - thumbRect.height / 2, thumbRect.width, thumbRect.height);
            copyRegionAt(pixelsUp, area.x, area.y, area.width, offset);
            copyRegionAt(pixelsDown, area.x, area.y + offset, area.width, area.height - offset);
            sliderOffset = offset;
            copyRegion(pixelsDown, x, (area.y + sliderOffset) - thumbRect.height / 2, thumbRect.width, thumbRect.height, thumbRect.x, thumbRect.y);
        }
    }

    
    public boolean mousePressed(int x, int y)
    {
        if (owner == null)
            return false;
        // Moves y into toolbar space; presses above the toolbar are refused.
        y -= owner.toolbarY;
        if (y < 0)
            return false;
        // dragging is set before hit-testing and cleared only when nothing is hit. The first
        // matching rectangle below wins.
        dragging = true;
        if (moveModeRect.inside(x, y)) {
            dragTarget = null;
            setMode(1);
            return true;
        }
        if (rotateModeRect.inside(x, y)) {
            dragTarget = null;
            setMode(0);
            return true;
        }
        if (measureModeRect.inside(x, y)) {
            dragTarget = null;
            setMode(2);
            return true;
        }
        // Move buttons select mode 1 and rotate buttons select mode 0. Each one starts motion that
        // lasts until release.
        if (moveLeftRect.inside(x, y)) {
            dragTarget = moveLeftRect;
            setMode(1);
            owner.setMotion(-1F, 0.0F, 0.0F, 0.0F);
            return true;
        }
        if (moveRightRect.inside(x, y)) {
            dragTarget = moveRightRect;
            setMode(1);
            owner.setMotion(1.0F, 0.0F, 0.0F, 0.0F);
            return true;
        }
        if (moveUpRect.inside(x, y)) {
            dragTarget = moveUpRect;
            setMode(1);
            owner.setMotion(0.0F, -1F, 0.0F, 0.0F);
            return true;
        }
        if (moveDownRect.inside(x, y)) {
            dragTarget = moveDownRect;
            setMode(1);
            owner.setMotion(0.0F, 1.0F, 0.0F, 0.0F);
            return true;
        }
        if (rotateLeftRect.inside(x, y)) {
            dragTarget = rotateLeftRect;
            setMode(0);
            owner.setMotion(0.0F, 0.0F, -1F, 0.0F);
            return true;
        }
        if (rotateRightRect.inside(x, y)) {
            dragTarget = rotateRightRect;
            setMode(0);
            owner.setMotion(0.0F, 0.0F, 1.0F, 0.0F);
            return true;
        }
        if (rotateUpRect.inside(x, y)) {
            dragTarget = rotateUpRect;
            setMode(0);
            owner.setMotion(0.0F, 0.0F, 0.0F, -1F);
            return true;
        }
        if (rotateDownRect.inside(x, y)) {
            dragTarget = rotateDownRect;
            setMode(0);
            owner.setMotion(0.0F, 0.0F, 0.0F, 1.0F);
            return true;
        }
        if (moveModeAltRect.inside(x, y)) {
            dragTarget = null;
            setMode(1);
            return true;
        }
        if (rotateModeAltRect.inside(x, y)) {
            dragTarget = null;
            setMode(0);
            return true;
        }
        if (zoomInRect.inside(x, y)) {
            dragTarget = zoomInRect;
            // Each zoom-button press shows the button pressed and nudges the slider once, by 5
            // pixels.
            copyRect(pixelsDown, dragTarget);
            nudgeSlider(1);
            return true;
        }
        if (zoomOutRect.inside(x, y)) {
            dragTarget = zoomOutRect;
            copyRect(pixelsDown, dragTarget);
            nudgeSlider(-1);
            return true;
        }
        if (resetRect.inside(x, y)) {
            dragTarget = resetRect;
            // Reset changes the view but leaves the current mode as it is.
            owner.resetView();
            owner.refresh(true);
            return true;
        }
        // The vertical test uses area.y itself, so any press within the slider's horizontal span
        // counts as a slider press, and the slider jumps to y.
        if (area.inside(x, area.y)) {
            dragTarget = area;
            moveSlider(y, false, false);
            return true;
        } else {
            // Returns true even when nothing is hit, so the press is still consumed.
            dragging = false;
            return true;
        }
    }
    
    
    public void reset()
    {
        setMode(0);
        // Switches to rotate mode and pins the slider at the bottom, pushing zoom 0 to the owner.
        moveSlider(32767, false, false);
    }
    
    
    public boolean mouseDragged(int x, int y)
    {
        if (owner == null)
            return false;
        // Only the slider follows the pointer. A held button stays pressed even if the pointer
        // leaves it.
        if (dragTarget == area)
            moveSlider(y - owner.toolbarY, false, false);
        return dragging;
    }

    
    public boolean mouseReleased(int x, int y)
    {
        if (owner == null)
            return false;
        if (!dragging)
            return false;
        dragging = false;
        // Every release stops any motion started by the move or rotate buttons.
        owner.setMotion(0.0F, 0.0F, 0.0F, 0.0F);
        // A slider release sends the final zoom with reschedule true. A held button is repainted
        // in its released look.
        if (dragTarget == area)
            moveSlider(y - owner.toolbarY, false, true);
        else if (dragTarget != null)
            copyRect(pixelsUp, dragTarget);
        dragTarget = null;
        return true;
    }

    /**
     * Row stride of both pixel arrays and the width of the picture.
     */
    public int width;
    public int frameHeight;
    public int pixelsUp[];
    public int pixelsDown[];
    /**
     * Current mode as passed to setMode.
     */
    public int state;
    private AppHost owner;
    private Rectangle blankRect;
    private Rectangle area;
    /**
     * Slider position in pixels from the top of area, always within 0..area.height after
     * moveSlider.
     */
    private int sliderOffset;
    private Rectangle thumbRect;
    private Rectangle rotateModeRect;
    private Rectangle rotateModeAltRect;
    private Rectangle moveModeRect;
    private Rectangle moveModeAltRect;
    private Rectangle measureModeRect;
    private Rectangle moveLeftRect;
    private Rectangle moveRightRect;
    private Rectangle moveUpRect;
    private Rectangle moveDownRect;
    private Rectangle rotateLeftRect;
    private Rectangle rotateRightRect;
    private Rectangle rotateUpRect;
    private Rectangle rotateDownRect;
    private Rectangle resetRect;
    private Rectangle zoomInRect;
    private Rectangle zoomOutRect;
    /**
     * Rectangle held by the current press; for the slider it is area itself, which the identity
     * checks in the mouse handlers rely on.
     */
    private Rectangle dragTarget;
    private int defaultMode;
    private boolean dragging;
    private Rectangle extraRect;

    {
        // The initializer runs before the constructor body, so the parsed rectangles replace these
        // blank defaults.
        state = 0; 
        blankRect = new Rectangle(0, 0, 0, 0);
        area = blankRect;
        sliderOffset = 0;
        moveModeRect = blankRect;
        moveModeAltRect = blankRect;
        rotateModeRect = blankRect;
        rotateModeAltRect = blankRect;
        measureModeRect = blankRect;
        moveLeftRect = blankRect;
        moveRightRect = blankRect;
        moveUpRect = blankRect;
        moveDownRect = blankRect;
        rotateLeftRect = blankRect;
        rotateRightRect = blankRect;
        rotateUpRect = blankRect;
        rotateDownRect = blankRect;
        resetRect = blankRect;
        zoomInRect = blankRect;
        zoomOutRect = blankRect;
        thumbRect = blankRect;
        defaultMode = 1;
        extraRect = blankRect;
        dragTarget = null; 
        dragging = false;
    }
}
