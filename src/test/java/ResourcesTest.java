/*
 * Checks the loaded resources: that every text, name table and image the canvas loads is non-null,
 * and that each map file's size and start cells match what loadMapData builds. Some images appear
 * only after the new-game loading screen, so that test presses through to screen 9 first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import javax.microedition.lcdui.Image;
import org.junit.Test;

// The files the game loads: rules tables, texts, images and maps.
public class ResourcesTest {
    /**
     * The index goes into the message, so a failure names the first null slot.
     */
    static void assertAll(String what, Object[] values) {
        for (int k = 0; k < values.length; k++) {
            assertNotNull(what + "[" + k + "]", values[k]);
        }
    }

    @Test
    public void theLoadersFillEveryTableTextAndImage() throws Exception {
        Game g = Game.start();
        BattleCanvas c = g.c;
        assertAll("messages", c.messages);
        assertAll("texts", c.notices);
        assertAll("hints", c.hints);
        for (int side = 0; side < 5; side++) {
            assertAll("itemNames", c.cityNames[side]);
        }
        assertAll("headerLabels", c.unitNames);
        assertAll("labels", c.governmentNames);
        assertAll("levelNames", c.sideNames);
        assertAll("names", c.improvementNames);
        assertAll("itemNames2", c.wonderNames);
        assertAll("buildingNames", c.advanceNames);
        for (int type = 0; type < 10; type++) {
            // Columns 2 and 3 of each of the first ten unit types must be at least 1.
            assertTrue("moves of unit type " + type, c.unitStats[type][2] >= 1);
            assertTrue("cost of unit type " + type, c.unitStats[type][3] >= 1);
        }
        assertAll("title images", new Image[] {c.backgroundImage, c.settingsPicture, c.arrowImage, c.frameTile});
        // The loading screen 41 of a new game loads the rest, one set a pass.
        g.press(Game.FIRE);
        g.waitScreen(8);
        g.press(Game.FIRE);
        g.waitScreen(9);
        assertAll("map images", new Image[] {c.cityTabIcons, c.mapOverlays, c.buttonAltImage, c.imgHelp, c.menuPictures, c.frameParts,
            c.yieldIcons, c.terrainTiles, c.digitImage, c.unitIcons, c.actionIcons, c.sideFlags});
        assertAll("gateImages", c.attackFrames);
        assertAll("cannonImages", c.boxOrnaments);
        assertAll("images", c.headerIcons);
    }

    @Test
    public void bothMapsLoadWithTheSizesTheirFilesGive() throws Exception {
        Game g = Game.start();
        BattleCanvas c = g.c;
        for (int map = 0; map < 2; map++) {
            InputStream in = getClass().getResourceAsStream("/" + c.resourceNames[map] + ".dat");
            // The first two bytes of a map file give its width and its height.
            int width = in.read();
            int height = in.read();
            in.close();
            // mapChoice picks which map loadMapData reads.
            c.mapChoice = map;
            c.loadMapData();
            assertEquals(width, c.mapWidth);
            assertEquals(height, c.mapHeight);
            // Every side's start cell is land.
            for (int side = 0; side < 5; side++) {
                // Rows of startCells go map * 5 + side, with x and y in columns 2 and 3.
                int terrain = c.terrainAt(c.startCells[map * 5 + side][2], c.startCells[map * 5 + side][3]);
                assertTrue(terrain != 3 && terrain != 16);
            }
        }
    }
}
