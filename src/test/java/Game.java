import java.io.File;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the real Midlet in MicroEmulator's headless mode and plays it with keys.
public class Game {
    public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    public final Midlet midlet;
    public final BattleCanvas c;

    private Game(Midlet midlet) {
        this.midlet = midlet;
        this.c = midlet.canvas;
    }

    // A phone keeps its record store when the game is quit and started again; MicroEmulator's
    // in-memory store is new at each start. startKeepingStore() uses its file store instead, under
    // a temporary home that is new for each test JVM.
    public static final File HOME = new File(System.getProperty("java.io.tmpdir"), "game-" + System.nanoTime());

    static {
        // Set in a static block, so user.home points at HOME before any start() runs.
        System.setProperty("user.home", HOME.getPath());
    }

    // Starts the MIDlet with an empty in-memory record store and waits for the title.
    public static Game start() throws Exception {
        return start("memory");
    }

    public static Game startKeepingStore() throws Exception {
        return start("file");
    }

    private static Game start(String store) throws Exception {
        // Kept so that a restart waits for a new MIDlet and does not take the previous one.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // 176 by 208 is also the size of the image drawPage paints into.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", store, "--resizableDevice", "176", "208", "Midlet"});
        long end = System.currentTimeMillis() + 10000;
        MIDlet m;
        // canvas is assigned in startApp, so the MIDlet alone is not enough.
        while (!((m = MIDletBridge.getCurrentMIDlet()) instanceof Midlet) || m == old || ((Midlet) m).canvas == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the Midlet did not start");
            }
            Thread.sleep(20);
        }
        Game game = new Game((Midlet) m);
        game.waitScreen(6);
        return game;
    }

    public void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + c.currentScreen + ")");
            }
            Thread.sleep(10);
        }
    }

    public void waitScreen(int screen) throws Exception {
        waitFor("screen " + screen, () -> c.currentScreen == screen);
    }

    // Presses a key as the phone does and waits until the game loop has handled it.
    public void press(int... keys) throws Exception {
        for (int key : keys) {
            c.keyPressed(key);
            // keyCode -2000 is taken to mean the key has been handled.
            waitFor("key " + key, () -> c.keyCode == -2000);
            // Leaves a gap between presses, as a player would.
            Thread.sleep(60);
        }
    }

    // From the title to the map of a new game, taking the first choice on each setup screen and
    // closing the opening message.
    public Game newGame() throws Exception {
        // Each FIRE must reach exactly the next screen, or waitScreen fails after 60 s.
        for (int screen : new int[] {8, 9, 10, 11, 12, 33, 14}) {
            press(FIRE);
            waitScreen(screen);
        }
        return this;
    }

    // Ends the turn with '*' (which first skips any unit left to move) and answers what follows
    // until the map is back: '#' closes a message or says no, FIRE takes the first advance offered.
    public void endTurn() throws Exception {
        // Ten presses at most. '#' for a message, '*' otherwise.
        for (int i = 0; c.currentScreen != 29; i++) {
            if (i == 10) {
                throw new AssertionError("the turn does not end (screen " + c.currentScreen + ")");
            }
            press(c.currentScreen >= 33 && c.currentScreen <= 35 ? POUND : STAR);
        }
        waitFor("the next turn", () -> {
            if (c.currentScreen >= 33 && c.currentScreen <= 35) {
                // Keys are sent from inside the poll, without waiting for each one.
                c.keyPressed(POUND);
            } else if (c.currentScreen == 26) {
                c.keyPressed(FIRE);
            }
            // The map with eventCursor at 30 is taken as the start of the next turn.
            return c.currentScreen == 14 && c.eventCursor == 30;
        });
    }

    // The selected settler founds a city ('5' opens its actions, '0' founds); the notice is closed.
    public int foundCity() throws Exception {
        press('5', '0');
        waitScreen(33);
        press(FIRE);
        waitScreen(14);
        // The first city of side 0.
        return c.cityIds[0][0];
    }
}
