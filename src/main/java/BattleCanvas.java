import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: screen switching, command handling and game state tables.
public class BattleCanvas extends FullCanvas implements Runnable {

    public Midlet midlet;
    public Thread gameThread;
    // --- Text rendering ---
    public Font font;
    public static int rowGap;           // font height
    public static int columnGap;        // width of a single character
    public static int cellWidth;
    public static int fontWidth;

    // --- Image assets ---
    public Image digitImage;
    public Image iconImage;
    public Image imgButtonA;
    public Image imgButtonB;
    public Image buttonImage;
    public Image arrowImage;
    public Image imgCursor;
    public Image imgIcon;
    public Image imgFrame;
    public Image tileImage;
    public Image imgFont;
    public Image imgStatus;

    // --- Loaded image arrays ---
    public Image[] images;
    public Image[] cannonImages;
    public Image[] gateImages;
    public Image imgSmallA;
    public Image imgSmallB;
    public Image imgSmallC;
    public Image backgroundImage;
    public Image frameAltImage;
    public Image buttonAltImage;
    public Image imgHelp;
    public short[] cellIds;
    public static int globalMode;
    public static int gameState;
    public static int globalStep;
    public boolean hasMoved;
    public int itemCursor;
    public int ticks;
    public int soundCooldown;
    public boolean active;
    public boolean hidden;
    public int introStep = 0;
    public int animFrame = 0;
    public int[] keyBuffer = {-1, -1, -1, -1, -1};
    public int mapWidth;
    public int mapHeight;
    public int scrollX = 0;
    public int scrollY2 = 0;
    public int pendingCount;                // current screen
    public int dialogType;
    public int dialogSubType;
    public int savedScreen;                 // screen to return to
    public int unitCount;
    public int levelIndex;
    public int sideCount;
    public int activeTeam;
    public int cursorMode;
    public int subState;
    public int listScroll;
    public int pageCount;
    public int menuSel;
    public int subScreen;
    public int dialogState;
    public int dialogSelection;
    public int choiceIndex2;
    public int[] gold2;
    public int cursorIndex2;
    public int[] scores;
    public int[][] grid;
    public byte[][] unitStats;

    // --- Game data tables ---
    public boolean[] techKnown;
    public String[] headerLabels;
    public String[] labels;
    public String[] levelNames;
    public String[][] itemNames;
    public byte[][] buildingData;
    public byte[] mapData;
    public byte[][] aiData;
    public byte[][] classTable;
    public byte[][] ironTiles;
    public byte[][] armorBonus;
    public byte[][] speedBonus;
    public byte[][] accuracyBonus;
    public String[] names;
    public byte[][] cityTerrain;
    public String[] itemNames2;
    public byte[][] armorStats;
    public byte[][] cityBuildings;
    public byte[][] civData;
    public int count;
    public String[] buildingNames;
    public byte[][] helpData;
    public boolean[][] claimed;
    public boolean[][] visited;
    public byte[][] unitTypes;
    public byte[][] altIds;
    public byte[][] diplomacyTable = {{8, 22, 24, 41}, {29, 37}, {42}, {33}, {10, 19}, {27, 28}, {13}, {42}, {27, 38, 20, 35},
            {12, 3}, {38, 9}, {42}, {18}, {42}, {7}, {15}, {26, 13}, {7}, {36, 16}, {3, 16}, {11, 18, 30, 35}, {42},
            {29}, {24, 14, 9}, {1, 31, 39}, {6}, {42}, {14}, {1, 30}, {31, 21}, {25, 11, 39, 34}, {21, 36}, {42}, {42},
            {42}, {2}, {33}, {42}, {25, 2}, {6, 26, 37}, {12}, {34, 20}};
    public byte[][] slotOrders = {{3, 7, 1, 2, 0, 4, 10, 9, 11, 8}, {12, 10, 9, 11}};
    public byte[] itemTypes;

