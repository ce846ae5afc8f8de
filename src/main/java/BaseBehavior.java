/*
 * Stores a behavior's name, kind and optionally the bytes of its target, and decides which event
 * names the behavior answers to. Scene dispatch filters behaviors with isOneShot, isContinuous and
 * matches before calling handleEvent, which subclasses override. A name of "*" makes the behavior
 * match any event name except the two reserved scene events.
 */
import java.awt.Graphics;

public class BaseBehavior {
    public String name;
    private boolean wildcard;

    public int type; // 1 = one-shot, 2 = continuous


    private String target;

    public byte[] data = null;
    private byte[] emptyData = null;

    public boolean enabled;


    public BaseBehavior(String name, int kind, String target, ArchiveLoader archive) {
        setName(name);
        this.type = kind;
        loadTarget(target, archive);
    }


    public void setName(String name) {
        this.name = name;
        wildcard = name.equals("*");
    }

    /**
     * data is reset before the lookup, so a skipped target or a missing archive never leaves bytes
     * from an earlier call behind.
     */
    public void loadTarget(String target, ArchiveLoader archive) {
        this.target = target;
        data = emptyData;
        if ((target == null) || (target.length() == 0) || target.startsWith("*"))
            return;
        if (archive != null) {
            data = archive.getBytes(target);
		}
    }


    public final boolean matches(String str) {
        // "ON-INIT" and "RESET" reach only behaviors named exactly that, never the wildcard.
        return (wildcard && !str.equals("ON-INIT") && !str.equals("RESET")) || (str.equals(name));
    }

    public final boolean isOneShot() {
        return type == 1;
    }

    public final boolean isContinuous() {
        return type == 2;
    }


    public void handleEvent(int result, Region region) {}

    public void draw(Graphics g, AppHost stage) {}


    public static int parseKind(String str) {
        if (str.equals("C"))
            return 2; // continuous
        return 1; // one-shot
    }

}
