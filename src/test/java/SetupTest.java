/*
 * Plays the new-game screens, saves from menu 31 and continues from screen 8, all by key presses
 * through a Game. Helpers chain the steps: choose waits for a screen and picks an entry by DOWN
 * presses, settle answers pop-ups until the map is idle, and snapshot turns a game's state into a
 * string so a save and its reload can be compared. Each started game is kept in a list, and the
 * @After method stops it and resets the canvas statics, so the next start runs as if in a new VM.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

// New game (screens 8-12, 41, 14), save from the in-game menu 31, continue on screen 8.
public class SetupTest {
    static final int UP = 1, DOWN = 6, FIRE = 8;
    static final List<Game> started = new ArrayList<Game>();

    @After
    public void stopAll() throws Exception {
        for (Game g : started) {
            stop(g);
        }
        started.clear();
    }

    @Test
    public void newGameTakesItsChoicesAndContinueWithoutASaveSaysSo() throws Exception {
        Game g = start(false);
        BattleCanvas c = g.c;
        g.press(FIRE);
        choose(g, 8, 1); // continue
        g.waitScreen(34);
        // squash drops whitespace, '&' and '|', so line wrapping does not affect the comparison.
        assertEquals(squash(c.notices[17]), squash(c.wrappedText));
        choose(g, 34, 0);
        choose(g, 8, 1); // new game
        assertEquals(41, c.currentScreen);
        g.waitScreen(9);
        // Screen 41 loads the images before screen 9 appears, so they must be present by then.
        assertNotNull("images", c.headerIcons[4]);
        choose(g, 9, 3); // level 3
        choose(g, 10, 1); // /nt.dat
        choose(g, 11, 1); // 4 sides
        choose(g, 12, 3); // side 3
        g.waitFor("opening message", () -> c.currentScreen == 33 && c.noticeReturnScreen == 14);
        assertEquals(squash(c.notices[9]), squash(c.wrappedText));
        assertEquals("level 3, 4 sides", "3 4", c.difficulty + " " + c.sideCount);
        // Reads the head of /nt.dat: width and height in bytes 0 and 1, then one terrain byte per
        // cell from byte 6.
        byte[] map = new byte[1110];
        new DataInputStream(getClass().getResourceAsStream("/nt.dat")).readFully(map);
        assertEquals(map[0] + "x" + map[1], c.mapWidth + "x" + c.mapHeight);
        // Cells run row by row: with width w, cell w + 2 is x 2, y 1.
        for (int i = 0; i < map[0] * map[1]; i++) {
            assertEquals("terrain", c.terrainCodes[map[6 + i]], c.terrainMap[i % map[0]][i / map[0]]);
        }
        // The side colour chosen (3) goes to the player's side 0, and side 3 gets colour 0.
        assertEquals("colour", 3, c.sides[0].color);
        assertEquals(0, c.sides[3].color);
        for (int side = 0; side < 5; side++) {
            assertEquals(side < 4, c.sides[side].alive);
        }
        List<String> starts = new ArrayList<String>(); // settlers at /nt.dat's first 4 starts
        // Rows 5 to 8 of startCells are map 1's first four sides.
        for (int k = 5; k < 9; k++) {
            starts.add("9 at " + c.startCells[k][2] + "," + c.startCells[k][3]);
        }
        for (Enemy e : c.mapUnits) { // a side's one unit, at its start cell, on land
            if (e.alive) {
                assertEquals(c.startPlan[e.owner][2] + "," + c.startPlan[e.owner][3], e.x + "," + e.y);
                // Each unit removes its own entry, so a duplicate, a wrong type or a wrong cell
                // fails here.
                assertTrue(starts.remove(e.type + " at " + e.x + "," + e.y));
                assertTrue("land", c.terrainMap[e.x][e.y] != 3 && c.terrainMap[e.x][e.y] != 16);
            }
        }
        assertTrue(starts.isEmpty());
        choose(g, 33, 0); // the map, the player's settler selected
        g.waitScreen(14);
        assertEquals(0, c.mapUnits[BattleCanvas.selectedIndex].owner);
    }

    @Test
    public void savedGameIsReadBackAfterARestart() throws Exception {
        Game g = start(true);
        BattleCanvas c = g.c;
        newGame(g, 1, 1, 1, 2);
        g.press('5', '0'); // found a city
        settle(g);
        // Turns end until the city has built a unit for side 0; a year past -3600 fails the test.
        while (!Arrays.stream(c.mapUnits).anyMatch(e -> e.alive && e.owner == 0)) {
            assertTrue("the city builds a unit", c.year < -3600);
            endTurn(g);
        }
        String saved = save(g);
        int year = c.year;
        // Only the loop and the statics are reset, and the store stays for the next start.
        stop(g); // records 1 to 8 of dataCiv are kept
        g = start(true);
        g.press(FIRE);
        g.waitScreen(8);
        // With a save in the store, screen 8 preselects continue.
        assertEquals("a save preselects continue", 1, g.c.loadChoice);
        g.press(FIRE);
        g.waitScreen(41);
        g.waitScreen(14);
        assertEquals(saved, snapshot(g.c));
        settle(g);
        endTurn(g);
        assertTrue("play resumes", g.c.year > year);
    }

    // initLanes sizes the lanes for the loaded game's sides.
    @Test
    public void continueInTheSameSessionRestoresASaveWithMoreSides() throws Exception {
        Game g = start(false);
        // A save with four sides is followed by a game with three, so the continue must restore
        // the larger side set.
        newGame(g, 0, 0, 1, 0); // 4 sides
        String saved = save(g);
        quit(g);
        // After quitting, continue is preselected, and DOWN moves to new game.
        g.press(DOWN); // new game, 3 sides
        newGame(g, 0, 0, 2, 0);
        quit(g);
        g.press(FIRE); // continue
        g.waitScreen(14);
        assertEquals(saved, snapshot(g.c));
    }

    @Test
    public void continueAfterAFinishedGameStartsANewGame() throws Exception {
        Game g = start(false);
        // What the end of a game saves (checkSides, finishGame); playing to it takes long.
        g.c.gameOver = 1;
        g.c.hasSavedGame = false;
        g.press(FIRE);
        choose(g, 8, 1); // continue
        assertEquals(0, g.c.loadChoice);
        assertEquals(41, g.c.currentScreen);
        g.waitScreen(9);
    }

    static void choose(Game g, int screen, int downs) throws Exception {
        g.waitScreen(screen);
        // The DOWN presses count from the entry the screen preselects.
        for (int i = 0; i < downs; i++) {
            g.press(DOWN);
        }
        g.press(FIRE);
    }

    static void newGame(Game g, int level, int map, int sides, int side) throws Exception {
        if (g.c.currentScreen == 6) {
            g.press(FIRE);
        }
        // Screens 8 to 12 take the set-up choices in order, and the last FIRE goes to message
        // screen 33.
        int[] downs = {0, level, map, sides, side, 0};
        for (int i = 0; i < 6; i++) {
            choose(g, i < 5 ? 8 + i : 33, downs[i]);
        }
        settle(g);
    }

    // Menu 31 entry 1, yes.
    static String save(Game g) throws Exception {
        openMenu(g);
        g.press(DOWN, FIRE);
        // The question comes up on screen 33 or on screen 34, and FIRE answers it either way.
        g.waitFor("save question", () -> g.c.currentScreen == 33 || g.c.currentScreen == 34);
        g.press(FIRE);
        g.waitFor("saved", () -> g.c.hasSavedGame && g.c.currentScreen == 31);
        Thread.sleep(1500); // saveState runs on a Timer thread
        return snapshot(g.c);
    }

    // Menu 31 entry 6, yes; main menu 7 entry 0.
    static void quit(Game g) throws Exception {
        openMenu(g);
        // UP moves the menu cursor to entry 6; then FIRE, UP and FIRE answer "yes".
        while (g.c.menuCursor != 6) {
            g.press(UP);
        }
        g.press(FIRE, UP, FIRE);
        choose(g, 7, 0);
        g.waitScreen(8);
    }

    // The right soft key drops the unit selection, then opens menu 31.
    static void openMenu(Game g) throws Exception {
        // At most three presses, since each press first drops part of the selection.
        for (int i = 0; i < 3 && g.c.currentScreen != 31; i++) {
            g.press(Game.SOFT_RIGHT);
        }
        g.waitScreen(31);
    }

    // '*' skips the selected unit, else ends the turn.
    static void endTurn(Game g) throws Exception {
        int year = g.c.year;
        // STAR is pressed up to five times while the map is shown, skipping units until the turn
        // ends.
        for (int i = 0; i < 5 && g.c.currentScreen == 14; i++) {
            g.press(Game.STAR);
        }
        // The turn is over once screen 29 has left and the year has changed.
        g.waitFor("the next turn", () -> g.c.currentScreen != 29 && g.c.year != year);
        settle(g);
    }

    // Answers messages, research (26), cities (25) until the map's queue is done.
    static void settle(Game g) throws Exception {
        // Up to 40 polls 300 ms apart; a screen other than the idle map is answered with POUND on
        // screen 25 and with FIRE elsewhere.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(300);
            if (g.c.currentScreen == 14 && g.c.eventCursor == 30) {
                return;
            }
            if (g.c.currentScreen != 14) {
                g.press(g.c.currentScreen == 25 ? Game.POUND : FIRE);
            }
        }
        fail("screen " + g.c.currentScreen);
    }

    // Year, level, map, gold, research, every city, unit and side.
    static String snapshot(BattleCanvas c) throws Exception {
        List<Object> all = new ArrayList<Object>(Arrays.asList(c.year, c.difficulty, c.sideCount,
                c.terrainMap, c.cellFlags, c.gold, c.researchProgress, c.researchGoals, c.advancesKnown));
        // Public fields of each city, unit and side are listed by name.
        for (Object[] slots : new Object[][] {c.cities, c.mapUnits, c.sides}) {
            for (Object slot : slots) {
                for (Field f : slot.getClass().getFields()) {
                    // Each value is wrapped in an array so that deepToString prints array contents
                    // instead of identities.
                    all.add(f.getName() + "=" + Arrays.deepToString(new Object[] {f.get(slot)}));
                }
            }
        }
        // A line break before each alive field puts every object on its own line when a comparison
        // fails.
        return Arrays.deepToString(all.toArray()).replace(", alive=", "\nalive=");
    }

    static String squash(String text) {
        return text.replaceAll("[\\s&|]", ""); // without wrapText's breaks
    }

    static Game start(boolean keepStore) throws Exception {
        Game g = keepStore ? Game.startKeepingStore() : Game.start();
        started.add(g);
        return g;
    }

    // Ends the MIDlet: its loop stops; as in a new VM, the statics are reset.
    static void stop(Game g) throws Exception {
        g.c.running = false;
        // The loop thread gets up to 5 seconds to end before the statics are cleared under it.
        g.c.gameThread.join(5000);
        for (Field f : BattleCanvas.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                // Static int fields go back to 0, and keyTimes and midiPlayers become fresh empty
                // arrays of their old length; other non-final statics become null.
                f.set(null, f.getType() == int.class ? (Object) 0 : f.getName().matches("keyTimes|midiPlayers")
                        ? Array.newInstance(f.getType().getComponentType(), Array.getLength(f.get(null))) : null);
            }
        }
    }
}
