import java.awt.Image;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Vector;

public final class ActionBehavior extends BaseBehavior {

    public AppHost stage;
    private String prefixedName;

    private float startSeconds; // when the event is to occur
    private int startMillis;
    private float endSeconds; // how long the event is to last
    private int endMillis;

    private String targetName;

    private int actorType;
    public String actorName;
    private int actionType;

    public String soundName;

    public int argument;
    public int endValue;
    public Vector3 startPosition;
    public Vector3 endPosition;

    private String pathName;
    private Clip cachedTexture;
    private float offsetX, offsetY, scaleX, scaleY, zoom;

    private boolean interpolated; // true when the action is interpolated over time
    // whether the behavior is to run the action when it receives input
    public boolean active = true;
    private boolean resolved = false; // true if actor name has been resolved to a resource

    // what node the action is to be applied to
    private SceneNode targetNode;
    private Scene targetScene;
    // behaviors the action is applied to
    private Vector children = new Vector();

    // internal variables
    public int phase;
    public int savedPhase;
    public long pauseTime;
	public boolean finished;
    public long phaseStart;

    public Vector3 startOffset;
    public Vector3 startMotionPos;
    public Vector3 startTransform;
    public Vector3 endTransform;
    public Vector3 startScale;
    public Vector3 endScale;
    public int startFrame;
    public int frameRange;


    public ActionBehavior(String name, int kind, String prefixedName, float startTime, float endTime, String target,
                          int actorType, String actorName, int actionType) {
        super(name, kind, null, null);
        enabled = true;
        this.prefixedName = prefixedName;
        startSeconds = startTime;
        endSeconds = endTime;
        startMillis = (int) (startTime * 1000 + 0.5f);
        endMillis = (int) (endTime * 1000 + 0.5f);
        setTargetName(target);
        this.actorType = actorType;
        this.actorName = actorName;
        this.actionType = actionType;
        interpolated = actionType >= 11; // CA and later: applied gradually rather than instantly
    }


    public String toString() {
        return prefixedName;
    }


    // extract actor type
    public static int parseActorType(String code) {
        if (code.equals("O")) {
            // overlay
            return 1;
        }
        if (code.equals("S")) {
            // staging
            return 2;
        }
        if (code.equals("H")) {
            // scene
            return 3;
        }
        if (code.equals("B")) {
            // behaviour
            return 4;
        }
        if (code.equals("V")) {
            // view
            return 5;
        }
        return 0;
    }

    // extract action type
    public static int parseActionType(String code) {
        if (code.equals("SH")) {
            return 1; // show
        }
        if (code.equals("HI")) {
            return 2; // hide
        }
        if (code.equals("EN")) {
            return 3; // enable
        }
        if (code.equals("DI")) {
            return 4; // disable
        }
        if (code.equals("MM")) {
            return 5; // multimedia
        }
        if (code.equals("MC")) {
            return 6; // multimedia command
        }
        if (code.equals("ST")) {
            return 7; // stop
        }
        if (code.equals("GO")) {
            return 8; // continue
        }
        if (code.equals("RE")) {
            return 9; // resume
        }
        if (code.equals("CM")) {
            return 10; // change material
        }
        if (code.equals("CA")) {
            return 11; // camera jump
        }
        if (code.equals("AL")) {
            return 12; // frame animation
        }
        if (code.equals("TP")) {
            return 13; // transport
        }
        if (code.equals("TO")) {
            return 14; // turn
        }
        if (code.equals("TB")) {
            return 15; // transport and turn
        }
        return 0;
    }


    public void setPath(String path, ArchiveLoader archive) {
        pathName = path;
        loadTarget(path, archive);
        // so we reconstruct it when needed
        cachedTexture = null;
    }

    public void setTransform(float x, float y, float xScale, float yScale, float zoom) {
        offsetX = x;
        offsetY = y;
        scaleX = xScale;
        scaleY = yScale;
        this.zoom = zoom;
    }

    public void setTargetName(String name) {
        if (name == null || name.equals(""))
            targetName = null;
        else
            targetName = name;
    }

    public void setActorName(String name) {
        actorName = name;
        resolved = false;
        targetNode = null;
        targetScene = null;
        children.removeAllElements();
    }


    public void handleEvent(int result, Region region) {
        if (!active || result == Region.RESULT_NONE)
            return;
        if (result == Region.RESULT_EXITED) { // e.g. mouse off a "play music" area
            finished = true;
			return;
		}

		if (!resolveActor()) {
			return;
		}


        finished = isContinuous(); // continuous behaviors need no exit event to finish
        if (phase != 0) // Protect against repeatedly starting
            return;
        sendToNamed(7); // Stop targetted behavior before starting
        savedPhase = 0;
        phase = 1;
        phaseStart = System.currentTimeMillis();
    }

