import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The end of a turn (screen 29, updateState): cities, research, the computer sides, goto orders.
public class TurnTest {
    @Test
    public void endOfTurnAddsTheYieldsAndMovesTheComputerSides() throws Exception {
        Game g = Game.start().newGame();
        BattleCanvas c = g.c;
        g.press('5', '0');
        g.waitScreen(33);
        g.press(Game.FIRE);
        g.waitScreen(14);
        int city = c.unitOrder[0][0];
        int year = c.scrollLimit;
        c.recalcTowerStats(city);
        int food = c.units[city].attack - 2 * c.units[city].level;
        int shields = c.units[city].defense;
        g.endTurn();
        assertEquals(year + 20, c.scrollLimit);
        assertEquals(food, c.units[city].health);
        assertEquals(shields, c.units[city].cost);
        assertEquals(c.civData[c.levelIndex][6] * 0, c.tallyPenalty(0));
        assertTrue("research stored", c.armyStrength[0] > 0);
        // Each computer side's settler founded its city where it stood.
        for (int side = 1; side < c.sideCount; side++) {
            assertEquals(1, c.unitCounts[side]);
        }
    }

    @Test
    public void aFullFoodBoxGrowsTheCityAndAFinishedUnitStandsInIt() throws Exception {
        Game g = Game.start().newGame();
        BattleCanvas c = g.c;
        g.press('5', '0');
        g.waitScreen(33);
        g.press(Game.FIRE);
        int city = c.unitOrder[0][0];
        // The city is one turn short of both (filling them by play takes many turns).
        c.units[city].health = (short) (c.cityGrowthCost(city) - 1);
        c.units[city].cost = (short) (c.unitStats[c.units[city].movesLeft][3] * 10 - 1);
        g.endTurn();
        assertEquals(2, c.units[city].level);
        assertEquals(0, c.units[city].health);
        int unit = c.units[city].itemTypes[0];
        assertTrue(c.enemies[unit].alive);
        assertEquals(c.units[city].x, c.enemies[unit].x);
        assertEquals(c.units[city].y, c.enemies[unit].y);
    }

    @Test
    public void theResearchGoalIsLearnedAndTheNextOneAsked() throws Exception {
        Game g = Game.start().newGame();
        BattleCanvas c = g.c;
        g.press('5', '0');
        g.waitScreen(33);
        g.press(Game.FIRE);
        c.collectMoves(0);
        c.armyMoves[0] = c.matrix[0][0];
        g.press(Game.STAR);
        g.waitScreen(35);
        assertTrue(c.isUnlocked(0, c.matrix[0][0], false));
        g.press(Game.FIRE);
        g.waitScreen(26);
        int next = c.matrix[0][0];
        g.press(Game.FIRE);
        g.waitScreen(14);
        assertEquals(next, c.armyMoves[0]);
    }

    @Test
    public void gotoWalksTheUnitToItsTargetOverTurns() throws Exception {
        Game g = Game.start().newGame();
        BattleCanvas c = g.c;
        int unit = BattleCanvas.globalStep;
        int x = c.enemies[unit].x;
        int y = c.enemies[unit].y;
        // A land target three tiles away that a straight walk reaches.
        int dx = 0;
        int dy = 0;
        for (int k = 0; k < 8 && dx == 0 && dy == 0; k++) {
            int tx = x + 3 * (k % 3 - 1);
            int ty = y + 3 * (k / 3 - 1);
            if (k != 4 && c.canMoveTo(x, y, tx, ty)) {
                dx = 3 * (k % 3 - 1);
                dy = 3 * (k / 3 - 1);
            }
        }
        g.press('5', Game.STAR);
        // The keypad digit of the direction: '1' up-left ... '9' down-right.
        int key = '1' + (dx / 3 + 1) + 3 * (dy / 3 + 1);
        g.press(key, key, key);
        g.press('5');
        g.waitFor("the first step", () -> !c.mid && c.enemies[unit].health == 0);
        assertEquals(6, c.enemies[unit].state);
        assertEquals(1, c.chebyshevDistance(x, y, c.enemies[unit].x, c.enemies[unit].y));
        for (int turn = 0; turn < 3 && c.enemies[unit].state == 6; turn++) {
            g.endTurn();
        }
        assertEquals(c.wrapColumn(x + dx), c.enemies[unit].x);
        assertEquals(y + dy, c.enemies[unit].y);
        assertEquals(0, c.enemies[unit].state);
    }
}
