import java.awt.Graphics;

public class BaseBehavior {
    public String name;
    private boolean wildcard;

    public int type; // 1 = one-shot, 2 = continuous


    private String target;

    public byte[] data = null;
    private byte[] emptyData = null;

    public boolean enabled;


    public BaseBehavior(String str1, int kind, String target, ArchiveLoader archive) {
        setName(str1);
        this.type = kind;
        loadTarget(target, archive);
    }


    public void setName(String str1) {
        name = str1;
        wildcard = str1.equals("*");
    }

    public void loadTarget(String str1, ArchiveLoader archive) {
        target = str1;
        data = emptyData;
        if ((str1 == null) || (str1.length() == 0) || str1.startsWith("*"))
            return;
        if (archive != null) {
            data = archive.getBytes(str1);
		}
		if (data == null) {
        }
    }


    public final boolean matches(String str) {
        return (wildcard && !str.equals("ON-INIT") && !str.equals("RESET")) || (str.equals(name));
    }

    public final boolean isOneShot() {
        return type == 1;
    }

    public final boolean isContinuous() {
        return type == 2;
    }


    public void handleEvent(int result, Region node) {}

    public void draw(Graphics g, AppHost stage) {}


    public static int parseKind(String str) {
        if (str.equals("C"))
            return 2; // continuous
        return 1; // one-shot
    }

}
