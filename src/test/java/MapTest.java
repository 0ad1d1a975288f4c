import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

// The map 14, the world map 30, units, their actions and combat, played by keys in a new game.
public class MapTest {
    /**
     * Each test makes a new game in newGame() and keeps it here, so stop() can end that game's
     * loop.
     */
    Game g;
    BattleCanvas c;

    @After
    public void stop() { // ends this game's loop before the next test starts another
        if (c != null) {
            c.running = false;
        }
    }

    @Test
    public void cursorWrapsTilePanelAndWorldMap() throws Exception {
        Enemy s = newGame();
        // w is the map's width in columns; cursor and scroll columns wrap modulo w.
        int x = s.x, y = s.y, w = c.mapWidth;
        int u = spawn(4, 0, x, y); // a second unit on the settler's tile
        g.press('#'); // from the unit to the cursor
        // Moving left x + 1 times takes the cursor past column 0. For example, with x = 3 and w =
        // 40, the fourth press puts it on column 39.
        for (int i = 1; i <= x + 1; i++) {
            g.press('4');
            assertEquals((x - i + w) % w, c.cursorX);
            // This is the cursor's column inside the view, taken modulo w because the scroll wraps
            // too. Scrolling must keep it between columns 2 and 8.
            int col = (c.cursorX - c.scrollX + w) % w;
            assertTrue("cursor out of view", col >= 2 && col <= 8);
        }
        assertEquals(w - 6, c.scrollX); // over the left edge
        g.press('6');
        assertTrue(c.cursorX == 0 && c.scrollX == w - 5); // and back
        // Moving up y + 1 times is one press more than reaches row 0. Rows do not wrap, so the
        // last press changes nothing.
        for (int i = 0; i <= y; i++) {
            g.press('2');
        }
        assertTrue(c.cursorY == 0 && c.scrollY == -2); // rows stop at the top
        g.press(Game.RIGHT, '#', '5'); // back to the unit, then its tile
        assertTrue("tile panel", c.panelOpen);
        // The panel's unit count is waited for rather than read at once.
        g.waitFor("both units listed", () -> c.tileUnitCount == 2);
        // '6' moves to the second unit listed and '5' selects it, which also closes the panel.
        g.press('6', '5');
        assertFalse(c.panelOpen);
        assertEquals(u, BattleCanvas.selectedIndex);

        g.press('0');
        assertEquals(30, c.currentScreen);
        int sx = c.scrollX;
        for (int i = 1; i <= 10; i++) {
            g.press('6');
            // On the world map each '6' scrolls 4 columns, wrapping at w. For example, sx = w - 2
            // gives 2 after one press.
            assertEquals((sx + 4 * i) % w, c.scrollX);
        }
        g.press('2');
        int sy = c.scrollY;
        g.press('*');
        assertEquals(14, c.currentScreen);
        // '*' returns to map 14 with the cursor 3 columns and 3 rows into the world map's view.
        assertTrue(c.cursorX == (sx + 3) % w && c.cursorY == sy + 3);
    }

    @Test
    public void unitMovesInTurnUncoversAndFindsAHut() throws Exception {
        newGame();
        int settler = BattleCanvas.selectedIndex;
        int gold = c.gold[0];
        // The unit is put at 20,1, and the two tiles to its right are set up for the test.
        int u = spawn(4, 0, 20, 1);
        Enemy e = c.mapUnits[u];
        // Flag 2048 is cleared on the first tile and set on the second, so the first step is plain
        // and the second ends on screen 33.
        c.clearCellFlag(2048, 21, 1);
        c.setCellFlag(2048, 22, 1);
        assertEquals(6, e.movePoints); // 2 moves in thirds
        select(u);
        assertFalse(c.hasCellFlag(512, 22, 1));
        g.press('6');
        // Move points drop only after the step is drawn, so waiting on them waits for the whole
        // step.
        g.waitFor("step", () -> e.movePoints < 6); // spent last, after the step
        // A tile costs 3 thirds per move of terrainStats[...][3]. The check below (3 left) needs a
        // cost of 1 here.
        assertEquals(6 - 3 * c.terrainStats[c.terrainAt(21, 1)][3], e.movePoints);
        assertTrue("uncovered", c.hasCellFlag(512, 22, 1));
        assertTrue(e.canAct && BattleCanvas.selectedIndex == u);
        g.press('2'); // water above: refused
        // A refused move leaves nothing to wait for, so a fixed pause is used before checking that
        // nothing changed.
        Thread.sleep(300);
        assertTrue(e.y == 1 && e.movePoints == 3);
        g.press('6');
        g.waitFor("hut", () -> c.currentScreen == 33);
        assertTrue(e.x == 22 && c.gold[0] == gold + 50);
        assertEquals(c.notices[4], shown());
        g.press(Game.FIRE);
        // With no moves left, closing the notice passes the selection back to the settler.
        g.waitFor("next unit", () -> BattleCanvas.selectedIndex == settler);
        assertTrue(e.movePoints == 0 && !e.canAct);
    }

