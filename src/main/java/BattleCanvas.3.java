import com.nokia.mid.ui.FullCanvas;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas whose run() is the game loop; pendingCount selects the screen for both run()
 * and paint(). Layout assumes a 176 by 208 display with x 88 as the centre. loopIndex2, colIndex,
 * lastTile, barWidth and cellSize are scratch values reused by many methods, so none keeps its
 * meaning across a call.
 */
public class BattleCanvas extends FullCanvas implements Runnable {

    public Thread gameThread;
    public Font font;
    public byte[] saveData;
    public int tileSize = 32;
    public int[] highScores;
    public static short[] path;
    public int count;
    public int accel;
    public static int lineHeight;
    public long elapsedTime = 0L;
    public boolean running = true;
    public int introTicks = 0;
    public short animTick;
    public Image buttonImage;
    public int[] barColors;
    public boolean flagY = false;
    public int lastPos = 0;
    public int pending = 0;
    public byte[] codes = {22, 1, 21, 21};
    public Image[] images;
    public Image imgSmallB;
    public Image imgSmallC;
    public boolean moved;
    public Image imgSmallA;
    public int loopIndex2;
    public int keyCode = -2000; // -2000 when nothing is pending
    public int keyCode2 = -2000;
    public boolean flagZ = false;
    public int cursorRow;
    public int colCursor;
    public int accuracy;
    public long nowMillis;
    public long lastTick;
    public static int counterB;
    public boolean flag = false;
    public boolean paused = false;
    public boolean hasMoved;
    public int gridCursor;
    public int lastEvent;
    public boolean dirty;
    public int mapWidth;
    public int mapHeight;
    public int scrollX = 0;
    public int scrollY2 = 0;
    public int scrollX2;
    public int levelProgress;
    public int centerX;
    public int centerY;
    public boolean needsRedraw;
    public int lastTile;
    public int scrollX3;
    public boolean altMode;
    public boolean inSelect;
    public int[][] unitTypes;
    public int cursorMode;
    public int sideCount;
    public int cursorIndex2;
    public boolean busy;
    public int[] unitCounts;
    public int dialogType;
    public static int frameCount;
    public int counterA;
    public int delay;
    public int colIndex;
    public String currentText;
    public String savedTitle;
    public boolean confirming;
    public int subState;
    public int[][] unitOrder;
    public Side[] players;
    public Unit[] units;
    public Enemy[] enemies;
    public int unitCount;
    public byte[][] altIds;
    public byte[][] accuracyBonus;
    public byte[][] layerData;
    public byte[][] cityBuildings;
    public String[] messages;
    public String[] headerLabels;
    public String[] texts;
    public String message;
    public String[] levelNames;
    public int bonusTier;
    public int iteration;
    public int listBase;
    public int menuIndex;
    public String[][] itemNames;
    public boolean[] doneFlags;
    public String[] itemNames2;
    public String[] names;
    public boolean[][] visited;
    public boolean[][] claimed;
    public int targetTileId;
    public int focusIndex;
    public int pendingCount;
    public int barWidth;
    public int blinkState;
    public int cursorIndex;
    public int cellSize;
    public int scrollOffset;
    public int[][] bonusSlots;
    public byte[] attackOrder;
    public int[] colorTable;
    public String[] buildingNames;
    public int slotIndex;
    public int contentY;
    public int boxWidth;
    public int[] scores;
    public int[][] grid;
    public byte[] flags;
    public short[][] initialTable ={
            {9, (short) 0, (short) 7, (short) 4},
            {9, (short) 1, (short) 6, (short) 15},
            {9, (short) 2, (short) 28, (short) 2},
            {9, (short) 3, (short) 31, (short) 15},
            {9, (short) 4, (short) 17, (short) 19},
            {9, (short) 0, (short) 3, (short) 3},
            {9, (short) 1, (short) 5, (short) 15},
            {9, (short) 2, (short) 22, (short) 24},
            {9, (short) 3, (short) 33, (short) 24},
            {9, (short) 4, (short) 31, (short) 4}};
    public byte difficulty = 0;
    public static int selectedUnit;
    public boolean actionDone;
    public boolean forceMove;
    public boolean movePending;
    public boolean vibrateOn;
    public boolean confirmYes;
    public int buttonRow;
    public boolean active;
    public Image backgroundImage;
    public static int animFrame2;
    public static int gameState;
    public int selectedIndex = -1;
    public int hoverIndex = -1;
    public int[][] commandState;
    public boolean hidden;
    public boolean fontDirty;
    public int textColor;
    public String[] labels;
    public boolean flushRequested = false;
    public RecordStore recordStore;