    // --- Sprite layout data (x, y, w, h) ---
    public short[][] spriteRects = {{0, 0, 12, 13}, {101, 16, 14, 7}, {54, 29, 24, 14}, {0, 19, 20, 10}, {20, 19, 20, 10},
            {40, 19, 21, 10}, {61, 19, 20, 10}, {81, 19, 18, 10}, {0, 29, 10, 14}, {10, 29, 9, 14}, {19, 29, 9, 14},
            {28, 29, 8, 15}, {36, 29, 8, 14}, {44, 29, 10, 14}, {0, 44, 176, 2}, {85, 0, 16, 16}, {43, 0, 7, 4},
            {50, 0, 6, 6}, {56, 0, 6, 6}, {62, 0, 6, 6}, {68, 0, 6, 6}, {74, 0, 6, 7}, {19, 7, 33, 11}, {52, 7, 33, 11},
            {101, 0, 9, 6}, {101, 7, 8, 8}, {110, 7, 8, 8}};
    public byte[][] smallRects = {{42, 20, 11, 6}, {31, 20, 11, 6}, {0, 20, 31, 6}};
    public byte[][] tileRects = {{75, 57, 22, 29}, {0, 57, 29, 29}, {29, 62, 3, 29}, {32, 62, 15, 29}, {60, 62, 3, 29},
            {63, 63, 11, 11}};
    public short[][] frameRects = {{0, 0, 16, 16}, {102, 0, 18, 10}, {0, 35, 6, 8}, {6, 35, 4, 8}, {9, 35, 9, 8},
            {17, 0, 16, 16}, {34, 0, 16, 16}, {51, 0, 16, 16}, {84, 23, 18, 18}, {68, 0, 16, 16}, {72, 35, 11, 11},
            {17, 35, 7, 8}, {39, 35, 8, 8}, {48, 35, 9, 9}, {102, 23, 16, 24}, {58, 35, 9, 9}, {85, 0, 16, 16},
            {31, 35, 7, 9}, {25, 35, 7, 9}};
    public short[][] cellFlags;
    public byte[][] cellValues;
    public short[][] unitSpriteRows = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
            {9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};
    public short[][] spriteFrames;

    // --- Game graphics state ---
    public int scrollDelayY;
    public int centerX;
    public int centerY;
    public int anchorIndex;
    public Enemy[] enemies;
    public Unit[] units;
    public Side[] players;
    public String[] messages;
    public String[] texts;
    public String[] hints;
    public int[] unitCounts2;
    public boolean[] doneFlags;
    public int listLength;                  // number of pages of the first hint text
    public int listBase;
    public int levelProgress;
    public int linesPerPage;
    public boolean finished;
    public boolean needsRedraw;
    public int bonusTier;
    public int textColor;
    public byte[][] cellOwners;
    public boolean altMode;
    public boolean busy;
    public boolean fontDirty;
    public boolean confirming;
    public int[][] pairTable;

    // --- Timing fields ---
    public long nowMillis;
    public long lastTick;
    public boolean dirty;                   // screen needs repainting
    public boolean imageLoaded;
    public byte[] configData;
    public int[] colorTable;