    @Test
    public void settlerFoundsACityOthersJoinGuardOrDisband() throws Exception {
        Enemy s = newGame();
        int x = s.x, y = s.y;
        g.press('5', '7'); // irrigation needs water nearby
        assertEquals(c.notices[16], shown());
        assertEquals(0, s.state);
        // FIRE closes notice 16, then '5' '0' founds the city on the settler's tile.
        g.press(Game.FIRE, '5', '0');
        Unit t = c.cities[c.cityAt(x, y)];
        assertTrue(t.alive && t.owner == 0 && t.size == 1 && c.cityCounts[0] == 1);
        assertFalse("a founder is used up", s.alive);
        g.press(Game.FIRE);
        // All three units stand on the city's tile, so each can be picked with select().
        int j = spawn(9, 0, x, y), k = spawn(4, 0, x, y), d = spawn(4, 0, x, y);
        select(j);
        g.press('5', '8', '0'); // second page: join the city
        assertTrue(t.size == 2 && !c.mapUnits[j].alive);
        select(k);
        g.press('5', '1'); // stay in the city
        assertTrue(c.mapUnits[k].state == 12 && t.garrison[0] == k);
        select(d);
        g.press('5', '9'); // disband
        assertFalse(c.mapUnits[d].alive);
    }

    @Test
    public void roadAndGotoFinishOverTurns() throws Exception {
        Enemy s = newGame();
        int x = s.x, y = s.y;
        Enemy e = c.mapUnits[spawn(9, 0, x, y)];
        // Flag 2048 is cleared on both tiles of the goto path, so the walk there holds no events.
        c.clearCellFlag(2048, x + 1, y);
        c.clearCellFlag(2048, x + 2, y);
        g.press('5', '1'); // road
        assertEquals(3, s.state);
        // The road order moved the selection to e. '*' starts picking a goto target, '6' '6' moves
        // two tiles, and '5' confirms.
        g.press('5', '*', '6', '6', '5'); // goto two tiles to the right
        assertTrue(e.state == 6 && e.targetX == x + 2);
        // The first step is taken at once and uses up e's turn.
        g.waitFor("first step", () -> e.x == x + 1 && !e.canAct);
        // The road needs three ends of turn. After two it is still missing, while e has finished
        // the goto.
        for (int turn = 0; turn < 2; turn++) {
            g.endTurn();
            assertFalse("road too early", c.hasCellFlag(16, x, y));
        }
        assertTrue(e.x == x + 2 && e.state == 0);
        g.endTurn();
        assertTrue("road built", c.hasCellFlag(16, x, y));
        assertEquals(0, s.state);
    }

