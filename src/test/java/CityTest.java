import static org.junit.Assert.*;

import org.junit.Test;

// City screen 25 (job 8), opened by keys: found a city, then '5' on it (screen 27, then 25).
// Tabs (cityTab): 0 worked tiles, 1 production, 2 supported units, 3 buildings.
public class CityTest {
    static final int CITY = 0;

    // New game; the settler founds a city ('5' then '0').
    static Game newCity() throws Exception {
        Game g = Game.start().newGame();
        g.press('5', '0');
        closeMessages(g);
        assertTrue(g.c.cities[CITY].alive);
        return g;
    }

    // FIRE closes messages (and picks research on 26) until the map stays up.
    static void closeMessages(Game g) throws Exception {
        BattleCanvas c = g.c;
        // calm counts polls in a row that find the map. Three in a row mean no message is left,
        // and i caps the loop at 100 rounds.
        for (int i = 0, calm = 0; calm < 3; i++) {
            assertTrue(i < 100);
            // Screens 29 and 27 take no keys, so a press is sent only once they are gone.
            g.waitFor("a screen with keys", () -> c.currentScreen != 29 && c.currentScreen != 27);
            // Gives a message time to come up before the screen is read.
            Thread.sleep(100);
            calm = c.currentScreen == 14 ? calm + 1 : 0;
            if (calm == 0) g.press(Game.FIRE);
        }
    }

    // UP puts the map cursor on the player's city; '5' opens it.
    static void openCity(Game g) throws Exception {
        g.press(Game.UP, '5');
        // The first '5' may only open the map panel, and then a second '5' opens the city.
        if (g.c.currentScreen == 14 && g.c.panelOpen) g.press('5');
        g.waitScreen(25);
        assertEquals(CITY, BattleCanvas.selectedIndex);
    }

    static void fire(Game g, int screen) throws Exception {
        g.press(Game.FIRE);
        g.waitScreen(screen);
    }

    // The yes/no box: UP/DOWN toggle confirmIndex (0 yes, 1 no), FIRE answers.
    static void answer(Game g, boolean yes) throws Exception {
        while (g.c.confirmIndex != (yes ? 0 : 1)) g.press(Game.DOWN);
        fire(g, 25);
    }

    static void chooseFirstImprovement(Game g) throws Exception {
        while (g.c.cursorIndex != g.c.unitOptionCounts[0]) g.press(Game.DOWN);
        g.press(Game.FIRE);
    }

    // Tab 0 tile cursor (tileCursorX, tileCursorY; 2, 2 = the city).
    static void cursorTo(Game g, int col, int row) throws Exception {
        while (g.c.tileCursorX != col) g.press(g.c.tileCursorX < col ? Game.RIGHT : Game.LEFT);
        while (g.c.tileCursorY != row) g.press(g.c.tileCursorY < row ? Game.DOWN : Game.UP);
    }

    static boolean worked(BattleCanvas c, int i) {
        // Tile i of the 5x5 square around the city: column i % 5, row i / 5. For example, 0 is
        // (x-2, y-2) and 12 is the city. Only the column wraps.
        int x = c.wrapColumn(c.cities[CITY].x - 2 + i % 5), y = c.cities[CITY].y - 2 + i / 5;
        // A tile counts as worked by this city when flag 256 is set and its cell value is the
        // city's index.
        return c.hasCellFlag(256, x, y) && c.getCellValue(x, y) == CITY;
    }

    // The worked tile (col + 5 * row) of a size 1 city, -1 if none.
    static int workedTile(BattleCanvas c) {
        // Tile 12 is the city itself, so it is skipped.
        for (int i = 0; i < 25; i++) if (i != 12 && worked(c, i)) return i;
        return -1;
    }

