/*
 * Drives the real MIDlet with key codes, one key at a time. Each key is fed to keyPressed, and the
 * test waits until the canvas puts keyCode back to -2000 before it checks currentScreen, menuIndex
 * or other canvas fields. Options and the high-score table are read and written directly in record
 * 8 of the "dataCiv" store. startFresh and restart quit through the menu and start again with the
 * store kept, so saved settings can be checked after a restart. drawn paints the current screen
 * into a Graphics that only records strings, so tests can check text without pixels.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The title screen and each entry of the main menu, played with keys from the real start.
public class MenuTest {
    /**
     * Codes passed straight to keyPressed; POUND is the character code of '#'.
     */
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8, SOFT_L = -6, SOFT_R = -7, POUND = 35;
    // The tests that restart keep the record store (Game.startKeepingStore()).
    static final File HOME = Game.HOME;

    /**
     * Runs once after the whole class, so records kept across restarts inside the class are
     * removed only at its end.
     */
    @AfterClass
    public static void removeHome() {
        delete(HOME);
    }

    @Test
    public void titleLeadsToMainMenuAndToNewGameChoice() throws Exception {
        BattleCanvas c = Game.start().c;
        // Each go names the screen expected after its keys, and a wrong landing fails with those
        // keys in the message.
        go(c, 7, SOFT_R);
        go(c, 6, POUND);
        go(c, 8, FIRE);
        go(c, 6, POUND);
        go(c, 8, SOFT_L);
        go(c, 8, POUND, POUND, FIRE); // menu entry 0
        go(c, 7, POUND); // back to the screen it came from
    }

    @Test
    public void highScoresShowTheTableKeptInTheRecordStore() throws Exception {
        BattleCanvas c = startFresh();
        // Finishing games by keys takes too long: the table goes into the options record (8).
        int[] table = {900, 750, 750, 120, 5};
        ByteBuffer options = ByteBuffer.wrap(options(null));
        // ByteBuffer writes big-endian ints at byte 5 plus 4 per entry, so entry 0 fills bytes 5
        // to 8 and entry 4 fills bytes 21 to 24.
        for (int i = 0; i < 5; i++) {
            options.putInt(5 + 4 * i, table[i]);
        }
        options(options.array());
        // The table is read back only by a new start, hence the restart after writing the record.
        c = restart(c);
        go(c, 19, POUND, DOWN, FIRE);
        List<String> s = drawn(c);
        // Rows are found by the rank "1", and the ten strings after it must alternate rank and
        // score.
        int row = s.indexOf("1");
        assertEquals(Arrays.asList("1", "900", "2", "750", "3", "750", "4", "120", "5", "5"), s.subList(row, row + 10));
        go(c, 7, FIRE);
        // Leaving the table puts the main-menu cursor back on entry 1, the one that opened it.
        assertEquals(1, c.menuIndex);
    }

    @Test
    public void soundAndVibrationToggleAreSavedAndHoldAfterRestart() throws Exception {
        BattleCanvas c = startFresh();
        assertEquals("title music", Player.STARTED, BattleCanvas.midiPlayers[0].getState());
        go(c, 20, POUND, DOWN, DOWN, FIRE);
        press(c, FIRE);
        assertFalse("FIRE toggles sound", c.soundOn);
        press(c, RIGHT);
        assertTrue("RIGHT toggles it back", c.soundOn);
        press(c, LEFT, DOWN, FIRE);
        assertFalse(c.soundOn);
        assertFalse("DOWN moves to vibration", c.vibrateOn);
        go(c, 7, SOFT_R);
        assertEquals(2, c.menuIndex);
        // The options record may be written after the screen change, so the test polls for bytes 1
        // and 2 to become 0.
        waitFor("options saved", () -> options(null)[1] == 0 && options(null)[2] == 0);
        c = restart(c);
        assertFalse(c.soundOn);
        assertFalse(c.vibrateOn);
        // With sound saved as off, the restarted title does not start its music.
        assertNotEquals("no title music", Player.STARTED, BattleCanvas.midiPlayers[0].getState());
    }

    @Test
    public void instructionsPageForwardAndBack() throws Exception {
        BattleCanvas c = Game.start().c;
        go(c, 21, POUND, UP, UP, UP, FIRE);
        // LEFT on the first page leaves helpPage at 0, which the loop's first check confirms.
        press(c, LEFT);
        int pages = c.listLength + c.listBase;
        for (int p = 0; p < pages; p++) {
            assertEquals(p, c.helpPage);
            // drawn last: an exception on the page leaves it out
            assertTrue("page " + (p + 1), drawn(c).contains("(" + (p + 1) + "/" + pages + ")"));
            press(c, RIGHT);
        }
        // One more RIGHT than there are pages shows that the last page holds.
        assertEquals("RIGHT stops at the last page", pages - 1, c.helpPage);
        // From the last page, LEFT and then '4' step back two pages, and '6' steps forward one.
        press(c, LEFT, '4');
        assertEquals(pages - 3, c.helpPage);
        press(c, '6');
        assertEquals(pages - 2, c.helpPage);
        go(c, 7, SOFT_R);
        assertEquals(3, c.menuIndex);
        // Leaving the instructions resets helpPage, so the next visit starts at page 0.
        assertEquals(0, c.helpPage);
    }

    @Test
    public void aboutShowsItsTextsAndTheVersion() throws Exception {
        Game g = Game.start();
        BattleCanvas c = g.c;
        go(c, 22, POUND, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertNotNull(g.midlet.infoText);
        List<String> s = drawn(c);
        assertTrue(s.contains(g.midlet.infoText));
        for (int i = 102; i <= 106; i++) {
            assertTrue(c.messages[i], s.contains(c.messages[i]));
        }
        go(c, 7, FIRE);
        assertEquals(4, c.menuIndex);
    }

    @Test
    public void quitAsksAndOnlyYesEndsTheMidlet() throws Exception {
        Game g = Game.start();
        BattleCanvas c = g.c;
        go(c, 34, POUND, UP, FIRE);
        assertTrue(c.wrappedText.startsWith(c.notices[31]));
        // confirmIndex 1 means "no" is preselected, so FIRE alone answers no and keeps the MIDlet.
        assertEquals("no is preselected", 1, c.confirmIndex);
        go(c, 7, FIRE); // no
        go(c, 7, FIRE, SOFT_R); // right soft key: no
        assertNotNull(MIDletBridge.getMIDletContext(g.midlet));
        // FIRE reopens the question, DOWN moves off "no" onto "yes", and FIRE confirms.
        press(c, FIRE, DOWN, FIRE);
        waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(g.midlet) == null);
        // Ending the MIDlet also takes the canvas off the display, which the test sees as hidden.
        waitFor("canvas off the display", () -> c.hidden);
    }

    @Test
    public void hidingPausesTheLoopAndShowingRestoresTheScreen() throws Exception {
        Game g = Game.start();
        BattleCanvas c = g.c;
        Display d = Display.getDisplay(g.midlet);
        Player music = BattleCanvas.midiPlayers[0];
        assertEquals("title music", Player.STARTED, music.getState());
        // Showing any other Displayable hides the canvas, as a call would.
        d.setCurrent(new Form("Call"));
        waitFor("hidden", () -> c.hidden);
        assertNotEquals("music stops", Player.STARTED, music.getState());
        d.setCurrent(c);
        waitFor("shown", () -> !c.hidden);
        assertEquals("the title resumes as the main menu", 7, c.currentScreen);
        go(c, 21, UP, UP, UP, FIRE, RIGHT);
        d.setCurrent(new Form("Call"));
        waitFor("hidden", () -> c.hidden);
        // The key arrives while hidden: keyCode is not reset and helpPage stays 1, so the key has
        // not been handled.
        Thread.sleep(600);
        c.keyPressed(RIGHT);
        Thread.sleep(1200);
        assertNotEquals("no key handled while hidden", -2000, c.keyCode);
        assertEquals(1, c.helpPage);
        d.setCurrent(c);
        // Once shown again, the key pressed while hidden is handled and moves to page 2.
        waitFor("key handled", () -> c.keyCode == -2000);
        assertEquals(21, c.currentScreen);
        assertEquals(2, c.helpPage);
    }

    static BattleCanvas startFresh() throws Exception {
        // Deleting the emulator's directory removes the stored records, so startKeepingStore
        // begins without a save or options.
        delete(new File(HOME, ".microemulator"));
        return Game.startKeepingStore().c;
    }

    // Quit (menu entry 5, yes), then start again.
    static BattleCanvas restart(BattleCanvas c) throws Exception {
        // On screen 6 a POUND is sent first, so that the UP presses below move the menu cursor.
        if (c.currentScreen == 6) {
            press(c, POUND);
        }
        while (c.menuIndex != 5) {
            press(c, UP);
        }
        // FIRE opens the quit question, UP moves to "yes", and FIRE confirms.
        press(c, FIRE, UP, FIRE);
        // The old MIDlet has to be gone before a new one is started on the same kept store.
        waitFor("quit", () -> MIDletBridge.getMIDletContext(c.midlet) == null);
        return Game.startKeepingStore().c;
    }

    // Reads (or writes) record 8 of the game's store.
    static byte[] options(byte[] write) {
        try {
            // With createIfNecessary false, a missing store throws, and that is rethrown
            // unchecked.
            RecordStore rs = RecordStore.openRecordStore("dataCiv", false);
            if (write != null) {
                // setRecord replaces the whole record; it is then read back, so the caller gets
                // what is stored.
                rs.setRecord(8, write, 0, write.length);
            }
            byte[] r = rs.getRecord(8);
            // MIDP keeps a store open until it is closed as often as it was opened, so each call
            // closes its own open.
            rs.closeRecordStore();
            return r;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // The strings the current screen draws.
    static List<String> drawn(BattleCanvas c) throws Exception {
        // The pause gives the game loop time to finish the screen change before the paint is
        // recorded.
        Thread.sleep(150);
        List<String> out = new ArrayList<>();
        // Only drawString keeps anything, and it keeps the strings in the order they are drawn;
        // the other calls overridden here do nothing.
        c.paint(new Graphics() {
            public void drawString(String s, int x, int y, int a) { out.add(s); }
            public void setColor(int rgb) {}
            public void setFont(Font f) {}
            public void setClip(int x, int y, int w, int h) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawImage(Image i, int x, int y, int a) {}
        });
        return out;
    }

    static void go(BattleCanvas c, int screen, int... keys) throws Exception {
        press(c, keys);
        assertEquals("keys " + Arrays.toString(keys), screen, c.currentScreen);
    }

    /**
     * After each key the test waits until keyCode is back at -2000 and then 60 ms more, so the
     * keys never overlap.
     */
    static void press(BattleCanvas c, int... keys) throws Exception {
        for (int key : keys) {
            c.keyPressed(key);
            waitFor("key " + key + " (screen " + c.currentScreen + ")", () -> c.keyCode == -2000);
            Thread.sleep(60);
        }
    }

    /**
     * Polls every 10 ms and fails after 30 seconds with the name of what it waited for.
     */
    static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * listFiles is null for a plain or missing file, so the recursion deletes only the file
     * itself.
     */
    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }
}