    /**
     * Shows the message for one unit's pending task and marks it -127. The task comes from
     * scores[unit], the code from grid[unit][task]. A serial above 0 is appended to the name as
     * serial + 1.
     */
    public void executeTask(int unit) {
        int task  = scores[unit];
        String unitName = itemNames[units[unit].nameGroup][units[unit].nameIndex];
        if (units[unit].serial > 0)
            unitName = unitName + (units[unit].serial + 1) ;
        // Tasks run only while savedTitle is null. paint clears it on every screen except 26 and
        // 33 to 39, which lets the next task through.
        if (savedTitle == null) {
            // Skip this unit if it has no pending action.
            if (task < 0) {
                // -1 marks the unit as finished. The cursorIndex2 step is the only place in this
                // method that moves dispatch to the next unit.
                scores[unit] = -1;
                cursorIndex2++;
                return;
            }
            this.busy = true;
            this.altMode = false;
            // Map the current screen to the dialog type
            if (pendingCount != 34 && pendingCount != 33 && pendingCount != 35) {
                this.dialogType = pendingCount;
            }
            this.delay = 0;
            if (grid[unit][task] < 50) {
                // Codes below 50
                switch (grid[unit][task]) {
                    case 1:
                        this.message = formatPlaceholder(texts[11], unitName);
                        this.altMode = true;
                        break;
                    case 3:
                        this.message = texts[12];
                        this.altMode = true;
                        break;
                    case 4:
                        this.message = formatPlaceholder(texts[13], unitName);
                        this.altMode = true;
                        break;
                    case 5:
                        this.message = formatPlaceholder(texts[14], (String) null);
                        this.message = formatPlaceholder(this.message, (String) null);
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        // Codes 6 to 10 select cityBuildings rows 0 to 4. Column 1 gives the
                        // building name and column 0 the item name.
                        this.message = formatPlaceholder(texts[14], buildingNames[(cityBuildings[(grid[unit][task] - 6)][1])]);
                        this.message = formatPlaceholder(this.message, itemNames2[(cityBuildings[(grid[unit][task] - 6)][0])]);
                        break;
                    case 11:
                        this.message = texts[28];
                        this.altMode = true;
                        break;
                    case 18:
                        this.message = formatPlaceholder(texts[30], unitName);
                        break;
                    case 19:
                        this.message = formatPlaceholder(texts[24], itemNames2[units[unit].itemIndex]);
                        this.message = formatPlaceholder(this.message, unitName);
                        this.altMode = true;
                        // Cleared only after the item name has been read into the message.
                        units[unit].itemIndex = -128;
                        break;
                    case 20:
                        this.message = texts[26];
                        break;
                    case 21:
                        this.message = formatPlaceholder(texts[27], names[lastPos]);
                        this.message = formatPlaceholder(this.message, unitName);
                        break;
                }
                // The code range picks the title: showTitle(1) below 50, showTitle(0) for 50 to
                // 99, showTitle(2) from 100. Messages flagged altMode add 3 to delay.
                showTitle(1);
                if (this.altMode) {
                    this.delay += 3;
                }
            } else if (grid[unit][task] < 100) {
                // Codes from 50 to 99
                switch (grid[unit][task]) {
                    case 50:
                        if (units[unit].refType == 0) {
                            this.message = headerLabels[units[unit].refIndex];
                        } else if (units[unit].refType == 1) {
                            this.message = names[units[unit].refIndex];
                        } else if (units[unit].refType == 2) {
                            this.message = itemNames2[units[unit].refIndex];
                        }
                        // The name is read first. Types 1 and 2 are then reset to type 2 with
                        // index -127; type 0 references are kept.
                        if (units[unit].refType != 0) {
                            units[unit].refType = 2;
                            units[unit].refIndex = -127;
                        }
                        this.message = formatPlaceholder(texts[0], this.message);
                        this.altMode = true;
                        break;
                    case 51:
                        this.message = texts[1];
                        break;
                    case 69:
                        this.message = formatPlaceholder(texts[8], unitName);
                        break;
                }
                showTitle(0);
                if (this.altMode) {
                    this.delay += 3;
                }
            } else {
                // Codes from 100 up
                switch (grid[unit][task]) {
                    case 107:
                        // Picks the first of the 14 slots whose second value is positive. That
                        // value must be read for the message before the slot is reset to -127.
                        for (this.loopIndex2 = 0; this.loopIndex2 < 14; this.loopIndex2++) {
                            if (this.bonusSlots[this.loopIndex2][1] > 0) {
                                break;
                            }
                        }
                        this.message = formatPlaceholder(texts[38], levelNames[(players[(this.bonusSlots[this.loopIndex2][1])].kind)]);
                        this.message = formatPlaceholder(this.message, itemNames2[this.loopIndex2]);
                        this.bonusSlots[this.loopIndex2][0] = 1;
                        this.bonusSlots[this.loopIndex2][1] = -127;
                        break;
                    case 104:
                        this.colIndex = 0;
                        for (this.loopIndex2 = 0; this.loopIndex2 < this.bonusTier; this.loopIndex2++) {
                            // Adds the terms 100, 350, 600, 850, ... of an arithmetic progression
                            this.colIndex += 100 + (this.loopIndex2 * 250);
                        }
                        // Integer division, so the sum is shown in hundreds, rounded down:
                        // bonusTier 3 gives 100 + 350 + 600 = 1050, shown as 10. A bonusTier of 0
                        // or less shows 0.
                        this.colIndex /= 100;
                        this.message = formatPlaceholder(texts[35], levelNames[(players[0].kind)]);
                        this.message = formatPlaceholder(this.message, (new StringBuffer()).append("").append(this.colIndex)
                                .toString());
                        break;
                    case 105:
                        for (this.loopIndex2 = 0; this.loopIndex2 < this.sideCount; this.loopIndex2++) {
                            // Only the first side with a set flag is reported and cleared, one per
                            // call.
                            if (this.doneFlags[this.loopIndex2]) {
                                this.doneFlags[this.loopIndex2] = false;
                                break;
                            }
                        }
                        this.message = formatPlaceholder(texts[36], levelNames[(players[this.loopIndex2].kind)]);
                        break;
                    case 106:
                        // Consumes one pending event per call. It scans the 43 entries for one
                        // that side 0 has not unlocked but at least two other sides have. The
                        // first such entry is claimed for side 0, its lists are rebuilt and focus
                        // moves to it. cellSize is only a counter here. If no entry qualifies, the
                        // message names the previous focusIndex.
                        if (this.pending > 0) {
                            for (this.loopIndex2 = 0; this.loopIndex2 < 43; this.loopIndex2++) {
                                this.cellSize = 0;
                                if (!isUnlocked(0, this.loopIndex2, false)) {
                                    for (this.colIndex = 0; this.colIndex < this.sideCount; this.colIndex++) {
                                        if (this.colIndex != 0 && isUnlocked(this.colIndex, this.loopIndex2, false)) {
                                            this.cellSize++;
                                            if (this.cellSize > 1) {
                                                this.claimed[0][this.loopIndex2] = true;
                                                this.visited[0][this.loopIndex2] = false;
                                                buildTargetList(0);
                                                buildUnitList(0, -1);
                                                this.focusIndex = this.loopIndex2;
                                                break;
                                            }
                                        }
                                    }
                                    if (this.cellSize == 2) {
                                        break;
                                    }
                                }
                            }
                            this.pending--;
                        }
                        this.message = formatPlaceholder(texts[37], buildingNames[(this.focusIndex)]);
                        break;
                    case 100:
                        this.message = formatPlaceholder(texts[33], buildingNames[(this.focusIndex)]);
                        // Overrides the dialogType chosen above.
                        this.dialogType = 26;
                        break;
                    case 102:
                        this.message = formatPlaceholder(texts[34], messages[(97)]);
                        this.message = formatPlaceholder(this.message, unitName);
                        break;
                    case 103:
                        this.message = formatPlaceholder(texts[34], messages[(98)]);
                        this.message = formatPlaceholder(this.message, unitName);
                        break;
                }
                showTitle(2);
            }
            // Mark the task as handled.
            grid[unit][task] = -127;
        }
    }