    @Test
    public void cityScreenSwitchesTabsAndChangesProduction() throws Exception {
        Game g = newCity();
        BattleCanvas c = g.c;
        Unit city = c.cities[CITY];
        city.improvements[2] = true; // field write: building it takes many turns
        openCity(g);
        // The city screen opens on the production tab.
        assertEquals(1, c.cityTab);
        for (int i = 0; i < c.improvementOptionCounts[0]; i++) { // owned buildings are not offered
            assertNotEquals(2, c.buildOptions[0][i]);
            assertNotEquals(10, c.buildOptions[0][i]); // the palace, given at founding
        }
        assertEquals(0, city.productionKind);
        assertEquals(c.buildableUnits[0][0], city.productionItem);
        g.press(Game.DOWN, Game.FIRE);
        assertEquals(0, city.productionKind);
        assertEquals(c.buildableUnits[0][1], city.productionItem);
        chooseFirstImprovement(g);
        assertEquals(1, city.productionKind);
        assertEquals(c.buildOptions[0][0], city.productionItem);
        // The tabs wrap: 1, 2, 3, then 0.
        g.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(0, c.cityTab);
        // Going left from 0 wraps: 3, then 2.
        g.press(Game.LEFT, Game.LEFT);
        assertEquals(2, c.cityTab);
        g.press(Game.POUND);
        g.waitScreen(14);
        openCity(g);
        // The right soft key also leaves the city, and the production choice is kept.
        g.press(Game.SOFT_RIGHT);
        g.waitScreen(14);
        assertEquals(1, city.productionKind);
    }

    @Test
    public void buyingCompletesProductionForItsPrice() throws Exception {
        Game g = newCity();
        BattleCanvas c = g.c;
        Unit city = c.cities[CITY];
        openCity(g);
        g.press(Game.DOWN, Game.FIRE); // settlers
        int full = c.unitStats[city.productionItem][3] * 10;
        // The multiplication comes before the division. A cost of 1 gives full 10 and a price of
        // 10 * 50 / 20 * 2 = 50.
        int price = full * (40 + full) / 20 * 2; // doubled: no shields stored
        c.gold[0] = 1000; // field write: saving up takes many turns
        fire(g, 33); // FIRE on the item being built offers to buy it
        answer(g, false);
        assertEquals(1000, c.gold[0]);
        fire(g, 33);
        answer(g, true);
        assertEquals(full, city.shieldsStored);
        assertEquals(1000 - price, c.gold[0]);
        // Shields stay when production changes; an improvement costs 2 gold a missing shield.
        chooseFirstImprovement(g);
        fire(g, 33);
        answer(g, true);
        int building = c.improvementData[city.productionItem][1] * 10;
        assertEquals(building, city.shieldsStored);
        // Only the shields still missing are paid for: (building - full) * 2.
        assertEquals(1000 - price - (building - full) * 2, c.gold[0]);
    }

    @Test
    public void buyingIsRefusedWithoutEnoughGold() throws Exception {
        Game g = newCity();
        BattleCanvas c = g.c;
        Unit city = c.cities[CITY];
        openCity(g);
        g.press(Game.DOWN, Game.FIRE);
        int price = c.calcBuyCost();
        c.gold[0] = price - 1; // field write
        // The notice offers no choice, so FIRE goes straight back to screen 25.
        fire(g, 34); // "not enough gold", no choice
        fire(g, 25);
        assertEquals(price - 1, c.gold[0]);
        assertEquals(0, city.shieldsStored);
        c.gold[0] = price;
        fire(g, 33);
        answer(g, true);
        // Exactly the price is enough, and it leaves 0 gold.
        assertEquals(0, c.gold[0]);
        assertEquals(c.unitStats[city.productionItem][3] * 10, city.shieldsStored);
    }

    @Test
    public void sellingABuildingRefundsItsValue() throws Exception {
        Game g = newCity();
        BattleCanvas c = g.c;
        Unit city = c.cities[CITY];
        city.improvements[3] = true; // field write; listed before the palace (10)
        int gold = c.gold[0];
        openCity(g);
        g.press(Game.RIGHT, Game.RIGHT); // tab 3
        fire(g, 34);
        assertEquals(1, c.confirmIndex); // "no" comes first
        // FIRE on the default "no" keeps the building.
        fire(g, 25);
        assertTrue(city.improvements[3]);
        fire(g, 34);
        answer(g, true);
        assertFalse(city.improvements[3]);
        // The palace is not the one sold.
        assertTrue(city.improvements[10]);
        // The refund is 10 gold for each unit of improvementData[3][1], with no loss.
        assertEquals(gold + c.improvementData[3][1] * 10, c.gold[0]);
    }