    // --- UI state ---
    public int menuIndex;
    public int buttonRow;
    public int choiceIndex;
    public int difficultyRow;
    public int flagIndex;
    public int levelRow;
    public int boxWidth;
    public byte[] flags;
    public int unitTotal;
    public int[][] cooldownPairs;
    public int[] unitCounts;
    public int[][] unitOrder;
    public boolean soundOn;
    public boolean vibrateOn;
    public boolean enabled = true;
    public byte helpMode = 0;
    public int messageLines;
    public String messageText;
    public String message;                  // output of wrapText
    public int defaultLeft = -1;
    public int defaultRight = -1;
    /**
     * defaultLeft and defaultRight must stay declared above these two lines. Java rejects a field
     * initializer that reads a field declared later.
     */
    public int leftMenuTarget = defaultLeft;
    public int rightMenuTarget = defaultRight;
    public boolean inSelect;
    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    public int stepCount;
    public short markerX;
    public short markerY;
    public boolean mid;
    public boolean colorShift;
    public int[][] moveTable;
    public int moveIndex;
    public int[][] commandState;
    public boolean dirty2;
    public int researchPoints;
    public int researchTarget;
    public boolean atWar;
    public int defenderIndex;
    public int attackStat;
    public int defenseStat;
    public int moveStat;
    public int bonusAmount;
    public int cellCount;
    public int visibleRows;
    public boolean fullDirty;
    public int cursorIndex;
    public int[] barColors;
    public int menuVariant;
    public int[] armyStrength;
    public int[] armyMoves;
    public int unitHealth;
    public int unitMana;
    public int unitSpeed;
    public int[] attackBonus;
    public int[] baseSupply;
    public int[] moveBonus;
    public int colorSchemeVariant;
    public int musicVolume;
    public int targetX;
    public int targetY;
    public int battleStep;
    public int focusIndex;
    public byte[] saveData;
    public int[][] matrix;
    public int scrollOffset;
    public int scrollLimit;
    public int[] baseCounts;
    public int[] extraCounts;
    public int[] buildListSize;
    public boolean[] playerAlive;
    public boolean confirmYes;
    public int attackerIndex;
    public int targetSide;
    public int battleFrame;
    public int battleResult;
    public int battleDelay;
    public int battleRound;
    public boolean turnEnded;
    public byte[][] bonusTable;
    public byte[] attackOrder;
    public byte[][] diplomacy;
    public boolean disableMusic;
    public int loopIndex2;
    public int innerIndex;
    public int lastTile;                    // line count of the first hint text
    public int tempX;
    public int tempY;
    public int tempIndex;
    public int tempValue;
    public int tempCount;
    public int tempFlag;
    public String resourceName;
    public InputStream inputStream;
    public DataInputStream dataStream;
    public int maxChars = 32;
    public int hintCount = 32;
    public int[] highScores;
    public byte cursorRow2;
    public short animTick;
    public boolean alerted;
    public static final String[][] resourcePaths = {{"/Civ_Text.en", "/Civ_Text1.en", "/Civ_Notice.en", "/Civ_Inst_ctrl.en"}};
    public String[] imageKeys = {"sz", "wu", "qq", "qq", "qq", "qq", "wu", "wu", "wu", "wu", "wu", "wu", "wu"};
    public String[] resourceNames = {"yj", "nt"};

    // --- General state ---
    public long elapsedMillis = 0L;
    public boolean running = true;
    public int introTicks = 0;
    public int visibleRows2 = 0;
    public boolean flag = false;
    public boolean flushRequested = false;
    public static int gridCursor;
    public int saveSlot;
    public int moveCount;
    public RecordStore recordStore;
    public boolean paused = false;

    // --- Sound ---
    public static final String[] soundNames = {"xf", "wb", "sn", "hu", "vs", "pz", "mh", "bp", "ph", "gh", "gn"};
    /**
     * Sized from soundNames, so adding a name adds a slot.
     */
    private Sound[] sounds = new Sound[soundNames.length];
    private String soundExtension = ".ott";
    private int currentSound = -1;
    /**
     * One entry per sound name, in the same order. The two arrays must keep equal lengths.
     */
    private int[] soundTracks = {106, 38, 71, 43, 34, 41, 23, 31, 35, 29, 26};
    public InputStream soundStream = null;
    /**
     * A single shared slot for the MIDI player.
     */
    public static Player[] players2Midi = new Player[1];
    public int currentMusic = 0;
    public int requestedMusic = 0;
    public int lastPos = 0;
    public int pending = 0;
    public byte[][] directions = {{4, 0}, {0, 4}, {-4, 0}, {0, -4}, {3, 3}, {-3, 3}, {-3, -3}, {3, -3}};
    public byte[] codes = {22, 1, 21, 21};
    public byte[][] animTable;
    public short[][] nextStep;
    public static int[] keyTimes = new int[8];
    public short nextX;
    public short nextY;
    public int keyCode = -2000;
    public int keyCode2 = -2000;
    public boolean musicOn = false;
    public int unitCursor = 0;
    public boolean dialog = false;
    public int lastPage;
    public boolean flagZ = false;
    public int cursorRow;
    public int colCursor;
    public int accel;
    public int selectedCount = 0;
    public int extraCount = 0;
    public static short[] path;
    public static int[] counts;
    public static int counterB;
    public static int activeLanes;
    public boolean paused2 = false;

    public BattleCanvas() {
        gameThread = null;
    }