    /**
     * Sleeps in 500 ms steps while hidden. Otherwise each pass runs the logic for pendingCount and
     * repaints when dirty. Inner exceptions are dropped; one reaching the outer catch ends the
     * loop.
     */
    public void run() {
        try {
            this.lastTick = System.currentTimeMillis();
            while (true) {
                if (this.hidden) {
                    try {
                        this.gameThread.sleep(500L);
                    } catch (Exception ignore) {
                        // intentionally ignored
                    }
                } else {
                    // Regulate frame rate.
                    try {
                        if (gameState == 1 && this.hasMoved) {
                            this.gameThread.sleep(100L);
                        } else {
                            this.gameThread.sleep(10L);
                        }
                    } catch (Exception ignore) {
                        // intentionally ignored
                    }
                    if (this.pendingCount == 5) {
                        // Loading progress screen
                        this.animTick++;
                        this.repaint();
                        try {
                            this.gameThread.sleep(20L);
                        } catch (Exception ignore) {
                            // intentionally ignored
                        }
                        // After 24 passes the progress screen hands over to screen 6, and on to 7
                        // if paused was set. paused is cleared either way.
                        if (this.animTick >= 24) {
                            showScreen(6);
                            if (this.paused) {
                                this.paused = false;
                                showScreen(7);
                            }
                            this.paused = false;
                        }
                        // Hold here while hidden so the next screen is not entered unseen.
                        while (this.hidden) {
                            try {
                                this.gameThread.sleep(500L);
                            } catch (Exception ignore) {
                                // intentionally ignored
                            }
                        }
                    } else if (this.pendingCount == 41) {
                        // Second loading progress screen
                        if (this.animTick >= 24) {
                            // Leaving the second loading screen: either into play (14, then 31
                            // with subState 7 if paused), or back to main menu 9 with the idle
                            // counter cleared.
                            if (this.confirmYes && buttonRow == 1) {
                                showScreen(14);
                                if (this.paused) {
                                    this.cursorMode = 0;
                                    this.subState = 7;
                                    showScreen(31);
                                    this.paused = false;
                                }
                            } else {
                                this.elapsedTime = 0L;
                                showScreen(9);
                            }
                        } else {
                            // Until animTick reaches 24, loads one image set per pass, indexed by
                            // introTicks. animTick is not advanced in this branch.
                            loadImageSet(this.introTicks);
                            this.introTicks++;
                            this.repaint();
                        }
                        while (this.hidden) {
                            try {
                                this.gameThread.sleep(500L);
                            } catch (Exception ignore) {
                                // intentionally ignored
                            }
                        }
                    } else {
                        if (this.pendingCount >= 2 && this.pendingCount <= 4) {
                            this.nowMillis = System.currentTimeMillis();
                            // Each splash screen 2 to 4 stays at least 2500 ms, and the step from
                            // 4 enters progress screen 5. lastTick is reset after the switch, so
                            // the time counts from when the new screen is shown, not from before
                            // any hidden wait.
                            if (this.nowMillis - this.lastTick >= 2500L) {
                                while (this.hidden) {
                                    try {
                                        this.gameThread.sleep(500L);
                                    } catch (Exception e) {
                                        // intentionally ignored
                                    }
                                }
                                // Transition to the next splash screen
                                showScreen(++this.pendingCount);
                                this.lastTick = System.currentTimeMillis();
                            }
                        }
                        // Dispatches side 0's units on screen 14, one per pass, and waits while a
                        // confirmation or message is in progress. cursorIndex2 = 30 is the
                        // finished marker.
                        if (this.pendingCount == 14 && this.cursorIndex2 < 30 && !this.confirming && !this.busy) {
                            while (this.unitOrder[0][(this.cursorIndex2)] == -127) {
                                if (this.cursorIndex2 >= this.unitCounts[0]) {
                                    this.cursorIndex2 = 30;
                                    updateSelection(true);
                                    break;
                                }
                            }
                            if (this.cursorIndex2 < this.unitCounts[0]) {
                                try {
                                    this.gameThread.sleep(20L);
                                } catch (Exception ignore) {
                                    // intentionally ignored
                                }
                                executeTask(this.unitOrder[0][(this.cursorIndex2)]);
                            }
                        }
                        try {
                            this.gameThread.sleep(40L);
                        } catch (Exception ignore) {
                            // intentionally ignored
                        }
                        // A pending key is handled once per pass, then reset to the sentinel.
                        // keyCode2 is not consulted here.
                        if (this.keyCode != -2000) {
                            processInput();
                            this.keyCode = -2000;

                        }
                        try {
                            // Exceptions from the screen logic are dropped so the loop keeps
                            // running.
                            switch (this.pendingCount) {
                                case 14:
                                    if (gameState == 1) {
                                        if (!this.actionDone) {
                                            // Acts only when the selected enemy is in state 6,
                                            // enabled, able to move, has moves left and is not yet
                                            // at its target.
                                            if (enemies[(this.selectedUnit)].state == 6 && this.enemies[this.selectedUnit].enabled && this.enemies[this.selectedUnit].canMove && this.enemies[this.selectedUnit].movesLeft > 0 && (this.enemies[this.selectedUnit].x != this.enemies[this.selectedUnit].targetX || this.enemies[this.selectedUnit].y != this.enemies[this.selectedUnit].targetY)) {
                                                setCellFlag(this.selectedUnit, this.enemies[this.selectedUnit].targetX, this.enemies[this.selectedUnit].targetY);
                                                this.movePending = false;
                                            }
                                        } else if (this.commandState[2][0] == 0 && this.commandState[2][1] == 0) {
                                            // Once the action is done, the turn advances only when
                                            // both entries of commandState[2] are zero.
                                            handleTurn();
                                        }
                                    }
                                    // Screen 14 repaints on every pass.
                                    this.dirty = true;
                                    break;
                                case 27:
                                    // Stats are recalculated before the unit list is rebuilt and
                                    // the view scrolled. Then menu screen 25 opens with its cursor
                                    // reset.
                                    recalcTowerStats(this.selectedUnit);
                                    recalcStats(this.selectedUnit);
                                    buildUnitList(this.units[(this.selectedUnit)].owner, this.selectedUnit);
                                    frameCount = findIndex(this.units[(this.selectedUnit)].refType, this.units[(this.selectedUnit)].refIndex);
                                    scrollToCursor(this.units[(this.selectedUnit)].x, this.units[(this.selectedUnit)].y);
                                    this.cursorIndex = 0;
                                    this.colCursor = 2;
                                    this.accel = 2;
                                    this.iteration = 1;
                                    this.cursorRow = 0;
                                    this.textColor = 16777215;
                                    showScreen(25);
                                    this.needsRedraw = false;
                                    break;
                                case 29:
                                    updateState();
                                    break;
                            }
                        } catch (Exception ignore) {
                            // intentionally ignored
                        }
                        if (this.dirty) {
                            repaint(0, 0, 176, 208);
                            if (this.actionDone && this.flushRequested) {
                                // Forces the pending repaint to finish before the next pass. paint
                                // clears flushRequested after drawing the map, so this happens
                                // once per request.
                                serviceRepaints();
                            }
                            this.dirty = false;
                        }
                        animFrame2++;
                        if (this.vibrateOn) {
                            try {
                                if (this.pendingCount == 14) {
                                    this.elapsedTime++;
                                    // elapsedTime counts passes, not milliseconds. Each pass
                                    // sleeps at least 50 ms, so 4000 passes take at least about
                                    // 200 s before the reset with difficulty 0.
                                    if (this.elapsedTime >= 4000L) {
                                        this.difficulty = 0;
                                        this.flagY = false;
                                        scheduleReset(false, false);
                                        this.elapsedTime = 0L;
                                    }
                                }
                            } catch (Exception ignore) {
                                // intentionally ignored
                            }
                        }
                    }
                    // running is checked only at the end of a pass, so the current pass always
                    // completes first.
                    if (!this.running) {
                        return;
                    }
                }
            }
        } catch (Exception ignore) {
            // intentionally ignored
        }

    }
    public void scheduleReset(boolean exit, boolean skipTitle) {
        // ResetTask runs after 50 ms on the Timer's own background thread, not on the caller's.
        Timer timer = new Timer();
        timer.schedule(new ResetTask(this, exit, skipTitle), 50L);
    }