    @Test
    public void workedTileMovesWithTheCursorAndTheCityTileRedistributes() throws Exception {
        Game g = newCity();
        BattleCanvas c = g.c;
        Unit city = c.cities[CITY];
        openCity(g);
        int best = workedTile(c);
        assertTrue(best >= 0);
        g.press(Game.LEFT, Game.STAR); // tab 0; '*' starts the tile cursor
        assertEquals(1, c.cursorRow);
        cursorTo(g, best % 5, best / 5);
        g.press(Game.FIRE); // the citizen leaves the tile and entertains
        assertFalse(worked(c, best));
        // A size 1 city has one citizen, now an entertainer.
        assertEquals(0, city.workedTiles);
        assertEquals(1, city.entertainers);
        int other = -1;
        // The loop bounds and i != 4 and i != 20 leave out all four corners of the square. The
        // tile sought has flag 512 and is not yet worked (flag 256).
        for (int i = 1; i < 24 && other < 0; i++) {
            int x = c.wrapColumn(city.x - 2 + i % 5), y = city.y - 2 + i / 5;
            if (i != best && i != 12 && i != 4 && i != 20 && c.hasCellFlag(512, x, y) && !c.hasCellFlag(256, x, y)) other = i;
        }
        cursorTo(g, other % 5, other / 5);
        g.press(Game.FIRE); // and works another tile
        assertTrue(worked(c, other));
        assertEquals(1, city.workedTiles);
        assertEquals(0, city.entertainers);
        cursorTo(g, 2, 2);
        g.press(Game.FIRE); // the city tile puts every citizen back on the best tiles
        // The citizen goes back to the tile it worked at founding.
        assertEquals(best, workedTile(c));
        assertFalse(worked(c, other));
        g.press(Game.POUND); // ends the tile cursor, stays in the city
        assertEquals(0, c.cursorRow);
        assertEquals(25, c.currentScreen);
    }

    @Test
    public void citizensMoveBetweenTilesAndEntertainers() throws Exception {
        Game g = newCity();
        BattleCanvas c = g.c;
        Unit city = c.cities[CITY];
        openCity(g);
        int best = workedTile(c);
        g.press(Game.LEFT, '0'); // '0': specialist row, column 0 = entertainers
        assertEquals(2, c.cursorRow);
        // UP moves the one worker to the entertainers.
        g.press(Game.UP);
        assertEquals(1, city.entertainers);
        assertEquals(0, city.workedTiles);
        assertEquals(-1, workedTile(c));
        g.press(Game.DOWN);
        assertEquals(0, city.entertainers);
        assertEquals(1, city.workedTiles);
        assertEquals(best, workedTile(c));
    }

    // Government 3 counts each unit of the city's that stands away against its mood: the unit
    // makes the one happy worker content, and no citizen beyond the city's workers is unhappy.
    @Test
    public void aUnitAwayUnderGovernmentThreeTurnsAHappyWorkerContent() throws Exception {
        Game g = newCity();
        BattleCanvas c = g.c;
        Unit city = c.cities[CITY];
        // Set-up instead of many turns: size 2 with one worker and one entertainer (2 luxury
        // points, a happy worker), government 3, and a Spearman the city built one tile away.
        city.size = 2;
        city.entertainers = 1;
        c.sides[0].government = 3;
        // spawnMapUnit's result is stored as the unit's slot in supportedUnits.
        city.supportedUnits[0] = (short) c.spawnMapUnit((byte) 6, (byte) 0, (short) (city.x + 1), city.y);
        openCity(g);
        assertEquals(0, c.happy[4]);
        assertEquals(1, c.content[4]);
        assertEquals(0, c.unhappy[4]);
    }

    // findBuildListRow on screen 27 finds only what is on offer, so the end of turn moves a city off a
    // unit made obsolete.
    @Test
    public void cityBuildingAnObsoleteUnitStillOpens() throws Exception {
        Game g = newCity();
        BattleCanvas c = g.c;
        Unit city = c.cities[CITY];
        int unit = city.productionItem;
        // Field writes (research takes many turns): the advance that makes the unit being built
        // obsolete is learnt at the end of this turn.
        c.researchGoals[0] = c.unitStats[unit][5];
        // Far more than the goal could cost, so the advance is surely learnt this turn.
        c.researchProgress[0] = 30000;
        // '*' ends the turn.
        g.press(Game.STAR);
        closeMessages(g);
        assertTrue(c.advancesKnown[0][c.unitStats[unit][5]]);
        // The city has moved from the obsolete unit to the first unit on offer.
        assertEquals(c.buildableUnits[0][0], city.productionItem);
        openCity(g);
        assertEquals(1, c.cityTab);
    }
}
