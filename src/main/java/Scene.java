/*
 * Reads a scene script from the archive into a list of regions (sphere or rectangle) and a list of
 * behaviors (image, sound, link, action), then routes pointer hover, clicks and named events from
 * the regions to matching behaviors. A region's display name carries a " [1]" or " [2]" suffix
 * when it is toggleable, and behaviors are matched against that name, so toggling a region changes
 * which behaviors hear it. Click and named dispatch toggle regions, and reset walks the regions
 * and toggles the second-state ones back.
 */
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public final class Scene {
    /**
     * Both lists keep script order, and every dispatch loop walks them in that order.
     */
    public Vector regions = new Vector();
    public Vector behaviors = new Vector();

    private String title;
    /**
     * Cleared or set by enable and disable actions; it gates updateHover, handleClick and draw,
     * but not fireNamed, triggerInit or reset.
     */
    public boolean enabled = true;


    /**
     * The script is fetched twice: once as bytes to inspect its first byte, then as a stream for
     * the tokenizer.
     */
    public Scene(ArchiveLoader archive, String name, URL codebase) throws Exception {
        title = SceneNode.stripExtension(name);

        StreamTokenizer tok;

        // scripts starting with a newline are read as UTF-8
        byte[] source = archive.getBytes(name);
        // An empty script or one not starting with a newline is tokenized straight from the byte
        // stream.
        if (source.length > 0 && source[0] == '\n')
            tok = new StreamTokenizer(new InputStreamReader(archive.openStream(name), "UTF8"));
        else
            tok = new StreamTokenizer(archive.openStream(name));

        tok.eolIsSignificant(false);
        // Double-quoted strings become single tokens, so names may contain spaces.
        tok.quoteChar('\"');

		// Each pass reads one kind token and then the fields that kind requires; the first kind
		// that matches no branch ends parsing through the break at the bottom.
		while (true) {
			String kind = ArchiveLoader.readString(tok);

			// Sphere kinds are matched by prefix and carry flags: an "A" anywhere adds a target
			// tag field after the radius, and a "2" makes the region toggleable. For example "HA2"
			// reads name, position, radius and tag.
			if (kind.startsWith("H")) {
                String itemName = ArchiveLoader.readString(tok);
                Vector3 pos = ArchiveLoader.readVector(tok);
                float radius = ArchiveLoader.readFloat(tok);
                String target=null;

                // check for target
                if (-1 != kind.indexOf("A"))
                    target = ArchiveLoader.readString(tok); // null = not targetted

                Region n = new Region(itemName, pos, radius, target);
                regions.addElement(n);
				// toggleable?
				n.toggleable = (-1 != kind.indexOf("2"));
				continue;
            } else if (kind.startsWith("R")) {
                String itemName = ArchiveLoader.readString(tok);
                Rectangle rect = new Rectangle();
                rect.x = ArchiveLoader.readInt(tok);
                rect.y = ArchiveLoader.readInt(tok);
                rect.width = ArchiveLoader.readInt(tok);
                rect.height = ArchiveLoader.readInt(tok);

                Region n = new Region(itemName, rect);
                regions.addElement(n);
				// toggleable?
				n.toggleable = (-1 != kind.indexOf("2"));
                continue;
            } else if (kind.equals("I")) {
                // image
                String itemName = ArchiveLoader.readString(tok);
                // A category token of "C" makes the behavior continuous; any other token makes it
                // one-shot.
                int category = BaseBehavior.parseKind(ArchiveLoader.readString(tok));
                String target = ArchiveLoader.readString(tok);
                int x = ArchiveLoader.readInt(tok);
                int y = ArchiveLoader.readInt(tok);

                ImageOverlay image = new ImageOverlay(itemName, category, target, x, y, archive);
                behaviors.addElement(image);
                continue;
            } else if (kind.equals("S")) {
                // sound
                String itemName = ArchiveLoader.readString(tok);
                int category = BaseBehavior.parseKind(ArchiveLoader.readString(tok));
                String target = ArchiveLoader.readString(tok);

                SoundOverlay sound = new SoundOverlay(
                        itemName, category, target, archive);
                behaviors.addElement(sound);
                continue;
            } else if (kind.equals("A")) {
                // anchor
                String itemName = ArchiveLoader.readString(tok);
                int category = BaseBehavior.parseKind(ArchiveLoader.readString(tok));
                String href = ArchiveLoader.readString(tok);
                String label = ArchiveLoader.readString(tok);

                LinkItem link = new LinkItem(itemName, category, href, label, codebase);
                behaviors.addElement(link);
                continue;
            } else if (kind.equals("B")) {
                // action
                String itemName = ArchiveLoader.readString(tok);
                int category = BaseBehavior.parseKind(ArchiveLoader.readString(tok));
                // The field order here is fixed: name, category, prefixed name, start and end
                // seconds, target, actor type code, actor name, action type code.
                String prefixedName = ArchiveLoader.readString(tok);
                float startTime = ArchiveLoader.readFloat(tok);
                float endTime = ArchiveLoader.readFloat(tok);
                String targetName = ArchiveLoader.readString(tok);
                int actorType = ActionBehavior.parseActorType(ArchiveLoader.readString(tok));
                String actorName = ArchiveLoader.readString(tok);
                int actionType = ActionBehavior.parseActionType(ArchiveLoader.readString(tok));

                ActionBehavior action = new ActionBehavior(
                        itemName, category, prefixedName, startTime, endTime, targetName,
                        actorType, actorName, actionType);
                behaviors.addElement(action);

                // Extra fields follow only for these action types; show, hide, enable, disable,
                // stop, go and resume read nothing more, as do unknown codes that parse to 0.
                switch (actionType) {
                    case 5: // audio
                    case 6: // media
                        String soundName = ArchiveLoader.readString(tok);

                        action.soundName = soundName;
						break;
                    case 10: // change material
                        int argument = ArchiveLoader.readInt(tok);
                        String path = ArchiveLoader.readString(tok);
                        action.argument = argument;
                        action.setPath(path, archive);
						break;
                    case 13: // transport
                    case 15: // transport and turn
                        Vector3 trans = new Vector3();
                        trans.x = ArchiveLoader.readFloat(tok);
                        trans.y = ArchiveLoader.readFloat(tok);
                        trans.z = ArchiveLoader.readFloat(tok);
                        action.startPosition = trans;
                        // Transport alone stops after the start position; transport and turn falls
                        // through and reads a second vector, so it consumes six floats in all.
                        if (actionType == 13)
                            break;
                        // fall through!
                    case 14: // turn
                        trans = new Vector3();
                        trans.x = ArchiveLoader.readFloat(tok);
                        trans.y = ArchiveLoader.readFloat(tok);
                        trans.z = ArchiveLoader.readFloat(tok);
                        action.endPosition = trans;
						break;
                    case 11: // camera jump
                        // Camera jump reads the view offset, the two axis scales and the zoom, in
                        // that order.
                        float x = ArchiveLoader.readFloat(tok);
                        float y = ArchiveLoader.readFloat(tok);
                        float xScale = ArchiveLoader.readFloat(tok);
                        float yScale = ArchiveLoader.readFloat(tok);
                        float zoom = ArchiveLoader.readFloat(tok);
                        action.setTransform(x, y, xScale, yScale, zoom);
						break;
                    case 12: // frame animation
                        // Frame animation reads the texture index and then the frame it should end
                        // on.
                        int a = ArchiveLoader.readInt(tok);
                        int b = ArchiveLoader.readInt(tok);
                        action.argument = a;
                        action.endValue = b;
						break;
					default:
						break;
				}
                continue;
            }
            break;
        }
    }


    /**
     * Action behaviors compare this text without regard to case when they look up scene actors.
     */
    public String toString() {
        return ((title == null) ? "" : title);
    }


    /**
     * Only regions whose display name is exactly "ON-INIT" are affected; each is toggled and its
     * continuous behaviors receive an enter event.
     */
    public void triggerInit() {
        fireNamed("ON-INIT", 2, true); // continuous
    }

    public void reset() {
		fireNamed("RESET", 2, true); // continuous
		// toggled regions are switched back to their first state
		Enumeration enumr = regions.elements();
		for (; enumr.hasMoreElements(); ) {
			Region region = (Region) enumr.nextElement();
			if (region.toggleable && !region.isActive()) {
				fireRegion(region, false);
			}
		}
	}

	/**
	 * Returns true when at least one one-shot behavior received an event, which callers can use to
	 * repaint.
	 */
	public boolean updateHover(Vector3 camPos, Point screenPos, AppHost stage) {
		if (!enabled)
            return false;
        boolean needsRepaint = false;

        // first we cancel continuous events
        Enumeration enumc = behaviors.elements();
        for (; enumc.hasMoreElements();) {
            BaseBehavior br = (BaseBehavior) enumc.nextElement();
            if (!br.isContinuous())
                continue;
            // Continuous behaviors get an exit on every hover update whatever the pointer does;
            // for an action behavior this sets finished, letting a running action leave its exit
            // phase.
            br.handleEvent(Region.RESULT_EXITED, null);
		}

        // update all the nodes
        Enumeration enumn = regions.elements();
        for (; enumn.hasMoreElements(); ) {
            Region region = (Region) enumn.nextElement();

            // no early bailing, so we can generate exit events for all the behaviors.
            int res = region.updateState(camPos, screenPos, stage);
            if (res == Region.RESULT_NONE)
                continue;

			// notify behaviors of the change (if it affects them in any way)
            String displayName = region.getDisplayName();

            Enumeration enumb = behaviors.elements();
            for (; enumb.hasMoreElements();) {
                BaseBehavior bhv = (BaseBehavior) enumb.nextElement();
                // Only one-shot behaviors hear hover changes here; continuous ones respond to
                // clicks and named events.
                if (!bhv.isOneShot() || !bhv.matches(displayName))
                    continue;

                needsRepaint = true;
                bhv.handleEvent(res, region);
			}
		}
		return needsRepaint;
    }

    /**
     * Uses isHit rather than updateState, so clicking leaves the hovered flags unchanged; returns
     * true if any hit region reached a continuous behavior.
     */
    public boolean handleClick(Vector3 camPos, Point screenPos, AppHost stage) {
        if (!enabled)
            return false;
        boolean wasActive = false;

        Enumeration enumn = regions.elements();
        for(; enumn.hasMoreElements();) {
            Region region = (Region) enumn.nextElement();
            if (!region.isHit(camPos, screenPos, stage))
                continue;
            if (fireRegion(region, true))
                wasActive = true;
        }
        return wasActive;
    }

	/**
	 * Order for a toggleable region named "Door": one-shots for "Door [1]" get exit, the region
	 * toggles to "Door [2]", continuous behaviors for "Door [2]" get enter, and with isStrict the
	 * one-shots for "Door [2]" get enter. A plain region only sends continuous behaviors an enter
	 * for "Door".
	 */
	private boolean fireRegion(Region region, boolean isStrict) {
		String displayName = region.getDisplayName();
		boolean wasContinuous = false;
		if (region.toggleable) {
			// toggled region! one-shot will fire exit event for current state
			Enumeration enumb = behaviors.elements();
			for (; enumb.hasMoreElements();) {
				BaseBehavior bhv = (BaseBehavior) enumb.nextElement();
				if (bhv.isOneShot() && bhv.matches(displayName))
					bhv.handleEvent(Region.RESULT_EXITED, region);
			}

			// toggle the region
			region.toggle();
			displayName = region.getDisplayName();
		}

		// continuous nodes get the enter event for the current state
		Enumeration enumb2 = behaviors.elements();
		for(; enumb2.hasMoreElements();) {
			BaseBehavior bhv2 = (BaseBehavior) enumb2.nextElement();
			if (!bhv2.isContinuous() || !bhv2.matches(displayName))
				continue;
			// The result reports whether any continuous behavior matched, on both return paths.
			wasContinuous = true;
			bhv2.handleEvent(Region.RESULT_ENTERED, region);
		}

		if (region.toggleable && isStrict) {
			// toggleable & active region -- one-shot nodes
			// get "enter" event (ie. this is a click)
			Enumeration enumb = behaviors.elements();
			for (; enumb.hasMoreElements();) {
				BaseBehavior bhv = (BaseBehavior) enumb.nextElement();
				if (bhv.isOneShot() && bhv.matches(displayName))
					bhv.handleEvent(Region.RESULT_ENTERED, region);
			}
			return wasContinuous;
		}

		return wasContinuous;
	}

	/**
	 * The name is compared with the display name before toggling, but behaviors are matched
	 * against the name after toggling. For "Music [1]" with type 1 and enter true, the region
	 * becomes "Music [2]" and one-shots named "Music [2]" get enter; a region that is not
	 * toggleable keeps its name, though its toggled flag still flips.
	 */
	public void fireNamed(String name, int type, boolean enter) {
		Enumeration enumn = regions.elements();
		for (; enumn.hasMoreElements();) {
			Region region = (Region) enumn.nextElement();
			if (!region.getDisplayName().equals(name))
				continue;

			// toggle region's state
			region.toggle();
			String displayName = region.getDisplayName();

			// inform all behaviors of the type that match the new state
			Enumeration enumb = behaviors.elements();
			for (; enumb.hasMoreElements();) {
				BaseBehavior bhv = (BaseBehavior) enumb.nextElement();
				// type must equal the behavior's kind exactly, so one call reaches either one-shot
				// or continuous behaviors, never both.
				if (bhv.type != type || !bhv.matches(displayName))
					continue;
				bhv.handleEvent(enter ? Region.RESULT_ENTERED : Region.RESULT_EXITED, region);
			}
		}
	}


    public void draw(Graphics g, AppHost stage) {
        if (!enabled) return;
        // Behaviors draw in script order.
        Enumeration enumi = behaviors.elements();
        for (; enumi.hasMoreElements();)
            ((BaseBehavior) enumi.nextElement()).draw(g, stage);
    }

}
