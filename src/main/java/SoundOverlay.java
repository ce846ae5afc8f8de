/** An object for playing one of Java's built-in sound formats from an event.
  */
public final class SoundOverlay extends BaseBehavior {

   /** A SoundClip if Java 1.0 or 1.1, or a ModernSoundPlayer if not. */
   private Object player;

   /** Use the Java 1.2+ API? */
   private boolean modernAudio;

   /** Constructor. */
   public SoundOverlay(String name, int op, String target, ArchiveLoader al) {
      super(name, op, target, al);
   }

   /** Load target sound. */
   public void loadTarget(String target, ArchiveLoader al) {
      super.loadTarget(target, al);

      player = null;
      String ver = System.getProperty("java.version");
      // Any version that does not start with "1.0" or "1.1" uses the newer player.
      modernAudio = !(ver.startsWith("1.0") || ver.startsWith("1.1"));
      if (data != null) {
	 try {
	    if (modernAudio) {
	       player = new ModernSoundPlayer(data);
	    } else {
	       player = new SoundClip(data);
	    }
	 } catch (Exception e) {
	    System.err.println("Unable to play sound file "+target+" on this platform");
	 }
      }
   }

   public void handleEvent(int code, Region region) {
      // Only entering the region plays the sound; leaving it does nothing.
      if (code == Region.RESULT_ENTERED) {
	 if (player == null) {
	    return;
         }

	 if (modernAudio) {
	    ((ModernSoundPlayer) player).play();
	 } else {
	    ((SoundClip) player).play();
	 }
      }
   }
}