    public void drawScreen(Graphics g) {
        drawMap(g);
        drawGroups(g);
        drawLabels(g);
        drawOverlay(g);
    }

    public void drawSelectedName(Graphics g) {
        this.lastTile = getTileOwner(this.centerX, this.centerY);
        this.currentText = itemNames[(this.units[this.lastTile].nameGroup)][(this.units[this.lastTile].nameIndex)];
        if (this.units[this.lastTile].serial > 0)
            this.currentText += (this.units[this.lastTile].serial + 1);
        g.setColor(0);
        // Black band one text line plus 2 pixels high across the full width; the name is centred
        // at x 88.
        g.fillRect(0, 0, 176, this.lineHeight + 2);
        this.textColor = 16777215;
        drawText(g, this.currentText, 88, 0 + (this.lineHeight + 2) / 2, 3);
        // Dropped after use so the string is not kept.
        this.currentText = null;
    }

    public void paint(Graphics g) {
        try {
            g.setFont(this.font);

            try {
                // Screens 26 and 33 to 39 skip the clear and keep the frame beneath them. Every
                // other screen clears savedTitle, which re-enables executeTask.
                if (this.pendingCount != 33 && this.pendingCount != 34 && this.pendingCount != 35
                        && this.pendingCount != 26 && (this.pendingCount < 36 || this.pendingCount > 39)) {
                    if (this.fontDirty) {
                        this.fontDirty = false;
                        g.setFont(this.font);
                    }
                    if (this.pendingCount == 29 && !this.flag) {
                        if (this.pendingCount == 31) {
                            drawScreen(g);
                        }
                    } else {
                        fillScreen(g, 0);
                    }
                    this.savedTitle = null;
                }
                // break screen skips the map layers. The plain breaks for 14, and for 29 with flag
                // set, fall through to draw the map and its overlays.
                screen:
                {
                    switch (this.pendingCount) {
                        case 0:
                            fillScreen(g, 16777215);
                            break screen;
                        case 2:
                        case 3:
                        case 4:
                            fillScreen(g, 16777215);
                            drawSplash(g);
                            break screen;
                        case 5:
                            drawProgressBar(g);
                            break screen;
                        case 6:
                            drawBackground(g);
                            break screen;
                        case 7:
                            drawList(g);
                            break screen;

                        case 8:
                            drawConfirm(g);
                            break screen;
                        case 9:
                            drawMainMenu(g);
                            break screen;
                        case 10:
                            drawSettingsMenu(g);
                            break screen;
                        case 11:
                            drawDifficultyMenu(g);
                            break screen;
                        case 12:
                            drawLevelMenu(g);
                            break screen;
                        case 14:
                            break;
                        case 19:
                            drawTopScores(g);
                            break screen;
                        case 20:
                            drawSettingsScreen(g);
                            break screen;
                        case 21:
                            drawTitleBar(g);
                            if (this.levelProgress < this.listBase) {
                                drawListPage(g);
                            } else {
                                drawTextPage(g);
                            }
                            drawPageIndicator(g);
                            break screen;

                        case 22:
                            drawMainMenu2(g);
                            break screen;

                        case 25:
                            paintMenu(g);
                            break screen;
                        case 26:
                            paintScrollList(g);
                            break screen;
                        case 27:
                            g.setColor(0);
                            g.fillRect(0, 196, 176, 12);
                            break screen;
                        case 29:
                            if (this.flag) {
                                break;
                            }
                            // Screen 29 without flag draws nothing, not even the footer.
                            return;
                        case 30:
                            drawGrid(g);
                            break screen;
                        case 31:
                            switch (this.subState) {

                                case 3:
                                    drawStatsPanel(g);
                                    break;

                                case 2:
                                    drawDialog(g);
                                    break;

                                case 1:
                                case 7:
                                    drawSelectMenu(g);
                                    break;
                            }
                            break screen;
                        case 33:
                        case 34:
                            drawDialogBox(g);
                            break screen;

                        case 36:
                        case 37:
                        case 38:
                            drawTextPage2(g);
                            break screen;

                        case 35:
                            drawTextBox(g);
                            break screen;

                        case 39:
                            drawHeader(g);
                            break screen;

                        case 41:
                            drawLoadingBar(g);
                            break screen;
                        default:
                            break screen;
                    }
                    drawScreen(g);
                    this.flushRequested = false;
                    if (this.moved) {
                        drawSelectedName(g);
                    }
                    // selectedUnit -127 means no unit is selected.
                    if (this.selectedUnit != -127 && this.actionDone && (this.forceMove || this.commandState[2][0] != 0 || this.commandState[2][1] != 0)) {
                        drawSidePanels(g);
                    }
                    // The cursor blinks, shown on two of every four frames, unless needsRedraw
                    // forces it on.
                    if (!this.actionDone && (this.needsRedraw || this.blinkState == 0 && animFrame2 % 4 < 2 && !this.inSelect)) {
                        drawCursor(g);
                    }
                    if (gameState == 1 && this.hasMoved) {
                        drawHud(g);
                    }
                    if (this.inSelect) {
                        drawPrompt(g);
                    }
                }
                // Footer on every screen except the startup screens 0 to 5.
                if (this.pendingCount != 2 && this.pendingCount != 3 && this.pendingCount != 4
                        && this.pendingCount != 5 && this.pendingCount != 1 && this.pendingCount != 0) {
                    drawFooter(g);
                }
            } catch (Exception ignore) {
                // intentionally ignored
            }
        } catch (Exception ignore) {
            // intentionally ignored
        }
    }