    public void start(Midlet app) {
        midlet = app;
        // MIDP constants: FACE_SYSTEM (0), STYLE_BOLD (1), SIZE_SMALL (8). columnGap and rowGap
        // below are measured from this font, so changing it changes every derived row count.
        font = Font.getFont(0, 1, 8);
        columnGap = font.stringWidth("a");
        rowGap = font.getHeight();
        // Rows are at least 11 px apart. For example, rowGap 12 gives 96 / 14 = 6.
        count = 96 / Math.max(11, rowGap + 2);
        // For example, rowGap 12 gives 165 / 13 - 1 = 11 lines per page.
        linesPerPage = 165 / (rowGap + 1) - 1;
        // For example, rowGap 12 gives 75 / 14 = 5 rows.
        visibleRows = 75 / (rowGap + 2);
        startTimer();
        cursorRow2 = -1;
        setScreen(2);
        // Repaints the full 176 x 208 area before the thread starts.
        repaint(0, 0, 176, 208);
        setMenuTargets(-1, -1);
        fontDirty = true;
        // The game thread is created once; calling start() again does not start a second thread.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public synchronized void startTimer() {
        // StartTask runs once with no delay, on the Timer's own background thread rather than the
        // caller's. Each call creates a new Timer.
        new Timer().schedule(new StartTask(this), 0L);
    }

