import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Test;

// The in-game menu (screen 31, menuState 7) and what its entries open.
public class GameMenuTest {
    static Game newGame(boolean city) throws Exception {
        Game g = Game.start();
        to(g, 8, Game.FIRE);
        to(g, 9, Game.FIRE);
        // Four FIREs pass the setup screens 10-12 and reach the opening message.
        to(g, 33, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        to(g, 14, Game.FIRE);
        if (city) { // the settler founds a city
            to(g, 33, '5', '0');
            to(g, 14, Game.FIRE);
        }
        return g;
    }

    // Right soft key: a first press drops the selected unit (# on the map), the next opens the menu.
    static void openMenu(Game g) throws Exception {
        // At most two presses; the assertion below checks the menu came up.
        for (int k = 0; k < 2 && g.c.currentScreen != 31; k++) g.press(Game.SOFT_RIGHT);
        assertEquals(31, g.c.currentScreen);
    }

    static void choose(Game g, int entry, int screen) throws Exception {
        while (g.c.menuCursor != entry) g.press(Game.DOWN);
        to(g, screen, Game.FIRE);
    }

    static void to(Game g, int screen, int... keys) throws Exception {
        g.press(keys);
        g.waitScreen(screen);
    }

    static String flat(String s) {
        // '|' is treated as a space too, like '&'.
        return s == null ? null : s.replace('&', ' ').replace('|', ' ').replaceAll("\\s+", " ").trim();
    }

    // Ends the turn with '*' (skips a unit left to move) and closes the messages with '#' ("no");
    // picks the first advance of a research list unless stopAtList.
    static List<String> endTurn(Game g, boolean stopAtList) throws Exception {
        BattleCanvas c = g.c;
        List<String> seen = new ArrayList<String>();
        int year = c.year;
        long end = System.currentTimeMillis() + 30000;
        // Loops until the year has moved, the map is back and eventCursor is 30, failing after 30
        // s.
        while (c.year == year || c.currentScreen != 14 || c.eventCursor != 30) {
            assertTrue("the turn ends (screen " + c.currentScreen + ")", System.currentTimeMillis() < end);
            if (c.currentScreen >= 33 && c.currentScreen <= 35) {
                seen.add(flat(c.wrappedText));
                g.press(Game.POUND);
            } else if (c.currentScreen == 14 && c.year == year && c.eventCursor == 30) {
                g.press(Game.STAR);
            } else if (c.currentScreen == 26 && !stopAtList) {
                g.press(Game.FIRE);
            } else if (c.currentScreen != 14 && c.currentScreen != 29) {
                break;
            }
            Thread.sleep(50);
        }
        return seen;
    }

    /**
     * The three rates are in tenths and always add up to 10.
     */
    static void rates(BattleCanvas c, int tax, int science, int luxury) { // in tenths
        assertEquals(tax + "/" + science + "/" + luxury,
                c.sides[0].taxRate + "/" + c.sides[0].scienceRate + "/" + c.sides[0].luxuryRate);
    }

    @Test
    public void ratesChangeInStepsAndKeepTheirSum() throws Exception {
        Game g = newGame(false);
        BattleCanvas c = g.c;
        openMenu(g);
        choose(g, 2, 31);
        g.press(Game.FIRE); // the rates, not the government
        rates(c, 5, 5, 0);
        // On the tax row, each LEFT moves a tenth from tax to luxury: 5/5/0 becomes 3/5/2.
        g.press(Game.LEFT, Game.LEFT);
        rates(c, 3, 5, 2);
        g.press(Game.DOWN, Game.RIGHT, Game.FIRE);
        rates(c, 3, 7, 0);
        g.press(Game.RIGHT); // no luxury left to move
        rates(c, 3, 7, 0);
        // Seven presses empty science. The last two change nothing, and the sum stays 10.
        for (int k = 0; k < 9; k++) { // science stops at 0
            g.press(Game.LEFT);
            assertEquals(10, c.sides[0].taxRate + c.sides[0].scienceRate + c.sides[0].luxuryRate);
        }
        g.press(Game.UP, Game.RIGHT);
        // On the tax row, RIGHT takes a tenth from luxury: 3/0/7 becomes 4/0/6.
        rates(c, 4, 0, 6);
        g.press(Game.POUND);
        assertEquals(7, c.menuState);
        to(g, 14, Game.POUND);
        // The rates stay after the menu is closed.
        rates(c, 4, 0, 6);
    }

    @Test
    public void aGovernmentChangeGoesThroughAnarchyToTheNewGovernment() throws Exception {
        Game g = newGame(true);
        BattleCanvas c = g.c;
        assertEquals(1, c.sides[0].government);
        openMenu(g);
        choose(g, 2, 31);
        g.press(Game.DOWN, Game.FIRE);
        // unitTotal counts the governments listed.
        assertEquals("only the present government", 1, c.unitTotal);
        g.press(Game.POUND);
        // The advance allowing government 2 (learning it by play takes many turns).
        c.advancesKnown[0][c.governmentAdvances[2]] = true;
        choose(g, 2, 31);
        g.press(Game.FIRE);
        assertEquals(2, c.unitTotal);
        to(g, 33, Game.DOWN, Game.FIRE);
        assertEquals(flat(c.notices[6]), flat(c.wrappedText));
        // Government 0 lasts through the anarchy, and the choice waits in nextGovernment.
        assertEquals(0, c.sides[0].government);
        assertEquals(2, c.sides[0].nextGovernment);
        to(g, 31, Game.FIRE);
        to(g, 14, Game.POUND, Game.POUND);
        // Anarchy lasts five ends of turn, with anarchyTurns counting down from 4 to 0. The sixth
        // brings government 2.
        for (int turn = 1; turn <= 5; turn++) {
            endTurn(g, false);
            assertEquals("anarchy after turn " + turn, 0, c.sides[0].government);
            assertEquals(5 - turn, c.sides[0].anarchyTurns);
        }
        List<String> seen = endTurn(g, false);
        assertEquals(2, c.sides[0].government);
        // -127 is read here as no government pending.
        assertEquals(-127, c.sides[0].nextGovernment);
        assertTrue(seen.toString(), seen.contains(flat(c.notices[1])));
    }

    // Draws the open information page as paint does, but lets an exception out (paint hides them).
    static void drawPage(Game g) throws Exception {
        // callSerially runs the drawing on the display thread. get rethrows its exception, wrapped
        // in an ExecutionException, and gives up after 10 s.
        FutureTask<Object> draw = new FutureTask<Object>(() -> {
            g.c.drawStatsPanel(Image.createImage(176, 208).getGraphics());
            return null;
        });
        Display.getDisplay(g.midlet).callSerially(draw);
        draw.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void informationPagesSoundAndInstructionsOpenAndComeBack() throws Exception {
        Game g = newGame(true);
        BattleCanvas c = g.c;
        openMenu(g);
        choose(g, 3, 31);
        for (int page = 0; page < 5; page++) {
            // Page 5 is the list of pages.
            assertEquals(5, c.infoPage); // the list of pages
            while (c.infoMenuIndex != page) g.press(Game.DOWN);
            g.press(Game.FIRE);
            assertEquals(page, c.infoPage);
            drawPage(g);
            g.press(Game.DOWN, Game.UP, Game.FIRE);
            drawPage(g);
        }
        g.press(Game.POUND);
        assertEquals(7, c.menuState);
        choose(g, 4, 20);
        to(g, 31, Game.POUND);
        assertEquals(7, c.menuState);
        choose(g, 5, 21);
        to(g, 31, Game.FIRE);
        assertEquals(7, c.menuState);
        // Five UPs from entry 5 reach entry 0.
        g.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP); // to entry 0, the map
        to(g, 14, Game.FIRE);
    }

    @Test
    public void saveAsksAndWarnsBeforeOverwritingASavedGame() throws Exception {
        Game g = newGame(false);
        BattleCanvas c = g.c;
        openMenu(g);
        choose(g, 1, 33);
        assertEquals(flat(c.notices[2]), flat(c.wrappedText));
        to(g, 31, Game.FIRE); // yes
        // The flag may be set after the key is handled, so the test waits for it.
        g.waitFor("the game saved", () -> c.hasSavedGame);
        // With a game saved, the same entry warns on screen 34 instead.
        choose(g, 1, 34);
        assertEquals(flat(c.notices[19]), flat(c.wrappedText));
        to(g, 31, Game.POUND); // no
        assertEquals(7, c.menuState);
    }

    @Test
    public void quitAsksAndYesReturnsToTheMainMenu() throws Exception {
        Game g = newGame(false);
        BattleCanvas c = g.c;
        openMenu(g);
        g.press(Game.UP); // wraps to the last entry
        assertEquals(6, c.menuCursor);
        to(g, 34, Game.FIRE);
        assertEquals(flat(c.notices[21]), flat(c.wrappedText));
        to(g, 31, Game.FIRE); // "no" is the default
        assertEquals(7, c.menuState);
        to(g, 34, Game.FIRE);
        // UP moves the answer to "yes".
        to(g, 7, Game.UP, Game.FIRE);
    }

    // With no goal yet, the end of the turn asks for one.
    @Test
    public void theResearchListAsksForAGoalAndTheChoiceBecomesIt() throws Exception {
        Game g = newGame(true);
        BattleCanvas c = g.c;
        endTurn(g, true);
        assertEquals("the research list opens for a side without a goal", 26, c.currentScreen);
        List<Integer> listed = new ArrayList<Integer>();
        for (int k = 0; k < c.researchChoiceCount; k++) listed.add(c.researchChoices[0][k]);
        // advanceData[a][0] and [1] are the two prerequisites of advance a.
        for (int a = 0; a < 42; a++) { // the unknown advances whose two prerequisites are known
            boolean open = !c.advancesKnown[0][a] && c.advancesKnown[0][c.advanceData[a][0]] && c.advancesKnown[0][c.advanceData[a][1]];
            assertEquals("advance " + a, open, listed.contains(a));
        }
        int pick = c.researchChoices[0][c.researchChoiceCount - 1];
        to(g, 14, Game.UP, Game.FIRE); // up from the top wraps to the last
        assertEquals(pick, c.researchGoals[0]);
        // Of all 43 entries of advancesOffered, only the pick is set.
        for (int a = 0; a < 43; a++) assertEquals(a == pick, c.advancesOffered[0][a]);
    }

    @Test
    public void withNothingLeftToResearchTheListGivesWayToItsMessage() throws Exception {
        Game g = newGame(true);
        BattleCanvas c = g.c;
        // All advances but the goal are known and the research stored pays for it (play would
        // take the whole game).
        for (int a = 0; a < 42; a++) c.advancesKnown[0][a] = a != 0;
        c.researchGoals[0] = 0;
        // The extra 1000 makes sure the goal is paid for this turn.
        c.researchProgress[0] = c.researchCost(0) + 1000;
        endTurn(g, true);
        g.waitScreen(37);
        assertEquals(flat(c.notices[40]), flat(c.wrappedText));
    }
}
