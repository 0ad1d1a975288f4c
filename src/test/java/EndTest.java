import static org.junit.Assert.*;

import org.junit.Test;

// Job 11: the end screens 36-39, then the high-score table 19 and its record.
public class EndTest {
    static String plain(String text) {
        // '&' and any run of whitespace both compare as one space, so wrapped text matches the
        // message whatever its line breaks.
        return text.replace('&', ' ').replaceAll("\\s+", " ").trim();
    }

    // From the high-score screen back to the title, then "continue" on screen 8.
    static int continueAfterTheEnd(Game g) throws Exception {
        BattleCanvas c = g.c;
        // Screen 19 is left with the right soft key. Otherwise the title (6) is already up.
        if (c.currentScreen == 19) {
            g.press(Game.SOFT_RIGHT);
            g.waitScreen(6);
        }
        g.press(Game.FIRE);
        g.waitScreen(8);
        // "continue" is not entry 0, so DOWN moves to it when loadChoice is 0.
        if (c.loadChoice == 0) {
            g.press(Game.DOWN);
        }
        g.press(Game.FIRE);
        // A continued game lands on the map or a message (33-35). A new game starts on screen 9.
        g.waitFor("new game or saved game", () -> c.currentScreen == 9 || c.currentScreen == 14
                || c.currentScreen >= 33 && c.currentScreen <= 35);
        return c.currentScreen;
    }

    @Test
    public void losingTheLastUnitEndsTheGameAndARankedScoreSurvivesARestart() throws Exception {
        // The file store keeps the table through the restart below.
        Game g = Game.startKeepingStore();
        BattleCanvas c = g.c;
        g.newGame();
        // Save the game first (# drops the selection, # opens menu 31, entry 1 saves, # back).
        g.press(Game.POUND, Game.POUND, Game.DOWN, Game.FIRE, Game.FIRE, Game.POUND);
        g.waitScreen(14);
        assertTrue(c.hasSavedGame);
        // Set-up instead of many games and turns: an earlier table, and ten advances known
        // (advanceCounts[0]) so that this game scores between its 2nd and 3rd entries.
        c.highScores = new int[] {1000, 500, 20, 10, 5};
        c.advanceCounts[0] = 10;
        // Select the settler, open its action menu, page 2, '9' = disband (action 11).
        g.press('5', '5', '8', '9');
        g.waitScreen(39);
        assertEquals(0, c.laneFill[0]);
        assertEquals(0, c.cityCounts[0]);
        assertFalse(c.sides[0].alive);

        g.press(Game.FIRE);
        g.waitScreen(19);
        // newScoreRank counts from 0, so 2 is third place.
        assertEquals(2, c.newScoreRank);
        int score = c.highScores[2];
        assertTrue("score " + score, score > 20 && score < 500);
        int[] table = {1000, 500, score, 20, 10};
        assertArrayEquals(table, c.highScores);

        // Quit from the main menu (entry 5, answer yes), then start the MIDlet again.
        g.press(Game.SOFT_RIGHT, Game.POUND, Game.UP, Game.UP, Game.FIRE, Game.UP, Game.FIRE);
        g = Game.startKeepingStore();
        assertArrayEquals(table, g.c.highScores);
        // The rank is read back from the store along with the table.
        assertEquals(2, g.c.newScoreRank);
        // A defeat ends the game: "continue" starts a new one.
        assertEquals("a finished game must not be continued", 9, continueAfterTheEnd(g));
    }

    @Test
    public void victoryWhenNoRivalSideIsLeft() throws Exception {
        Game g = Game.start();
        BattleCanvas c = g.c;
        g.newGame();
        // A table whose every entry beats this game's score (no city, no advance: 0).
        c.highScores = new int[] {50, 40, 30, 20, 10};
        // Set-up instead of a long war: the rivals lose their last units through removeMapUnit,
        // the call combat makes, which runs checkSides.
        for (int i = 0; i < 150; i++) {
            if (c.mapUnits[i].alive && c.mapUnits[i].owner != 0) {
                c.removeMapUnit(i);
            }
        }
        g.waitScreen(36);
        assertEquals(1, c.activeLanes);
        assertEquals(1, c.gameOver);
        assertTrue(plain(c.wrappedText), plain(c.wrappedText).contains(c.messages[51]));

        g.press(Game.SOFT_RIGHT);
        g.waitScreen(19);
        // A score of 0 is below the last entry, 10.
        assertArrayEquals("a score that does not rank leaves the table", new int[] {50, 40, 30, 20, 10}, c.highScores);
        assertEquals(9, continueAfterTheEnd(g));
    }

    @Test
    public void aStatusOfFourEndsTheGameOnScreen37() throws Exception {
        Game g = Game.start();
        BattleCanvas c = g.c;
        g.newGame();
        g.press('5', '0');
        while (c.currentScreen != 14) {
            g.press(Game.FIRE);
        }
        int year = c.year;
        // Set-up: no code path writes Side.heroCount; 4 ends the game at the end of the turn.
        c.sides[0].heroCount = 4;
        g.press(Game.STAR);
        g.waitScreen(37);
        // The game ends before the year moves on.
        assertEquals(year, c.year);
        assertEquals(1, c.gameOver);
        assertEquals(plain(c.formatPlaceholder(c.messages[52], null)), plain(c.wrappedText));
        g.press(Game.SOFT_RIGHT);
        g.waitScreen(19);
    }

    @Test
    public void theComputerTakingTheLastCityEndsTheTurnInADefeat() throws Exception {
        Game g = Game.start();
        BattleCanvas c = g.c;
        g.newGame();
        Unit city = c.cities[g.foundCity()];
        // Set-up instead of a long war: the player's only city has grown (a city of size 1 is
        // destroyed, not taken), no unit is left, and a unit of side 1 beside it is ordered to
        // attack it (action 6).
        city.size = 3;
        c.assignOrder(c.spawnMapUnit((byte) 4, (byte) 1, (short) (city.x + 1), city.y), 6, city.x, city.y);
        g.press(Game.STAR);
        g.waitFor("the capture", () -> c.currentScreen == 33 || c.currentScreen == 34);
        // '#' closes the capture notice.
        g.press(Game.POUND);
        g.waitScreen(39);
        // The city now belongs to side 1.
        assertEquals(1, city.owner);
        assertFalse(c.sides[0].alive);
        g.press(Game.FIRE);
        g.waitScreen(19);
    }
}