    // 1 allocates and resets the game state, 2 loads data and texts
    public void initState(int state) {
        if (state == 1) {
            alerted = false;
            // The per-side arrays below are all sized 5, matching this count.
            sideCount = 5;
            cursorMode = 0;
            subState = 0;
            menuSel = 0;
            subScreen = 5;
            dialogState = 0;
            dialogSelection = 0;
            choiceIndex2 = 0;
            menuIndex = 0;
            choiceIndex = 0;
            difficultyRow = 0;
            flagIndex = 0;
            levelRow = 0;
            researchPoints = 0;
            attackStat = 0;
            defenseStat = 0;
            moveStat = 0;
            bonusAmount = 0;
            cellCount = 0;
            unitHealth = 0;
            unitMana = 0;
            unitSpeed = 0;
            focusIndex = 42;
            cursorIndex2 = 30;
            confirmYes = false;
            finished = false;
            turnEnded = false;
            needsRedraw = false;
            atWar = false;
            dirty2 = false;
            confirming = false;
            busy = false;
            altMode = false;

            itemTypes = new byte[13];
            itemTypes[0] = 0;
            itemTypes[1] = 7;
            itemTypes[2] = 9;
            itemTypes[3] = 1;
            itemTypes[4] = 1;
            itemTypes[5] = 1;
            itemTypes[6] = 17;
            itemTypes[7] = 3;
            itemTypes[8] = 0;
            itemTypes[9] = 7;
            itemTypes[10] = 3;
            itemTypes[11] = 9;
            itemTypes[12] = 1;

            colorTable = new int[5];
            colorTable[0] = 16728831;
            colorTable[1] = 63487;
            colorTable[2] = 65387;
            colorTable[3] = 16743168;
            colorTable[4] = 16776960;

            flags = new byte[5];
            flags[0] = 0;
            flags[1] = 0;
            flags[2] = 27;
            flags[3] = 35;
            flags[4] = 11;

            barColors = new int[7];
            barColors[0] = 12582912;
            barColors[1] = 16711680;
            barColors[2] = 16737894;
            barColors[3] = 16711680;
            barColors[4] = 12582912;
            barColors[5] = 12582912;
            barColors[6] = 9568770;

            attackOrder = new byte[12];
            attackOrder[0] = -127;
            attackOrder[1] = -127;
            attackOrder[2] = 2;
            attackOrder[3] = -127;
            attackOrder[4] = 7;
            attackOrder[5] = -127;
            attackOrder[6] = 8;
            attackOrder[7] = -127;
            attackOrder[8] = 0;
            attackOrder[9] = -127;
            attackOrder[10] = -127;
            attackOrder[11] = 12;

            highScores = new int[5];

            loopIndex2 = 0;
            while (loopIndex2 < 5) {
                highScores[loopIndex2] = 0;
                loopIndex2++;
            }

            attackBonus = new int[5];
            baseSupply = new int[5];
            moveBonus = new int[5];
            moveTable = new int[11][12];
            commandState = new int[3][2];
            armyStrength = new int[5];
            armyMoves = new int[5];
            saveData = new byte[5];
            matrix = new int[5][20];
            baseCounts = new int[5];
            extraCounts = new int[5];
            buildListSize = new int[5];
            playerAlive = new boolean[6];
            diplomacy = new byte[5][4];
            helpData = new byte[43][3];
            claimed = new boolean[5][43];
            doneFlags = new boolean[5];
            // cellFlags, cellValues and cellOwners share the 40 x 27 shape and must be resized
            // together.
            cellFlags = new short[40][27];
            cellValues = new byte[40][27];
            enemies = new Enemy[150];
            units = new Unit[30];
            players = new Side[5];
            cellOwners = new byte[40][27];
            cooldownPairs = new int[10][2];
            unitCounts = new int[5];
            unitOrder = new int[5][30];
            unitStats = new byte[10][7];
            cityTerrain = new byte[13][3];
            armorStats = new byte[14][2];
            cellIds = new short[10];
            gold2 = new int[5];
            scores = new int[30];
            grid = new int[30][10];
            techKnown = new boolean[14];
            visited = new boolean[5][43];
            unitTypes = new byte[5][10];
            altIds = new byte[5][28];
            unitCounts2 = new int[5];
            animTable = new byte[8][3];
            nextStep = new short[8][8];
            cityBuildings = new byte[5][2];
            classTable = new byte[6][2];
            ironTiles = new byte[8][2];
            itemNames = new String[5][10];
            headerLabels = new String[10];
            labels = new String[5];
            levelNames = new String[5];
            names = new String[13];
            itemNames2 = new String[14];
            buildingNames = new String[42];
            buildingData = new byte[24][5];
            mapData = new byte[65];
            aiData = new byte[45][4];
            armorBonus = new byte[50][2];
            speedBonus = new byte[30][2];
            accuracyBonus = new byte[50][2];
            civData = new byte[5][10];
            bonusTable = new byte[6][42];
            configData = new byte[24];
            messages = new String[107];
            texts = new String[41];
            // hints is sized before the texts are loaded. Only animFrame 1, 3 and 4 get the extra
            // 33rd entry.
            if (animFrame == 1 || animFrame == 3 || animFrame == 4) {
                hintCount = 33;
            } else {
                hintCount = 32;
            }
            hints = new String[hintCount];
            pairTable = new int[14][2];
        }
        if (state == 2) {
            // These loads fill arrays allocated by state 1. loadState runs only after all tables
            // and texts are in place.
            loadGameData();
            loadTexts();
            loadStrings();
            textColor = 0xffffff;
            // The returned line count is kept in lastTile, and the wrapped text is read from
            // message. The wrapped text replaces the raw hint, then message is cleared.
            lastTile = wrapText((new StringBuffer()).append(hints[0]).append(" &").toString(), true, 163);
            hints[0] = message;
            message = null;
            // Rounds up to whole pages. With linesPerPage 11, 25 lines give 2 + 1 = 3 pages, 22
            // lines give exactly 2, and 0 lines give 0.
            listLength = (lastTile / linesPerPage) + (lastTile % linesPerPage <= 0 ? ((byte) (0)) : ((byte) (1)));
            // Only the wrapped text is kept here; this line count is discarded. hints must have at
            // least 32 entries, which both hintCount values give.
            wrapText((new StringBuffer()).append(hints[31]).append(" &").toString(), true, 173);
            hints[31] = message;
            message = null;
            listBase = 4;
            loadState();
        }
    }

    public void setMenuTargets(int left, int right) {
        // Stored as byte, so targets must stay within -128..127. All targets used here are between
        // -1 and 14.
        leftMenuTarget = (byte) left;
        rightMenuTarget = (byte) right;
    }