    public void drawGrid(Graphics g) {
        this.contentY = -1;
        // Calculate tile size to fit screen
        this.scrollOffset = 0;
        // Two cells per 176 pixels of map width, so half the map fits across; then shrink until
        // every row fits in 195 pixels. With mapWidth 40 and mapHeight 30: 352 / 40 = 8, then 8 *
        // 30 = 240 and 7 * 30 = 210 both exceed 195, so cellSize ends at 6. mapWidth must be
        // between 1 and 352, since the start-column step divides by cellSize.
        this.cellSize = 352 / this.mapWidth;
        while (this.cellSize * this.mapHeight > 195) {
            this.cellSize -= 1;
        }
        // Centres half the map width, then shifts it 20 pixels left. For the example above: (176 -
        // 6 * 40 / 2) / 2 - 20 = 8.
        this.scrollOffset = (176 - (this.cellSize * this.mapWidth) / 2) / 2;
        this.scrollOffset -= 20;

        // Find the column offset for horizontal wrapping
        this.slotIndex = this.scrollX - 154 / (2 * this.cellSize);
        this.slotIndex = wrapColumn(this.slotIndex);
        if (this.slotIndex >= this.mapWidth) {
            this.slotIndex -= this.mapWidth;
        }

        // Draws mapWidth / 2 + 20 columns, restarting at column 0 after the last one, so the strip
        // runs on across the map's horizontal edge. contentY records the screen column of scrollX
        // and stays -1 if that column is not drawn.
        for (loopIndex2 = 0; loopIndex2 < (this.mapWidth / 2) + 20; loopIndex2++) {
            if (this.slotIndex >= this.mapWidth) {
                this.slotIndex = 0;
            }
            if (this.slotIndex == this.scrollX) {
                this.contentY = loopIndex2;
            }
            for (this.colIndex = 0; this.colIndex < this.mapHeight; this.colIndex++) {
                // Draw grid tiles
                this.lastTile = getTileCost(this.slotIndex, this.colIndex);
                g.setColor(4504403);
                if (!hasCellFlag(512, this.slotIndex, this.colIndex)) {
                    g.setColor(0);
                } else if (hasCellFlag(32, this.slotIndex, this.colIndex)) {
                    this.barWidth = 0;
                    // barWidth is reused as the unit index here. Only units 0 to 29 are searched
                    // for the one standing on this cell.
                    while (this.barWidth < 30 && (this.units[this.barWidth].x != this.slotIndex || this.units[this.barWidth].y != this.colIndex)) {
                        this.barWidth++;
                    }
                    g.setColor(this.colorTable[(this.players[(this.units[this.barWidth].owner)].kind)]);
                } else if (this.lastTile == 16 || this.lastTile == 3) {
                    g.setColor(255);
                }
                g.fillRect(0 + this.scrollOffset + loopIndex2 * this.cellSize, 0 + this.colIndex * this.cellSize, this.cellSize, this.cellSize);
            }
            this.slotIndex++;
        }

        // Outline the area at the scroll position
        g.setColor(16777215);
        // Frames an 11 by 12 cell view at the screen column of scrollX and at row scrollY2.
        g.drawRect(0 + this.scrollOffset + this.contentY * this.cellSize, 0 + this.scrollY2 * this.cellSize, 11 * this.cellSize, 12 * this.cellSize);
    }
    public void drawRoundedPanel(Graphics g, int x, int y, int width) {
        int h = this.lineHeight;
        g.setColor(58, 2, 9);
        g.fillRoundRect(x, y, width, h, 9, 9);
        g.setColor(111, 58, 24);
        // Outline starts one pixel above the fill and is one pixel taller.
        g.drawRoundRect(x, y - 1, width, h + 1, 9, 9);
    }

