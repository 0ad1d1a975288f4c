import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the real Midlet in MicroEmulator's headless mode and drives its canvas.
public class Game {
    public static Midlet start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", "Midlet"});
        long end = System.currentTimeMillis() + 10000;
        MIDlet m;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || ((Midlet) m).canvas == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the Midlet did not start");
            }
            Thread.sleep(20);
        }
        return (Midlet) m;
    }

    public static void waitScreen(BattleCanvas c, int screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (c.pendingCount != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + c.pendingCount + ", not " + screen);
            }
            Thread.sleep(20);
        }
    }
}
