/*
 * Runs an applet that hosts an AppHost renderer: init reads the applet parameters, lists the model
 * names, applies the settings and starts an ArchiveLoader for the first model. The render thread
 * started by start() polls that loader, merges each finished archive into loadedModels and
 * sceneItems, then loads the next model until the list is used up. It asks for a repaint only when
 * the renderer animates or needsRedraw is set. update() then draws the status text, progress bar,
 * measuring line and hotspot flags onto the renderer's back buffer, while the AWT mouse handlers
 * turn, zoom, move, measure or click items according to the toolbar state. Settings come from
 * applet parameters first and the current loader's properties second, and applySettings runs again
 * after each archive loads.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class executes inside the applet and is in charge of creating
 * the interactive content window, receiving event messages, and
 * displaying status of the resource loading.
 */
public class KaonHSApplet extends Applet
	implements Runnable, MessageListener {

	/**
	 * Thread running run(); the loop continues only while this field still refers to it, so stop()
	 * and destroy() end it by setting null, and setStatus and reportError do nothing while it is
	 * null.
	 */
	public Thread renderThread;

        public AppHost renderer;

        /**
         * Loader of the model being fetched; null between models and after the last one, and its
         * properties are the second source getSetting consults.
         */
        public ArchiveLoader modelLoader;

        /**
         * Created at most once, by applySettings once a loader exists; its state chooses what a
         * left drag does: 0 turns, 1 moves, 2 measures.
         */
        public Toolbar toolbar;

        public Font font;

        /**
         * Used as the baseline of the status text and the top of the progress bar.
         */
        public int fontHeight;

        /**
         * True only while a measuring drag has an anchor point that copyFrom accepted.
         */
        public boolean measuring;

        /**
         * Last status message; shown again in the browser status bar on each mouse press, and
         * given a trailing star once the last model has loaded.
         */
        public String statusText;

        /**
         * Index in modelNames of the model being loaded; the progress bar uses it to pick its
         * slice.
         */
        public int modelIndex;

        /**
         * Factor from the "multiplier" setting that formatDistance applies to measured distances,
         * with units appended to the text.
         */
        public float unitScale;

        public String units;

        public boolean showBackground;

        public boolean streaming;

        /**
         * When set, the progress bar is hidden and the loading dots cycle instead.
         */
        public boolean noProgress;

        /**
         * Text shown in display state 3; while it is null, state 3 ends at the next overlay draw.
         */
        public String copyright;

        /**
         * Only ever switched on here; blocks turning, zooming, moving and the right-button detail
         * drop.
         */
        public boolean locked;

        /**
         * In banner mode presses and drags are ignored, small mouse moves turn the model, and a
         * release inside the applet opens the "href" parameter.
         */
        public boolean banner;

        public boolean noToolbar;

        public int displayState;

        public String measureLabel;

        public int quality;

        /**
         * Passed to setDetail while models load; raised to maxResolution when the last model loads
         * or loading fails.
         */
        public int resolutionLevel = 1;  // detail level
	public int maxResolution = 8; // maximum detail level
	/**
	 * Value of "spin" times the same constant factor as the other angle settings; handed to the
	 * renderer when the first model arrives.
	 */
	public float spinAngle = 0;

	/**
	 * Creates the applet object.
	 */
	public KaonHSApplet() {
	}

        /**
         * Set by the first pass of run(); paint draws nothing before it.
         */
        public boolean initialized = false;

        /**
         * Starting values the settings fall back to; the font height needs the applet's font
         * metrics, so this runs from init rather than the constructor.
         */
        private void initDefaults() {
                statusText = "www.viewer.example";
                modelIndex = 0;
                unitScale = 1.0f;
                units = " Inches";
                displayState = 1;
                measureLabel = "Drag to Measure";
                font = new Font("SansSerif", Font.BOLD, 12);
                fontHeight = getFontMetrics(font).getHeight();
        }

	/**
	 * A name starting with '!' first finishes every renderer behavior named by the rest, ignoring
	 * case; the full name, '!' included, is then looked up as usual, so renderer must already
	 * exist.
	 */
	public String getParameter(String name) {
		if (name.startsWith("!")) {
			startBehavior(name.substring(1));
		}
		return super.getParameter(name);
	}

	/**
	 * Applet parameters win over the loader's properties; with no loader, including between
	 * models, only parameters count.
	 */
	public String getSetting(String key) {
		String param = getParameter(key);
		if (param != null)
			return param;
		if (modelLoader != null)
			return modelLoader.properties.getProperty(key);
		return null;
	}

	/**
	 * Any value other than exactly "0" or "false" is true, so "no" and "FALSE" count as true; a
	 * missing key is false.
	 */
	public boolean getBooleanSetting(String key) {
		String value = getSetting(key);
		if (value == null)
			return false;
		return !value.equals("0") && !value.equals("false");
	}

	public String getStringSetting(String key, String defaultValue) {
		String value = getSetting(key);
		if (value == null)
			return defaultValue;
		return value;
	}

	/**
	 * Integer.valueOf rejects values such as "5.0" or " 5", which also fall back to the default.
	 */
	public int getIntSetting(String key, int defaultValue) {
		String value = getSetting(key);
		if (value == null)
			return defaultValue;
		try {
			return Integer.valueOf(value).intValue();
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Shared float parser for callers that already fetched the raw string to test whether it is
	 * present.
	 */
	public float parseFloatSetting(String value, float defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			return Float.valueOf(value).floatValue();
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public float getFloatSetting(String key, float defaultValue) {
		return parseFloatSetting(getSetting(key), defaultValue);
	}

	/**
	 * The scale applies only to a parsed value, never to the default: with scale 640 and value
	 * "0.5" the result is 320, while a missing key returns the default unchanged.
	 */
	public float getScaledFloatSetting(String key, float scale, float defaultValue) {
		String value = getSetting(key);
		if (value == null)
			return defaultValue;
		try {
			return scale * Float.valueOf(value).floatValue();
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Read as hexadecimal RGB, so "FF0000" gives red; a bad value is printed to stderr and the
	 * default returned.
	 */
	public Color getColorSetting(String key, Color defaultValue) {
		String value = getSetting(key);
		if (value == null)
			return defaultValue;
		try {
			return new Color(Integer.parseInt(value, 16));
		} catch (Exception ex) {
			System.err.println(ex);
		}
		return defaultValue;
	}

	/**
	 * Runs from init with initial false, then after each archive loads with initial true only for
	 * the first one, so every step must bear repeats: flags are OR-ed so they only switch on, the
	 * toolbar is built once, and lights replace earlier vectors of the same name. Where the field
	 * itself is the default, a missing key keeps its current value.
	 */
	public void applySettings(boolean initial) {

		flagRadius = getIntSetting("flagRadius", flagRadius);
		flagColor = getColorSetting("flagColor", flagColor);
		// flagsEnabled is never set back to true here, so flags stay off once disabled.
		if (getBooleanSetting("noflags") || flagRadius < 1)
			flagsEnabled = false;

		// Unlike most settings this falls back to 8, not the current value, on every call.
		maxResolution = getIntSetting("antialias", 8);
		renderer.setSmoothing(getFloatSetting("smoothing", 0.05f));
		locked |= getBooleanSetting("lock");
		banner |= getBooleanSetting("banner");

		unitScale = getFloatSetting("multiplier", unitScale);
		units = getStringSetting("units", units);

		// First toolbar attempt: skipped for banners, and a "notoolbar" value latches noToolbar so
		// later calls skip it too.
		if (modelLoader != null && !banner && toolbar == null && !noToolbar) {
			if (!getBooleanSetting("notoolbar")) {
				toolbar = new Toolbar(getCodeBase(), getSetting("tools"), modelLoader);
				renderer.addToolbar(toolbar);
			} else
				noToolbar = true;
		}
		// Even when "notoolbar" was set, a "tools" value still builds a toolbar, though it is not
		// added to the renderer.
		if (modelLoader != null && !banner && toolbar == null) {
			String toolconf = getSetting("tools");
			if (toolconf != null)
				toolbar = new Toolbar(getCodeBase(), toolconf, modelLoader);
		}

		spinAngle = getFloatSetting("spin", 0) * 0.017453292f;
		streaming |= getBooleanSetting("streaming");
		noProgress |= getBooleanSetting("noprogress");
		// Any "back" value other than "false" turns the background on, "0" included, unlike
		// getBooleanSetting.
		showBackground |= !getStringSetting("back", "false").equals("false");
		renderer.setBackgroundVisible(showBackground);

		if (modelLoader != null) {
			String property = modelLoader.properties.getProperty("copyright");
			// Values starting with '%' are skipped; zeroing statusStartTime makes the next state-3
			// overlay start its five seconds afresh.
			if (property != null && !property.startsWith("%")) {
				copyright = property;
				statusStartTime = 0; // message timeout starts at next status update 
			}
		}

		String value = getSetting("background");
		// Errors while building the clip are swallowed, leaving the background as it was.
		if (value != null && !value.equals("")) {
			try {
				renderer.addBackground(new Clip(renderer, modelLoader, value, false));
			} catch (Exception ex) {
			}
		}

		value = getSetting("colorKey");
		if (value != null && !value.equals("")) {
			try {
				// Parsed as a long so eight-digit values with the top bit set fit; the cast keeps
				// the low 32 bits.
				renderer.colorKey = (int)Long.parseLong(value, 16);
			} catch (Exception ex) {
			}
		}

		// Applied only when present, so these fallbacks matter only for values that fail to parse.
		if ((value = getSetting("ambient")) != null)
			renderer.setAmbient(parseFloatSetting(value, 1.0f));
		if ((value = getSetting("distance")) != null)
			renderer.setDistance(parseFloatSetting(value, 1.75f));
		   
		String min, max;
		// Each limit changes only when both ends are given; a lone min or max is ignored. Angle
		// limits are multiplied by the constant factor, field-of-view limits are passed as given.
		if ((min = getSetting("minPhi")) != null &&
		    (max = getSetting("maxPhi")) != null)
			renderer.setPhiLimits(0.017453292f * parseFloatSetting(min, -80.0f),
			                       0.017453292f * parseFloatSetting(max,  80.0f));
		if ((min = getSetting("minTheta")) != null &&
		    (max = getSetting("maxTheta")) != null)
			renderer.setThetaLimits(0.017453292f * parseFloatSetting(min, 0.0f),
			                         0.017453292f * parseFloatSetting(max, 0.0f));
		if ((min = getSetting("minFOV")) != null &&
		    (max = getSetting("maxFOV")) != null)
		        renderer.setFovLimits(parseFloatSetting(min, 10.0f),
		                               parseFloatSetting(max, 60.0f));

		if ((value = getSetting("loading")) != null)
			loadingText = value;
		if ((value = getSetting("detail")) != null)
			detailText = value;
		if ((value = getSetting("measure")) != null)
			measureLabel = value;

		SphericalCamera cam = renderer.viewCamera;

		// cx and cy are fractions of the view size: with width 400, cx 0.25 gives an offset of
		// 100.
		cam.theta =          getScaledFloatSetting("theta", 0.017453292f, cam.theta);
		cam.phi =            getScaledFloatSetting("phi", 0.017453292f, cam.phi);
		cam.offsetX =        getScaledFloatSetting("cx", renderer.width, cam.offsetX);
		cam.offsetY =        getScaledFloatSetting("cy", renderer.height, cam.offsetY);
		// Only for the first loaded archive: itheta falls back to 3.1415 and the other initial
		// values to 0.
		if (initial)
			cam.setInitialView(
				getScaledFloatSetting("icx", renderer.width, 0),
				getScaledFloatSetting("icy", renderer.height, 0),
				getScaledFloatSetting("itheta", 0.017453292f, 3.1415f),
				getScaledFloatSetting("iphi", 0.017453292f, 0),
				getScaledFloatSetting("ipsi", 0.017453292f, 0));

		// Reads light1, light2 and so on until one has no ".x" value, so numbering must have no
		// gaps; an earlier vector under the same name is removed from the renderer before the new
		// one is added.
		for (int i = 1;; ++i) {
			String lightName = "light" + i;
			String lx = getSetting(lightName + ".x");
			if (lx == null)
				break;
			Vector3 old, vec = new Vector3(
				parseFloatSetting(lx, 0.0f),
				getFloatSetting(lightName + ".y", 0.0f),
				getFloatSetting(lightName + ".z", 0.0f));
			if ((old = (Vector3)lights.get(lightName)) != null)
				renderer.removeLight(old);
			lights.put(lightName, vec);
			renderer.addLight(vec);
		}
	}

	public void setStatus(String text) {
		if (renderThread == null)
			return;
		displayState = 3;
		showStatus(text);
		System.err.println(statusText = text);
	}

	/**
	 * Uses the message if there is one, otherwise the exception's toString.
	 */
	public void reportError(Exception ex) {
		if (renderThread == null)
			return;
		ex.printStackTrace();
		String text = ex.getMessage();
		setStatus(text == null ? ex.toString() : text);
	}

	/**
	 * Resolves urlPath against the code base and asks the browser to show it in target; a
	 * malformed URL is dropped. LinkItem reaches this through setHandler.
	 */
	public void onMessage(String urlPath, String target) {
		try {
			getAppletContext().showDocument(new URL(getCodeBase(), urlPath), target);
		} catch (MalformedURLException ex) {}
	}

        /**
         * Parses the embedded applet configuration parameters and
         * initiates loading of interactive content resources.
         */
        public void init() {
		System.out.println("Activate!3D Viewer 3.5. (07111633) Copyright 2002, Sample Vendor Corp.  www.viewer.example  ");
		// Registers this applet as the link handler; destroy() clears it.
		LinkItem.setHandler(this);
		initDefaults();
		try {
			// On the one Java version legacyJava matches, renderer creation and settings run
			// holding the Toolkit class lock.
			if (legacyJava)
				synchronized (Toolkit.class) {
					renderer = new AppHost(this, size().width, size().height, quality, true);
				}
			else
				renderer = new AppHost(this, size().width, size().height, quality, true);

			// Collects "model", "model1", "model2" and on until the first missing name; modelIndex
			// serves as the counter and is reset afterwards.
			for (modelIndex = 0;; ++modelIndex) {
				String modelName = getParameter("model" + (modelIndex > 0 ? Integer.toString(modelIndex) : ""));
				if (modelName == null)
					break;
				modelNames.addElement(modelName);
			}
			modelIndex = 0;

			if (legacyJava)
				synchronized (Toolkit.class) {
					applySettings(false);
				}
			else
				applySettings(false);

			// With no model parameters no loader starts, getSetting sees parameters only and no
			// toolbar is built.
			if (modelNames.size() > 0) {
				modelLoader = new ArchiveLoader(getDocumentBase(), (String)modelNames.elementAt(modelIndex), renderer);
				modelLoader.startLoading();
			}
		} catch (Exception ex) {
			// reportError returns at once while renderThread is null, which it is before start()
			// runs.
			reportError(ex);
		}
        }

        public void paint(Graphics g) {
		if (initialized)
			update(g);
        }

        /**
         * Starts a thread only if none is recorded, one step below the caller's priority; run
         * raises it back after the last model.
         */
        public void start() {
		if (renderThread == null) {
			renderThread = new Thread(this, "Render");
			renderThread.setPriority(renderThread.getPriority() - 1);
			renderThread.start();
		}
        }

        /**
         * The loop leaves on its next check of the field; the thread is not interrupted.
         */
        public void stop() {
		renderThread = null;
        }

	public void destroy() {
		renderThread = null;
		LinkItem.setHandler(null);
		AppHost.instance = null;
		renderer = null;
		toolbar = null;
		modelLoader = null;
		lights = null;
		modelNames = null;
		loadedModels = null;
		sceneItems = null;
		System.gc();
		System.runFinalization();
	}

	public void prepare() {
	}

	/**
	 * Render loop: loads the further models in turn and redraws only
	 * when the view changes or an overlay needs to be refreshed.
	 */
	public void run() {
		// prepare runs once, on the render thread, before paint may draw.
		if (!initialized) {
			prepare();
			initialized = true;
		}
		try {
			// The loop ends once renderThread refers to another thread or null, such as after
			// stop() and a later start().
			for (Thread self = Thread.currentThread(); renderThread == self;) {

				// A finished archive is merged, then either the next model loads at detail 1 or,
				// after the last, detail goes to maxResolution.
				if (modelLoader != null && modelLoader.ready) {

					applyLoadedModels();

					modelLoader = null;
					++modelIndex;
					if (modelNames.size() <= modelIndex) {
						// Restores the priority lowered in start().
						self.setPriority(self.getPriority() + 1);
						showStatus("Maximum Resolution");
						statusText += " *";
						displayState = 3;
						renderer.setDetail(resolutionLevel = maxResolution);
						// A sealStatus above 1 opens a page in a new window through onMessage,
						// passing the document's URL.
						if (renderer.sealStatus > 1) {
							onMessage("http://www.viewer.example/cgi-bin/seal.pl?page=" + getDocumentBase().toString(),
							          "_blank");
						}
					} else {
						renderer.setDetail(resolutionLevel = 1);
						modelLoader = new ArchiveLoader(getDocumentBase(),
									 (String)modelNames.elementAt(modelIndex),
									 renderer);
						modelLoader.startLoading();
					}
				} else if (modelLoader != null && !modelLoader.ready && modelLoader.error != null) {
					setStatus(modelLoader.error);
					modelLoader = null;
					renderer.setDetail(resolutionLevel = maxResolution);
				}

				// Follow the applet's current size
				renderer.setViewSize(size().width, size().height);

				// Update view and redraw if needs be
				beforeRender();

				// With nothing to draw, sleeps 250 ms when the renderer is idle and about 33 ms
				// otherwise, then polls again.
				if (renderer.isAnimating() || needsRedraw) {
					needsRedraw = false;
				} else {
					try {
						Thread.sleep(renderer.idle ? 1000/4 : 1000/30);
					} catch (InterruptedException ex) {
					}
					continue;
				}

				// update() clears repaintPending, so this waits for the AWT thread to finish the
				// frame, or for the thread to be stopped, before the next pass.
				repaintPending = true;
				repaint();

				do {
					try {
						Thread.sleep(1000/30);
					} catch (InterruptedException ex) {
					}
					Thread.yield();
				} while (repaintPending && renderThread != null);
			}
		} catch (Exception ex) {
			reportError(ex);
		}
		System.gc();
		System.runFinalization();
	}

	private boolean legacyJava = System.getProperty("java.version").equals("1.1.5");

	public void afterLoad() {
	}

	public void drawOverlay(Graphics g) {
	}

	public void beforeRender() {
        }

	/**
	 * Merges the finished loader's models and hotspot scenes. Models are keyed by upper-cased
	 * name, and one whose name is already loaded takes over the old model's position, rotation,
	 * link name and visibility, replacing it in place. first is true only while loadedModels was
	 * empty when a model was seen, that is for the first archive containing models.
	 */
	public void applyLoadedModels() {
		boolean changed = false, first = false;
		for (Enumeration e = modelLoader.sprites.elements(); e.hasMoreElements();) {
			Object obj = e.nextElement();
			if (loadedModels.isEmpty())
				first = true;
			showStatus("Resolution Increased");
			renderer.setDetail(resolutionLevel);
			String modelName = obj.toString().toUpperCase();
			SceneNode loadedScene = (SceneNode)obj;
			SceneNode oldScene;
			if ((oldScene = (SceneNode)loadedModels.get(modelName)) != null) {
				loadedScene.setPosition(oldScene.position);
				loadedScene.setRotation(oldScene.rotation);
				loadedScene.setLinkName(oldScene.linkName);
				loadedScene.setVisible(oldScene.visible);
			}
			loadedModels.put(modelName, loadedScene);
			changed = true;
		}
		// The whole table is passed each time, not just the new entries.
		if (changed)
			renderer.addScenes(loadedModels.elements(), first);

		for (Enumeration e = modelLoader.hotspots.elements(); e.hasMoreElements();) {
			Scene scene = (Scene)e.nextElement();
			sceneItems.addElement(scene);
			renderer.addScene(scene);
		}

		// Only for the first archive: commit the scene and show the detail overlay, or hide the
		// overlay when streaming.
		if (first) {
			renderer.setSpin(spinAngle);
			renderer.setBackgroundVisible(showBackground);
			renderer.commit();

			if (!streaming)
				displayState = 2;
			else
				displayState = 0;
		}
		// Runs the settings again since the loader's properties may now supply values; spin is set
		// once more afterwards in case applySettings changed spinAngle.
		if (legacyJava)
			synchronized (Toolkit.class) {
				applySettings(first);
			}
		else
			applySettings(first);

		if (first)
			renderer.setSpin(spinAngle);
	}

	/**
	 * Redraws the interactive content viewing window.
	 */
	public void update(Graphics g) {
		// Draws all overlays onto the back buffer and copies it to the screen in one drawImage;
		// the order sets stacking, with flags and scene drawings above the status text. Clearing
		// repaintPending at the end releases the render loop.
		try {
			Image bb = renderer.backBuffer();
			Graphics g2 = bb.getGraphics();
			try {
				if (renderer.sealStatus > 0)
					drawOutlinedText(g2, 4, renderer.height / 2,
					                  "WARNING: Content is not properly licensed",
					                  Color.black, Color.red);
				drawStatusOverlay(g2);
				if (toolbar != null && toolbar.state == 2 && measuring)
					drawMeasure(g2, dragAnchor, dragTarget, null);
				drawOverlay(g2);
				drawFlags(g2);
				g.drawImage(bb, 0, 0, null);
				if (renderer.pendingFrames > 0)
					renderer.flush();
			} finally {
				g2.dispose();
			}
		} catch (Exception ex) {
			reportError(ex);
		}

		Thread.yield();
		repaintPending = false;
	}

	/**
	 * Set on mouse move when flags are enabled and not measuring; cleared on exit and in measure
	 * mode.
	 */
	public boolean flagsVisible = false;
	/* Settings */
	public int flagRadius = 5;
	public Color flagColor = Color.yellow;
	public boolean flagsEnabled = true;

	/**
	 * Two passes over sceneItems: pass 1 only records whether any region is hovered, pass 2 draws.
	 * Once a hovered region is known, pass 2 draws rings only for hovered regions. Regions with
	 * bounds, unavailable ones, those whose ring would reach the bottom edge and those hidden
	 * behind geometry get no ring, but each scene's own drawing runs in pass 2 even when flags are
	 * hidden.
	 */
	public void drawFlags(Graphics g) {
		boolean existsHotSpot = false;
		for (int phase = 1; phase < 3; ++phase)
			for (Enumeration enu = sceneItems.elements(); enu.hasMoreElements();) {
				Scene scene = (Scene)enu.nextElement();
				if (flagsVisible && scene.enabled) {
					// Radius 5 gives a diameter of 9.
					int diameter = flagRadius + flagRadius - 1;
					for (Enumeration em = scene.regions.elements(); em.hasMoreElements();) {
						Region hs = (Region)em.nextElement();
						if (hs.bounds != null || !hs.isAvailable(renderer))
							continue;
						boolean hover = hs.hovered;
						existsHotSpot |= hover;
						/* Once a spot is hovered, only hovered spots are drawn */
						if (phase == 1 || existsHotSpot && !hover)
							continue;

						Vector3 pos = renderer.toScreen(hs.getPosition(renderer));
						int px = (int)pos.x;
						int py = (int)pos.y;
						float depth = renderer.depthAt((int)pos.x, (int)pos.y);
						float reg = hs.radius;

						if (py + flagRadius >= renderer.height)
							continue;


						// Occlusion test: the flag shows only when the depth buffer at its pixel
						// lies within the region's radius of the flag's own depth.
						if (!(pos.z - reg < depth && depth < pos.z + reg))
							continue;

						g.setColor(flagColor);
						/* draw outline flag */
						if (hover) {
							if (diameter > 6)
								g.drawOval(px - flagRadius + 3, py - flagRadius + 3, diameter - 3 * 2, diameter - 3 * 2);
							if (diameter > 4)
								g.drawOval(px - flagRadius + 2, py - flagRadius + 2, diameter - 2 * 2, diameter - 2 * 2);
							g.drawOval(px - flagRadius + 1, py - flagRadius + 1, diameter - 1 * 2, diameter - 1 * 2);
						} else
							g.drawOval(px - flagRadius + 1, py - flagRadius + 1, diameter - 1 * 2, diameter - 1 * 2);

						/* shadow for hotspot */
						if (flagRadius > 1) {
							g.setColor(Color.black);
							g.drawOval(px - flagRadius, py - flagRadius, diameter, diameter);
						}
					}
				}
				if (phase == 2)
					scene.draw(g, renderer);
			}
	}

	/**
	 * Returning true tells AWT to keep sending image updates; repaints are driven by the render
	 * loop instead.
	 */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		return true;
	}

	/**
	 * Draws the line again one pixel right and one pixel down for a thicker stroke.
	 */
	public void drawThickLine(Graphics g, float x1, float y1, float x2, float y2) {
		g.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
		g.drawLine((int)x1 + 1, (int)y1, (int)x2 + 1, (int)y2);
		g.drawLine((int)x1, (int)y1 + 1, (int)x2, (int)y2 + 1);
	}

	/**
	 * Zero means the current state-3 display has not started timing yet.
	 */
	public long statusStartTime = 0;
	public boolean needsRedraw = true;

	public String loadingText = "Loading";
	public String detailText = "Adding Detail";
	/**
	 * Cycled once per second when noProgress is set; otherwise index 0 is used.
	 */
	public String[] loadingDots = { "...", "....", "....." };

	public void drawStatusOverlay(Graphics g) {
		long now = System.currentTimeMillis();
		if (displayState == 3) {
			if (copyright == null)
				displayState = 0;
			else if (statusStartTime == 0)
				statusStartTime = now;
			else if (statusStartTime + 5000L < now)
				displayState = 0;
		}

		if (displayState == 0)
			return;

		int ndot = 0;
		if (noProgress)
			ndot = (int)(now / 1000) % 3;

		String text;
		if (displayState == 1)
			text = loadingText + loadingDots[ndot];
		else if (displayState == 2)
			text = detailText + loadingDots[ndot];
		else
			text = copyright;
		drawOutlinedText(g, 4, fontHeight, text, Color.white, displayState == 1 ? Color.blue : Color.gray);

		// Each model owns an equal slice of the 78-pixel bar; bytesRead against sizeLimit fills
		// the first half, frameCount against jpgCount the second, and adding 1 avoids dividing by
		// zero. With 2 models at index 1, 499 of 999 bytes and 0 of 3 frames: slice 39..78, middle
		// 58, so 39 + 19*500/1000 + 20*1/4 = 39 + 9 + 5 = 53 in integer arithmetic.
		if (!noProgress && modelLoader != null && displayState != 3) {
			int barWidth = 78, progressX;
			g.setColor(Color.black);
			g.fillRect(4, fontHeight + 4, barWidth + 6, 3);
			g.setColor(flagColor);

			int n = modelNames.size();
			if (n == 0)
				n = 1;
			progressX = barWidth * modelIndex / n;
			int sliceEndX = barWidth * (modelIndex + 1) / n;
			int middleX = (progressX + sliceEndX) / 2;
			progressX = progressX
				+ (middleX - progressX) * (1 + modelLoader.bytesRead) / (1 + modelLoader.sizeLimit)
				+ (sliceEndX - middleX) * (1 + modelLoader.frameCount) / (1 + modelLoader.jpgCount);
			g.drawLine(4 + 1, fontHeight + 4 + 1, 4 + 1 + progressX, fontHeight + 4 + 1);
		}
		needsRedraw = true;	// Redraw always while showing status overlay
	}

	/**
	 * Walks the projected line in the steps normalize returns, comparing each point's depth with
	 * the depth buffer; visible runs are drawn thick, hidden runs as dashes, and over 1000 steps
	 * no line is drawn. A null distance text draws a red cross at the start and the measure label
	 * instead of end ticks and the distance.
	 */
	public void drawMeasure(Graphics g, Vector3 headPos, Vector3 tailPos, String surface) {
		Vector3 startPos = new Vector3(renderer.toScreen(headPos));
		Vector3 endPos = new Vector3(renderer.toScreen(tailPos));
		String measureText = headPos.formatDistance(tailPos, unitScale, units);
		if (measureText != null) {
			g.setColor(Color.green);
			Vector3 last, pos = new Vector3(startPos);
			Vector3 vector = new Vector3(endPos.x - startPos.x, endPos.y - startPos.y, endPos.z - startPos.z);
			int i = vector.normalize();
			if (i > 1000)
				i = 0;

			boolean prevHit = true;
			last = new Vector3(startPos.x, startPos.y, startPos.z);
			while (--i > 0) {
				pos.add(vector);
				float z = renderer.depthAt((int)pos.x, (int)pos.y);
				// Points behind the surface by less than 0.1 still count as visible.
				boolean hit = pos.z < z || (Math.abs(pos.z - z) < 0.1f);

				// visible parts are drawn thick, hidden parts dashed
				if (i != 1 && hit == prevHit) {
					if (!prevHit) {
						// Inside a hidden run a segment is drawn only while the low three bits of
						// i are below 4, giving four steps on and four off.
						if ((i & 8-1) < 4)
							g.drawLine((int)last.x, (int)last.y, (int)pos.x, (int)pos.y);
						last.copyFrom(pos);
					}
				} else {
					if (prevHit)
						 drawThickLine(g, last.x, last.y, pos.x, pos.y);
					else
						 g.drawLine((int)last.x, (int)last.y, (int)pos.x, (int)pos.y);
					last.copyFrom(pos);
				}
				prevHit = hit;
			}
		}
			
		// Ticks run about 5 pixels each way across the line: from (0,0) to (100,0), dx is 0 and dy
		// -100, so nDY is (int)(-4.5), which truncates to -4.
		float dx = endPos.y - startPos.y;	  // perpendicular to the measured line
		float dy = startPos.x - endPos.x;
		int nDX, nDY;
		float length;
		if ((length = (float)Math.sqrt(dx*dx + dy*dy)) > 0.0) {
			float lineWidth = 5.0f / length;
			nDX = (int)(dx * lineWidth + 0.5);
			nDY = (int)(dy * lineWidth + 0.5);
		} else {
			// Start and end on one pixel: fixed 2-pixel ticks.
			nDX = 2;
			nDY = 2;
		}
		String statusText;
		if (measureText == null) {
			g.setColor(Color.red);
			drawThickLine(g, startPos.x + nDX, startPos.y + nDY, startPos.x - nDX, startPos.y - nDY);
			drawThickLine(g, startPos.x + nDX, startPos.y - nDY, startPos.x - nDX, startPos.y + nDY);
			statusText = (surface == null ? measureLabel : "");
		} else {
			drawThickLine(g, startPos.x + nDX, startPos.y + nDY, startPos.x - nDX, startPos.y - nDY);
			drawThickLine(g, endPos.x + nDX, endPos.y + nDY, endPos.x - nDX, endPos.y - nDY);
			statusText = measureText;
		}
		// The label sits at the midpoint, pushed off the line by twice the tick size.
		drawOutlinedText(g,
		                  (int)(2 * Math.abs(nDX) + (startPos.x + endPos.x) * 0.5f),
		                  (int)(-2 * Math.abs(nDY) + (startPos.y + endPos.y) * 0.5f),
		                  surface == null ? statusText : surface + statusText,
		                  Color.blue, Color.cyan);
	}

	/**
	 * Draws the text four times, offset one pixel each way in the shadow color, then once on top
	 * in the fill color.
	 */
	public void drawOutlinedText(Graphics g, int x, int y, String text, Color shadow, Color fill) {
		g.setFont(font);
		g.setColor(shadow);
		g.drawString(text, x - 1, y);
		g.drawString(text, x + 1, y);
		g.drawString(text, x, y - 1);
		g.drawString(text, x, y + 1);
		g.setColor(fill);
		g.drawString(text, x, y);
	}

	public boolean repaintPending = false;

	/**
	 * Right press drops detail unless locked. A left press outside measure mode is offered to
	 * every scene, and one taken press ends here and makes drags ignored until release. Otherwise
	 * toolbar buttons come first, then measure mode sets the anchor, and anything else drops
	 * detail to 0 until mouseUp restores it.
	 */
	public boolean mouseDown(Event evt, int x, int y) {
		if (banner)
			return true;

		lastX = x;
                lastY = y;
                showStatus(statusText);
                if (renderer == null)
                        return true;

                needsRedraw = true;

                if (evt.metaDown()) { // right button
			if (!locked)
				renderer.setDetail(0);
			return true;
		}

		if (!isMeasureMode()) {     // left button
			itemClicked = false;
			for (Enumeration e = sceneItems.elements(); e.hasMoreElements(); ) {
				Scene scene = (Scene)e.nextElement();
				if (scene.handleClick(renderer.toWorld(x, y), new Point(x, y), renderer))
					itemClicked = true;
			}
			if (itemClicked)
				return true;
		}

		if (toolbar != null) {
			if (toolbar.mousePressed(x, y)) {
                                if (measuring) {
                                        measuring = false;
                                        afterLoad();
                                }
                                return true;
                        }
			if (toolbar.state == 2) {
				renderer.setView(0, 0, 0, 0);
				// Measuring starts only when copyFrom reports success.
				if (dragAnchor.copyFrom(renderer.toWorld(x, y))) {
					dragTarget.copyFrom(dragAnchor);
					measuring = true;
				} else
					measuring = false;
				return true;
			}
                }
                renderer.setDetail(0);
                return true;
        }

        /**
         * Deltas are taken from the last recorded position, then updated. Right drag zooms by
         * vertical movement; a left drag turns, moves or measures by toolbar state, and turns when
         * there is no toolbar.
         */
        public boolean mouseDrag(Event evt, int x, int y) {
		if (banner)
			return true;

		if (renderer == null)
			return true;

		if (itemClicked)
			return true;

		needsRedraw = true;

		if (evt.metaDown()) { // right button
			if (!locked)
				renderer.zoom(lastY - y);
		} else if (toolbar != null) {
			if (toolbar.mouseDragged(x, y))
				return true;
			switch (toolbar.state) {
			case 0:
				if (!locked)
					renderer.turn(lastX - x, lastY - y);
				break;
			case 1:
				if (!locked)
					renderer.move(lastX - x, lastY - y);
				break;
			case 2:
				if (!measuring) {
					if (dragAnchor.copyFrom(renderer.toWorld(x, y))) {
						dragTarget.copyFrom(dragAnchor);
						measuring = true;
					}
				} else
					dragTarget.copyFrom(renderer.toWorld(x, y));
				break;
			}
		} else if (!locked)
			renderer.turn(lastX - x, lastY - y);

		lastX = x;
		lastY = y;
		return true;
	}

        /**
         * In banner mode a release inside the applet opens "href" in "target", by default "_self".
         */
        public boolean mouseUp(Event evt, int x, int y) {
		if (banner) {
			if (x < 0 || y < 0 || x >= size().width || y >= size().height)
				return true;
			String url = getParameter("href");
			if (url != null)
				onMessage(url, getStringSetting("target", "_self"));
			return true;
		}

		if (renderer == null)
			return true;

		needsRedraw = true;

		if (itemClicked) {
			itemClicked = false;
		} else if (toolbar != null) {
			toolbar.mouseReleased(x, y);
		}
                // Restores the detail dropped to 0 during the press.
                renderer.setDetail(resolutionLevel);
                return true;
        }

        public Vector3 dragAnchor = new Vector3(), dragTarget = new Vector3();


	/**
	 * In banner mode moves under 10 pixels each way turn the model at three times the movement,
	 * and larger jumps only reset the last position. When a hotspot is hovered, frames are pending
	 * and no repaint is queued, the last frame and flags go straight to the screen.
	 */
	public boolean mouseMove(Event evt, int x, int y) {
		if (banner && !locked) {
			if (-10 < (lastX - x) && (lastX - x) < 10 &&
			    -10 < (lastY - y) && (lastY - y) < 10)
				renderer.turn((lastX - x) * 3, (lastY - y) * 3);
                        lastX = x;
                        lastY = y;
                }
		if (isMeasureMode()) {
			flagsVisible = false;
			return true;
		}
		flagsVisible = flagsEnabled;
		boolean existsHotSpot = false;
		boolean first = true;
		Vector3 worldPoint = null;
		for (Enumeration e = sceneItems.elements(); e.hasMoreElements(); ) {
			Scene scene = (Scene)e.nextElement();
			if (first) {
				worldPoint = renderer.toWorld(x, y);
				hoverPoint.x = x;
				hoverPoint.y = y;
			}
			if (scene.updateHover(worldPoint, hoverPoint, renderer))
				existsHotSpot = true;
		}
		if (existsHotSpot && renderer.pendingFrames > 0 && !repaintPending) {
			Graphics g = getGraphics();
			g.drawImage(renderer.frame, 0, 0, null);
			drawFlags(g);
			g.dispose();
		}
		return true;
	}

        public boolean mouseEnter(Event evt, int x, int y) {
                lastX = x;
                lastY = y;
                return true;
        }

        /**
         * A null world point with hoverPoint at (-1,-1) clears the hover of every scene.
         */
        public boolean mouseExit(Event evt, int x, int y) {
		hoverPoint.y = hoverPoint.x = -1;
		for (Enumeration enu = sceneItems.elements(); enu.hasMoreElements(); )
			((Scene)enu.nextElement()).updateHover(null, hoverPoint, renderer);
		flagsVisible = false;
		needsRedraw = true;
		return true;
        }

	private boolean isMeasureMode() {
		if (toolbar != null)
			return toolbar.state == 2;
		return false;
	}

        /**
         * Light vectors by name, so a later applySettings can remove the renderer's copy.
         */
        public Hashtable lights = new Hashtable();
	public Vector modelNames = new Vector();
	/**
	 * Models keyed by upper-cased name, used to carry state over when a model reloads.
	 */
	public Hashtable loadedModels = new Hashtable();
        /**
         * Hotspot scenes from every loaded archive in load order; clicks, hover and flags go
         * through it.
         */
        public Vector sceneItems = new Vector();
        public int lastX, lastY;            // last mouse movement position
        /**
         * Set when a scene takes a press; drags are ignored and the toolbar gets no release until
         * the button goes up.
         */
        public boolean itemClicked;
        public Point hoverPoint = new Point(0, 0);

	/**
	 * Finishes every behavior whose name matches, ignoring case; getParameter calls it for names
	 * prefixed with '!'.
	 */
	public void startBehavior(String name) {
		for (Enumeration e = renderer.behaviors.elements(); e.hasMoreElements();) {
			ActionBehavior behavior = (ActionBehavior)e.nextElement();
			if (behavior.toString().equalsIgnoreCase(name))
				behavior.finish();
		}
	}
}