    public void handleCommand(int command, Displayable displayable) {
        if (command == 10) {
            stopMusic();
            setScreen(7);
        }
        if (command == 12) {
            stopMusic();
            // Remembers the current screen so that a later back command can return to it through
            // savedScreen.
            savedScreen = pendingCount;
            if (!confirmYes) {
                // buttonRow mirrors confirmYes: 0 when false, 1 when true.
                buttonRow = 0;
            } else {
                buttonRow = 1;
            }
            setScreen(8);
        }
        // Commands are fed back as key presses through both keyCode fields. 42 and 35 are the MIDP
        // key codes for * and #.
        if (command == 11 || command == 2 || command == 8 || command == 7) {
            keyCode = 8;
            keyCode2 = 8;
        }
        if (command == 1) {
            keyCode = 42;
            keyCode2 = 42;
        }
        if (command == 0) {
            keyCode = 35;
            keyCode2 = 35;
        }
        if (command == 3 || command == 4 || command == 6) {
            keyCode = 42;
            keyCode2 = 42;
        }
        if (command == 13 && (pendingCount >= 36 || pendingCount <= 39 || pendingCount == 38)) {
            finishBattle();
        }
        if (command == 14) {
            switch (pendingCount) {
                case 7:
                    setScreen(6);
                    break;

                case 9:
                case 10:
                case 11:
                case 12:
                    // The decrement steps back exactly one screen, so 12 goes to 11 and 9 goes to
                    // 8. setScreen then overwrites pendingCount with that same value.
                    setScreen(--pendingCount);
                    break;

                case 14:
                    keyCode = 35;
                    keyCode2 = 35;
                    break;

                case 31:
                    switch (subState) {
                        case 2:
                        case 3:
                            // The first press closes the open dialog by setting dialogState to -1.
                            // Only a press with no dialog open moves on to subState 7.
                            if (dialogState != -1) {
                                dialogState = -1;
                            } else {
                                subState = 7;
                            }
                            boxWidth = -1;
                            dirty = true;
                            setMenuTargets(11, 14);
                            break;

                        case 7:
                            setMenuTargets(4, 0);
                            setScreen(14);
                            break;
                    }
                    break;

                default:
                    setScreen(savedScreen);
                    break;
            }
        }
        if (command == 9) {
            if (pendingCount == 20) {
                paused = true;
                scheduleReset(false, true);

                // Whichever branch runs, the switch below reads pendingCount afterwards. When
                // subState is 4, setScreen(31) has already made it 31, so case 31 also runs and
                // its default sets subState to 7. Otherwise pendingCount is still 20 and the
                // default returns to savedScreen.
                if (subState == 4) {
                    setScreen(31);
                } else {
                    menuIndex = 2;
                }
            }

            switch (pendingCount) {
                case 14:
                    if (inSelect) {
                        keyCode = 35;
                        keyCode2 = 35;
                    }
                    break;

                case 19:
                    setScreen(unitCount);
                    break;

                case 21:
                    keyCode = 35;
                    keyCode2 = 35;
                    break;

                case 25:
                    keyCode = 35;
                    keyCode2 = 35;
                    break;

                case 30:
                    scrollToCursor(scrollX + 3, scrollY2 + 3);
                    if (atWar) {
                        setMenuTargets(11, 14);
                    }
                    setScreen(14);
                    break;

                case 31:
                    switch (subState) {
                        case 3:
                            if (subScreen != 5) {
                                subScreen = 5;
                            }
                            boxWidth = -1;
                            dirty = true;
                            setMenuTargets(11, 14);
                            break;

                        default:
                            subState = 7;
                            break;
                    }
                    break;

                case 33:
                case 34:
                case 35:
                    keyCode = 35;
                    keyCode2 = 35;
                    break;

                default:
                    setScreen(savedScreen);
                    break;
            }
        }
    }