    @Test
    public void attackRemovesTheLoserAndASideWithNothingLeft() throws Exception {
        newGame();
        Enemy a = unitOf(1), b = unitOf(2);
        // The attacker stands right of b and moves left into it. With attack 0 it cannot win, so b
        // survives.
        int loser = spawn(9, 0, b.x + 1, b.y); // attack 0: always loses
        select(loser);
        g.press('4');
        // stepping is true while the move and combat run. Waiting for it to clear waits for the
        // outcome.
        g.waitFor("combat", () -> !c.stepping);
        assertTrue(b.alive);
        int winner = spawn(8, 0, a.x + 1, a.y);
        // No unit type has defence 0 and randomInt cannot be seeded: the defender's type gets 0.
        c.unitStats[a.type][1] = 0;
        select(winner);
        g.press('4');
        g.waitFor("combat", () -> !c.stepping);
        // The winner moves into the beaten defender's tile.
        assertTrue(c.mapUnits[winner].alive && c.mapUnits[winner].x == a.x + 1);
        assertFalse(c.hasCellFlag(64, a.x, a.y));
        // A was side 1's only unit and side 1 has no city yet, so the win removes the side at
        // once, with no end of turn.
        assertFalse("side 1 has nothing left", c.sides[1].alive);
        assertTrue(c.sides[2].alive);
    }

    @Test
    public void cityWithoutDefendersIsCaptured() throws Exception {
        Unit city = enemyCityNextTo(1, 2); // growing a city takes many turns
        g.press('4');
        g.waitFor("capture", () -> c.currentScreen == 33);
        // Capture lowers the city's size by one, so the size 2 given below ends as 1.
        assertTrue(city.owner == 0 && city.size == 1 && c.cityCounts[1] == 0);
        assertEquals(city.x, c.mapUnits[BattleCanvas.selectedIndex].x);
        assertTrue(shown().contains(c.cityNames[city.nameGroup][city.nameIndex]));
        g.press(Game.FIRE);
        g.endTurn();
        // The end of the turn removes a side that lost its last city.
        assertFalse("side 1 has nothing left", c.sides[1].alive);
    }

    @Test
    public void cityOfSizeOneIsDestroyed() throws Exception {
        Unit city = enemyCityNextTo(2, 1);
        Enemy e = c.mapUnits[BattleCanvas.selectedIndex];
        g.press('4');
        // The attack cost move points, which marks the attack as done.
        g.waitFor("destroy", () -> e.movePoints < 6);
        assertFalse(city.alive || c.hasCellFlag(32, city.x, city.y));
        assertFalse("side 2 has nothing left", c.sides[2].alive);
        assertTrue(c.sides[1].alive);
    }

    // After the first turn, in which the computer sides found cities, a unit of side 0 is put
    // right of the city of the given side and selected.
    Unit enemyCityNextTo(int side, int size) throws Exception {
        newGame();
        g.endTurn();
        Unit city = null;
        for (Unit t : c.cities) {
            city = t.alive && t.owner == side ? t : city;
        }
        city.size = (byte) size;
        select(spawn(4, 0, city.x + 1, city.y));
        return city;
    }

    Enemy newGame() throws Exception {
        g = Game.start().newGame();
        c = g.c;
        // eventCursor 30 means the map's event queue is done. selectionKind 1 means a unit is
        // selected.
        g.waitFor("the settler", () -> c.currentScreen == 14 && c.eventCursor == 30 && BattleCanvas.selectionKind == 1);
        return c.mapUnits[BattleCanvas.selectedIndex];
    }

    // Places a unit while the game loop is held (as while hidden), so no pass runs under it.
    int spawn(int type, int side, int x, int y) throws Exception {
        c.hidden = true;
        // The pause lets the loop see hidden and finish any pass already running.
        Thread.sleep(800);
        int u = c.spawnMapUnit((byte) type, (byte) side, (short) x, (short) y);
        c.hidden = false;
        return u;
    }

    void select(int unit) throws Exception {
        // Each RIGHT moves the selection to the next unit. The test fails if the unit is not
        // reached within 5 presses.
        for (int i = 0; BattleCanvas.selectedIndex != unit; i++) {
            assertTrue("cannot select " + unit, i < 5);
            g.press(Game.RIGHT);
        }
    }

    String shown() {
        // wrappedText carries '&' marks from wrapping, and they are dropped here.
        return c.wrappedText.replace("&", "").trim();
    }

    Enemy unitOf(int side) {
        Enemy u = null;
        // This returns the last live unit of the side, or null if it has none.
        for (Enemy e : c.mapUnits) {
            u = e.alive && e.owner == side ? e : u;
        }
        return u;
    }
}