	public void update(long time_ms) {
		// these actions are made up of a delay phase and a process phase.

		if (phase == 0) {
			return;
		}

		if (phase == 1) {
			// start phase. we wait until the start time.
			if (time_ms - phaseStart < startMillis) {
				return;
			}
			phase = 2;
			phaseStart += startMillis; // offset the time, so no error compounds.
            if (interpolated)
                prepareMotion();
            else
                triggerAction();
        }

		if (phase == 2) {
			// interp phase. we are doing some action.
			int offset = (int) (time_ms - phaseStart);
			// if end time has been reached, we set to 'exit' phase.
			if (offset >= endMillis) {
                if (interpolated)
                    applyProgress(endMillis);
                else {
    				// some actions need to stop when end time is reached.
	    			if (actionType == 5 && targetScene != null) { // audio stop
		    			targetScene.fireNamed(soundName, 1, false);
			    		stage.audioDirty = true;
                    }
                }
				phase = 3;
            } else if (interpolated) {
                applyProgress(offset);
            }
		}

		if (phase == 3) {
			// exit phase. we are trying to leave.
			// one-shot type behaviors wait for the region to be left.
			if (finished) {
				phase = 0;
				sendToNamed(8); // inform behaviors that they can continue
			}
		}
	}

    // snapshot the starting state and deltas needed to interpolate an action
    private void prepareMotion() {
        // transport start
        if (startPosition != null && targetNode != null) {
            Vector3 tmp = targetNode.position;
            if (tmp == null) {
                startOffset = new Vector3();
            } else {
                startOffset = new Vector3(tmp);
            }
            startMotionPos = new Vector3(startPosition);
            startMotionPos.subtract(startOffset);
        }
        // turn start
        if (endPosition != null && targetNode != null) {
            Camera tmp2 = targetNode.rotation;
            if (tmp2 == null) {
                startTransform = new Vector3();
            } else {
                startTransform = new Vector3(tmp2.angles);
            }
            endTransform = new Vector3(endPosition);
			endTransform.subtract(startTransform);
		}
        // camera jump: slew the stage view to the new position and scale
        if (actionType == 11) {
            startTransform = new Vector3(stage.originX, stage.originY, stage.originZ);
            endTransform = new Vector3(offsetX, offsetY, 0.0f);
			endTransform.subtract(startTransform);
            startScale = new Vector3(stage.baseScaleX, stage.baseScaleY, stage.baseScaleZ);
            endScale = new Vector3(stage.scaleFactorX * scaleX, stage.scaleFactorY * scaleY, zoom);
            endScale.subtract(startScale);
        }
        // frame loop: start the texture cycling from its current frame
        if (actionType == 12 && targetNode != null) {
            startFrame = targetNode.getTexture(argument).frame;
            frameRange = endValue - startFrame;
        }
    }

    // apply the action's interpolated state at the given offset into the action
    private void applyProgress(int offset) {
        // transport: slide the target to the destination position
        if ((actionType == 13 || actionType == 15) && targetNode != null && startMotionPos != null) {
            Vector3 tmp = targetNode.position;
            if (tmp == null)
                tmp = new Vector3();
            tmp.copyFrom(startMotionPos);
			if (endMillis != 0)
				tmp.scale((float)offset / endMillis);
            tmp.add(startOffset);
            targetNode.setPosition(tmp);
        }
        // turn: swing the target to the destination rotation
        if ((actionType == 14 || actionType == 15) && targetNode != null && endTransform != null) {
            Camera tmp2 = targetNode.rotation;
            if (tmp2 == null)
                tmp2 = new Camera();
            Vector3 v; // a vector re-used for the computations
            v = tmp2.angles;
            v.copyFrom(endTransform);
			if (endMillis != 0)
				v.scale((float)offset / endMillis);
			v.add(startTransform);
			tmp2.setAnglesFrom(v);
            targetNode.setRotation(tmp2);
        }
        // camera jump: move and rescale the stage view
        if (actionType == 11 && actorType == 5) {
            AppHost.Motion motion = stage.motion;
            Vector3 tmp = new Vector3();
            tmp.copyFrom(endTransform);
			if (endMillis != 0)
				tmp.scale((float)offset / endMillis);
			tmp.add(startTransform);
            motion.x = tmp.x;
            motion.y = tmp.y;
            tmp.copyFrom(endScale);
			if (endMillis != 0)
				tmp.scale((float)offset / endMillis);
			tmp.add(startScale);
            motion.endX = tmp.x;
            motion.endY = tmp.y;
            motion.depth = AppHost.toDepth(tmp.z);
            if (stage.sink != null)
                stage.sink.setSliderFraction(AppHost.toAngle(zoom));
        }
        // frame loop: advance the cycling texture frame with the offset
        if (actionType == 12 && targetNode != null) {
            int frame;
            if (endMillis == 0)
                frame = endValue;
            else
                frame = startFrame + frameRange * offset / endMillis;
            Clip texture = targetNode.getTexture(argument);
            if (texture.frame != frame)
                texture.setFrame(frame);
        }
    }

