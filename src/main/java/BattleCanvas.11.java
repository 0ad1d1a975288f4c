import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BattleCanvas extends FullCanvas implements Runnable {
    public Midlet midlet;
    public Thread gameThread;
    public Image digitImage;
    public Image[] images;
    public static int gameState;
    public int itemCursor;
    public boolean active;
    public int mapWidth;
    public int mapHeight;
    public int scrollX;
    public int levelIndex;
    public int sideCount;
    public int[] gold2;
    public int[] sideTotals;
    public byte[][] cityTerrain;
    public byte[][] cityBuildings;
    public boolean[][] claimed;
    public boolean[][] visited;
    public short[][] cellFlags;
    public byte[][] cellValues;
    // each row: {9, index, x, y}
    public short[][] spawnPoints = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
            {9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};
    public short[][] slotPlan;
    public int lastEvent;
    public int scrollDelayY;
    public int centerX;
    public int centerY;
    public Enemy[] enemies;
    public Unit[] units;
    public Side[] players;
    public byte[][] cityNames;
    public boolean busy;
    public int[][] unlocks;
    public long lastTime;
    public boolean soundOn;
    public boolean vibrateOn;
    public byte difficulty = 0;
    public int selectedIndex = -1;
    public int hoverIndex = -1;
    public int unitCount;
    public int researchPoints;
    public int[] armyStrength;
    public int[] armyMoves;
    public int cursorX;
    public int cursorY;
    public int gold;
    public boolean[] playerAlive;
    public boolean confirmYes;
    public int blinkState;
    public int sideCount2;
    public int cursorIdx;
    public int state;
    public byte[] step;
    public byte[][] diplomacy;
    public boolean gotReserve;
    public int loopIndex;
    public InputStream dataStream;
    public int[] highScores;
    public byte cursorRow2;
    public short animTick;
    public static int frameCount;
    public RecordStore recordStore;
    public boolean flagY = false;

    public static final String[] soundNames = {
        "xf", "wb", "sn", "hu", "vs", "pz", "mh", "bp", "ph", "gh", "gn"
    };
    private Sound[] sounds = new Sound[soundNames.length];
    private String soundExtension = ".ott";
    private int currentSound = -1;
    private int[] soundSizes = {106, 38, 71, 43, 34, 41, 23, 31, 35, 29, 26};
    public InputStream soundStream = null;
    public byte[][] animTable;
    public boolean refreshNeeded = false;

    /**
     * Reads records 1 to 8 in the layout saveState writes. A missing store starts a new game. Any
     * other open failure, or any exception while reading, is ignored, which can leave some arrays
     * already replaced and gameState unchanged.
     */
    public void loadState() {
        boolean fisOK;
        byte[] buffer2;
        byte[] buffer;
        int k;

        fisOK = false;
        int m, n;
        try {
            recordStore = RecordStore.openRecordStore("dataCiv", false);
            fisOK = true;
        } catch (RecordStoreNotFoundException err) {
            // newGame(true) also switches sound and vibration back on.
            newGame(true);
        } catch (RecordStoreException err) {
        }
        if (fisOK) {
            try {
                // - enemies
                buffer = recordStore.getRecord(1);
                for (m = 0; m < 150; m++) {
                    enemies[m] = new Enemy(this);
                    n = m * 20;
                    enemies[m].alive = buffer[n + 0] == 1;
                    enemies[m].moved = buffer[n + 1] == 1;
                    enemies[m].visible = buffer[n + 2] == 1;
                    enemies[m].selected = buffer[n + 3] == 1;
                    enemies[m].finished = buffer[n + 4] == 1;
                    enemies[m].type = buffer[n + 5];
                    enemies[m].owner = buffer[n + 6];
                    enemies[m].level = buffer[n + 7];
                    enemies[m].direction = buffer[n + 8];
                    enemies[m].state = buffer[n + 9];
                    enemies[m].x = readShort(n + 10, buffer);
                    enemies[m].y = readShort(n + 12, buffer);
                    enemies[m].health = readShort(n + 14, buffer);
                    enemies[m].targetX = readShort(n + 16, buffer);
                    enemies[m].targetY = readShort(n + 18, buffer);
                }
                // - heroes
                buffer = recordStore.getRecord(2);
                for (m = 0; m < 30; m++) {
                    units[m] = new Unit(this);
                    units[m].skills = new boolean[13];
                    units[m].itemTypes = new short[10];
                    units[m].itemCounts = new short[10];
                    n = m * 84;
                    units[m].alive = buffer[n + 0] == 1;
                    units[m].moved = buffer[n + 1] == 1;
                    units[m].selected = buffer[n + 2] == 1;
                    for (k = 0; k < 13; k++) {
                        units[m].skills[k] = buffer[n + 3 + k] == 1;
                    }
                    units[m].type = buffer[n + 16];
                    units[m].owner = buffer[n + 17];
                    units[m].level = buffer[n + 18];
                    units[m].rank = buffer[n + 19];
                    units[m].direction = buffer[n + 20];
                    units[m].state = buffer[n + 21];
                    units[m].morale = buffer[n + 22];
                    units[m].experience = buffer[n + 23];
                    units[m].attack = buffer[n + 24];
                    units[m].defense = buffer[n + 25];
                    units[m].speed = buffer[n + 26];
                    units[m].range = buffer[n + 27];
                    units[m].movesLeft = buffer[n + 28];
                    units[m].kills = buffer[n + 29];
                    units[m].x = readShort(n + 30, buffer);
                    units[m].y = readShort(n + 32, buffer);
                    units[m].health = readShort(n + 34, buffer);
                    units[m].maxHealth = readShort(n + 36, buffer);
                    units[m].targetX = readShort(n + 38, buffer);
                    units[m].targetY = readShort(n + 40, buffer);
                    units[m].cost = readShort(n + 42, buffer);
                    for (k = 0; k < 10; k++) {
                        units[m].itemTypes[k] = readShort(n + 44 + (k << 1), buffer);
                        units[m].itemCounts[k] = readShort(n + 64 + (k << 1), buffer);
                    }
                }
                // - players
                buffer = recordStore.getRecord(3);
                for (m = 0; m < 5; m++) {
                    players[m] = new Side(this);
                    players[m].researched = new boolean[14];
                    players[m].researchProgress = new short[14];
                    n = m * 56;
                    for (k = 0; k < 14; k++) {
                        players[m].researched[k] = buffer[n + k] == 1;
                        players[m].researchProgress[k] = readShort(n + 14 + (k << 1), buffer);
                        // A tech researched by any player sets unlocks[k][0]; nothing here clears
                        // it.
                        if (players[m].researched[k]) {
                            unlocks[k][0] = 1;
                        }
                    }
                    players[m].alive = buffer[n + 42] == 1;
                    players[m].color = buffer[n + 43];
                    players[m].aiLevel = buffer[n + 44];
                    players[m].cityCount = buffer[n + 45];
                    players[m].unitCount = buffer[n + 46];
                    players[m].heroCount = buffer[n + 47];
                    players[m].techLevel = buffer[n + 48];
                    players[m].attitude = buffer[n + 49];
                    players[m].capitalIndex = buffer[n + 50];
                    players[m].taxRate = buffer[n + 51];
                    players[m].treasury = readShort(n + 52, buffer);
                    players[m].score = readShort(n + 54, buffer);
                }
                // - game area
                n = 0;
                buffer = recordStore.getRecord(4);
                mapWidth = readInt(0, buffer);
                mapHeight = readInt(4, buffer);
                // Map sizes come from the record itself, so cityNames, cellFlags and cellValues
                // must already be at least that large.
                for (m = 0; m < mapWidth; m++) {
                    System.arraycopy(buffer, 8 + n, cityNames[m], 0, mapHeight);
                    n += mapHeight;
                }
                for (m = 0; m < 8; m++) {
                    System.arraycopy(buffer, 8 + n, animTable[m], 0, 3);
                    n += 3;
                }
                buildPathTable((short) 8);
                // - area
                n = 0;
                buffer = recordStore.getRecord(5);
                for (m = 0; m < mapWidth; m++) {
                    for (k = 0; k < mapHeight; k++) {
                        // One short per cell, rows taken in the same x-then-y order saveState
                        // writes them.
                        cellFlags[m][k] = readShort(2 * n, buffer);
                        n++;
                    }
                }
                // values
                n = 0;
                buffer = recordStore.getRecord(6);
                for (m = 0; m < mapWidth; m++) {
                    System.arraycopy(buffer, n, cellValues[m], 0, mapHeight);
                    n += mapHeight;
                }
                // - flags, resources
                n = 0;
                buffer = recordStore.getRecord(7);
                for (m = 0; m < 5; m++) {
                    playerAlive[m] = buffer[n] == 1;
                    n++;
                }
                for (m = 0; m < 5; m++) {
                    for (k = 0; k < 43; k++) {
                        claimed[m][k] = buffer[n] == 1;
                        n++;
                    }
                    System.arraycopy(buffer, n, diplomacy[m], 0, 4);
                    n += 4;
                }
                gold = readInt(n, buffer);
                n += 4;
                levelIndex = readInt(n, buffer);
                n += 4;
                lastEvent = readInt(n, buffer);
                n += 4;
                scrollDelayY = readInt(n, buffer);
                n += 4;
                centerX = readInt(n, buffer);
                n += 4;
                centerY = readInt(n, buffer);
                n += 4;
                sideCount = readInt(n, buffer);
                n += 4;
                for (m = 0; m < 5; m++) {
                    gold2[m] = readInt(n, buffer);
                    n += 4;
                    armyStrength[m] = readInt(n, buffer);
                    n += 4;
                    armyMoves[m] = readInt(n, buffer);
                    n += 4;
                }
                researchPoints = readInt(n, buffer);
                n += 4;
                // - options
                n = 0;
                buffer2 = recordStore.getRecord(8);
                confirmYes = buffer2[n] == 1;
                n++;
                soundOn = buffer2[n] == 1;
                n++;
                vibrateOn = buffer2[n] == 1;
                n++;
                difficulty = buffer2[n];
                n++;
                cursorRow2 = buffer2[n];
                n++;
                for (m = 0; m < 5; m++) {
                    highScores[m] = readInt(n, buffer2);
                    n += 4;
                }
                recordStore.closeRecordStore();
                itemCursor = 0;
                // Reached only when every record was read without an exception.
                gameState = -127;
            } catch (Exception err) {
            }
        }
    }
    public void newGame(boolean currentGame) {
        loadMapData();
        clearCellGrid();
        createTowers();
        resetWave();
        resetUnits();
        initEnemyPool();
        scatterObstacles();
        // The starting view centre comes from columns 2 and 3 of the first row of slotPlan, read
        // after the setup calls above.
        centerX = slotPlan[0][2];
        centerY = slotPlan[0][3];
        for (loopIndex = 0; loopIndex < 6; loopIndex++) {
            playerAlive[loopIndex] = false;
        }
        // Every diplomacy entry starts at -1 for all 5 sides.
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            diplomacy[loopIndex][0] = -1;
            diplomacy[loopIndex][1] = -1;
            diplomacy[loopIndex][2] = -1;
            diplomacy[loopIndex][3] = -1;
        }
        if (currentGame) {
            soundOn = true;
            vibrateOn = true;
            flagY = false;
            scheduleReset(true, false);
        }
    }
    public void saveState(boolean bData, boolean bOpt) {
        int j, k;
        int n;

        // With both flags false, confirmYes is forced on before it is written to the options
        // record.
        if (!bData && !bOpt) {
            confirmYes = true;
        }
        // Deleting the store first means the records added below get IDs 1 to 8 in the order they
        // are added, because a new store numbers records from 1. loadState reads them back by
        // exactly those IDs.
        if (!flagY) {
            try {
                RecordStore.deleteRecordStore("dataCiv");
            } catch (RecordStoreException err) {
            }
        }
        byte buff0[];
        try {
            recordStore = RecordStore.openRecordStore("dataCiv", true);
            // A true bOpt limits the save to the options record alone.
            if (!bOpt) {
                // - enemies
                buff0 = new byte[3000];
                for (j = 0; j < 150; j++) {
                    n = j * 20;
                    buff0[n + 0] = (byte) (enemies[j].alive ? 1 : 0);
                    buff0[n + 1] = (byte) (enemies[j].moved ? 1 : 0);
                    buff0[n + 2] = (byte) (enemies[j].visible ? 1 : 0);
                    buff0[n + 3] = (byte) (enemies[j].selected ? 1 : 0);
                    buff0[n + 4] = (byte) (enemies[j].finished ? 1 : 0);
                    buff0[n + 5] = enemies[j].type;
                    buff0[n + 6] = enemies[j].owner;
                    buff0[n + 7] = enemies[j].level;
                    buff0[n + 8] = enemies[j].direction;
                    buff0[n + 9] = enemies[j].state;
                    writeShort(n + 10, buff0, enemies[j].x);
                    writeShort(n + 12, buff0, enemies[j].y);
                    writeShort(n + 14, buff0, enemies[j].health);
                    writeShort(n + 16, buff0, enemies[j].targetX);
                    writeShort(n + 18, buff0, enemies[j].targetY);
                }
                recordStore.addRecord(buff0, 0, buff0.length);
                // - heroes
                buff0 = new byte[3 * 840];
                for (j = 0; j < 30; j++) {
                    n = j * 84;
                    buff0[n + 0] = (byte) (units[j].alive ? 1 : 0);
                    buff0[n + 1] = (byte) (units[j].moved ? 1 : 0);
                    buff0[n + 2] = (byte) (units[j].selected ? 1 : 0);
                    for (k = 0; k < 13; k++) {
                        buff0[n + 3 + k] = (byte) (units[j].skills[k] ? 1 : 0);
                    }
                    buff0[n + 16] = units[j].type;
                    buff0[n + 17] = units[j].owner;
                    buff0[n + 18] = units[j].level;
                    buff0[n + 19] = units[j].rank;
                    buff0[n + 20] = units[j].direction;
                    buff0[n + 21] = units[j].state;
                    buff0[n + 22] = units[j].morale;
                    buff0[n + 23] = units[j].experience;
                    buff0[n + 24] = units[j].attack;
                    buff0[n + 25] = units[j].defense;
                    buff0[n + 26] = units[j].speed;
                    buff0[n + 27] = units[j].range;
                    buff0[n + 28] = units[j].movesLeft;
                    buff0[n + 29] = units[j].kills;
                    writeShort(n + 30, buff0, units[j].x);
                    writeShort(n + 32, buff0, units[j].y);
                    writeShort(n + 34, buff0, units[j].health);
                    writeShort(n + 36, buff0, units[j].maxHealth);
                    writeShort(n + 38, buff0, units[j].targetX);
                    writeShort(n + 40, buff0, units[j].targetY);
                    writeShort(n + 42, buff0, units[j].cost);
                    for (k = 0; k < 10; k++) {
                        writeShort(n + 44 + (k << 1), buff0, units[j].itemTypes[k]);
                        writeShort(n + 64 + (k << 1), buff0, units[j].itemCounts[k]);
                    }
                }
                recordStore.addRecord(buff0, 0, buff0.length);
                // - players
                buff0 = new byte[280];
                for (j = 0; j < 5; j++) {
                    n = j * 56;
                    for (k = 0; k < 14; k++) {
                        buff0[n + k] = (byte) (players[j].researched[k] ? 1 : 0);
                        writeShort(n + 14 + (k << 1), buff0, players[j].researchProgress[k]);
                    }
                    buff0[n + 42] = (byte) (players[j].alive ? 1 : 0);
                    buff0[n + 43] = players[j].color;
                    buff0[n + 44] = players[j].aiLevel;
                    buff0[n + 45] = players[j].cityCount;
                    buff0[n + 46] = players[j].unitCount;
                    buff0[n + 47] = players[j].heroCount;
                    buff0[n + 48] = players[j].techLevel;
                    buff0[n + 49] = players[j].attitude;
                    buff0[n + 50] = players[j].capitalIndex;
                    buff0[n + 51] = players[j].taxRate;
                    writeShort(n + 52, buff0, players[j].treasury);
                    writeShort(n + 54, buff0, players[j].score);
                }
                recordStore.addRecord(buff0, 0, buff0.length);
                // - game area
                n = 0;
                // The record holds 8 header bytes, then mapWidth*mapHeight name bytes, then 24
                // animTable bytes. 1112 leaves room for at most 1080 cells, the same limit as the
                // 2160-byte and 1080-byte records below.
                buff0 = new byte[1112];
                writeInt(0, buff0, mapWidth);
                writeInt(4, buff0, mapHeight);
                for (j = 0; j < mapWidth; j++) {
                    System.arraycopy(cityNames[j], 0, buff0,
                            4 + 4 + n, mapHeight);
                    n += mapHeight;
                }
                for (j = 0; j < 8; j++) {
                    System.arraycopy(animTable[j], 0, buff0,
                            4 + 4 + n, 3);
                    n += 3;
                }
                recordStore.addRecord(buff0, 0, buff0.length);
                // - areas
                n = 0;
                buff0 = new byte[2160];
                for (j = 0; j < mapWidth; j++) {
                    for (k = 0; k < mapHeight; k++) {
                        writeShort(2 * n, buff0, cellFlags[j][k]);
                        n++;
                    }
                }
                recordStore.addRecord(buff0, 0, buff0.length);
                // values
                n = 0;
                buff0 = new byte[1080];
                for (j = 0; j < mapWidth; j++) {
                    System.arraycopy(cellValues[j], 0, buff0, n, mapHeight);
                    n += mapHeight;
                }
                recordStore.addRecord(buff0, 0, buff0.length);
                // - game flags
                n = 0;
                // 5 alive flags plus 5*(43 claims + 4 diplomacy bytes) make 240. Seven ints bring
                // it to 268, five triples of ints to 328, and researchPoints ends at 332.
                buff0 = new byte[332];
                for (j = 0; j < 5; j++) {
                    buff0[n] = (byte) (playerAlive[j] ? 1 : 0);
                    n++;
                }
                for (j = 0; j < 5; j++) {
                    for (k = 0; k < 43; k++) {
                        buff0[n] = (byte) (claimed[j][k] ? 1 : 0);
                        n++;
                    }
                    System.arraycopy(diplomacy[j], 0, buff0, n, 4);
                    n += 4;
                }
                writeInt(n, buff0, gold);
                n += 4;
                writeInt(n, buff0, levelIndex);
                n += 4;
                writeInt(n, buff0, lastEvent);
                n += 4;
                writeInt(n, buff0, scrollDelayY);
                n += 4;
                writeInt(n, buff0, centerX);
                n += 4;
                writeInt(n, buff0, centerY);
                n += 4;
                writeInt(n, buff0, sideCount);
                n += 4;
                for (j = 0; j < 5; j++) {
                    writeInt(n, buff0, gold2[j]);
                    n += 4;
                    writeInt(n, buff0, armyStrength[j]);
                    n += 4;
                    writeInt(n, buff0, armyMoves[j]);
                    n += 4;
                }
                writeInt(n, buff0, researchPoints);
                n += 4;
                recordStore.addRecord(buff0, 0, buff0.length);
            }
            // - options
            n = 0;
            // 5 option bytes then 5 high-score ints: 5 + 20 = 25.
            buff0 = new byte[25];
            buff0[n] = (byte) (confirmYes ? 1 : 0);
            n++;
            buff0[n] = (byte) (soundOn ? 1 : 0);
            n++;
            buff0[n] = (byte) (vibrateOn ? 1 : 0);
            n++;
            buff0[n] = difficulty;
            n++;
            buff0[n] = cursorRow2;
            n++;
            for (j = 0; j < 5; j++) {
                writeInt(n, buff0, highScores[j]);
                n += 4;
            }
            // When flagY is set the store was kept, so the options overwrite record 8 in place
            // instead of being appended.
            if (!flagY) {
                recordStore.addRecord(buff0, 0, buff0.length);
            } else {
                recordStore.setRecord(8, buff0, 0, buff0.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception err) {
        }
    }
    /**
     * The larger of the two axis distances. Example: (0,0) to (3,-5) gives 5.
     */
    public int chebyshevDistance(int ox, int oy, int dx, int dy) {
        if (Math.abs(ox - dx) >= Math.abs(oy - dy)) {
            return (Math.abs(ox - dx));
        } else {
            return (Math.abs(oy - dy));
        }
    }
    public void drawNumber(final Graphics g, int num, final int x, final int y,
            final int oper) {
        int divisor;
        int digits;
        int m;

        // oper 0: large digits, 1 and 2: small digits from different rows
        divisor = 1;
        // The sign is dropped; a negative value shows its magnitude.
        if (num < 0) {
            num = -num;
        }
        // Digits are right aligned, each 5 pixels left of the previous, with the ones digit at
        // x-1. Once a quotient reaches 0 the divisor stops growing, so leading zeros are skipped
        // while 0 itself still draws one digit. Only the low 8 digits appear.
        for (m = 0; m < 8; m++) {
            digits = num / divisor;
            if (m == 0 || digits != 0) {
                int k = digits % 10;
                if (oper == 0) {
                    drawImageClipped(g, digitImage, x + (7 - m) * (3 + 2) - 36, y, k * 5, 7, 5, 7);
                } else if (oper == 1) {
                    drawImageClipped(g, digitImage, x + (7 - m) * (3 + 2) - 36, y, k * 5, 14, 3, 5);
                } else if (oper == 2) {
                    drawImageClipped(g, digitImage, x + (7 - m) * (3 + 2) - 36, y, k * 5, 0, 3, 5);
                }
                divisor *= 10;
            }
        }
    }
    public void drawProgressBar(final Graphics g, final int qty1, final int qty2, final int x, final int y, final int w, final int h) {
        int out0;
        int maxx;
        out0 = 0;
        // Fixed point scaled by 1024, so the fill is about qty2*w/qty1 pixels. Example: qty1 200
        // and w 50 give maxx 4096; qty2 100 then fills 102400/4096 = 25.
        maxx = qty1 * 1024 / w;
        // With qty2 nonzero, qty1*1024 must be at least w, otherwise maxx is 0 and the division
        // throws ArithmeticException. A qty2 above qty1 fills past w.
        if (qty2 != 0) {
            out0 = qty2 * 1024 / maxx;
        }
        // White is drawn over the whole bar first so the green fill shows the remaining part as
        // white.
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0x00ff00);
        g.fillRect(x, y, out0, h);
    }
    /**
     * Reads entry n of "/<prefix>.dat", which holds a 4-byte entry count, an offset table, then
     * packed image data. Entry n spans offsets n to n+1, so n must be below the count. Any failure
     * returns null.
     */
    public Image loadImage(final String prefix, final int n) {
        final byte buff3[];
        byte data[];
        int p;
        int entryCount, start, end, length;

        buff3 = new byte[4];
        try {
            dataStream = this.getClass().getResourceAsStream("/" + prefix + ".dat");
            for (p = 0; p < 4; p++) {
                buff3[p] = (byte) dataStream.read();
            }
            entryCount = readInt(0, buff3);
            dataStream.skip(n << 2);
            for (p = 0; p < 4; p++) {
                buff3[p] = (byte) dataStream.read();
            }
            start = readInt(0, buff3);
            for (p = 0; p < 4; p++) {
                buff3[p] = (byte) dataStream.read();
            }
            end = readInt(0, buff3);
            length = end - start;
            // After the count and entries n and n+1 the stream sits at byte 4n+12. This skip lands
            // at 4*entryCount+8+start, so the offset table holds entryCount+1 ints and offsets
            // count from the end of that table. Example: entryCount 3 and n 1 give position 16, a
            // skip of 4+start, and data starting at byte 20+start.
            dataStream.skip(((entryCount - n - 1) << 2) + start);
            data = new byte[length];
            for (p = 0; p < length; p++) {
                data[p] = (byte) dataStream.read();
            }
            dataStream.close();
            dataStream = null;
            // animTick counts images loaded.
            animTick++;
            try {
                Thread.sleep(10);
            } catch (Exception err) {
            }
            return Image.createImage(data, 0, length);
        } catch (Exception err) {
        }
        return null;
    }
    private void stopSound() {
        if (currentSound != -1) {
            try {
                sounds[currentSound].stop();
                currentSound = -1;
            } catch (Exception err) {
            }
        }
    }
    private void playSound(int soundIdx, int loop) {
        if (soundOn) {
            try {
                stopSound();
                loadSound(soundIdx);
                sounds[soundIdx].play(loop);
            } catch (Exception err) {
            }
        }
    }
    /**
     * soundSizes holds the byte count read for the file at the same index in soundNames. A new
     * Sound is built on every play.
     */
    private void loadSound(int soundIdx) {
        try {
            soundStream = getClass().getResourceAsStream("/" + soundNames[soundIdx] + soundExtension);
            byte[] soundContent = new byte[soundSizes[soundIdx]];
            soundStream.read(soundContent);
            sounds[soundIdx] = new Sound(soundContent, 1);
            sounds[soundIdx].init(soundContent, 1);
        } catch (Exception err) {
        }
    }
    public static Player[] players2Midi = new Player[1];
    public int currentMusic = 0;
    public int m_requestedMusic = 0;
    /**
     * loadMusic always fills slot 0 from soundNames[0], and players2Midi has one slot, so only idx
     * 0 starts music. Any other value throws inside the try and is ignored.
     */
    public void playMusic(final int idx) {
        if (soundOn) {
            try {
                stopMusic();
                m_requestedMusic = idx;
                loadMusic();
                players2Midi[idx].start();
                currentMusic = idx;
            } catch (Exception err) {
            }
        }
    }
    /**
     * Before any music has loaded, slot 0 is null and stop() throws; the exception is swallowed.
     */
    public void stopMusic() {
        if (currentMusic >= 0) {
            try {
                players2Midi[currentMusic].stop();
            } catch (Exception err) {
            }
        }
    }
    public void loadMusic() {
        try {
            InputStream inputStream = getClass().getResourceAsStream(
                    "/" + soundNames[0] + ".mid");
            players2Midi[0] = Manager.createPlayer(inputStream, "audio/midi");
            players2Midi[0].realize();
            // A loop count of 255 keeps the tune repeating.
            players2Midi[0].setLoopCount(255);
        } catch (Exception err) {
        }
    }
    public void resetTurnState() {
        researchPoints = 0;
        state = 0;
        blinkState = 1;
        sideCount2 = 1;
        cursorIdx = 0;
        gotReserve = false;
    }
}