    public void setScreen(int screen) {
        dirty = false;
        switch (screen) {
            case 1:
                pendingCount = 1;
                break;

            case 2:
            case 3:
            case 4:
                // Screens 2, 3 and 4 call initState with 0, 1 and 2. initState(0) does nothing, so
                // screen 2 only records the screen. Screen 3 must come before screen 4, because
                // state 2 fills arrays that state 1 allocates.
                initState(screen - 2);
                pendingCount = screen;
                break;

            case 5:
                // The animation counter restarts only while the canvas is not hidden. Screen 41
                // treats its intro counter the same way.
                if (!hidden) {
                    animTick = 0;
                }
                break;

            case 6:
                this.active = false;
                setMenuTargets(12, 10);
                if (soundOn && !paused2) {
                    playMusic(0);
                }
                break;

            // Falls through: screen 7 also resets levelProgress, then gets the same menu targets
            // as 8 to 12 and 31.
            case 7:
                levelProgress = 0;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 31:
                setMenuTargets(11, 14);
                break;

            case 14:
                this.active = true;
                dialog = false;
                // When hasMoved is false and atWar is true, the menu targets are left as they
                // were.
                if (hasMoved) {
                    setMenuTargets(6, 14);
                } else if (atWar) {
                    // menu targets stay unchanged
                } else if (needsRedraw) {
                    setMenuTargets(3, 0);
                } else if (gameState == 1 && !hasMoved) {
                    setMenuTargets(4, 14);
                } else {
                    setMenuTargets(4, 0);
                }
                break;

            // Falls through twice. Screen 35 plays sound 9 and then takes screen 21's reset.
            // Screens 35 and 21 then get screen 19's menu targets.
            case 35:
                playSound(9, 1);
            case 21:
                menuIndex = 3;
                levelProgress = 0;
            case 19:
            case 22:
            case 30:
                setMenuTargets(-1, 9);
                break;

            case 20:
                setMenuTargets(-1, 9);
                break;

            // A defenderIndex outside 0..3 leaves the menu targets unchanged.
            case 25:
                if (defenderIndex == 1) {
                    if (cursorIndex == gridCursor) {
                        setMenuTargets(2, 9);
                    } else {
                        setMenuTargets(7, 9);
                    }
                } else if (defenderIndex == 0) {
                    setMenuTargets(1, 9);
                } else if (defenderIndex == 2) {
                    setMenuTargets(-1, 9);
                } else if (defenderIndex == 3) {
                    setMenuTargets(8, 9);
                }
                break;

            case 26:
                setMenuTargets(11, -1);
                message = messages[50];
                showTitle(-1);
                scrollOffset = 0;
                dialogType = 14;
                moveCount = collectMoves(0);
                if (moveCount == 0) {
                    // nothing to list: switch to screen 37 with a message instead
                    screen = 37;
                    messageLines = wrapText((new StringBuffer()).append(texts[40]).append(" &").toString(), true, 154);
                    messageText = message;
                    message = null;
                    confirmYes = false;
                    dialog = true;
                    helpMode = 1;
                    // After this nested call returns, the rest of the outer call still runs with
                    // screen already 37. pendingCount and dirty therefore end up as the nested
                    // call left them.
                    setScreen(37);
                }
                break;

            case 29:
                setMenuTargets(-1, -1);
                break;

            // Screen 33 plays sound 9 and falls into 34. Sound 10 plays only when 34 itself is
            // requested.
            case 33:
                playSound(9, 1);
            case 34:
                if (screen == 34) {
                    playSound(10, 1);
                }
                if (alerted) {
                    alerted = false;
                    setMenuTargets(11, 9);
                } else {
                    setMenuTargets(-1, 9);
                }
                break;

            case 36:
            case 37:
            case 38:
            case 39:
                setMenuTargets(-1, 13);
                break;

            case 41:
                if (!hidden) {
                    animTick = 0;
                    introTicks = 0;
                }
                setMenuTargets(-1, -1);
                pendingCount = 41;
                break;

        }
        boxWidth = -1;
        // pendingCount still holds the screen being left at this point, except for screens 1 to 4
        // and 41, which set it inside the switch. So menuVariant is 1 only when coming from screen
        // 7 with dialogType 7.
        if (dialogType == 7 && pendingCount == 7) {
            menuVariant = 1;
        } else {
            menuVariant = 0;
        }
        pendingCount = screen;
        // Screen 29 is the only screen that leaves dirty false, after it was cleared at the top.
        if (pendingCount != 29) {
            dirty = true;
        }
    }

    public void resetGame() {
        resetQueues();
        clearSlots();
        clearCounters();
        itemCursor = 0;
        gameState = -127;
        loopIndex2 = 0;
        // sideCount bounds this loop, so it must not exceed the 5 entries of armyStrength.
        // initState(1) sets it to exactly 5.
        while (loopIndex2 < sideCount) {
            armyStrength[loopIndex2] = 0;
            loopIndex2++;
        }
        needsRedraw = false;
        researchPoints = 0;
    }

}