    public void drawSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        if (this.pendingCount == 2) {
            // Anchor 20 is TOP|LEFT, so each logo is centred on (88, 104) by subtracting half its
            // size.
            g.drawImage(this.imgSmallA, 88 - (this.imgSmallA.getWidth() / 2), 104 - (this.imgSmallA.getHeight() / 2), 20);
            return;
        }
        if (this.pendingCount == 3) {
            g.drawImage(this.imgSmallB, 88 - (this.imgSmallB.getWidth() / 2), 104 - (this.imgSmallB.getHeight() / 2), 20);

        } else if (this.pendingCount == 4) {
            g.drawImage(this.imgSmallC, 88 - (this.imgSmallC.getWidth() / 2), 104 - (this.imgSmallC.getHeight() / 2), 20);
        }
    }

    public void drawProgressBar(Graphics g) {
        this.lastTile = 0;
        this.barWidth = 231 ;
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        this.textColor = 0;
        drawText(g, messages[101], 88, 97 - lineHeight * 1, 17);
        // Bar length in pixels grows with animTick. At the hand-off tick 24 it is 24 * 1024 / 231
        // = 106, which fits inside the 107-pixel frame drawn from x 33.
        this.lastTile = (this.animTick * 1024) / this.barWidth;
        for (this.loopIndex2 = 0; this.loopIndex2 < 6; this.loopIndex2++) {
            g.setColor(barColors[(this.loopIndex2)]);
            // barColors needs at least 6 entries, one per pixel row of the bar.
            g.drawLine(33, 98 + lineHeight * 1 + this.loopIndex2, 33 + this.lastTile, 98 + lineHeight * 1 + this.loopIndex2);
        }
        g.setColor(62, 2, 10);
        g.drawRoundRect(33, 97 + lineHeight * 1, 107, 7, 7, 5);
    }

    public void drawLoadingBar(Graphics g) {
        this.textColor = 16777215;
        drawFramedBox(g, 176, 195);
        this.lastTile = 0;
        this.barWidth = 231 ;
        drawText(g, messages[101], 88, 97 - lineHeight * 1, 17);
                // Same scale as the progress bar: animTick 24 gives 106 pixels.
                this.lastTile = (this.animTick * 1024) / this.barWidth;
                for (this.loopIndex2 = 0; this.loopIndex2 < 6; this.loopIndex2++) {
                    g.setColor(barColors[(this.loopIndex2)]);
                    g.drawLine(33, 98 + lineHeight * 1 + this.loopIndex2, 33 + this.lastTile, 98 + lineHeight * 1 + this.loopIndex2);
                }
                g.setColor(62, 2, 10);
                g.drawRoundRect(33, 97 + lineHeight * 1, 107, 7, 7, 5);
    }

    public void drawBackground(Graphics g) {
        if (this.backgroundImage != null) {
            g.drawImage(this.backgroundImage, 0, 0, 20);
        }
        this.textColor = 16777215;
    }


    public void drawFramedBox(Graphics g, int w, int h) {
        this.lastTile = 20;
        this.barWidth = 20;
        // Tiles the 20 by 20 piece of buttonImage over a w by h area centred on (88, 97), clipping
        // the last row and column to what remains. For 176 by 195 that is 9 columns with the last
        // 16 wide, and 10 rows with the last 15 high.
        int cols = (w / 20) + (w % 20 == 0 ? 0 : 1);
        int rows = (h / 20) + (h % 20 == 0 ? 0 : 1);

        for (this.loopIndex2 = 0; this.loopIndex2 < rows; this.loopIndex2++) {
            this.barWidth = 20;
            if (this.loopIndex2 == rows - 1) {
                this.lastTile = 20 - ((rows * 20) * 1 - h);
            }
            for (this.colIndex = 0; this.colIndex < cols; this.colIndex++) {
                if (this.colIndex == cols - 1) {
                    this.barWidth = 20 - ((cols * 20) * 1 - w);
                }
                drawImageClipped(g, this.buttonImage, (88 - w / 2) + this.colIndex * 20, (97 - h / 2) + this.loopIndex2 * 20, 0, 0, this.barWidth, this.lastTile);
            }
        }
        // Three nested outlines, each inset by one pixel.
        g.setColor(105, 69, 34);
        g.drawRect(88 - w / 2, 97 - h / 2, w - 1, h - 1);
        g.setColor(136, 93, 54);
        g.drawRect(89 - w / 2, 98 - h / 2, w - 3, h - 3);
        g.setColor(75, 47, 21);
        g.drawRect(90 - w / 2, 99 - h / 2, w - 5, h - 5);
        // Corner ornaments are the 7 by 7 pieces at x 21, 29, 37 and 45 of buttonImage: top-left,
        // top-right, bottom-left, bottom-right.
        drawImageClipped(g, this.buttonImage, 88 - w / 2, 97 - h / 2, 21, 0, 7, 7);
        drawImageClipped(g, this.buttonImage, 81 + w / 2, 97 - h / 2, 29, 0, 7, 7);
        drawImageClipped(g, this.buttonImage, 88 - w / 2, 90 + h / 2, 37, 0, 7, 7);
        drawImageClipped(g, this.buttonImage, 81 + w / 2, 90 + h / 2, 45, 0, 7, 7);
    }
    /**
     * Bar is lineHeight + 4 high and centred horizontally, with a 6 by 6 ornament at each end.
     */
    public void drawHeaderBar(Graphics g, int y, int width) {
        g.setColor(58, 2, 9);
        g.fillRect((176 - width) / 2, y, width, this.lineHeight + 4);
        g.setColor(26, 1, 4);
        g.drawRect((176 - width) / 2, y, width - 1, this.lineHeight + 3);
        drawImageClipped(g, this.buttonImage, (176 - width) / 2 + 2, y + (this.lineHeight - 2) / 2, 21, 8, 6, 6);
        drawImageClipped(g, this.buttonImage, ((176 - width) / 2) + width - 8, y + (this.lineHeight - 2) / 2, 21, 8, 6, 6);
    }
    /**
     * Six entries from messages[0] to messages[5] at 20-pixel steps. The highlight is drawn only
     * on screen 7.
     */
    public void drawList(Graphics g) {
        if (this.boxWidth < 0) {
            measureCenter(0, 6);
        }

        this.textColor = 16777215;
        drawFramedBox(g, 176, 195);
        for (this.loopIndex2 = 0; this.loopIndex2 <= 5; this.loopIndex2++) {
            if (this.pendingCount == 7) {
                if (this.loopIndex2 == this.menuIndex) {
                    // Shift binds looser than subtraction, so the width is 2 * (88 - boxWidth) +
                    // 10: the widest label plus 5 pixels on each side. A widest label of 100
                    // pixels gives boxWidth 38 and a panel from x 33, 110 wide, centred on 88.
                    drawRoundedPanel(g, this.boxWidth - 5, 38 + this.loopIndex2 * 20, (88 - this.boxWidth << 1) + 10);
                }
            }
            drawText(g, messages[(0 + this.loopIndex2)].trim(), 89, 39 + this.loopIndex2 * 20, 17);
        }
    }

    public void measureCenter(int start, int count) {
        this.boxWidth = this.font.stringWidth(messages[(start)].trim());
        for (int offset = 1; offset < count; offset++) {
            int width = this.font.stringWidth(this.messages[(start + offset)].trim());
            if (width > this.boxWidth) {
                this.boxWidth = width;
            }
        }
        // boxWidth becomes the left x that centres the widest of the count labels on the 176-pixel
        // screen. count must be at least 1. drawList treats a negative boxWidth as not yet
        // measured.
        this.boxWidth = 88 - (this.boxWidth / 2);
    }

}