    private void triggerAction() {
        switch (actionType) {
            case 1: // show
            case 2: // hide
                if (targetNode != null) {
                    targetNode.setVisible(actionType == 1);
                }
                break;
            case 3: // enable
            case 4: // disable
                if (targetScene != null) {
                    targetScene.enabled = (actionType == 3);
                }
                if (children.size() > 0) {
					Enumeration elems = children.elements();
                    for (; elems.hasMoreElements();)
                        ((ActionBehavior) elems.nextElement()).active =
                                (actionType == 3);
                }
                break;
            case 5: // play
                if (targetScene != null) { // play a sound
                    targetScene.fireNamed(soundName, 1, true); // one-shot
                    stage.audioDirty = true;
                }
                break;
            case 6: // multimedia command
                if (targetScene != null) { // media command
                    targetScene.fireNamed(soundName, 2, true); // continuous
                    stage.audioDirty = true;
                }
                break;
            case 7: // stop
            case 8: // go
            case 9: // resume
                if (children.size() > 0) {
                    Enumeration elems = children.elements();
                    for (;elems.hasMoreElements();)
                        ((ActionBehavior) elems.nextElement()).handleCommand(actionType);
                }
                break;
            case 10: // change material
                Clip texture = loadTexture();
                if (texture != null) {
                    if (targetNode != null)
                        targetNode.setTexture(argument, texture);
					if (actorType == 5) {
                        stage.addBackground(texture);
                    }
                }
                break;
        }
    }

    private void handleCommand(int action) {
        if (action == 8)
            finish(); // 'GO' - trigger the action
        else if (action == 7)
            pause(); // 'STOP' - pause action
        else if (action == 9)
            resume(); // 'RE' - resume a paused action
    }


    public void finish() {
        handleEvent(Region.RESULT_ENTERED, null);
        finished = true;
    }

    public void pause() {
        if (phase == 0)
            return;
        savedPhase = phase;
        pauseTime = System.currentTimeMillis();
        if (actionType == 5 && targetScene != null) {
            targetScene.fireNamed(soundName, 1, false);
            stage.audioDirty = true;
        } // stop playing sound
        phase = 0;
    }

    public void resume() {
        if (savedPhase == 0)
            return;
		long delay = System.currentTimeMillis() - pauseTime;
        phase = savedPhase;
        savedPhase = 0;
		// shift the start time by the paused duration,
		// so the current phase continues where it stopped.
        phaseStart += delay;
    }


    private void sendToNamed(int action) {
        // don't do anything if no target specified
        if (targetName == null)
            return;
		Enumeration elems = stage.behaviors.elements();
        for (; elems.hasMoreElements();) {
            ActionBehavior bh = (ActionBehavior) elems.nextElement();
			if (bh.toString().equalsIgnoreCase(targetName)) {
				bh.handleCommand(action);
			}
		}
    }

    public Vector getActorList() {
        Vector list = null;
        switch (actorType) {
            case 1:
            case 2: // overlay type or staging type
                list = stage.nodes;
                break;
            case 3: // scene type
                list = stage.scenes;
                break;
            case 4: // behavior type
                list = stage.behaviors;
                break;
        }
        return list;
    }


    private boolean resolveActor() {
		if (resolved)
			return true;

        Vector list = getActorList();
        if (list == null) {
            resolved = true;
            return true;
        }

        Enumeration e = list.elements();

		// find the actual target
        for (; e.hasMoreElements();) {
            Object obj = e.nextElement();
            if (obj.toString().equalsIgnoreCase(actorName)) {
				resolved = true;

				switch (actorType) {
					case 1: // overlay
					case 2: // staging
						targetNode = (SceneNode) obj;
						break;
					case 3: // scene
						targetScene = (Scene) obj;
						break;
					case 4: // behavior
						children.addElement(obj);
						continue; // (so we can select several behaviors)
				}
				break;
			}
		}
		if (!resolved)
			System.err.println("Warning: Behavior " + prefixedName + " is unable to resolve actor " + actorName);

		return resolved;
	}


    public Clip loadTexture() {
        if (cachedTexture != null)
            return cachedTexture;

        // if we haven't been initialized properly, ignore
        if (stage == null)
            return null;

        try {
            if (super.data == null) {
                cachedTexture = new Clip(stage, null, pathName, false);
			} else {
				cachedTexture = new Clip(stage, null, pathName, false);

                // create image
                Image image = Toolkit.getDefaultToolkit()
                        .createImage(super.data);
                cachedTexture.setImage(image);
                try {
                    image.flush();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cachedTexture = null;
        }
        return cachedTexture;
    }


}
