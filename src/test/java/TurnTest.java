import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The end of a turn (screen 29, runEndOfTurn): cities, research, the computer sides.
public class TurnTest {
    @Test
    public void endOfTurnAddsTheYieldsAndMovesTheComputerSides() throws Exception {
        Game g = Game.start().newGame();
        BattleCanvas c = g.c;
        int city = g.foundCity();
        int year = c.year;
        // The yields are recalculated first, so food and shields match what the end of turn adds.
        c.recalcCityYields(city);
        // Each citizen eats 2 food. For example, food 5 at size 1 stores 3.
        int food = c.cities[city].food - 2 * c.cities[city].size;
        int shields = c.cities[city].shields;
        g.endTurn();
        // Each turn adds 20 years.
        assertEquals(year + 20, c.year);
        assertEquals(food, c.cities[city].foodStored);
        assertEquals(shields, c.cities[city].shieldsStored);
        assertEquals("no advance known yet, so the first costs nothing", 0, c.researchCost(0));
        assertTrue("research stored", c.researchProgress[0] > 0);
        // Each computer side's settler founded its city where it stood.
        for (int side = 1; side < c.sideCount; side++) {
            assertEquals(1, c.cityCounts[side]);
        }
    }

    @Test
    public void aFullFoodBoxGrowsTheCityAndAFinishedUnitStandsInIt() throws Exception {
        Game g = Game.start().newGame();
        BattleCanvas c = g.c;
        int city = g.foundCity();
        // The city is one turn short of both (filling them by play takes many turns).
        c.cities[city].foodStored = (short) (c.cityGrowthCost(city) - 1);
        c.cities[city].shieldsStored = (short) (c.unitStats[c.cities[city].productionItem][3] * 10 - 1);
        g.endTurn();
        assertEquals(2, c.cities[city].size);
        // Growth empties the food box.
        assertEquals(0, c.cities[city].foodStored);
        // The finished unit is entered in the city's first supported slot.
        int unit = c.cities[city].supportedUnits[0];
        assertTrue(c.mapUnits[unit].alive);
        assertEquals(c.cities[city].x, c.mapUnits[unit].x);
        assertEquals(c.cities[city].y, c.mapUnits[unit].y);
    }

    @Test
    public void theResearchGoalIsLearnedAndTheNextOneAsked() throws Exception {
        Game g = Game.start().newGame();
        BattleCanvas c = g.c;
        g.foundCity();
        c.collectResearchChoices(0);
        // Setting the goal to the first choice lets the next end of turn learn it, since the first
        // advance costs nothing.
        c.researchGoals[0] = c.researchChoices[0][0];
        g.press(Game.STAR);
        g.waitScreen(35);
        assertTrue(c.isUnlocked(0, c.researchChoices[0][0], false));
        g.press(Game.FIRE);
        g.waitScreen(26);
        int next = c.researchChoices[0][0];
        g.press(Game.FIRE);
        g.waitScreen(14);
        assertEquals(next, c.researchGoals[0]);
    }

    @Test
    public void aTurnHiddenWhileItRunsEndsOnceWhenShown() throws Exception {
        Game g = Game.start().newGame();
        BattleCanvas c = g.c;
        int city = g.foundCity();
        int year = c.year;
        c.recalcCityYields(city);
        int food = c.cities[city].food - 2 * c.cities[city].size;
        c.keyPressed(Game.STAR);
        // The loop spins until the turn has begun, so the hide comes while the turn runs.
        while (c.currentScreen != 29) {
            Thread.yield();
        }
        // The phone hides the game while the turn runs and shows it again, as a call does.
        c.hideNotify();
        Thread.sleep(600);
        assertEquals("the turn is not over yet", 29, c.currentScreen);
        c.showNotify();
        g.waitScreen(26); // the research goal asked at the end of the turn
        g.press(Game.FIRE);
        g.waitScreen(14);
        assertEquals(year + 20, c.year);
        assertEquals(food, c.cities[city].foodStored);
        // turnRunning returns to 0 once the turn ends.
        assertEquals("the map cursor is drawn", 0, c.turnRunning);
    }

    @Test
    public void aComputerSideBuildsAGuardThenAHomesteaderThatFoundsACity() throws Exception {
        Game g = Game.start().newGame();
        BattleCanvas c = g.c;
        g.endTurn(); // the computer settlers found their cities
        // The first city that side 1 founded on the first turn.
        int city = c.cityIds[1][0];
        boolean guard = false;
        // The loop runs at most 12 turns and stops as soon as side 1 has a second city.
        for (int turn = 0; turn < 12 && c.cityCounts[1] == 1; turn++) {
            // Set-up: the city's shields are filled each turn (gathering them takes many turns);
            // what it builds and what its units do is the end of turn's own choice.
            c.cities[city].shieldsStored = 1000;
            g.endTurn();
            for (int i = 0; i < 10; i++) {
                int u = c.cities[city].supportedUnits[i];
                // Empty slots are negative, and there are 10 slots to check.
                guard |= u >= 0 && c.mapUnits[u].type >= 6 && c.mapUnits[u].type <= 8;
            }
        }
        assertTrue("a guard of types 6 to 8", guard);
        assertEquals("a second city", 2, c.cityCounts[1]);
    }
}
