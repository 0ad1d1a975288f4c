import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BattleCanvas extends FullCanvas implements Runnable {
    public static final int UNAVAILABLE = -127;
    static final int SELECT_NONE = -127;
    static final int SELECT_UNIT = 1;
    static final int SELECT_CITY = 2;
    public Midlet midlet;
    public Thread gameThread;
    public Font font;
    public static int rowGap;
    public static int columnGap;
    public static int rowHeight;
    public static int headerHeight;
    public Image digitImage;
    public Image yieldIcons;
    public Image actionIcons;
    public Image frameParts;
    public Image frameTile;
    public Image arrowImage;
    public Image settingsPicture;
    public Image unitIcons;
    public Image terrainTiles;
    public Image menuPictures;
    public Image mapOverlays;
    public Image sideFlags;
    public Image[] headerIcons;
    public Image[] boxOrnaments;
    public Image[] attackFrames;
    public Image splashImageA;
    public Image splashImageB;
    public Image splashImageC;
    public Image backgroundImage;
    public Image cityTabIcons;
    public Image buttonAltImage;
    public Image imgHelp;
    public short[] tileUnits;
    public static int frameCounter;
    public static int selectionKind;
    public static int selectedIndex;
    public boolean actionMenuOpen;
    public int actionCursor;
    public int actionPage;
    public int pageItemCount;
    public boolean active;
    public boolean hidden;
    public int introStep = 0;
    public int languageIndex = 0;
    public int[] keyBuffer = {-1, -1, -1, -1, -1};
    public int mapWidth;
    public int mapHeight;
    public int scrollX = 0;
    public int scrollY = 0;
    public int currentScreen;
    public int noticeReturnScreen;
    public int noticeKind;
    public int savedScreen;
    public int scoresReturnScreen;
    public int difficulty;
    public int sideCount;
    public int maxCities;
    public int menuCursor;
    public int menuState;
    public int pageIndex;
    public int pageCount;
    public int infoMenuIndex;
    public int infoPage;
    public int optionPage;
    public int optionIndex;
    public int optionCursor;
    public int[] gold;
    public int eventCursor;
    public int[] eventCounts;
    public int[][] eventQueue;
    public byte[][] unitStats;
    public boolean[] wonderAvailable;
    public String[] unitNames;
    public String[] governmentNames;
    public String[] sideNames;
    public String[][] cityNames;
    public byte[][] terrainStats;
    public byte[] terrainCodes;
    public byte[][] terrainBonus;
    public byte[][] irrigationChanges;
    public byte[][] mineChanges;
    public byte[][] irrigationBonus;
    public byte[][] mineBonus;
    public byte[][] roadBonus;
    public String[] improvementNames;
    public byte[][] improvementData;
    public String[] wonderNames;
    public byte[][] wonderData;
    public byte[][] wonderObsolescence;
    public byte[][] difficultyData;
    public int count;
    public String[] advanceNames;
    public byte[][] advanceData;
    public boolean[][] advancesKnown;
    public boolean[][] advancesOffered;
    public byte[][] buildableUnits;
    public byte[][] buildOptions;
    public byte[][] advanceLeadsTo = {{8, 22, 24, 41}, {29, 37}, {42}, {33}, {10, 19}, {27, 28}, {13}, {42}, {27, 38, 20, 35},
            {12, 3}, {38, 9}, {42}, {18}, {42}, {7}, {15}, {26, 13}, {7}, {36, 16}, {3, 16}, {11, 18, 30, 35}, {42},
            {29}, {24, 14, 9}, {1, 31, 39}, {6}, {42}, {14}, {1, 30}, {31, 21}, {25, 11, 39, 34}, {21, 36}, {42}, {42},
            {42}, {2}, {33}, {42}, {25, 2}, {6, 26, 37}, {12}, {34, 20}};
    public byte[][] unitActions = {{3, 7, 1, 2, 0, 4, 10, 9, 11, 8}, {12, 10, 9, 11}};
    public byte[] actionKeys;
    public short[][] spriteRects = {{0, 0, 12, 13}, {101, 16, 14, 7}, {54, 29, 24, 14}, {0, 19, 20, 10}, {20, 19, 20, 10},
            {40, 19, 21, 10}, {61, 19, 20, 10}, {81, 19, 18, 10}, {0, 29, 10, 14}, {10, 29, 9, 14}, {19, 29, 9, 14},
            {28, 29, 8, 15}, {36, 29, 8, 14}, {44, 29, 10, 14}, {0, 44, 176, 2}, {85, 0, 16, 16}, {43, 0, 7, 4},
            {50, 0, 6, 6}, {56, 0, 6, 6}, {62, 0, 6, 6}, {68, 0, 6, 6}, {74, 0, 6, 7}, {19, 7, 33, 11}, {52, 7, 33, 11},
            {101, 0, 9, 6}, {101, 7, 8, 8}, {110, 7, 8, 8}};
    public byte[][] hudRects = {{42, 20, 11, 6}, {31, 20, 11, 6}, {0, 20, 31, 6}};
    public byte[][] actionMenuRects = {{75, 57, 22, 29}, {0, 57, 29, 29}, {29, 62, 3, 29}, {32, 62, 15, 29}, {60, 62, 3, 29},
            {63, 63, 11, 11}};
    public short[][] overlayRects = {{0, 0, 16, 16}, {102, 0, 18, 10}, {0, 35, 6, 8}, {6, 35, 4, 8}, {9, 35, 9, 8},
            {17, 0, 16, 16}, {34, 0, 16, 16}, {51, 0, 16, 16}, {84, 23, 18, 18}, {68, 0, 16, 16}, {72, 35, 11, 11},
            {17, 35, 7, 8}, {39, 35, 8, 8}, {48, 35, 9, 9}, {102, 23, 16, 24}, {58, 35, 9, 9}, {85, 0, 16, 16},
            {31, 35, 7, 9}, {25, 35, 7, 9}};
    public short[][] cellFlags;
    public byte[][] cityMap;
    public short[][] startCells = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
            {9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};
    public short[][] startPlan;
    public int cursorScreenY;
    public int cursorX;
    public int cursorY;
    public int cursorScreenX;
    public Enemy[] mapUnits;
    public Unit[] cities;
    public Side[] sides;
    public String[] messages;
    public String[] notices;
    public String[] hints;
    public int[] unitCounts2;
    public boolean[] destroyedShown;
    public int listLength;
    public int listBase;
    public int helpPage;
    public int linesPerPage;
    public boolean finished;
    public boolean allUnitsMoved;
    public int populationTier;
    public int textColor;
    public byte[][] terrainMap;
    public boolean confirmDialog;
    public boolean dispatching;
    public boolean fontDirty;
    public boolean confirmed;
    public int[][] wonderSlots;
    public long nowMillis;
    public long lastTick;
    public boolean dirty;
    public boolean showSelectedName;
    public byte[] terrainFlags;
    public int[] sideColors;
    public int menuIndex;
    public int loadChoice;
    public int choiceIndex;
    public int sideCountRow;
    public int mapChoice;
    public int sideChoice;
    public int boxWidth;
    public byte[] governmentAdvances;
    public int unitTotal;
    public int[][] unitTypeTally;
    public int[] cityCounts;
    public int[][] cityIds;
    public boolean soundOn;
    public boolean vibrateOn;
    public boolean focusLeft = true;
    public byte gameOver = 0;
    public int textLines;
    public String wrappedText;
    public String message;
    public int defaultLeft = -1;
    public int defaultRight = -1;
    public int leftMenuTarget = defaultLeft;
    public int rightMenuTarget = defaultRight;
    public boolean panelOpen;
    public boolean inMove;
    public int panelCursor;
    public int tileUnitCount;
    public int spriteX;
    public int spriteY;
    public int movingType;
    public short stepDirection;
    public short pendingDirection;
    public boolean stepping;
    public boolean attacking;
    public int[][] cellUnits;
    public int wrapOffset;
    public int shakeTicks;
    public int[][] moveTrail;
    public boolean stepDone;
    public int exhaustedUnits;
    public int targetUnit;
    public boolean gotoMode;
    public int cityTab;
    public int luxury;
    public int tax;
    public int science;
    public int taxTotal;
    public int upkeepTotal;
    public int visibleRows;
    public boolean fullDirty;
    public int cursorIndex;
    public int[] barColors;
    public int confirmIndex;
    public int acted;
    public int[] researchProgress;
    public int[] researchGoals;
    public int entertainerCount;
    public int taxCollectorCount;
    public int scientistCount;
    public int[] happy;
    public int[] content;
    public int[] unhappy;
    public int tileFood;
    public int tileShields;
    public int tileTrade;
    public int tileMoveCost;
    public int tileDefence;
    public int focusIndex;
    public byte[] advanceCounts;
    public int[][] researchChoices;
    public int researchCursor;
    public int year;
    public int[] unitOptionCounts;
    public int[] improvementOptionCounts;
    public int[] wonderOptionCounts;
    public boolean[] milestonesShown;
    public boolean hasSavedGame;
    public int turnRunning;
    public int movingUnit;
    public int turnPhase;
    public int battleResult;
    public int battleDelay;
    public int unitSteps;
    public boolean turnEnded;
    public byte[][] researchOrder;
    public byte[] attackOrder;
    public byte[][] diplomacy;
    public boolean disableMusic;
    public int loop;
    public int loop2;
    public int temp;
    public int loopIndex2;
    public int innerIndex;
    public int lastTile;
    public int tempX;
    public int tempY;
    public int tempIndex;
    public int tempValue;
    public int num5;
    public int num7;
    public int num6;
    public int tempCount;
    public int cityIndex;
    public int readOffset;
    public int tempFlag;
    public int groundType;
    public String resourceName;
    public InputStream inputStream;
    public DataInputStream dataStream;
    public int maxChars = 32;
    public int hintCount = 32;
    public int[] highScores;
    public byte newScoreRank;
    public short animTick;
    public boolean confirmPending;
    public static final String[][] resourcePaths = {{"/Civ_Text.en", "/Civ_Text1.en", "/Civ_Notice.en", "/Civ_Inst_ctrl.en"}};
    public String[] imageKeys = {"sz", "wu", "qq", "qq", "qq", "qq", "wu", "wu", "wu", "wu", "wu", "wu", "wu"};
    public String[] resourceNames = {"yj", "nt"};
    public long elapsedMillis = 0L;
    public boolean running = true;
    public int introTicks = 0;
    public int visibleRows2 = 0;
    public boolean unitMoveVisible = false;
    public boolean flushRequested = false;
    public static int chosenEntry;
    public int scanIndex;
    public int researchChoiceCount;
    public RecordStore recordStore;
    public boolean keepStore = false;
    public static final String[] soundNames = {"xf", "wb", "sn", "hu", "vs", "pz", "mh", "bp", "ph", "gh", "gn"};
    private Sound[] sounds = new Sound[soundNames.length];
    private String soundExtension = ".ott";
    private int currentSound = -1;
    private int[] soundSizes = {106, 38, 71, 43, 34, 41, 23, 31, 35, 29, 26};
    public InputStream soundStream = null;
    public static Player[] midiPlayers = new Player[1];
    public int currentMusic = 0;
    public int requestedMusic = 0;
    public int lastPos = 0;
    public int pendingAdvances = 0;
    public byte[][] directions = {{4, 0}, {0, 4}, {-4, 0}, {0, -4}, {3, 3}, {-3, 3}, {-3, -3}, {3, -3}};
    public byte[] aiCityPhases = {22, 1, 21, 21};
    public byte[][] waypoints;
    public short[][] waypointRoutes;
    public static int[] keyTimes = new int[8];
    public short nextX;
    public short nextY;
    public int keyCode = -2000;
    public int mappedKey = -2000;
    public boolean musicOn = false;
    public int unitCursor = 0;
    public boolean dialog = false;
    public int lastActionPage;
    public boolean flagZ = false;
    public int cursorRow;
    public int tileCursorX;
    public int tileCursorY;
    public int selectedCount = 0;
    public int extraCount = 0;
    public static short[] laneSlots;
    public static int[] laneFill;
    public static int laneSize;
    public static int activeLanes;
    public boolean resumed = false;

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
        newScoreRank = -1;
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

    public void initState(int state) {
        if (state == 1) {
            confirmPending = false;
            // The per-side arrays below are all sized 5, matching this count.
            sideCount = 5;
            menuCursor = 0;
            menuState = 0;
            infoMenuIndex = 0;
            infoPage = 5;
            optionPage = 0;
            optionIndex = 0;
            optionCursor = 0;
            menuIndex = 0;
            choiceIndex = 0;
            sideCountRow = 0;
            mapChoice = 0;
            sideChoice = 0;
            exhaustedUnits = 0;
            luxury = 0;
            tax = 0;
            science = 0;
            taxTotal = 0;
            upkeepTotal = 0;
            entertainerCount = 0;
            taxCollectorCount = 0;
            scientistCount = 0;
            focusIndex = 42;
            eventCursor = 30;
            hasSavedGame = false;
            finished = false;
            turnEnded = false;
            allUnitsMoved = false;
            gotoMode = false;
            stepDone = false;
            confirmed = false;
            dispatching = false;
            confirmDialog = false;

            actionKeys = new byte[13];
            actionKeys[0] = 0;
            actionKeys[1] = 7;
            actionKeys[2] = 9;
            actionKeys[3] = 1;
            actionKeys[4] = 1;
            actionKeys[5] = 1;
            actionKeys[6] = 17;
            actionKeys[7] = 3;
            actionKeys[8] = 0;
            actionKeys[9] = 7;
            actionKeys[10] = 3;
            actionKeys[11] = 9;
            actionKeys[12] = 1;

            sideColors = new int[5];
            sideColors[0] = 16728831;
            sideColors[1] = 63487;
            sideColors[2] = 65387;
            sideColors[3] = 16743168;
            sideColors[4] = 16776960;

            governmentAdvances = new byte[5];
            governmentAdvances[0] = 0;
            governmentAdvances[1] = 0;
            governmentAdvances[2] = 27;
            governmentAdvances[3] = 35;
            governmentAdvances[4] = 11;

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

            happy = new int[5];
            content = new int[5];
            unhappy = new int[5];
            cellUnits = new int[11][12];
            moveTrail = new int[3][2];
            researchProgress = new int[5];
            researchGoals = new int[5];
            advanceCounts = new byte[5];
            researchChoices = new int[5][20];
            unitOptionCounts = new int[5];
            improvementOptionCounts = new int[5];
            wonderOptionCounts = new int[5];
            milestonesShown = new boolean[6];
            diplomacy = new byte[5][4];
            advanceData = new byte[43][3];
            advancesKnown = new boolean[5][43];
            destroyedShown = new boolean[5];
            // cellFlags, cityMap and terrainMap share the 40 x 27 shape and must be resized
            // together.
            cellFlags = new short[40][27];
            cityMap = new byte[40][27];
            mapUnits = new Enemy[150];
            cities = new Unit[30];
            sides = new Side[5];
            terrainMap = new byte[40][27];
            unitTypeTally = new int[10][2];
            cityCounts = new int[5];
            cityIds = new int[5][30];
            unitStats = new byte[10][7];
            improvementData = new byte[13][3];
            wonderData = new byte[14][2];
            tileUnits = new short[10];
            gold = new int[5];
            eventCounts = new int[30];
            eventQueue = new int[30][10];
            wonderAvailable = new boolean[14];
            advancesOffered = new boolean[5][43];
            buildableUnits = new byte[5][10];
            buildOptions = new byte[5][28];
            unitCounts2 = new int[5];
            waypoints = new byte[8][3];
            waypointRoutes = new short[8][8];
            wonderObsolescence = new byte[5][2];
            irrigationChanges = new byte[6][2];
            mineChanges = new byte[8][2];
            cityNames = new String[5][10];
            unitNames = new String[10];
            governmentNames = new String[5];
            sideNames = new String[5];
            improvementNames = new String[13];
            wonderNames = new String[14];
            advanceNames = new String[42];
            terrainStats = new byte[24][5];
            terrainCodes = new byte[65];
            terrainBonus = new byte[45][4];
            irrigationBonus = new byte[50][2];
            mineBonus = new byte[30][2];
            roadBonus = new byte[50][2];
            difficultyData = new byte[5][10];
            researchOrder = new byte[6][42];
            terrainFlags = new byte[24];
            messages = new String[107];
            notices = new String[41];
            // hints is sized before the texts are loaded. Only languageIndex 1, 3 and 4 get the extra
            // 33rd entry.
            if (languageIndex == 1 || languageIndex == 3 || languageIndex == 4) {
                hintCount = 33;
            } else {
                hintCount = 32;
            }
            hints = new String[hintCount];
            wonderSlots = new int[14][2];
        }
        if (state == 2) {
            // These loads fill arrays allocated by state 1. loadState runs only after all tables
            // and texts are in place.
            loadGameData();
            loadNames();
            loadMessages();
            textColor = 0xffffff;
            // The returned line count is kept in lastTile, and the wrapped text is read from
            // message. The wrapped text replaces the raw hint, then message is cleared.
            lastTile = wrapText((new StringBuffer()).append(hints[0]).append(" &").toString(), true, 163);
            hints[0] = message;
            message = null;
            // Rounds up to whole pages. With linesPerPage 11, 25 lines give 2 + 1 = 3 pages, 22
            // lines give exactly 2, and 0 lines give 0.
            listLength = (lastTile / linesPerPage) + (lastTile % linesPerPage <= 0 ? 0 : 1);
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
            savedScreen = currentScreen;
            if (!hasSavedGame) {
                // loadChoice mirrors hasSavedGame: 0 when false, 1 when true.
                loadChoice = 0;
            } else {
                loadChoice = 1;
            }
            setScreen(8);
        }
        // Commands are fed back as key presses through both keyCode fields. 42 and 35 are the MIDP
        // key codes for * and #.
        if (command == 11 || command == 2 || command == 8 || command == 7) {
            keyCode = Canvas.FIRE;
            mappedKey = Canvas.FIRE;
        }
        if (command == 1) {
            keyCode = Canvas.KEY_STAR;
            mappedKey = Canvas.KEY_STAR;
        }
        if (command == 0) {
            keyCode = Canvas.KEY_POUND;
            mappedKey = Canvas.KEY_POUND;
        }
        if (command == 3 || command == 4 || command == 6) {
            keyCode = Canvas.KEY_STAR;
            mappedKey = Canvas.KEY_STAR;
        }
        if (command == 13 && (currentScreen >= 36 || currentScreen <= 39 || currentScreen == 38)) {
            finishGame();
        }
        if (command == 14) {
            switch (currentScreen) {
                case 7:
                    setScreen(6);
                    break;

                case 9:
                case 10:
                case 11:
                case 12:
                    // The decrement steps back exactly one screen, so 12 goes to 11 and 9 goes to
                    // 8. setScreen then overwrites currentScreen with that same value.
                    setScreen(--currentScreen);
                    break;

                case 14:
                    keyCode = Canvas.KEY_POUND;
                    mappedKey = Canvas.KEY_POUND;
                    break;

                case 31:
                    switch (menuState) {
                        case 2:
                        case 3:
                            // The first press closes the open dialog by setting optionPage to -1.
                            // Only a press with no dialog open moves on to menuState 7.
                            if (optionPage != -1) {
                                optionPage = -1;
                            } else {
                                menuState = 7;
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
            if (currentScreen == 20) {
                keepStore = true;
                scheduleSave(false, true);

                // Whichever branch runs, the switch below reads currentScreen afterwards. When
                // menuState is 4, setScreen(31) has already made it 31, so case 31 also runs and
                // its default sets menuState to 7. Otherwise currentScreen is still 20 and the
                // default returns to savedScreen.
                if (menuState == 4) {
                    setScreen(31);
                } else {
                    menuIndex = 2;
                }
            }

            switch (currentScreen) {
                case 14:
                    if (panelOpen) {
                        keyCode = Canvas.KEY_POUND;
                        mappedKey = Canvas.KEY_POUND;
                    }
                    break;

                case 19:
                    setScreen(scoresReturnScreen);
                    break;

                case 21:
                    keyCode = Canvas.KEY_POUND;
                    mappedKey = Canvas.KEY_POUND;
                    break;

                case 25:
                    keyCode = Canvas.KEY_POUND;
                    mappedKey = Canvas.KEY_POUND;
                    break;

                case 30:
                    centerView(scrollX + 3, scrollY + 3);
                    if (gotoMode) {
                        setMenuTargets(11, 14);
                    }
                    setScreen(14);
                    break;

                case 31:
                    switch (menuState) {
                        case 3:
                            if (infoPage != 5) {
                                infoPage = 5;
                            }
                            boxWidth = -1;
                            dirty = true;
                            setMenuTargets(11, 14);
                            break;

                        default:
                            menuState = 7;
                            break;
                    }
                    break;

                case 33:
                case 34:
                case 35:
                    keyCode = Canvas.KEY_POUND;
                    mappedKey = Canvas.KEY_POUND;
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
                currentScreen = 1;
                break;

            case 2:
            case 3:
            case 4:
                // Screens 2, 3 and 4 call initState with 0, 1 and 2. initState(0) does nothing, so
                // screen 2 only records the screen. Screen 3 must come before screen 4, because
                // state 2 fills arrays that state 1 allocates.
                initState(screen - 2);
                currentScreen = screen;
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
                if (soundOn && !resumed) {
                    playMusic(0);
                }
                break;

            // Falls through: screen 7 also resets helpPage, then gets the same menu targets
            // as 8 to 12 and 31.
            case 7:
                helpPage = 0;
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
                // When actionMenuOpen is false and gotoMode is true, the menu targets are left as they
                // were.
                if (actionMenuOpen) {
                    setMenuTargets(6, 14);
                } else if (gotoMode) {
                    // menu targets stay unchanged
                } else if (allUnitsMoved) {
                    setMenuTargets(3, 0);
                } else if (selectionKind == SELECT_UNIT && !actionMenuOpen) {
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
                helpPage = 0;
            case 19:
            case 22:
            case 30:
                setMenuTargets(-1, 9);
                break;

            case 20:
                setMenuTargets(-1, 9);
                break;

            // A cityTab outside 0..3 leaves the menu targets unchanged.
            case 25:
                if (cityTab == 1) {
                    if (cursorIndex == chosenEntry) {
                        setMenuTargets(2, 9);
                    } else {
                        setMenuTargets(7, 9);
                    }
                } else if (cityTab == 0) {
                    setMenuTargets(1, 9);
                } else if (cityTab == 2) {
                    setMenuTargets(-1, 9);
                } else if (cityTab == 3) {
                    setMenuTargets(8, 9);
                }
                break;

            case 26:
                setMenuTargets(11, -1);
                message = messages[50];
                showMessage(-1);
                researchCursor = 0;
                noticeReturnScreen = 14;
                researchChoiceCount = collectResearchChoices(0);
                if (researchChoiceCount == 0) {
                    // nothing to list: switch to screen 37 with a message instead
                    screen = 37;
                    textLines = wrapText((new StringBuffer()).append(notices[40]).append(" &").toString(), true, 154);
                    wrappedText = message;
                    message = null;
                    hasSavedGame = false;
                    dialog = true;
                    gameOver = 1;
                    // After this nested call returns, the rest of the outer call still runs with
                    // screen already 37. currentScreen and dirty therefore end up as the nested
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
                if (confirmPending) {
                    confirmPending = false;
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
                currentScreen = 41;
                break;

        }
        boxWidth = -1;
        // currentScreen still holds the screen being left at this point, except for screens 1 to 4
        // and 41, which set it inside the switch. So confirmIndex is 1 only when coming from screen
        // 7 with noticeReturnScreen 7.
        if (noticeReturnScreen == 7 && currentScreen == 7) {
            confirmIndex = 1;
        } else {
            confirmIndex = 0;
        }
        currentScreen = screen;
        // Screen 29 is the only screen that leaves dirty false, after it was cleared at the top.
        if (currentScreen != 29) {
            dirty = true;
        }
    }

    public void resetGame() {
        clearBuildOptions();
        clearTileUnits();
        resetAdvanceCounts();
        actionCursor = 0;
        selectionKind = SELECT_NONE;
        loopIndex2 = 0;
        // sideCount bounds this loop, so it must not exceed the 5 entries of researchProgress.
        // initState(1) sets it to exactly 5.
        while (loopIndex2 < sideCount) {
            researchProgress[loopIndex2] = 0;
            loopIndex2++;
        }
        allUnitsMoved = false;
        exhaustedUnits = 0;
    }

    public void initRound() {
    loopIndex2 = 0;
    while (loopIndex2 < 3) {
      moveTrail[loopIndex2][0] = 0;
      moveTrail[loopIndex2][1] = 0;
      ++loopIndex2;
    }
    loopIndex2 = 0;
    while (loopIndex2 < 10) {
      unitTypeTally[loopIndex2][0] = 0;
      unitTypeTally[loopIndex2][1] = 0;
      ++loopIndex2;
    }
    loopIndex2 = 0;
    while (loopIndex2 < 5) {
      innerIndex = 0;
      while (innerIndex < 30) {
        cityIds[loopIndex2][innerIndex] = UNAVAILABLE;
        ++innerIndex;
      }
      cityCounts[loopIndex2] = 0;
      destroyedShown[loopIndex2] = false;
      ++loopIndex2;
    }
    loopIndex2 = 0;
    while (loopIndex2 < 30) {
      if (cities[loopIndex2].alive) {
        // This builds each owner's compact list of active city indices, and cityCounts is its
        // next free position.
        cityIds[cities[loopIndex2].owner][cityCounts[cities[loopIndex2].owner]] = loopIndex2;
        ++cityCounts[cities[loopIndex2].owner];
      }
      // This is -1 so that queueCityNotice's pre-increment puts the first item in slot 0.
      eventCounts[loopIndex2] = -1;
      innerIndex = 0;
      while (innerIndex < 10) {
        eventQueue[loopIndex2][innerIndex] = UNAVAILABLE;
        ++innerIndex;
      }
      ++loopIndex2;
    }
    if (loadChoice == 1) {
      activeLanes = 0;
      loopIndex2 = 0;
      while (loopIndex2 < 5) {
        if (sides[loopIndex2].alive) {
          ++activeLanes;
        }
        ++loopIndex2;
      }
      // The 150-slot enemy pool is split evenly over the living sides, so 3 alive sides get 50
      // each. activeLanes is static and is recounted only when loadChoice is 1. Otherwise the value
      // from an earlier round is used, here and in the city split below.
      laneSize = 150 / activeLanes;
      loopIndex2 = 0;
      while (loopIndex2 < 150) {
        if (mapUnits[loopIndex2].alive) {
          addToLane(loopIndex2);
        }
        ++loopIndex2;
      }
    }

    checkSides();
    // wonderAvailable[t] stays true only while none of the first sideCount sides owns wonder t.
    for (loopIndex2 = 0; loopIndex2 < 14; ++loopIndex2) {
      wonderAvailable[loopIndex2] = true;
      for (innerIndex = 0; innerIndex < sideCount; ++innerIndex) {
        if (sides[innerIndex].ownsWonder[loopIndex2]) {
          wonderAvailable[loopIndex2] = false;
          break;
        }
      }
    }

    loopIndex2 = 0;
    while (loopIndex2 < sideCount) {
      unitCounts2[loopIndex2] = 0;
      // advanceCounts[side] is zeroed before the unlock loop, and then indexes researchOrder row side - 1.
      // Side 0 has no row.
      advanceCounts[loopIndex2] = 0;
      for (innerIndex = 0; innerIndex < 42; ++innerIndex) {
        if (isUnlocked(loopIndex2, innerIndex, false)) {
          countNewAdvance(loopIndex2);
        }
      }

      if (loopIndex2 > 0) {
        researchGoals[loopIndex2] = researchOrder[loopIndex2 - 1][advanceCounts[loopIndex2]];
      }
      buildUnitOptions(loopIndex2);
      buildImprovementOptions(loopIndex2, -1);
      ++loopIndex2;
    }

    taxTotal = 0;
    upkeepTotal = 0;
    loopIndex2 = 0;
    while (loopIndex2 < cityCounts[0]) {
      recalcCityMood(cityIds[0][loopIndex2]);
      taxTotal += tax;
      innerIndex = 0;
      while (innerIndex < 13) {
        if (cities[cityIds[0][loopIndex2]].improvements[innerIndex]) {
          upkeepTotal += improvementData[innerIndex][2];
        }
        ++innerIndex;
      }
      ++loopIndex2;
    }
    lastTile = 0;
    tempX = 100;
    loopIndex2 = 0;
    while (loopIndex2 < cityCounts[0]) {
      lastTile += triangular(cities[cityIds[0][loopIndex2]].size);
      ++loopIndex2;
    }
    populationTier = 0;
    // Tier thresholds grow by 100 + 250 * tier, giving 100, 450, 1050 and 1900. A total of 500
    // passes 100 and 450, so populationTier is 2. A total exactly equal to a threshold does not
    // advance.
    while (lastTile > tempX) {
      ++populationTier;
      tempX += 100 + 250 * populationTier;
    }

    // Cities are shared the same way: 30 cities over 3 living sides gives 10.
    maxCities = 30 / activeLanes;

    // Side 0's start is startPlan row 0, columns 2 and 3.
    if (loadChoice == 0) {
      cursorX = startPlan[0][2];
      cursorY = startPlan[0][3];
      centerView(cursorX, cursorY);

      revealAround(unitStats[mapUnits[0].type][4], mapUnits[0].x, mapUnits[0].y);

      selectionKind = SELECT_UNIT;
      selectedIndex = 0;
    }

    updateSelection(true);
  }

    public void updateSelection(boolean q_tFlag) {
    selectedIndex = UNAVAILABLE;
    if (laneFill[0] > 0) {
      selectionKind = SELECT_UNIT;
    }

    selectedIndex = findNextUnit(laneSlots[0], q_tFlag);

    // Setting selectionKind to SELECT_NONE keeps the branch below from indexing mapUnits with -127.
    if (selectedIndex == UNAVAILABLE) {
      selectionKind = SELECT_NONE;
    }

    if (selectionKind == SELECT_UNIT) {
      centerView(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
      return;
    }

    // With nothing selected, the view falls back to side 0's first city, or to mapUnits[laneSlots[0]]
    // if side 0 has no cities.
    if (allUnitsMoved) {
      if (cityCounts[0] > 0) {
        centerView(cities[cityIds[0][0]].x, cities[cityIds[0][0]].y);
        return;
      }
      centerView(mapUnits[laneSlots[0]].x, mapUnits[laneSlots[0]].y);
    }
  }

    public void loadSmallImages() {
    this.splashImageA = this.loadImage("sz", 0);
    this.splashImageB = this.loadImage("sz", 1);
    this.splashImageC = this.loadImage("sz", 2);
    this.backgroundImage = this.loadImage("sz", 3);
    this.settingsPicture = this.loadImage("qq", 3);
    this.arrowImage = this.loadImage("qq", 0);
    this.frameTile = this.loadImage("qq", 2);
  }

    public void loadImageSet(int i_imgId) {
    switch (i_imgId) {
      case 0:
        this.splashImageA = null;
        this.splashImageB = null;
        this.splashImageC = null;
        this.sideFlags = null;
        this.actionIcons = null;
        this.unitIcons = null;
        this.digitImage = null;
        this.terrainTiles = null;
        this.yieldIcons = null;
        this.frameParts = null;
        this.menuPictures = null;
        this.imgHelp = null;
        this.buttonAltImage = null;
        this.mapOverlays = null;
        this.cityTabIcons = null;
        // Every frame reference is dropped before collection is requested, so the old images can
        // be freed before the next one loads.
        System.gc();
        this.cityTabIcons = this.loadImage(this.imageKeys[1], 8);
        return;
      case 1:
        // Cases 1 and 5 to 12 take the file key from imageKeys at the same index. Reordering that
        // array changes which set each case loads.
        this.mapOverlays = this.loadImage(this.imageKeys[i_imgId], 4);
        return;
      case 2:
        this.buttonAltImage = this.loadImage(this.imageKeys[1], 9);
        return;
      case 3:
        this.imgHelp = this.loadImage(this.imageKeys[1], 10);
        return;
      case 4:
        ++this.animTick;
        return;
      case 5:
        this.menuPictures = this.loadImage(this.imageKeys[i_imgId], 1);
        return;
      case 6:
        this.frameParts = this.loadImage(this.imageKeys[i_imgId], 0);
        return;
      case 7:
        this.yieldIcons = this.loadImage(this.imageKeys[i_imgId], 5);
        return;
      case 8:
        this.terrainTiles = this.loadImage(this.imageKeys[i_imgId], 1);
        return;
      case 9:
        this.digitImage = this.loadImage(this.imageKeys[i_imgId], 3);
        return;
      case 10:
        this.unitIcons = this.loadImage(this.imageKeys[i_imgId], 7);
        return;
      case 11:
        this.actionIcons = this.loadImage(this.imageKeys[i_imgId], 2);
        return;
      case 12:
        this.sideFlags = this.loadImage(this.imageKeys[i_imgId], 6);
        return;
      case 13:
        this.attackFrames = new Image[2];
        scanIndex = 0;
        while (scanIndex < 2) {
          this.attackFrames[scanIndex] = this.loadImage("bk", 0 + scanIndex);
          ++scanIndex;
        }
        break;
      case 14:
        this.boxOrnaments = new Image[3];
        scanIndex = 0;
        while (scanIndex < 3) {
          this.boxOrnaments[scanIndex] = this.loadImage("bk", 2 + scanIndex);
          ++scanIndex;
        }
        break;
      case 15:
        this.headerIcons = new Image[5];
        scanIndex = 0;
        while (scanIndex < 5) {
          this.headerIcons[scanIndex] = this.loadImage("bk", 5 + scanIndex);
          ++scanIndex;
        }
        break;
      case 16:
        rowHeight = 2 + Math.max(7, rowGap);
        // This reads headerIcons[0], so case 15 must have run first. rowHeight is at least 9; with
        // rowGap 12 it is 14.
        headerHeight = Math.max(this.headerIcons[0].getHeight(), rowGap);
        ++this.animTick;
        break;
      default:
        break;
    }
  }

    public void drawText(Graphics g_screen, String s_text, int x, int y, int i_anchor) {
    g_screen.setColor(this.textColor);
    // HCENTER | VCENTER makes y the vertical centre: the text is drawn with TOP | HCENTER,
    // half a line higher.
    if (i_anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
      g_screen.drawString(s_text, x, y - rowGap / 2, Graphics.TOP | Graphics.HCENTER);
    } else {
      g_screen.drawString(s_text, x, y, i_anchor);
    }
  }

    public void loadMapData() {
    byte[] buffer = new byte[1200];
    try {
      InputStream stream = this.getClass().getResourceAsStream("/" + this.resourceNames[this.mapChoice] + ".dat");
      // Any exception here is swallowed and the buffer stays zero-filled. mapWidth and mapHeight
      // then become 0, and the tile loops do nothing.
      stream.read(buffer);
      stream.close();
    } catch (Exception e) {
    }

    // Read the map size and the tile data
    this.mapWidth = buffer[0];
    this.mapHeight = buffer[1];

    for (loopIndex2 = 0; loopIndex2 < this.mapWidth; ++loopIndex2) {
      for (innerIndex = 0; innerIndex < this.mapHeight; ++innerIndex) {
        // Tiles start at byte 6 and are stored row by row, at index col + row * mapWidth. Each raw
        // byte is mapped through terrainCodes. Bytes 2 to 5 are not read here.
        this.terrainMap[loopIndex2][innerIndex] = this.terrainCodes[buffer[6 + loopIndex2 + innerIndex * this.mapWidth]];
      }
    }

    // Waypoint data
    for (loopIndex2 = 0; loopIndex2 < 8; ++loopIndex2) {
      for (innerIndex = 0; innerIndex < 3; ++innerIndex) {
        // Eight 3-byte records follow the tiles. A 10 x 8 map has its tiles at bytes 6..85 and
        // these records at 86..109.
        this.waypoints[loopIndex2][innerIndex] = buffer[6 + this.mapWidth * this.mapHeight + loopIndex2 * 3 + innerIndex];
      }
    }

    this.buildPathTable((short) 8);
  }

    public void resetSidesAndYear() {
    this.year = -4000;

    loopIndex2 = 0;
    while (loopIndex2 < 5) {
      this.gold[loopIndex2] = this.difficultyData[difficulty][1];
      ++loopIndex2;
    }
    this.createSides();
  }

    public void createSides() {
    loopIndex2 = 0;
    while (loopIndex2 < 5) {
      this.sides[loopIndex2] = new Side(this);
      this.sides[loopIndex2].color = (byte) loopIndex2;
      this.sides[loopIndex2].government = 1;
      this.sides[loopIndex2].nextGovernment = UNAVAILABLE;
      this.sides[loopIndex2].citiesFounded = 0;
      this.sides[loopIndex2].alive = true;
      this.sides[loopIndex2].capitalX = UNAVAILABLE;
      this.sides[loopIndex2].capitalY = UNAVAILABLE;
      this.sides[loopIndex2].heroCount = 0;
      this.sides[loopIndex2].luxuryRate = 0;
      this.sides[loopIndex2].taxRate = 5;
      this.sides[loopIndex2].scienceRate = 5;
      this.sides[loopIndex2].anarchyTurns = 0;
      this.sides[loopIndex2].ownsWonder = new boolean[14];
      this.sides[loopIndex2].wonderCity = new short[14];
      innerIndex = 0;
      while (innerIndex < 14) {
        this.sides[loopIndex2].ownsWonder[innerIndex] = false;
        this.sides[loopIndex2].wonderCity[innerIndex] = UNAVAILABLE;
        ++innerIndex;
      }
      ++loopIndex2;
    }
  }

    public void clearCellGrid() {
    loopIndex2 = 0;
    while (loopIndex2 < this.mapWidth) {
      innerIndex = 0;
      while (innerIndex < this.mapHeight) {
        this.cellFlags[loopIndex2][innerIndex] = 0;
        // -128 means no owner. getCellValue also returns -128 for rows off the map.
        this.cityMap[loopIndex2][innerIndex] = -128;
        ++innerIndex;
      }
      ++loopIndex2;
    }
  }

    public void scatterBonusCells() {
    tempValue = 0;
    // Random cells are drawn until 20 new flag-2048 cells are placed. Cells with tile cost 16 or
    // 3, cells with flag 64 and cells already flagged are skipped. The map needs at least 20
    // eligible cells, or this loop never ends.
    while (tempValue < 20) {
      tempX = this.randomInt(this.mapWidth);
      tempY = this.randomInt(this.mapHeight);
      lastTile = this.terrainAt(tempX, tempY);
      if (lastTile != 16 && lastTile != 3) {
        if (this.hasCellFlag(64, tempX, tempY)) {
        } else {
          if (this.hasCellFlag(2048, tempX, tempY)) {
          } else {
            this.setCellFlag(2048, tempX, tempY);
            ++tempValue;
          }
        }
      }
    }
  }

    public int wrapColumn(int column) {
    // Columns wrap horizontally: with width 40, -1 maps to 39 and 40 maps to 0. This holds only
    // for -mapWidth <= column < 2 * mapWidth. Rows never wrap, and the cell helpers below ignore
    // rows outside the map.
    return (column + this.mapWidth) % this.mapWidth;
  }

    public void setCellFlag(int flags, int col, int row) {
    col = this.wrapColumn(col);
    if (row < 0 || row >= this.mapHeight) {
    } else {
      this.cellFlags[col][row] |= flags;
    }
  }

    public boolean hasCellFlag(int flags, int col, int row) {
    col = this.wrapColumn(col);
    if (row < 0 || row >= this.mapHeight) {
      return false;
    } else {
      // This is true if any one of the given bits is set, not only if all of them are.
      if ((this.cellFlags[col][row] & flags) != 0) {
        return true;
      }

      return false;
    }
  }

    public void clearCellFlag(int flags, int col, int row) {
    col = this.wrapColumn(col);
    if (row < 0 || row >= this.mapHeight) {
    } else {
      this.cellFlags[col][row] &= ~flags;
    }
  }

    public void buildStartPlan() {
    tempValue = 0;
    startPlan = new short[this.sideCount][4];

    loopIndex2 = 0;
    while (loopIndex2 < this.sideCount) {
      // -128 in column 0 marks a side that has no start yet. The table's column 0 values are all
      // 9, so the two cannot clash.
      startPlan[loopIndex2][0] = -128;
      ++loopIndex2;
    }
    // Random sides are drawn until an unassigned one turns up. The k-th start row of this map,
    // startCells[mapChoice * 5 + k], therefore goes to a random side. sideCount must be at most
    // 5, the number of rows per map.
    while (tempValue < this.sideCount) {
      lastTile = randomInt(this.sideCount);
      if (startPlan[this.lastTile][0] == -128) {
        loopIndex2 = 0;
        while (loopIndex2 < 4) {
          startPlan[this.lastTile][loopIndex2] = this.startCells[this.mapChoice * 5 + tempValue][loopIndex2];
          ++loopIndex2;
        }
        ++tempValue;
      }
    }
  }

    public void initMapUnits() {
    this.initLanes();

    loopIndex2 = 0;
    while (loopIndex2 < 150) {
      this.mapUnits[loopIndex2] = new Enemy(this);
      ++loopIndex2;
    }
    this.buildStartPlan();

    loopIndex2 = 0;
    while (loopIndex2 < this.sideCount) {
      this.lastTile = this.spawnMapUnit((byte) this.startPlan[loopIndex2][0], (byte) loopIndex2, this.startPlan[loopIndex2][2], this.startPlan[loopIndex2][3]);
      this.mapUnits[this.lastTile].targetX = this.startPlan[loopIndex2][2];
      this.mapUnits[this.lastTile].targetY = this.startPlan[loopIndex2][3];
      this.mapUnits[this.lastTile].aiOrder = 0;
      // Each side starts with one founder at its start cell, and the founder's target is that same
      // cell.
      this.mapUnits[this.lastTile].startingUnit = true;
      ++loopIndex2;
    }
  }

    public void removeMapUnit(int unit) {
    this.removeFromLane(unit);
    this.mapUnits[unit].alive = false;
    this.mapUnits[unit].canAct = false;
    this.mapUnits[unit].movePoints = 0;
    this.mapUnits[unit].canAct = false;
    // Losing one of side 0's units clears selectionKind.
    if (this.mapUnits[unit].owner == 0) {
      selectionKind = SELECT_NONE;
    }
    // checkSides reruns once both counts for this side reach zero.
    if (laneFill[this.mapUnits[unit].owner] == 0 && this.cityCounts[this.mapUnits[unit].owner] == 0) {
      this.checkSides();
    }
    int remaining;
    // The count is taken after the unit is marked dead. So 0 means the cell is now empty (drop
    // flag 64), and 1 means it no longer holds several units (drop flag 128). This matches how
    // spawnMapUnit sets the two flags.
    if ((remaining = collectUnitsAt(this.mapUnits[unit].x, this.mapUnits[unit].y)) == 0) {
      this.clearCellFlag(64, this.mapUnits[unit].x, this.mapUnits[unit].y);
    }
    if (remaining == 1) {
      this.clearCellFlag(128, this.mapUnits[unit].x, this.mapUnits[unit].y);
    }
    int homeCity;
    int slot;
    if ((homeCity = this.findHomeCity(unit)) != -128
            && (slot = this.findUnitSlot(homeCity, unit)) != -128) {
      // The slot is left as a hole marked UNAVAILABLE in both arrays, and other units keep their
      // positions.
      cities[homeCity].supportedUnits[slot] = UNAVAILABLE;
      cities[homeCity].garrison[slot] = UNAVAILABLE;
    }
  }

    public void removeCity(int city) {
    lastTile = -1;
    short owner = cities[city].owner;
    for (int slot = 0; slot < 30; ++slot) {
      if (cityIds[owner][slot] == city) {
        lastTile = slot;
        cityIds[owner][slot] = UNAVAILABLE;
        break;
      }
    }
    if (lastTile >= 0) {
      // Later entries shift left so the owner's list stays contiguous, with UNAVAILABLE after the
      // last city. cityCounts tracks the list's length.
      for (int next = lastTile; next < 30 && cityIds[owner][next + 1] != UNAVAILABLE; ++next) {
        cityIds[owner][next] = cityIds[owner][next + 1];
        cityIds[owner][next + 1] = UNAVAILABLE;
      }
      --cityCounts[owner];
    }
    this.clearCellFlag(32, cities[city].x, cities[city].y);
    for (int slot = 0; slot < 10; ++slot) {
      lastTile = cities[city].supportedUnits[slot];
      if (lastTile != UNAVAILABLE) {
        this.removeMapUnit(lastTile);
      }
      cities[city].supportedUnits[slot] = UNAVAILABLE;
    }
    for (int slot = 0; slot < 14; ++slot) {
      // A wonder held by this city is released and marked as unowned.
      if (sides[owner].wonderCity[slot] == city) {
        sides[owner].ownsWonder[slot] = false;
        sides[owner].wonderCity[slot] = UNAVAILABLE;
      }
    }
    if (sides[owner].capitalX == cities[city].x &&
            sides[owner].capitalY == cities[city].y) {
      this.removeImprovement(city, 0xA);
    }
    // Reset comes last because the steps above still read this city's position, supported units and
    // index.
    this.resetCity(city);
    if (laneFill[owner] == 0 && cityCounts[owner] == 0) {
      this.checkSides();
    }
  }

    public int spawnMapUnit(byte unitType, byte side, short col, short row) {
    int unit;

    // Find a free slot
    unit = 0;
    // The first free slot wins. With all 150 alive, the call returns UNAVAILABLE and changes
    // nothing.
    while (unit < 150 && mapUnits[unit].alive) {
      ++unit;
    }
    if (unit == 150) {
      unit = UNAVAILABLE;
    }

    if (unit != UNAVAILABLE) {
      mapUnits[unit].type = unitType;
      mapUnits[unit].owner = side;
      mapUnits[unit].x = col;
      mapUnits[unit].y = row;

      // Flag 64 marks a cell holding a unit, and a second unit on it adds flag 128.
      if (hasCellFlag(64, col, row)) {
        setCellFlag(128, col, row);
      } else {
        setCellFlag(64, col, row);
      }

      mapUnits[unit].visible = true;
      mapUnits[unit].alive = true;
      mapUnits[unit].state = 0;
      mapUnits[unit].canAct = true;
      mapUnits[unit].movePoints = unitStats[unitType][2];
      // Move points are three times the type's stat 2: moves, in thirds.
      mapUnits[unit].movePoints *= 3;
      mapUnits[unit].taskTurns = 0;
      mapUnits[unit].targetX = -128;
      mapUnits[unit].targetY = -128;
      mapUnits[unit].aiOrder = -128;

      if (side == 0) {
        revealAround(1, col, row);
      }
      addToLane(unit);
      allUnitsMoved = false;
    }

    return unit;
  }

    public void clearTileUnits() {
    for (int v3 = 0; v3 < 10; ++v3) {
      this.tileUnits[v3] = -127;
    }
  }

    public void createCities() {
    loopIndex2 = 0;
    while (loopIndex2 < 30) {
      this.cities[loopIndex2] = new Unit(this);
      this.resetCity(loopIndex2);
      ++loopIndex2;
    }
  }

    public void resetCity(int city) {
    this.cities[city].x = 0;
    this.cities[city].y = 0;
    this.cities[city].alive = false;
    this.cities[city].foodStored = 0;
    this.cities[city].productionKind = 0;
    this.cities[city].size = 0;
    this.cities[city].productionItem = 0;
    this.cities[city].shieldsStored = 0;
    this.cities[city].food = 0;
    this.cities[city].shields = 0;
    this.cities[city].trade = 0;
    this.cities[city].entertainers = 0;
    this.cities[city].siteRating = 0;
    this.cities[city].taxCollectors = 0;
    this.cities[city].workedTiles = 0;
    this.cities[city].scientists = 0;
    this.cities[city].state = 6;
    this.cities[city].improvements = new boolean[13];
    this.cities[city].supportedUnits = new short[10];
    this.cities[city].garrison = new short[10];
    this.cities[city].lostWonder = -128;
    this.cities[city].celebrating = false;

    innerIndex = 0;
    while (innerIndex < 13) {
      this.cities[city].improvements[innerIndex] = false;
      ++innerIndex;
    }
    innerIndex = 0;
    while (innerIndex < 10) {
      this.cities[city].supportedUnits[innerIndex] = UNAVAILABLE;
      this.cities[city].garrison[innerIndex] = UNAVAILABLE;
      ++innerIndex;
    }
    this.cities[city].expansionBlocked = false;
  }

    public void clearBuildOptions() {
    loopIndex2 = 0;
    while (loopIndex2 < 5) {
      innerIndex = 0;
      while (innerIndex < 10) {
        this.buildableUnits[loopIndex2][innerIndex] = -128;
        ++innerIndex;
      }
      innerIndex = 0;
      while (innerIndex < 28) {
        this.buildOptions[loopIndex2][innerIndex] = -128;
        ++innerIndex;
      }
      this.improvementOptionCounts[loopIndex2] = 0;
      this.wonderOptionCounts[loopIndex2] = 0;
      ++loopIndex2;
    }
  }

    public byte getCellValue(int i_posX, int i_posY) {
    i_posX = this.wrapColumn(i_posX);
    if (i_posY < 0 || i_posY >= this.mapHeight) {
      return -128;
    }

    return this.cityMap[i_posX][i_posY];
  }

    public void setCellValue(short value, int x, int y) {
    x = this.wrapColumn(x);
    if (y < 0 || y >= this.mapHeight) {
      return;
    }

    this.cityMap[x][y] = (byte) value;
  }

    public void recalcCityYields(int city) {
    this.cities[city].food = 0;
    this.cities[city].shields = 0;
    this.cities[city].trade = 0;
    for (int dx = 0; dx < 5; ++dx) {
      for (int dy = 0; dy < 5; ++dy) {
        // Skip the four corners of the 5x5 area
        if ((dx == 0 || dx == 4) && (dy == 0 || dy == 4)) {
          continue;
        }

        if (this.getCellValue(this.cities[city].x - 2 + dx, this.cities[city].y - 2 + dy) != city) {
          continue;
        }

        if (!this.hasCellFlag(256, this.cities[city].x - 2 + dx, this.cities[city].y - 2 + dy)) {
          continue;
        }

        this.computeTileYield(dx + this.cities[city].x - 2, dy + this.cities[city].y - 2, city);
        this.cities[city].food += this.tileFood;
        this.cities[city].shields += this.tileShields;
        this.cities[city].trade += this.tileTrade;
      }
    }

    // Rates are in tenths. With trade 7, luxuryRate 0 and taxRate 5, luxury is 0 and
    // tax is 350 / 100 = 3. science keeps the truncated remainder, 4.
    this.luxury = this.cities[0].trade * 10 * this.sides[0].luxuryRate / 100;
    this.tax = this.cities[0].trade * 10 * this.sides[0].taxRate / 100;
    this.science = this.cities[0].trade - this.luxury - this.tax;
  }

    public String formatPlaceholder(String i_originalText, String i_value) {
    this.resourceName = null;
    // The first %...% pair and its contents are replaced by i_value, so "Gold %n% left" with "50"
    // gives "Gold 50 left". With a null value only the two % signs are removed, giving "Gold n
    // left". The text must contain a %, and the null case also needs a closing one, or substring
    // throws.
    int percentIndex = i_originalText.indexOf("%");
    if (i_value == null) {
      if (percentIndex == 0) {
        int closingIndex = i_originalText.indexOf("%", percentIndex + 1);
        this.resourceName = new StringBuffer().append(i_originalText.substring(percentIndex + 1, closingIndex)).append(i_originalText.substring(closingIndex + 1)).toString();
      } else {
        StringBuffer prefix = new StringBuffer().append(i_originalText.substring(0, percentIndex));
        int closingIndex = i_originalText.indexOf("%", percentIndex + 1);
        this.resourceName = prefix.append(i_originalText.substring(percentIndex + 1, closingIndex)).append(i_originalText.substring(closingIndex + 1)).toString();
      }
      return this.resourceName;
    }

    if (percentIndex == 0) {
      this.resourceName = new StringBuffer().append(i_value).append(i_originalText.substring(i_originalText.indexOf("%", percentIndex + 1) + 1)).toString();
    } else {
      this.resourceName = i_originalText.substring(0, percentIndex);
      this.resourceName = new StringBuffer().append(this.resourceName).append(i_value).append(i_originalText.substring(i_originalText.indexOf("%", percentIndex + 1) + 1)).toString();
    }
    return this.resourceName;
  }

    public void showMessage(int i_value) {
    this.textLines = this.wrapText(new StringBuffer().append(this.message).append(" &").toString(), true, 136);
    this.wrappedText = this.message;
    this.message = null;
    if (this.confirmDialog) {
      this.confirmPending = true;
    }
    if (i_value != -1) {
      // -1 leaves the screen unchanged; other values select screen 33 + i_value.
      setScreen(33 + i_value);
    }
  }

    public void queueCityNotice(int i_queueNumber, int i_item) {
    // A negative queue number is ignored entirely.
    if (i_queueNumber < 0) {
      return;
    }

    this.eventCursor = 0;
    // The score is counted before the bound check. So eventCounts keeps growing past 9 while items
    // after the tenth are dropped, and eventCursor is reset even then.
    ++this.eventCounts[i_queueNumber];
    if (this.eventCounts[i_queueNumber] >= 10) {
      return;
    }

    this.eventQueue[i_queueNumber][this.eventCounts[i_queueNumber]] = i_item;
  }

    public void showCityNotice(int city) {
        int task  = eventCounts[city];
        String cityName = cityNames[cities[city].nameGroup][cities[city].nameIndex];
        if (cities[city].nameSuffix > 0)
            cityName = cityName + (cities[city].nameSuffix + 1) ;
        // Tasks run only while wrappedText is null. paint clears it on every screen except 26 and
        // 33 to 39, which lets the next task through.
        if (wrappedText == null) {
            // Skip this city if it has no pending notice.
            if (task < 0) {
                // -1 marks the city as finished. The eventCursor step is the only place in this
                // method that moves dispatch to the next city.
                eventCounts[city] = -1;
                eventCursor++;
                return;
            }
            this.dispatching = true;
            this.confirmDialog = false;
            // Map the current screen to the dialog type
            if (currentScreen != 34 && currentScreen != 33 && currentScreen != 35) {
                this.noticeReturnScreen = currentScreen;
            }
            this.textLines = 0;
            if (eventQueue[city][task] < 50) {
                // Codes below 50
                switch (eventQueue[city][task]) {
                    case 1:
                        this.message = formatPlaceholder(notices[11], cityName);
                        this.confirmDialog = true;
                        break;
                    case 3:
                        this.message = notices[12];
                        this.confirmDialog = true;
                        break;
                    case 4:
                        this.message = formatPlaceholder(notices[13], cityName);
                        this.confirmDialog = true;
                        break;
                    case 5:
                        this.message = formatPlaceholder(notices[14], null);
                        this.message = formatPlaceholder(this.message, null);
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        // Codes 6 to 10 select wonderObsolescence rows 0 to 4. Column 1 gives the
                        // building name and column 0 the item name.
                        this.message = formatPlaceholder(notices[14], advanceNames[(wonderObsolescence[(eventQueue[city][task] - 6)][1])]);
                        this.message = formatPlaceholder(this.message, wonderNames[(wonderObsolescence[(eventQueue[city][task] - 6)][0])]);
                        break;
                    case 11:
                        this.message = notices[28];
                        this.confirmDialog = true;
                        break;
                    case 18:
                        this.message = formatPlaceholder(notices[30], cityName);
                        break;
                    case 19:
                        this.message = formatPlaceholder(notices[24], wonderNames[cities[city].lostWonder]);
                        this.message = formatPlaceholder(this.message, cityName);
                        this.confirmDialog = true;
                        // Cleared only after the item name has been read into the message.
                        cities[city].lostWonder = -128;
                        break;
                    case 20:
                        this.message = notices[26];
                        break;
                    case 21:
                        this.message = formatPlaceholder(notices[27], improvementNames[lastPos]);
                        this.message = formatPlaceholder(this.message, cityName);
                        break;
                }
                // The code range picks the title: showMessage(1) below 50, showMessage(0) for 50 to
                // 99, showMessage(2) from 100. Messages flagged confirmDialog add 3 to textLines.
                showMessage(1);
                if (this.confirmDialog) {
                    this.textLines += 3;
                }
            } else if (eventQueue[city][task] < 100) {
                // Codes from 50 to 99
                switch (eventQueue[city][task]) {
                    case 50:
                        if (cities[city].productionKind == 0) {
                            this.message = unitNames[cities[city].productionItem];
                        } else if (cities[city].productionKind == 1) {
                            this.message = improvementNames[cities[city].productionItem];
                        } else if (cities[city].productionKind == 2) {
                            this.message = wonderNames[cities[city].productionItem];
                        }
                        // The name is read first. Types 1 and 2 are then reset to type 2 with
                        // index -127; type 0 references are kept.
                        if (cities[city].productionKind != 0) {
                            cities[city].productionKind = 2;
                            cities[city].productionItem = -127;
                        }
                        this.message = formatPlaceholder(notices[0], this.message);
                        this.confirmDialog = true;
                        break;
                    case 51:
                        this.message = notices[1];
                        break;
                    case 69:
                        this.message = formatPlaceholder(notices[8], cityName);
                        break;
                }
                showMessage(0);
                if (this.confirmDialog) {
                    this.textLines += 3;
                }
            } else {
                // Codes from 100 up
                switch (eventQueue[city][task]) {
                    case 107:
                        // Picks the first of the 14 slots whose second value is positive. That
                        // value must be read for the message before the slot is reset to -127.
                        for (this.loopIndex2 = 0; this.loopIndex2 < 14; this.loopIndex2++) {
                            if (this.wonderSlots[this.loopIndex2][1] > 0) {
                                break;
                            }
                        }
                        this.message = formatPlaceholder(notices[38], sideNames[(sides[(this.wonderSlots[this.loopIndex2][1])].color)]);
                        this.message = formatPlaceholder(this.message, wonderNames[this.loopIndex2]);
                        this.wonderSlots[this.loopIndex2][0] = 1;
                        this.wonderSlots[this.loopIndex2][1] = -127;
                        break;
                    case 104:
                        this.innerIndex = 0;
                        for (this.loopIndex2 = 0; this.loopIndex2 < this.populationTier; this.loopIndex2++) {
                            // Adds the terms 100, 350, 600, 850, ... of an arithmetic progression
                            this.innerIndex += 100 + (this.loopIndex2 * 250);
                        }
                        // Integer division, so the sum is shown in hundreds, rounded down:
                        // populationTier 3 gives 100 + 350 + 600 = 1050, shown as 10. A populationTier of 0
                        // or less shows 0.
                        this.innerIndex /= 100;
                        this.message = formatPlaceholder(notices[35], sideNames[(sides[0].color)]);
                        this.message = formatPlaceholder(this.message, (new StringBuffer()).append("").append(this.innerIndex)
                                .toString());
                        break;
                    case 105:
                        for (this.loopIndex2 = 0; this.loopIndex2 < this.sideCount; this.loopIndex2++) {
                            // Only the first side with a set flag is reported and cleared, one per
                            // call.
                            if (this.destroyedShown[this.loopIndex2]) {
                                this.destroyedShown[this.loopIndex2] = false;
                                break;
                            }
                        }
                        this.message = formatPlaceholder(notices[36], sideNames[(sides[this.loopIndex2].color)]);
                        break;
                    case 106:
                        // Consumes one pending event per call. It scans the 43 entries for one
                        // that side 0 has not unlocked but at least two other sides have. The
                        // first such entry is claimed for side 0, its lists are rebuilt and focus
                        // moves to it. tempValue is only a counter here. If no entry qualifies, the
                        // message names the previous focusIndex.
                        if (this.pendingAdvances > 0) {
                            for (this.loopIndex2 = 0; this.loopIndex2 < 43; this.loopIndex2++) {
                                this.tempValue = 0;
                                if (!isUnlocked(0, this.loopIndex2, false)) {
                                    for (this.innerIndex = 0; this.innerIndex < this.sideCount; this.innerIndex++) {
                                        if (this.innerIndex != 0 && isUnlocked(this.innerIndex, this.loopIndex2, false)) {
                                            this.tempValue++;
                                            if (this.tempValue > 1) {
                                                this.advancesKnown[0][this.loopIndex2] = true;
                                                this.advancesOffered[0][this.loopIndex2] = false;
                                                buildUnitOptions(0);
                                                buildImprovementOptions(0, -1);
                                                this.focusIndex = this.loopIndex2;
                                                break;
                                            }
                                        }
                                    }
                                    if (this.tempValue == 2) {
                                        break;
                                    }
                                }
                            }
                            this.pendingAdvances--;
                        }
                        this.message = formatPlaceholder(notices[37], advanceNames[(this.focusIndex)]);
                        break;
                    case 100:
                        this.message = formatPlaceholder(notices[33], advanceNames[(this.focusIndex)]);
                        // Overrides the noticeReturnScreen chosen above.
                        this.noticeReturnScreen = 26;
                        break;
                    case 102:
                        this.message = formatPlaceholder(notices[34], messages[(97)]);
                        this.message = formatPlaceholder(this.message, cityName);
                        break;
                    case 103:
                        this.message = formatPlaceholder(notices[34], messages[(98)]);
                        this.message = formatPlaceholder(this.message, cityName);
                        break;
                }
                showMessage(2);
            }
            // Mark the task as handled.
            eventQueue[city][task] = UNAVAILABLE;
        }
    }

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
                        if (selectionKind == SELECT_UNIT && this.actionMenuOpen) {
                            this.gameThread.sleep(100L);
                        } else {
                            this.gameThread.sleep(10L);
                        }
                    } catch (Exception ignore) {
                        // intentionally ignored
                    }
                    if (this.currentScreen == 5) {
                        // Loading progress screen
                        this.animTick++;
                        this.repaint();
                        try {
                            this.gameThread.sleep(20L);
                        } catch (Exception ignore) {
                            // intentionally ignored
                        }
                        // After 24 passes the progress screen hands over to screen 6, and on to 7
                        // if resumed was set. resumed is cleared either way.
                        if (this.animTick >= 24) {
                            setScreen(6);
                            if (this.resumed) {
                                this.resumed = false;
                                setScreen(7);
                            }
                            this.resumed = false;
                        }
                        // Hold here while hidden so the next screen is not entered unseen.
                        while (this.hidden) {
                            try {
                                this.gameThread.sleep(500L);
                            } catch (Exception ignore) {
                                // intentionally ignored
                            }
                        }
                    } else if (this.currentScreen == 41) {
                        // Second loading progress screen
                        if (this.animTick >= 24) {
                            // Leaving the second loading screen: either into play (14, then 31
                            // with menuState 7 if resumed), or back to main menu 9 with the idle
                            // counter cleared.
                            if (this.hasSavedGame && loadChoice == 1) {
                                setScreen(14);
                                if (this.resumed) {
                                    this.menuCursor = 0;
                                    this.menuState = 7;
                                    setScreen(31);
                                    this.resumed = false;
                                }
                            } else {
                                this.elapsedMillis = 0L;
                                setScreen(9);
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
                        if (this.currentScreen >= 2 && this.currentScreen <= 4) {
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
                                setScreen(++this.currentScreen);
                                this.lastTick = System.currentTimeMillis();
                            }
                        }
                        // Dispatches side 0's units on screen 14, one per pass, and waits while a
                        // confirmation or message is in progress. eventCursor = 30 is the
                        // finished marker.
                        if (this.currentScreen == 14 && this.eventCursor < 30 && !this.confirmed && !this.dispatching) {
                            while (this.cityIds[0][(this.eventCursor)] == UNAVAILABLE) {
                                if (this.eventCursor >= this.cityCounts[0]) {
                                    this.eventCursor = 30;
                                    updateSelection(true);
                                    break;
                                }
                            }
                            if (this.eventCursor < this.cityCounts[0]) {
                                try {
                                    this.gameThread.sleep(20L);
                                } catch (Exception ignore) {
                                    // intentionally ignored
                                }
                                showCityNotice(this.cityIds[0][(this.eventCursor)]);
                            }
                        }
                        try {
                            this.gameThread.sleep(40L);
                        } catch (Exception ignore) {
                            // intentionally ignored
                        }
                        // A pending key is handled once per pass, then reset to the sentinel.
                        // mappedKey is not consulted here.
                        if (this.keyCode != -2000) {
                            processInput();
                            this.keyCode = -2000;

                        }
                        try {
                            // Exceptions from the screen logic are dropped so the loop keeps
                            // running.
                            switch (this.currentScreen) {
                                case 14:
                                    if (selectionKind == SELECT_UNIT) {
                                        if (!this.stepping) {
                                            // Acts only when the selected enemy is in state 6,
                                            // enabled, able to move, has moves left and is not yet
                                            // at its target.
                                            if (mapUnits[(this.selectedIndex)].state == 6 && this.mapUnits[this.selectedIndex].alive && this.mapUnits[this.selectedIndex].canAct && this.mapUnits[this.selectedIndex].movePoints > 0 && (this.mapUnits[this.selectedIndex].x != this.mapUnits[this.selectedIndex].targetX || this.mapUnits[this.selectedIndex].y != this.mapUnits[this.selectedIndex].targetY)) {
                                                moveUnitTo(this.selectedIndex, this.mapUnits[this.selectedIndex].targetX, this.mapUnits[this.selectedIndex].targetY);
                                                this.stepDone = false;
                                            }
                                        } else if (this.moveTrail[2][0] == 0 && this.moveTrail[2][1] == 0) {
                                            // Once the action is done, the turn advances only when
                                            // both entries of moveTrail[2] are zero.
                                            moveSelected();
                                        }
                                    }
                                    // Screen 14 repaints on every pass.
                                    this.dirty = true;
                                    break;
                                case 27:
                                    // Stats are recalculated before the unit list is rebuilt and
                                    // the view scrolled. Then menu screen 25 opens with its cursor
                                    // reset.
                                    recalcCityYields(this.selectedIndex);
                                    recalcCityMood(this.selectedIndex);
                                    buildImprovementOptions(this.cities[(this.selectedIndex)].owner, this.selectedIndex);
                                    chosenEntry = findBuildListRow(this.cities[(this.selectedIndex)].productionKind, this.cities[(this.selectedIndex)].productionItem);
                                    centerView(this.cities[(this.selectedIndex)].x, this.cities[(this.selectedIndex)].y);
                                    this.cursorIndex = 0;
                                    this.tileCursorX = 2;
                                    this.tileCursorY = 2;
                                    this.cityTab = 1;
                                    this.cursorRow = 0;
                                    this.textColor = 16777215;
                                    setScreen(25);
                                    this.allUnitsMoved = false;
                                    break;
                                case 29:
                                    runEndOfTurn();
                                    break;
                            }
                        } catch (Exception ignore) {
                            // intentionally ignored
                        }
                        if (this.dirty) {
                            repaint(0, 0, 176, 208);
                            if (this.stepping && this.flushRequested) {
                                // Forces the pending repaint to finish before the next pass. paint
                                // clears flushRequested after drawing the map, so this happens
                                // once per request.
                                serviceRepaints();
                            }
                            this.dirty = false;
                        }
                        frameCounter++;
                        if (this.vibrateOn) {
                            try {
                                if (this.currentScreen == 14) {
                                    this.elapsedMillis++;
                                    // elapsedMillis counts passes, not milliseconds. Each pass
                                    // sleeps at least 50 ms, so 4000 passes take at least about
                                    // 200 s before the reset with difficulty 0.
                                    if (this.elapsedMillis >= 4000L) {
                                        this.gameOver = 0;
                                        this.keepStore = false;
                                        scheduleSave(false, false);
                                        this.elapsedMillis = 0L;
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

    public void scheduleSave(boolean saveData, boolean saveOptions) {
        // ResetTask runs after 50 ms on the Timer's own background thread, not on the caller's.
        Timer timer = new Timer();
        ResetTask task = new ResetTask(this, saveData, saveOptions);
        task.timer = timer;
        timer.schedule(task, 50L);
    }

    public void drawMapView(Graphics g) {
        drawMap(g);
        drawCities(g);
        drawUnitGrid(g);
        drawTopBar(g);
    }

    public void drawSelectedName(Graphics g) {
        this.lastTile = cityAt(this.cursorX, this.cursorY);
        this.resourceName = cityNames[(this.cities[this.lastTile].nameGroup)][(this.cities[this.lastTile].nameIndex)];
        if (this.cities[this.lastTile].nameSuffix > 0)
            this.resourceName += (this.cities[this.lastTile].nameSuffix + 1);
        g.setColor(0);
        // Black band one text line plus 2 pixels high across the full width; the name is centred
        // at x 88.
        g.fillRect(0, 0, 176, this.rowGap + 2);
        this.textColor = 16777215;
        drawText(g, this.resourceName, 88, 0 + (this.rowGap + 2) / 2, Graphics.HCENTER | Graphics.VCENTER);
        // Dropped after use so the string is not kept.
        this.resourceName = null;
    }

    public void paint(Graphics g) {
        try {
            g.setFont(this.font);

            try {
                // Screens 26 and 33 to 39 skip the clear and keep the frame beneath them. Every
                // other screen clears wrappedText, which re-enables showCityNotice.
                if (this.currentScreen != 33 && this.currentScreen != 34 && this.currentScreen != 35
                        && this.currentScreen != 26 && (this.currentScreen < 36 || this.currentScreen > 39)) {
                    if (this.fontDirty) {
                        this.fontDirty = false;
                        g.setFont(this.font);
                    }
                    if (this.currentScreen == 29 && !this.unitMoveVisible) {
                        if (this.currentScreen == 31) {
                            drawMapView(g);
                        }
                    } else {
                        clearScreen(g, 0);
                    }
                    this.wrappedText = null;
                }
                // break screen skips the map layers. The plain breaks for 14, and for 29 with unitMoveVisible
                // set, fall through to draw the map and its overlays.
                screen:
                {
                    switch (this.currentScreen) {
                        case 0:
                            clearScreen(g, 16777215);
                            break screen;
                        case 2:
                        case 3:
                        case 4:
                            clearScreen(g, 16777215);
                            drawSplash(g);
                            break screen;
                        case 5:
                            drawProgressBar(g);
                            break screen;
                        case 6:
                            drawBackground(g);
                            break screen;
                        case 7:
                            drawStartMenu(g);
                            break screen;

                        case 8:
                            drawConfirm(g);
                            break screen;
                        case 9:
                            drawDifficultyMenu(g);
                            break screen;
                        case 10:
                            drawMapMenu(g);
                            break screen;
                        case 11:
                            drawSideCountMenu(g);
                            break screen;
                        case 12:
                            drawSideMenu(g);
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
                            if (this.helpPage < this.listBase) {
                                drawListPage(g);
                            } else {
                                drawTextPage(g);
                            }
                            drawPageIndicator(g);
                            break screen;

                        case 22:
                            drawAboutScreen(g);
                            break screen;

                        case 25:
                            drawCityScreen(g);
                            break screen;
                        case 26:
                            drawResearchChoices(g);
                            break screen;
                        case 27:
                            g.setColor(0);
                            g.fillRect(0, 196, 176, 12);
                            break screen;
                        case 29:
                            if (this.unitMoveVisible) {
                                break;
                            }
                            // Screen 29 without unitMoveVisible draws nothing, not even the footer.
                            return;
                        case 30:
                            drawWorldMap(g);
                            break screen;
                        case 31:
                            switch (this.menuState) {

                                case 3:
                                    drawStatsPanel(g);
                                    break;

                                case 2:
                                    drawEconomyPanel(g);
                                    break;

                                case 1:
                                case 7:
                                    drawGameMenu(g);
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
                            drawEndMessage(g);
                            break screen;

                        case 35:
                            drawTextBox(g);
                            break screen;

                        case 39:
                            drawDefeatScreen(g);
                            break screen;

                        case 41:
                            drawLoadingBar(g);
                            break screen;
                        default:
                            break screen;
                    }
                    drawMapView(g);
                    this.flushRequested = false;
                    if (this.showSelectedName) {
                        drawSelectedName(g);
                    }
                    // selectedIndex -127 means no unit is selected.
                    if (this.selectedIndex != UNAVAILABLE && this.stepping && (this.attacking || this.moveTrail[2][0] != 0 || this.moveTrail[2][1] != 0)) {
                        drawMovingUnit(g);
                    }
                    // The cursor blinks, shown on two of every four frames, unless allUnitsMoved
                    // forces it on.
                    if (!this.stepping && (this.allUnitsMoved || this.turnRunning == 0 && frameCounter % 4 < 2 && !this.panelOpen)) {
                        drawCursor(g);
                    }
                    if (selectionKind == SELECT_UNIT && this.actionMenuOpen) {
                        drawActionBar(g);
                    }
                    if (this.panelOpen) {
                        drawUnitMenu(g);
                    }
                }
                // Footer on every screen except the startup screens 0 to 5.
                if (this.currentScreen != 2 && this.currentScreen != 3 && this.currentScreen != 4
                        && this.currentScreen != 5 && this.currentScreen != 1 && this.currentScreen != 0) {
                    drawMenuBar(g);
                }
            } catch (Exception ignore) {
                // intentionally ignored
            }
        } catch (Exception ignore) {
            // intentionally ignored
        }
    }

    public void drawWorldMap(Graphics g) {
        this.tempFlag = -1;
        // Calculate tile size to fit screen
        this.tempCount = 0;
        // Two cells per 176 pixels of map width, so half the map fits across; then shrink until
        // every row fits in 195 pixels. With mapWidth 40 and mapHeight 30: 352 / 40 = 8, then 8 *
        // 30 = 240 and 7 * 30 = 210 both exceed 195, so tempValue ends at 6. mapWidth must be
        // between 1 and 352, since the start-column step divides by tempValue.
        this.tempValue = 352 / this.mapWidth;
        while (this.tempValue * this.mapHeight > 195) {
            this.tempValue -= 1;
        }
        // Centres half the map width, then shifts it 20 pixels left. For the example above: (176 -
        // 6 * 40 / 2) / 2 - 20 = 8.
        this.tempCount = (176 - (this.tempValue * this.mapWidth) / 2) / 2;
        this.tempCount -= 20;

        // Find the column offset for horizontal wrapping
        this.tempY = this.scrollX - 154 / (2 * this.tempValue);
        this.tempY = wrapColumn(this.tempY);
        if (this.tempY >= this.mapWidth) {
            this.tempY -= this.mapWidth;
        }

        // Draws mapWidth / 2 + 20 columns, restarting at column 0 after the last one, so the strip
        // runs on across the map's horizontal edge. tempFlag records the screen column of scrollX
        // and stays -1 if that column is not drawn.
        for (loopIndex2 = 0; loopIndex2 < (this.mapWidth / 2) + 20; loopIndex2++) {
            if (this.tempY >= this.mapWidth) {
                this.tempY = 0;
            }
            if (this.tempY == this.scrollX) {
                this.tempFlag = loopIndex2;
            }
            for (this.innerIndex = 0; this.innerIndex < this.mapHeight; this.innerIndex++) {
                // Draw grid tiles
                this.lastTile = terrainAt(this.tempY, this.innerIndex);
                g.setColor(4504403);
                if (!hasCellFlag(512, this.tempY, this.innerIndex)) {
                    g.setColor(0);
                } else if (hasCellFlag(32, this.tempY, this.innerIndex)) {
                    this.tempX = 0;
                    // barWidth is reused as the unit index here. Only units 0 to 29 are searched
                    // for the one standing on this cell.
                    while (this.tempX < 30 && (this.cities[this.tempX].x != this.tempY || this.cities[this.tempX].y != this.innerIndex)) {
                        this.tempX++;
                    }
                    g.setColor(this.sideColors[(this.sides[(this.cities[this.tempX].owner)].color)]);
                } else if (this.lastTile == 16 || this.lastTile == 3) {
                    g.setColor(255);
                }
                g.fillRect(0 + this.tempCount + loopIndex2 * this.tempValue, 0 + this.innerIndex * this.tempValue, this.tempValue, this.tempValue);
            }
            this.tempY++;
        }

        // Outline the area at the scroll position
        g.setColor(16777215);
        // Frames an 11 by 12 cell view at the screen column of scrollX and at row scrollY.
        g.drawRect(0 + this.tempCount + this.tempFlag * this.tempValue, 0 + this.scrollY * this.tempValue, 11 * this.tempValue, 12 * this.tempValue);
    }

    public void drawRoundedPanel(Graphics g, int x, int y, int width) {
        int h = this.rowGap;
        g.setColor(58, 2, 9);
        g.fillRoundRect(x, y, width, h, 9, 9);
        g.setColor(111, 58, 24);
        // Outline starts one pixel above the fill and is one pixel taller.
        g.drawRoundRect(x, y - 1, width, h + 1, 9, 9);
    }

    public void drawSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        if (this.currentScreen == 2) {
            // Anchor 20 is TOP|LEFT, so each logo is centred on (88, 104) by subtracting half its
            // size.
            g.drawImage(this.splashImageA, 88 - (this.splashImageA.getWidth() / 2), 104 - (this.splashImageA.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (this.currentScreen == 3) {
            g.drawImage(this.splashImageB, 88 - (this.splashImageB.getWidth() / 2), 104 - (this.splashImageB.getHeight() / 2), Graphics.TOP | Graphics.LEFT);

        } else if (this.currentScreen == 4) {
            g.drawImage(this.splashImageC, 88 - (this.splashImageC.getWidth() / 2), 104 - (this.splashImageC.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawProgressBar(Graphics g) {
        this.lastTile = 0;
        this.tempX = 231 ;
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        this.textColor = 0;
        drawText(g, messages[101], 88, 97 - rowGap * 1, Graphics.TOP | Graphics.HCENTER);
        // Bar length in pixels grows with animTick. At the hand-off tick 24 it is 24 * 1024 / 231
        // = 106, which fits inside the 107-pixel frame drawn from x 33.
        this.lastTile = (this.animTick * 1024) / this.tempX;
        for (this.loopIndex2 = 0; this.loopIndex2 < 6; this.loopIndex2++) {
            g.setColor(barColors[(this.loopIndex2)]);
            // barColors needs at least 6 entries, one per pixel row of the bar.
            g.drawLine(33, 98 + rowGap * 1 + this.loopIndex2, 33 + this.lastTile, 98 + rowGap * 1 + this.loopIndex2);
        }
        g.setColor(62, 2, 10);
        g.drawRoundRect(33, 97 + rowGap * 1, 107, 7, 7, 5);
    }

    public void drawLoadingBar(Graphics g) {
        this.textColor = 16777215;
        drawFramedBox(g, 176, 195);
        this.lastTile = 0;
        this.tempX = 231 ;
        drawText(g, messages[101], 88, 97 - rowGap * 1, Graphics.TOP | Graphics.HCENTER);
                // Same scale as the progress bar: animTick 24 gives 106 pixels.
                this.lastTile = (this.animTick * 1024) / this.tempX;
                for (this.loopIndex2 = 0; this.loopIndex2 < 6; this.loopIndex2++) {
                    g.setColor(barColors[(this.loopIndex2)]);
                    g.drawLine(33, 98 + rowGap * 1 + this.loopIndex2, 33 + this.lastTile, 98 + rowGap * 1 + this.loopIndex2);
                }
                g.setColor(62, 2, 10);
                g.drawRoundRect(33, 97 + rowGap * 1, 107, 7, 7, 5);
    }

    public void drawBackground(Graphics g) {
        if (this.backgroundImage != null) {
            g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        this.textColor = 16777215;
    }

    public void drawFramedBox(Graphics g, int w, int h) {
        this.lastTile = 20;
        this.tempX = 20;
        // Tiles the 20 by 20 piece of frameTile over a w by h area centred on (88, 97), clipping
        // the last row and column to what remains. For 176 by 195 that is 9 columns with the last
        // 16 wide, and 10 rows with the last 15 high.
        int cols = (w / 20) + (w % 20 == 0 ? 0 : 1);
        int rows = (h / 20) + (h % 20 == 0 ? 0 : 1);

        for (this.loopIndex2 = 0; this.loopIndex2 < rows; this.loopIndex2++) {
            this.tempX = 20;
            if (this.loopIndex2 == rows - 1) {
                this.lastTile = 20 - ((rows * 20) * 1 - h);
            }
            for (this.innerIndex = 0; this.innerIndex < cols; this.innerIndex++) {
                if (this.innerIndex == cols - 1) {
                    this.tempX = 20 - ((cols * 20) * 1 - w);
                }
                drawImageRegion(g, this.frameTile, (88 - w / 2) + this.innerIndex * 20, (97 - h / 2) + this.loopIndex2 * 20, 0, 0, this.tempX, this.lastTile);
            }
        }
        // Three nested outlines, each inset by one pixel.
        g.setColor(105, 69, 34);
        g.drawRect(88 - w / 2, 97 - h / 2, w - 1, h - 1);
        g.setColor(136, 93, 54);
        g.drawRect(89 - w / 2, 98 - h / 2, w - 3, h - 3);
        g.setColor(75, 47, 21);
        g.drawRect(90 - w / 2, 99 - h / 2, w - 5, h - 5);
        // Corner ornaments are the 7 by 7 pieces at x 21, 29, 37 and 45 of frameTile: top-left,
        // top-right, bottom-left, bottom-right.
        drawImageRegion(g, this.frameTile, 88 - w / 2, 97 - h / 2, 21, 0, 7, 7);
        drawImageRegion(g, this.frameTile, 81 + w / 2, 97 - h / 2, 29, 0, 7, 7);
        drawImageRegion(g, this.frameTile, 88 - w / 2, 90 + h / 2, 37, 0, 7, 7);
        drawImageRegion(g, this.frameTile, 81 + w / 2, 90 + h / 2, 45, 0, 7, 7);
    }

    public void drawHeaderBar(Graphics g, int y, int width) {
        g.setColor(58, 2, 9);
        g.fillRect((176 - width) / 2, y, width, this.rowGap + 4);
        g.setColor(26, 1, 4);
        g.drawRect((176 - width) / 2, y, width - 1, this.rowGap + 3);
        drawImageRegion(g, this.frameTile, (176 - width) / 2 + 2, y + (this.rowGap - 2) / 2, 21, 8, 6, 6);
        drawImageRegion(g, this.frameTile, ((176 - width) / 2) + width - 8, y + (this.rowGap - 2) / 2, 21, 8, 6, 6);
    }

    public void drawStartMenu(Graphics g) {
        if (this.boxWidth < 0) {
            measureCenter(0, 6);
        }

        this.textColor = 16777215;
        drawFramedBox(g, 176, 195);
        for (this.loopIndex2 = 0; this.loopIndex2 <= 5; this.loopIndex2++) {
            if (this.currentScreen == 7) {
                if (this.loopIndex2 == this.menuIndex) {
                    // Shift binds looser than subtraction, so the width is 2 * (88 - boxWidth) +
                    // 10: the widest label plus 5 pixels on each side. A widest label of 100
                    // pixels gives boxWidth 38 and a panel from x 33, 110 wide, centred on 88.
                    drawRoundedPanel(g, this.boxWidth - 5, 38 + this.loopIndex2 * 20, (88 - this.boxWidth << 1) + 10);
                }
            }
            drawText(g, messages[(0 + this.loopIndex2)].trim(), 89, 39 + this.loopIndex2 * 20, Graphics.TOP | Graphics.HCENTER);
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
        // screen. count must be at least 1. drawStartMenu treats a negative boxWidth as not yet
        // measured.
        this.boxWidth = 88 - (this.boxWidth / 2);
    }

    public void drawGameMenu(Graphics graphics) {
        resourceName = "";
        if (boxWidth < 0) {
            measureCenter(6, 7);
        }
        drawFramedBox(graphics, 176, 195);

        textColor = 0xFFFFFF;
        // The selected row is skipped here and drawn after the highlight panel, so the panel does
        // not cover its text.
        for (loopIndex2 = 0; loopIndex2 <= 6; loopIndex2++) {
            if (loopIndex2 == menuCursor) {
                continue;
            }
            drawText(graphics, messages[6 + loopIndex2], 89, 31 + 20 * loopIndex2, Graphics.TOP | Graphics.HCENTER);
        }

        // Shift binds looser than minus, so the width is (88 - boxWidth)*2 + 10. With a widest
        // entry of 60, boxWidth is 58 and the panel runs from x 53 for 70 pixels, centred on 88.
        drawRoundedPanel(graphics, boxWidth - 5, 30 + menuCursor * 20, (88 - boxWidth << 1) + 10);
        drawText(graphics, messages[6 + menuCursor], 89, 31 + 20 * menuCursor, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawDefeatScreen(Graphics graphics) {
        drawMapView(graphics);
        drawFramedBox(graphics, font.stringWidth(messages[33]) + 20, rowGap << 1);
        drawText(graphics, messages[33], 88, 98, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawEndMessage(Graphics graphics) {
        drawMapView(graphics);
        drawFramedBox(graphics, 176, rowGap * (textLines + 1));

        // wrappedText holds the lines, each one ended by '&'
        tempCount = -1;
        for (loopIndex2 = 0; loopIndex2 < textLines; loopIndex2++) {
            // Java evaluates the first argument before the assignment in the second. Each pass
            // therefore starts one past the previous '&' and ends at the next one. wrappedText
            // needs at least textLines '&' marks, or indexOf returns -1 and substring throws.
            resourceName = wrappedText.substring(++tempCount, tempCount = wrappedText.indexOf("&", tempCount));
            // Centres textLines lines around y 97. With rowGap 12 and textLines 3 the first line is at
            // 97 - 13*3/2 = 78, then 91 and 104.
            drawText(graphics, resourceName, 15, 97 - (rowGap + 1) * textLines / 2 + loopIndex2 * (rowGap + 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawEconomyPanel(Graphics graphics) {
        resourceName = null;
        drawFramedBox(graphics, 176, 195);
        switch (optionPage) {
            case -1:
                if (boxWidth < 0) {
                    measureCenter(24, 2);
                }
                textColor = 0xFFFFFF;
                for (loopIndex2 = 0; loopIndex2 <= 1; loopIndex2++) {
                    drawText(graphics, messages[24 + loopIndex2], 89, 39 + 20 * loopIndex2, Graphics.TOP | Graphics.HCENTER);
                }

                drawRoundedPanel(graphics, boxWidth - 5, 38 + optionIndex * 20, (88 - boxWidth << 1) + 10);
                drawText(graphics, messages[24 + optionIndex], 89, 39 + 20 * optionIndex, Graphics.TOP | Graphics.HCENTER);
                break;
            case 0:
                // Top of a block seven lines tall centred on y 97. The first box holds the two
                // selectable rows and the second box, below it, holds the greyed third row.
                lastTile = 97 - rowGap * 7 / 2;
                graphics.setColor(0x000000);
                graphics.fillRoundRect(18, lastTile - 3, 140, (rowGap << 2) + 6, 10, 10);
                graphics.setColor(0x000000);
                graphics.fillRoundRect(18, lastTile + (rowGap << 2) + 9, 140, (rowGap << 1) + 6, 10, 10);

                if (optionCursor == 0) {
                    textColor = 0xFFFF00;
                } else {
                    textColor = 0xFFFFFF;
                }

                drawText(graphics, messages[35], 22, lastTile + rowGap - 2, Graphics.TOP | Graphics.LEFT);
                if (optionCursor == 1) {
                    textColor = 0xFFFF00;
                } else {
                    textColor = 0xFFFFFF;
                }

                drawText(graphics, messages[34], 22, lastTile - 2 + rowGap * 3, Graphics.TOP | Graphics.LEFT);

                // the third value is shown greyed out and cannot be selected
                textColor = 0xC0C0C0;
                drawText(graphics, messages[36], 22, lastTile - 2 + rowGap * 6, Graphics.TOP | Graphics.LEFT);

                // Rates are scaled by 10 to a percentage against a maximum of 100, so a rate of 7
                // fills 70% of the 63-pixel bar.
                drawProgressBar(graphics, 100, sides[0].scienceRate * 10, 83, lastTile + rowGap * 3 + 1, 63, 6);
                drawProgressBar(graphics, 100, sides[0].taxRate * 10, 83, lastTile + rowGap + 1, 63, 6);
                drawProgressBar(graphics, 100, sides[0].luxuryRate * 10, 83, lastTile + rowGap * 6 + 1, 63, 6);
                textColor = 0xFFFFFF;
                // The percentage label moves 5 pixels right per rate step. A rate of 4 puts it at
                // x 103.
                drawText(graphics, new StringBuffer().append(sides[0].scienceRate * 10).append("%").toString(), 83 + sides[0].scienceRate * 5, lastTile + rowGap * 3, Graphics.BOTTOM | Graphics.HCENTER);
                drawText(graphics, new StringBuffer().append(sides[0].taxRate * 10).append("%").toString(), 83 + sides[0].taxRate * 5, lastTile + rowGap, Graphics.BOTTOM | Graphics.HCENTER);
                drawText(graphics, new StringBuffer().append(sides[0].luxuryRate * 10).append("%").toString(), 83 + sides[0].luxuryRate * 5, lastTile + rowGap * 6, Graphics.BOTTOM | Graphics.HCENTER);

                // The rows sit two lines apart, so optionCursor 0 or 1 puts the left and right
                // arrows beside the first or second bar.
                drawImageRegion(graphics, arrowImage, 10, lastTile + rowGap + (rowGap << 1) * optionCursor, 63, 18, 7, 11);
                drawImageRegion(graphics, arrowImage, 160, lastTile + rowGap + (rowGap << 1) * optionCursor, 69, 18, 7, 11);

                break;

            case 1:
                if (boxWidth < 0) {
                    boxWidth = font.stringWidth(governmentNames[0].trim());
                    for (loopIndex2 = 1; loopIndex2 < 5; loopIndex2++) {
                        lastTile = font.stringWidth(governmentNames[loopIndex2].trim());
                        if (lastTile > boxWidth) {
                            boxWidth = lastTile;
                        }
                    }
                    // Left x that centres the widest label. A widest label of 80 gives 48.
                    boxWidth = 88 - boxWidth / 2;
                }

                textColor = 0xFFFFFF;
                drawRoundedPanel(graphics, boxWidth - 6, 38 + optionCursor * 20, (88 - boxWidth << 1) + 15);

                drawText(graphics, governmentNames[1].trim(), 91, 40, Graphics.TOP | Graphics.HCENTER);
                // lastTile counts the visible rows. Locked entries take no row, so optionCursor
                // indexes visible rows, and resourceName becomes the label on the highlighted row.
                // It stays governmentNames[1] when row 0 is chosen.
                lastTile = 1;
                resourceName = governmentNames[1];
                // only the unlocked entries are listed
                for (loopIndex2 = 2; loopIndex2 < 5; loopIndex2++) {
                    if (!isUnlocked(0, governmentAdvances[loopIndex2], false)) {
                        continue;
                    }
                    if (lastTile == optionCursor) {
                        resourceName = governmentNames[loopIndex2];
                    }
                    drawText(graphics, governmentNames[loopIndex2].trim(), 89, 38 + 20 * lastTile, Graphics.TOP | Graphics.HCENTER);
                    lastTile++;
                }
                break;
        }
    }

    public void drawStatsPanel(Graphics graphics) {
        tempX = 6;
        tempY = 0;
        int scrollX2 = 0;
        tempFlag = 0;

        drawFramedBox(graphics, 176, 195);

        // Resets the clip to the full 176x208 screen.
        graphics.setClip(0, 0, 176, 208);
        if (infoPage != 5) {
            drawHeaderBar(graphics, tempFlag + 3 - 1, font.stringWidth(messages[13 + infoMenuIndex].trim()) + 24);
            textColor = 0xFFFFFF;
            drawText(graphics, messages[13 + infoMenuIndex].trim(), 88, tempFlag + 5, Graphics.TOP | Graphics.HCENTER);
        }

        innerIndex = 0;
        lastTile = 0;
        switch (infoPage) {
            case 0:
            case 1:
            case 2:
            case 3:
                tempFlag += 22;
                lastTile = scrollX2 + 170;
                // Number of table rows that fit above y 167. With tempFlag 22, headerHeight 12 and
                // rowHeight 14 this is 1 + 133/14 = 10.
                tempX = 1 + (167 - tempFlag - headerHeight) / rowHeight;
                // Records the full row count before subscreens 2 and 3 give up rows to their
                // summary lines.
                visibleRows2 = tempX;
                // Centres the name column in the space left of the number columns. Four 14-pixel
                // columns plus a margin make 63; screens with three columns use 49.
                int nameX = scrollX2 + 7 + (lastTile - scrollX2 - 63) / 2;

                drawFrame(graphics, scrollX2 + 6, tempFlag, 164, tempX * rowHeight + headerHeight, 0x230E02);

                if (infoPage == 2) {
                    tempX--;
                    nameX = scrollX2 + 7 + (lastTile - scrollX2 - 49) / 2;
                    graphics.setColor(154, 94, 22);
                    graphics.drawLine(scrollX2 + 7, tempFlag + 8, scrollX2 + 169, tempFlag + 8);
                    graphics.drawLine(scrollX2 + 7, tempFlag + 9 + rowGap, scrollX2 + 169, tempFlag + 9 + rowGap);
                    graphics.setColor(106, 63, 9);
                    graphics.drawLine(scrollX2 + 7, tempFlag + 10 + rowGap, scrollX2 + 169, tempFlag + 10 + rowGap);

                    graphics.setColor(179, 109, 38);
                    graphics.fillRect(scrollX2 + 7, tempFlag + 9, 162, rowGap);

                    resourceName = messages[37].substring(0, messages[37].indexOf("%"));
                    drawText(graphics, resourceName, scrollX2 + 10 + font.stringWidth(resourceName) / 2, tempFlag + 9 + rowGap / 2 + 3, Graphics.HCENTER | Graphics.VCENTER);

                    int total = 0;
                    // cityIds[0] must end with -127, or the scan runs past the cities in the
                    // list.
                    while (cityIds[0][tempY] != UNAVAILABLE) {
                        total += triangular(cities[cityIds[0][tempY]].size) * 10000;
                        tempY++;
                    }
                    // millions get the suffix after '%', otherwise a thousands separator
                    resourceName = String.valueOf(total);
                    // Only one separator is needed, because totals below a million have at most
                    // six digits. 45678 shows as "45,678", while 2500000 shows as "2" followed by
                    // the text after '%' in messages[37].
                    tempY = resourceName.getBytes().length;
                    if (total >= 1000000) {
                        resourceName = new StringBuffer().append(String.valueOf(total / 1000000)).append(messages[37].substring(messages[37].indexOf("%") + 1)).toString();
                    } else if (tempY > 3) {
                        resourceName = new StringBuffer().append(resourceName.substring(0, tempY - 3)).append(",").append(resourceName.substring(tempY - 3)).toString();
                    }

                    drawText(graphics, resourceName, scrollX2 + 165 - font.stringWidth(resourceName) / 2, tempFlag + 9 + rowGap / 2 + 3, Graphics.HCENTER | Graphics.VCENTER);
                    tempFlag += 2 + rowGap;
                } else if (infoPage == 3) {
                    tempX -= 2;
                    nameX = scrollX2 + 7 + (lastTile - scrollX2 - 49) / 2;
                    graphics.setColor(154, 94, 22);
                    graphics.drawLine(scrollX2 + 7, tempFlag + 8, scrollX2 + 169, tempFlag + 8);
                    graphics.drawLine(scrollX2 + 7, tempFlag + 9 + rowGap + 2, scrollX2 + 169, tempFlag + 9 + rowGap + 2);
                    graphics.setColor(106, 63, 9);
                    graphics.drawLine(scrollX2 + 7, tempFlag + 9 + rowGap, scrollX2 + 169, tempFlag + 9 + rowGap);
                    graphics.drawLine(scrollX2 + 7, tempFlag + 12 + (rowGap << 1), scrollX2 + 169, tempFlag + 12 + (rowGap << 1));
                    graphics.setColor(179, 109, 38);
                    graphics.fillRect(scrollX2 + 7, tempFlag + 9, 162, rowGap);
                    graphics.fillRect(scrollX2 + 7, tempFlag + 9 + rowGap + 3, 162, rowGap);
                    drawText(graphics, messages[42], scrollX2 + 10, tempFlag + 8 + 3, Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, messages[43], scrollX2 + 10, tempFlag + 12 + rowGap + 3, Graphics.TOP | Graphics.LEFT);

                    resourceName = String.valueOf(taxTotal);
                    tempY = resourceName.getBytes().length;
                    if (taxTotal >= 1000000) {
                        resourceName = new StringBuffer().append(String.valueOf(taxTotal / 1000000)).append(messages[37].substring(messages[37].indexOf("%") + 1)).toString();
                    } else if (tempY > 3) {
                        resourceName = new StringBuffer().append(resourceName.substring(0, tempY - 3)).append(",").append(resourceName.substring(tempY - 3)).toString();
                    }
                    drawText(graphics, resourceName, scrollX2 + 14 + font.stringWidth(messages[42]), tempFlag + 9 + 3, Graphics.TOP | Graphics.LEFT);

                    resourceName = String.valueOf(upkeepTotal);
                    tempY = resourceName.getBytes().length;
                    if (upkeepTotal >= 1000000) {
                        resourceName = new StringBuffer().append(String.valueOf(upkeepTotal / 1000000)).append(messages[37].substring(messages[37].indexOf("%") + 1)).toString();
                    } else if (tempY > 3) {
                        resourceName = new StringBuffer().append(resourceName.substring(0, tempY - 3)).append(",").append(resourceName.substring(tempY - 3)).toString();
                    }
                    drawText(graphics, resourceName, scrollX2 + 14 + font.stringWidth(messages[43]), tempFlag + 12 + rowGap + 3, Graphics.TOP | Graphics.LEFT);

                    // Shift binds looser than plus, so this adds (2 + rowGap)*2, the height of
                    // both summary rows.
                    tempFlag += 2 + rowGap << 1;
                }
                graphics.setColor(254, 124, 80);
                graphics.drawLine(scrollX2 + 7, tempFlag + 9, scrollX2 + 168, tempFlag + 9);
                graphics.setColor(190, 54, 2);
                graphics.fillRect(scrollX2 + 7, tempFlag + 10, 162, headerHeight);
                graphics.setColor(138, 42, 2);
                graphics.drawLine(scrollX2 + 7, tempFlag + 10 + headerHeight, scrollX2 + 168, tempFlag + 10 + headerHeight);
                graphics.setColor(50, 28, 3);
                graphics.drawLine(scrollX2 + 7, tempFlag + 11 + headerHeight + tempX * rowHeight, scrollX2 + 168, tempFlag + 11 + headerHeight + tempX * rowHeight);
                for (loopIndex2 = 0; loopIndex2 < tempX; loopIndex2++) {
                    int unitId = -127;
                    String label = "";
                    // The entry index is the row plus the page offset. Rows past cityCounts[0]
                    // keep unitId -127 and are drawn empty.
                    if (loopIndex2 + pageIndex * tempX < cityCounts[0]) {
                        unitId = cityIds[0][loopIndex2 + pageIndex * tempX];
                        label = cityNames[cities[unitId].nameGroup][cities[unitId].nameIndex];
                        // A serial of 0 shows the bare name. Later copies get serial+1 appended,
                        // so the second copy reads as name plus "2".
                        if (cities[unitId].nameSuffix > 0) {
                            label = new StringBuffer().append(label).append(cities[unitId].nameSuffix + 1).toString();
                        }
                    }

                    graphics.setColor(106, 63, 9);
                    graphics.drawLine(scrollX2 + 7, tempFlag + 11 + headerHeight + loopIndex2 * rowHeight, scrollX2 + 168, tempFlag + 11 + headerHeight + loopIndex2 * rowHeight);

                    if (infoPage == 0) {
                        // Column lines and header icons are drawn inside the row loop, in its
                        // first four passes only. With fewer than four visible rows, some columns
                        // lose them.
                        if (loopIndex2 < 4) {
                            graphics.drawLine(lastTile - (loopIndex2 + 1) * 14, tempFlag + 10, lastTile - (loopIndex2 + 1) * 14, tempFlag + 11 + headerHeight + tempX * rowHeight);
                            // Centres each header icon in its 14-pixel column.
                            graphics.drawImage(headerIcons[loopIndex2], lastTile - (4 - loopIndex2) * 14 + 7, tempFlag + 11 + (headerHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (unitId == -127) {
                            continue;
                        }
                        drawText(graphics, label, nameX, tempFlag + 11 + headerHeight + loopIndex2 * rowHeight + rowHeight / 2 + 3, Graphics.HCENTER | Graphics.VCENTER);
                        drawNumber(graphics, cities[unitId].size, lastTile - 47, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, cities[unitId].food, lastTile - 33, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, cities[unitId].shields, lastTile - 19, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, cities[unitId].trade, lastTile - 5, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                        continue;
                    }
                    // innerIndex reaches 10 once a scan finds no entry for a row. Every later row is
                    // then also empty, so the scan is not repeated.
                    if (infoPage == 1 && innerIndex < 10) {
                        // find the entry shown in this row among the non-empty pairs
                        tempY = 0;
                        for (innerIndex = 0; innerIndex < 10; innerIndex++) {
                            // A pair with neither value above zero takes no row.
                            if (unitTypeTally[innerIndex][0] <= 0 && unitTypeTally[innerIndex][1] <= 0) {
                                continue;
                            }
                            if (tempY == loopIndex2 + pageIndex * tempX) {
                                break;
                            }
                            tempY++;
                        }

                        if (innerIndex < 10) {
                            drawText(graphics,
                                    unitNames[innerIndex],
                                    scrollX2 + 7 + (lastTile - 8 * (columnGap + 2) - scrollX2 - 7) / 2,
                                    tempFlag + 12 + headerHeight + loopIndex2 * rowHeight + rowHeight / 2 + 3,
                                    Graphics.HCENTER | Graphics.VCENTER
                            );
                            drawNumber(graphics, unitTypeTally[innerIndex][0], lastTile - 4 * (columnGap + 2) - 5, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                            drawNumber(graphics, unitTypeTally[innerIndex][1], lastTile - 5, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                        }
                        continue;
                    }
                    if (infoPage == 2) {
                        if (loopIndex2 < 3) {
                            graphics.drawLine(lastTile - (loopIndex2 + 1) * 14, tempFlag + 10, lastTile - (loopIndex2 + 1) * 14, tempFlag + 11 + headerHeight + tempX * rowHeight);

                            drawImageRegion(graphics, frameParts, lastTile
                                            - spriteRects[11 + loopIndex2][2] / 2
                                            - (3 - loopIndex2) * 14 + 7,
                                    tempFlag + 6 + (headerHeight / 2),
                                    spriteRects[11 + loopIndex2][0], spriteRects[11 + loopIndex2][1],
                                    spriteRects[11 + loopIndex2][2], 9);
                        }
                        if (unitId == -127) {
                            continue;
                        }
                        // recalcCityMood must run for this city before the values below are read.
                        recalcCityMood(unitId);
                        drawText(graphics, label, nameX, tempFlag + 11 + headerHeight + loopIndex2 * rowHeight + rowHeight / 2 + 3, Graphics.HCENTER | Graphics.VCENTER);
                        drawNumber(graphics, happy[4], lastTile - 33, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, content[4], lastTile - 19, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, unhappy[4], lastTile - 5, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                        continue;
                    }
                    if (infoPage == 3) {
                        if (loopIndex2 < 3) {
                            graphics.drawLine(lastTile - (loopIndex2 + 1) * 14, tempFlag + 10, lastTile - (loopIndex2 + 1) * 14, tempFlag + 11 + headerHeight + tempX * rowHeight);

                            drawImageRegion(graphics,
                                    frameParts, lastTile - spriteRects[19 + loopIndex2][2] / 2 - (3 - loopIndex2) * 14 + 7,
                                    tempFlag + 10 + (headerHeight / 2) - spriteRects[19 + loopIndex2][3] / 2,
                                    spriteRects[19 + loopIndex2][0], spriteRects[19 + loopIndex2][1],
                                    spriteRects[19 + loopIndex2][2], spriteRects[19 + loopIndex2][3]);
                        }
                        if (unitId == -127) {
                            continue;
                        }
                        drawText(graphics, label, nameX, tempFlag + 11 + headerHeight + loopIndex2 * rowHeight + rowHeight / 2 + 3, Graphics.HCENTER | Graphics.VCENTER);
                        recalcCityMood(unitId);
                        drawNumber(graphics, luxury, lastTile - 33, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, tax, lastTile - 19, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, science, lastTile - 5, tempFlag + headerHeight + 16 + loopIndex2 * rowHeight, 0);
                    }
                }
                if (infoPage == 1) {
                    graphics.setColor(106, 63, 9);
                    // The pair columns are each 4*(columnGap + 2) pixels wide and sit at the
                    // right edge.
                    graphics.drawLine(lastTile - 5 - (4 * (columnGap + 2) << 1), tempFlag + 10, lastTile - 5 - (4 * (columnGap + 2) << 1), tempFlag + 11 + headerHeight + tempX * rowHeight);
                    graphics.drawLine(lastTile - 2 - 4 * (columnGap + 2), tempFlag + 10, lastTile - 2 - 4 * (columnGap + 2), tempFlag + 11 + headerHeight + tempX * rowHeight);

                    drawText(graphics,
                            messages[38],
                            scrollX2 + 7 + (lastTile - 8 * (columnGap + 2) - scrollX2 - 7) / 2,
                            tempFlag + 10 + (headerHeight / 2) + 3, Graphics.HCENTER | Graphics.VCENTER);
                    drawText(graphics, messages[40], lastTile - 3 - 6 * (columnGap + 2), tempFlag + 10 + (headerHeight / 2) + 3, Graphics.HCENTER | Graphics.VCENTER);
                    drawText(graphics, messages[41], lastTile - 2 - 2 * (columnGap + 2), tempFlag + 10 + (headerHeight / 2) + 3, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    drawText(graphics, messages[39], nameX, tempFlag + 10 + (headerHeight / 2) + 3, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;

            case 4:
                tempFlag += 22;
                int strength = researchProgress[0];
                int maxStrength = researchCost(0);
                graphics.setColor(62, 2, 10);
                graphics.fillRoundRect(23, tempFlag + 8, 130, rowGap + 4 - 1, 7, 5);

                graphics.setColor(0xFFFFFF);

                int barFill = 0;
                graphics.fillRect(34, tempFlag + 29, 106, 6);
                // -127 means no entry, so messages[32] is shown instead of a building name.
                if (researchGoals[0] == -127) {
                    drawText(graphics, messages[32], 88, tempFlag + 9 + rowGap / 2 + 3, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    drawText(graphics, advanceNames[researchGoals[0]], 88, tempFlag + 9 + rowGap / 2 + 3, Graphics.HCENTER | Graphics.VCENTER);
                }

                // bar length scaled to 106 pixels
                if ((barFill = (maxStrength * 1024 / 106)) != 0) {
                    barFill = (strength * 1024 / barFill);
                }
                if (barFill != 0) {
                    for (innerIndex = 0; innerIndex < 6; innerIndex++) {
                        graphics.setColor(barColors[innerIndex]);
                        graphics.drawLine(34, tempFlag + 29 + innerIndex, 34 + barFill, tempFlag + 29 + innerIndex);
                    }
                }
                graphics.setColor(62, 2, 10);
                graphics.drawRoundRect(33, tempFlag + 28, 107, 7, 7, 5);

                drawText(graphics, "[" + messages[53] + "]", 35, tempFlag + 38 + 3, Graphics.TOP | Graphics.LEFT);
                if (researchGoals[0] == -127) {
                    drawText(graphics, messages[32], 35, tempFlag + rowGap + 38 + 3, Graphics.TOP | Graphics.LEFT);
                } else {
                    lastTile = advanceLeadsTo[researchGoals[0]].length;
                    if (lastTile > 1) {
                        // Rows are placed by loopIndex2, so a skipped entry leaves a blank line.
                        for (loopIndex2 = 0; loopIndex2 < lastTile; loopIndex2++) {
                            // 42 marks an empty entry
                            if (advanceLeadsTo[researchGoals[0]][loopIndex2] == 42) {
                                continue;
                            }
                            drawText(graphics, advanceNames[advanceLeadsTo[researchGoals[0]][loopIndex2]], 35, tempFlag + rowGap + 40 + loopIndex2 * rowGap + 3, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        // A one-entry list shows messages[32] when that entry is empty, rather
                        // than showing nothing.
                        lastTile = advanceLeadsTo[researchGoals[0]][0];
                        if (lastTile != 42) {
                            drawText(graphics, advanceNames[lastTile], 35, tempFlag + rowGap + 40 + 3, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawText(graphics, messages[32], 35, tempFlag + rowGap + 40 + 3, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;

            case 5:
                if (boxWidth < 0) {
                    measureCenter(13, 5);
                }

                textColor = 0xFFFFFF;
                for (loopIndex2 = 0; loopIndex2 <= 4; loopIndex2++) {
                    if (loopIndex2 == infoMenuIndex) {
                        continue;
                    }
                    drawText(graphics, messages[13 + loopIndex2].trim(), 88, tempFlag + 39 + 20 * loopIndex2, Graphics.TOP | Graphics.HCENTER);
                }
                drawRoundedPanel(graphics, boxWidth - 6, tempFlag + 38 + infoMenuIndex * 20, (88 - boxWidth << 1) + 10);
                drawText(graphics, messages[13 + infoMenuIndex].trim(), 88, tempFlag + 39 + 20 * infoMenuIndex, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }

    }

    public void drawConfirm(Graphics graphics) {
        if (savedScreen == 6) {
            drawBackground(graphics);
        } else {
            drawStartMenu(graphics);
        }
        // The box widens to 140 only on languageIndex 2 with hasSavedGame set.
        if (languageIndex == 2 && hasSavedGame) {
            drawFramedBox(graphics, 140, 60);
        } else {
            drawFramedBox(graphics, 100, 60);
        }

        tempX = font.stringWidth(messages[27]);
        tempY = font.stringWidth(messages[28]);
        // On languageIndex 2 with hasSavedGame false, both widths become that of messages[28].
        if (languageIndex == 2 && !hasSavedGame) {
            tempX = tempY;
        }

        // The panel spans the wider label plus 10 and is centred on 88. loadChoice moves it 16
        // pixels per row.
        drawRoundedPanel(graphics, 88 - ((tempX > tempY ? tempX : tempY) + 10) / 2, 82 + loadChoice * 16, (tempX > tempY ? tempX : tempY) + 10);
        textColor = 0xFFFFFF;

        // hasSavedGame chooses between messages[27] and messages[26] for the first line.
        drawText(graphics, messages[26 + (hasSavedGame ? 1 : 0)], 88, 84, Graphics.TOP | Graphics.HCENTER);
        drawText(graphics, messages[28], 88, 101, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawDifficultyMenu(Graphics graphics) {
        if (boxWidth < 0) {
            measureCenter(19, 5);
        }
        drawFramedBox(graphics, 176, 195);
        drawHeaderBar(graphics, 8, font.stringWidth(messages[18]) + 24);
        textColor = 0xFFFFFF;
        drawText(graphics, messages[18], 88, 11, Graphics.TOP | Graphics.HCENTER);

        drawImageRegion(graphics, arrowImage, 13, 77, 0, 0, 62, 62);
        drawImageRegion(graphics, arrowImage, 38, 67, 63, 0, 13, 8);
        drawImageRegion(graphics, arrowImage, 38, 141, 63, 9, 13, 8);

        drawImageRegion(graphics, menuPictures, 17, 81, choiceIndex * 52, 0, 52, 52);
        // Keeps frameCounter in 0..3.
        frameCounter %= 4;

        // Centres five rows rowGap+4 apart on y 107. With rowGap 12, the top row is at 107
        // - 16*5/2 = 67.
        lastTile = 107 - (rowGap + 4) * 5 / 2;
        drawRoundedPanel(graphics, 78, lastTile + choiceIndex * (rowGap + 4), boxWidth + 20);
        textColor = 0xFFFFFF;
        for (loopIndex2 = 0; loopIndex2 <= 4; loopIndex2++) {
            drawText(graphics, messages[19 + loopIndex2], 83, lastTile + loopIndex2 * (rowGap + 4) + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawMapMenu(Graphics graphics) {
        if (boxWidth < 0) {
            measureCenter(74, 2);
        }
        drawFramedBox(graphics, 176, 195);
        drawHeaderBar(graphics, 8, font.stringWidth(messages[73]) + 24);

        textColor = 0xFFFFFF;
        drawText(graphics, messages[73], 89, 11, Graphics.TOP | Graphics.HCENTER);
        lastTile = 82 - (rowGap + 4 << 1) / 2;
        for (loopIndex2 = 0; loopIndex2 < 2; loopIndex2++) {
            if (loopIndex2 == mapChoice) {
                drawRoundedPanel(graphics, boxWidth - 5, lastTile + loopIndex2 * (rowGap + 4), (88 - boxWidth << 1) + 10);
            }
            drawText(graphics, messages[74 + loopIndex2], 89, lastTile + loopIndex2 * (rowGap + 4) + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void drawSideCountMenu(Graphics graphics) {
        if (boxWidth < 0) {
            // Width is measured with "3" substituted into the template. The rows show 3, 4 and 5
            // from loopIndex2 + 3.
            boxWidth = 88 - font.stringWidth(formatPlaceholder(messages[77], String.valueOf(3))) / 2;
        }
        drawFramedBox(graphics, 176, 195);
        drawHeaderBar(graphics, 8, font.stringWidth(messages[76]) + 24);

        textColor = 0xFFFFFF;
        drawText(graphics, messages[76], 88, 11, Graphics.TOP | Graphics.HCENTER);
        lastTile = 92 - (rowGap + 4) * 3 / 2;
        for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
            if (loopIndex2 == sideCountRow) {
                drawRoundedPanel(graphics, boxWidth - 5, lastTile + loopIndex2 * (rowGap + 4), (88 - boxWidth << 1) + 10);
            }
            drawText(graphics, formatPlaceholder(messages[77], String.valueOf(loopIndex2 + 3)), 89, lastTile + loopIndex2 * (rowGap + 4) + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void drawSideMenu(Graphics graphics) {
        if (boxWidth < 0) {
            // Only the first five level names are measured and drawn, so sideNames needs at least
            // five entries.
            boxWidth = font.stringWidth(sideNames[0]);
            for (loopIndex2 = 1; loopIndex2 < 5; loopIndex2++) {
                lastTile = font.stringWidth(sideNames[loopIndex2]);
                if (lastTile > boxWidth) {
                    boxWidth = lastTile;
                }
            }
            boxWidth = 88 - boxWidth / 2;
        }
        drawFramedBox(graphics, 176, 195);
        drawHeaderBar(graphics, 8, font.stringWidth(messages[29]) + 24);

        textColor = 0xFFFFFF;
        drawText(graphics, messages[29], 89, 11, Graphics.TOP | Graphics.HCENTER);
        lastTile = 92 - (rowGap + 1) * 5 / 2;
        for (loopIndex2 = 0; loopIndex2 < 5; loopIndex2++) {
            if (loopIndex2 == sideChoice) {
                drawRoundedPanel(graphics, boxWidth - 5, lastTile + loopIndex2 * (rowGap + 1 + 3), (88 - boxWidth << 1) + 10);
            }
            drawText(graphics, sideNames[loopIndex2], 89, lastTile + loopIndex2 * (rowGap + 1 + 3) + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void drawSettingsScreen(Graphics g) {
		drawFramedBox(g, 176, 195);
		drawHeaderBar(g, 8, font.stringWidth(messages[2]) + 24);
		textColor = 16777215;
		drawText(g, messages[2], 88, 11, Graphics.TOP | Graphics.HCENTER);

		g.drawImage(settingsPicture, 88, 102, Graphics.HCENTER | Graphics.VCENTER);

		// The focused row is yellow and the other is white; the arrows below mark the same row.
		if (focusLeft) {
			textColor = 16776960;
		}
		else {
			textColor = 16777215;
		}

		if (soundOn) {
			drawText(g, messages[54], 88, (85 + rowGap / 2), Graphics.HCENTER | Graphics.VCENTER);
		}
		else {
			drawText(g, messages[55], 88, (85 + rowGap / 2), Graphics.HCENTER | Graphics.VCENTER);
		}

		if (focusLeft == false) {
			textColor = 16776960;
		}
		else
			textColor = 16777215;

		if (vibrateOn) {
			drawText(g, messages[56], 88, (110 + rowGap / 2), Graphics.HCENTER | Graphics.VCENTER);
		}
		else {
			drawText(g, messages[57], 88, (110 + rowGap / 2), Graphics.HCENTER | Graphics.VCENTER);
		}

		if (focusLeft) {
			//left arrow
			drawImageRegion(g, arrowImage, 28, 85, 0x3f, 0x12, 7, 11);
			//right arrow
			drawImageRegion(g, arrowImage, 0x8d, 85, 0x45, 0x12, 7, 11);
		}
		else {
			//left arrow
			drawImageRegion(g, arrowImage, 28, 110, 0x3f, 0x12, 7, 11);
			//right arrow
			drawImageRegion(g, arrowImage, 0x8d, 110, 0x45, 0x12, 7, 11);
		}
	}

    public void drawTitleBar(Graphics g) {
		drawFramedBox(g, 176, 195);
		// The header bar is the title width plus 12 pixels on each side.
		drawHeaderBar(g, 8, font.stringWidth(messages[0 + menuIndex].trim()) + 24);
		textColor = 16777215;
		drawText(g, messages[0 + menuIndex].trim(), 88, 11, Graphics.TOP | Graphics.HCENTER);
	}

    public void drawTextPage(Graphics g) {
		// skip the lines of the pages before the current one
		for (tempCount = -1, loopIndex2 = 0; loopIndex2 < (helpPage - listBase); loopIndex2++) {
			for (innerIndex = 0; innerIndex < linesPerPage; innerIndex++) {
				tempCount = hints[0].indexOf("&", tempCount + 1);
			}
		}

		for (loopIndex2 = 0; loopIndex2 < linesPerPage; loopIndex2++) {
			// Java evaluates arguments left to right, so the begin index is taken from the
			// incremented offset before the end index moves the offset to the next "&". Splitting
			// this into two statements would change the order.
			resourceName = hints[0].substring(++tempCount,
			                                 tempCount = hints[0].indexOf("&", tempCount));
			drawText(g, resourceName, 7, 30 + loopIndex2 * rowGap, Graphics.TOP | Graphics.LEFT);
		}

		resourceName = null;
	}

    public void drawPageIndicator(Graphics g) {
		// Shows the page as 1-based, out of listLength + listBase pages. The arrows are hidden
		// on the first and last page.
		drawText(g, new StringBuffer().append("(").append(helpPage + 1).append("/").append(
		                 listLength + listBase).append(")").toString(),
		                 88, 194 - (rowGap + 1), Graphics.TOP | Graphics.HCENTER);
		if (helpPage > 0) {
			drawImageRegion(g, arrowImage, 51, (194 - (rowGap + 4) + 4), 0x3f, 0x12, 7, 11);
		}
		if (helpPage < listLength + listBase - 1) {
			drawImageRegion(g, arrowImage, 118, (194 - (rowGap + 4) + 4), 0x45, 0x12, 7, 11);
		}
	}

    public void drawListPage(Graphics g) {
		if (helpPage < listBase - 1) {
			if (boxWidth < 0) {
				boxWidth = font.stringWidth(hints[1 + helpPage * linesPerPage]);
				for (loopIndex2 = 1; loopIndex2 <= linesPerPage; loopIndex2++) {
					num5 = font.stringWidth(messages[1 + helpPage * linesPerPage + loopIndex2]);
					if (num5 > boxWidth) {
						boxWidth = num5;
					}
				}
				boxWidth = 15;

			}
			for (loopIndex2 = 0; loopIndex2 < 10; loopIndex2++) {
				drawText(g, hints[1 + helpPage * 10 + loopIndex2], boxWidth - 8, 30 + loopIndex2 * rowGap, Graphics.TOP | Graphics.LEFT);

			}
		}
		else {
			// Starting at -1 makes the first substring begin at index 0.
			tempCount = -1;
			if ((languageIndex != 1) && (languageIndex != 3) && (languageIndex != 4)) {
				for (loopIndex2 = 0; loopIndex2 < linesPerPage; loopIndex2++) {
					resourceName = hints[31].substring(++tempCount,
					                                  tempCount = hints[31].indexOf("&", tempCount));
					drawText(g, resourceName, 7, 30 + loopIndex2 * rowGap, Graphics.TOP | Graphics.LEFT);
				}
			}
			else {
				// a header line comes first, the text follows one line lower
				drawText(g, hints[maxChars], 7, 30 + 0 * rowGap, Graphics.TOP | Graphics.LEFT);
				for (loopIndex2 = 0; loopIndex2 < linesPerPage; loopIndex2++) {
					resourceName = hints[31].substring(++tempCount,
					                                  tempCount = hints[31].indexOf("&", tempCount));
					drawText(g, resourceName, 7, 30 + (loopIndex2 + 1) * rowGap, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

    public void drawAboutScreen(Graphics g) {
		drawTitleBar(g);
		g.setColor(16777215);
		drawText(g, messages[106], 88, 36, Graphics.TOP | Graphics.HCENTER);
		g.drawString(midlet.infoText, 85, 57, Graphics.TOP | Graphics.HCENTER);

		for (loopIndex2 = 0; loopIndex2 < 4; loopIndex2++) {
			drawText(g, messages[102 + loopIndex2], 87, 80 + (rowGap + 6) * loopIndex2, Graphics.TOP | Graphics.HCENTER);
		}
		drawImageRegion(g, frameTile, 0x33, 164, 0, 20, 75, 13);
	}

    public void drawTopScores(Graphics g) {
		drawTitleBar(g);
		drawText(g, messages[99], 58, 40, Graphics.TOP | Graphics.HCENTER);
		drawText(g, messages[100], 118, 40, Graphics.TOP | Graphics.HCENTER);
		// newScoreRank outside 0 to 4 means no row is highlighted.
		if ((newScoreRank > -1) && (newScoreRank < 5)) {
			drawRoundedPanel(g, 38, 55 + newScoreRank * (rowGap + 4), 100);
		}
		for (loopIndex2 = 0; loopIndex2 < 5; loopIndex2++) {
			drawText(g, String.valueOf(loopIndex2 + 1), 58, 57 + loopIndex2 * (rowGap + 4), Graphics.TOP | Graphics.HCENTER);
			drawText(g, String.valueOf(highScores[loopIndex2]), 118, 57 + loopIndex2 * (rowGap + 4), Graphics.TOP | Graphics.HCENTER);
		}
	}

    public void drawTextBox(Graphics g) {
		if (wrappedText != null) {
			if (boxOrnaments != null) {
				int top = 14;
				// Counts the 10-pixel middle slices needed, rounded up: textLines 3 and rowGap 12
				// give 42 / 10 = 4, plus 1 = 5 slices, so height = 61.
				num6 = textLines * (rowGap + 2) / 10 + ((textLines * (rowGap + 2)) % 10 > 0 ? 1 : 0);
				int height = num6 * 10 + 11;

				clearScreen(g, 0);
				drawMapView(g);
				g.drawImage(boxOrnaments[0], 88, top - 14, Graphics.TOP | Graphics.HCENTER);

				for (loopIndex2 = 0; loopIndex2 < num6; loopIndex2++) {
					g.drawImage(boxOrnaments[1], 88, top + loopIndex2 * 10, Graphics.TOP | Graphics.HCENTER);
				}

				g.drawImage(boxOrnaments[2], 88, top + height
				            - boxOrnaments[2].getHeight(), Graphics.TOP | Graphics.HCENTER);
				textColor = 3932419;
				tempCount = -1;
				for (loopIndex2 = 0; loopIndex2 < textLines; loopIndex2++) {
					resourceName = wrappedText.substring(++tempCount,
					                                   tempCount = wrappedText.indexOf("&", tempCount));
					drawText(g, resourceName, 29, top + 4 + loopIndex2 * (rowGap + 2), Graphics.TOP | Graphics.LEFT);
				}
				textColor = 16777215;
			}
		}
	}

    public void drawDialogBox(Graphics g) {
		if ((wrappedText != null) &&
		        ((currentScreen == 33) || (currentScreen == 34))) {
			// Centres the box on y = 97 and clamps it at the top edge: textLines 3 with rowGap 12
			// gives 97 - 14 - 7 - 8 = 68.
			int top = Math.max(0,
			                   97 - (textLines / 2) * (rowGap + 2) -
			                   (textLines % 2) * (rowGap + 2) / 2 - 8);
			// Never taller than the 195-pixel frame.
			int height = Math.min(195, textLines * (rowGap + 2) + 11);
			resourceName = "";

			if (confirmDialog) {
				// The highlight panel is as wide as the longer of the two choices, plus 5 pixels
				// on each side.
				boxWidth = Math.max(font.stringWidth(messages[46]), font.stringWidth(messages[47])) + (2 * 5);
			}
			else {
				boxWidth = Math.max(font.stringWidth(messages[30]), font.stringWidth(messages[31])) + (2 * 5);
			}

			// draw the screen behind the dialog
			switch (noticeReturnScreen) {
				case 7:
					drawStartMenu(g);
					break;
				case 14:
					clearScreen(g, 0);
					drawMapView(g);
					break;
				case 25:
					clearScreen(g, 0);
					drawCityScreen(g);
					break;
				case 31:
					switch (noticeKind) {
						case 1:
						case 7:
							clearScreen(g, 0);
							drawGameMenu(g);
							break;
						case 2:
							clearScreen(g, 0);
							optionPage = 1;
							drawEconomyPanel(g);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}


			// 33 draws the box in green tones, 34 in red tones.
			if (currentScreen == 33) {
				g.setColor(15, 39, 2);
			}
			else {
				g.setColor(77, 9, 9);
			}
			g.drawRect(17, top, 140, height - 1);
			if (currentScreen == 33) {
				g.setColor(106, 230, 106);
			}
			else {
				g.setColor(0xfd, 0x65, 0x3a);
			}
			g.drawLine(17, top, 17, top + height - 2);
			g.drawLine(17, top, 17 + 140, top);
			if (currentScreen == 33) {
				g.setColor(18, 0x8e, 14);
			}
			else {
				g.setColor(0xbe, 0x36, 2);
			}
			g.fillRect(18, top + 1, 140, height - 2);
			textColor = 16777215;

			if ((noticeReturnScreen == 25) && (cityTab == 1)) {
				num5 = calcBuyCost();
				resourceName = String.valueOf(num5);
				int length = resourceName.getBytes().length;
				// Amounts of a million or more are shown in whole millions followed by the suffix
				// after "%" in messages[37]. Smaller amounts get a single thousands comma: 12345
				// becomes "12,345".
				if (num5 >= 1000000) {
					resourceName = new StringBuffer().append(
					                  String.valueOf(num5 / 1000000)).append(
					                  messages[37].substring(
					                  messages[37].indexOf("%") + 1)).
					              toString();
				}
				else if (length > 3) {
					resourceName = new StringBuffer().append(
					                  resourceName.substring(0,
					                                        length - 3)).append(
					                  ",").append(resourceName.substring(length -
					                                                    3)).
					              toString();
				}
				drawText(g, new StringBuffer().append(messages[44]).append(resourceName)
				         .toString(), 21, top + 5,
				         20);
				resourceName = String.valueOf(gold[0]);
				int goldLength = resourceName.getBytes().length;
				if (gold[0] >= 1000000) {
					resourceName = new StringBuffer().append(String.valueOf(gold[0] / 1000000)).append(
					                  messages[37].substring(
					                  messages[37].indexOf("%") + 1)).toString();
				}
				else if (goldLength > 3) {
					resourceName = new StringBuffer().append(resourceName.substring(0, goldLength - 3)).append(
					                  ",").append(resourceName.substring(goldLength - 3)).
					              toString();
				}
				drawText(g, new StringBuffer().append(messages[45]).append(resourceName)
				         .toString(), 21,
				         top + 5 + (rowGap + 2), Graphics.TOP | Graphics.LEFT);
				int pos = -1;
				for (loopIndex2 = 0; loopIndex2 < textLines; loopIndex2++) {
					resourceName = wrappedText.substring(++pos,
					                                   pos = wrappedText.indexOf("&", pos));
					drawText(g, resourceName, 21,
					         top + 5 + (2 + loopIndex2) * (rowGap + 2) +
					         5, Graphics.TOP | Graphics.LEFT);
					// Stops at the first padding line, so loopIndex2 is the row where the choices below
					// are placed.
					if (resourceName.equals(" ")) {
						break;
					}
				}
				// The choices are only offered when gold covers the cost; otherwise the box shows
				// the text alone.
				if (gold[0] >= num5) {
					drawText(g, messages[30], 26,
					         top + 5 + (2 + loopIndex2) * (rowGap + 2) +
					         7, Graphics.TOP | Graphics.LEFT);
					drawText(g, messages[31], 26,
					         top + 5 + (2 + loopIndex2 + 1) * (rowGap + 2) +
					         7, Graphics.TOP | Graphics.LEFT);
					// confirmIndex 0 or 1 picks the highlighted choice. The panel is drawn first,
					// and that choice's text is drawn again on top of it.
					drawRoundedPanel(g, 21,
					                 top + 5 - 3 + (2 + loopIndex2 + confirmIndex) * (rowGap + 2) + 7, boxWidth);
					drawText(g, messages[30 + confirmIndex], 26,
					         top + 5 + (2 + loopIndex2 + confirmIndex) * (rowGap +
					         2) + 7, Graphics.TOP | Graphics.LEFT);
				}
			}
			else {
				int pos = -1;
				for (loopIndex2 = 0; loopIndex2 < textLines; loopIndex2++) {
					resourceName = wrappedText.substring(++pos,
					                                   pos = wrappedText.indexOf("&", pos));
					drawText(g, resourceName, 21,
					         top + 5 + loopIndex2 * (rowGap + 2), Graphics.TOP | Graphics.LEFT);
					if (resourceName.equals(" ")) {
						break;
					}
				}
				if (confirmDialog) {
					drawText(g, messages[46], 26,
					         top + 5 + loopIndex2 * (rowGap + 2) + 7, Graphics.TOP | Graphics.LEFT);
					drawText(g, messages[47], 26,
					         top + 5 + (loopIndex2 + 1) * (rowGap + 2) + 7, Graphics.TOP | Graphics.LEFT);
					drawRoundedPanel(g, 21,
					                 top + 5 - 3 + (loopIndex2 + confirmIndex) * (rowGap + 2) + 7, boxWidth);
					drawText(g, messages[46 + confirmIndex], 26,
					         top + 5 + (loopIndex2 + confirmIndex) * (rowGap + 2) + 7, Graphics.TOP | Graphics.LEFT);
				}
				else if (((noticeReturnScreen == 31) &&
				          ((menuState == 6) || (menuState == 1))) ||
				         ((noticeReturnScreen == 25) && (cityTab == 3)) ||
				         (noticeReturnScreen == 7)) {
					drawText(g, messages[30],
					         26,
					         top + 5 + loopIndex2 * (rowGap + 2) + 7, Graphics.TOP | Graphics.LEFT);
					drawText(g, messages[31],
					         26,
					         top + 5 + (loopIndex2 + 1) * (rowGap + 2) + 7,
					         20);
					drawRoundedPanel(g, 21, top + 5 - 3 +
					                 ((loopIndex2 + confirmIndex) * (rowGap + 2)) + 7, boxWidth);
					drawText(g, messages[30 + confirmIndex], 26,
					         top + 5 + ((loopIndex2 + confirmIndex) * (rowGap + 2)) +
					         7, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

    public int calcBuyCost() {
		int cost = 0;

		// Cost grows with the missing strength d = full * 10 - strength, clamped at 0, as d * (40
		// + d) / 20. For example, d = 20 costs 20 * 60 / 20 = 60.
		if (cities[selectedIndex].productionKind == 0) {
			cost = unitStats[cities[selectedIndex].productionItem][3] * 10 -
			       cities[selectedIndex].shieldsStored;
			if (cost < 0) {
				cost = 0;
			}
			cost = cost * (40 + cost) / 20;
		}
		if (cities[selectedIndex].productionKind == 1) {
			cost = (improvementData[cities[selectedIndex].productionItem][1] * 10 -
			        cities[selectedIndex].shieldsStored) << 1;
		}
		if (cities[selectedIndex].productionKind == 2) {
			cost = (wonderData[cities[selectedIndex].productionItem][1] * 100 -
			        cities[selectedIndex].shieldsStored) << 2;
		}
		// Units at zero or negative strength cost twice as much.
		if (cities[selectedIndex].shieldsStored <= 0) {
			cost = cost << 1;
		}
		if (cost < 0) {
			cost = 0;
		}
		return cost;
	}

    public void buyProduction() {
		num5 = 0;
		if (cities[selectedIndex].productionKind == 0) {
			num5 = unitStats[cities[selectedIndex].productionItem][3] * 10;
		}
		if (cities[selectedIndex].productionKind == 1) {
			num5 = improvementData[cities[selectedIndex].productionItem][1] * 10;
		}
		if (cities[selectedIndex].productionKind == 2) {
			num5 = wonderData[cities[selectedIndex].productionItem][1] * 100;
		}
		// The cost must be taken before strength is reset to full. After the reset the missing
		// strength is zero and so is the cost.
		gold[0] -= calcBuyCost();
		cities[selectedIndex].shieldsStored = (short) num5;
	}

    private void sellSelectedImprovement() {
		num5 = 0;
		// Finds the slot of the cursorRow-th occupied slot, counting only occupied slots among the
		// 13.
		for (loopIndex2 = 0; loopIndex2 < 13; loopIndex2++) {
			if (cities[selectedIndex].improvements[loopIndex2]) {
				if (num5 == cursorRow) {
					break;
				}
				num5++;
			}
		}

		// Refund gold for removed unit
		gold[0] += removeImprovement(selectedIndex, loopIndex2);

		// Recalculate unit count
		selectedCount = 0;
		for (loopIndex2 = 0; loopIndex2 < 13; loopIndex2++) {
			if (cities[selectedIndex].improvements[loopIndex2]) {
				selectedCount++;
			}
		}
		// The cursor moves up one row after removal and never goes below 0.
		cursorRow--;
		if (cursorRow < 0) {
			cursorRow = 0;
		}
	}

    public int wrapText(String text, boolean followSystemLang, int maxWidth) { // returns the number of wrapped lines
		num6 = 0;
		int Style2 = 0;
		int textLength = text.length();
		boolean done = false;
		message = "";
		// Rounds up: maxWidth 160 with columnGap 6 gives 26 + 1 = 27 characters to start from
		// before measuring.
		int charsPerLine = maxWidth / columnGap;
		if ((maxWidth % columnGap) > 0) {
			charsPerLine++;
		}
		do {
			for (int line = 0; line < linesPerPage; line++) {
				if ((Style2 + charsPerLine) < textLength) {
					resourceName = text.substring(Style2, Style2 + charsPerLine);
					if (resourceName.indexOf("|", 0) > 0) {
						message = new StringBuffer().append(message).append(
						              text.substring(Style2, Style2 = text.indexOf("|", Style2))).
						          append(" &").toString();
						Style2 += 1;
					}
					else {
						Style2 += charsPerLine;
						// Grows the line one character at a time while it is at least one column
						// narrower than maxWidth, and never past the second-to-last character.
						while (font.stringWidth(resourceName)
						        < (maxWidth - columnGap)) {
							if (Style2 > (textLength - 2)) {
								Style2 = textLength - 2;
								break;
							}
							char ch = text.charAt(Style2);
							if (ch == '|') {
								break;
							}

							resourceName = new StringBuffer().append(
							                  resourceName).append(ch).toString();
							Style2++;
						}

						// break the line at its last space
						int cut = resourceName.length();
						// The cut is only needed when the line would split a word; if the next
						// character is already a space, the line ends cleanly.
						if (text.charAt(Style2) != ' ') {
							for (int k = 0; k < resourceName.length(); k++) {
								// At step k, cut = length - 1 - k, so k + 1 characters are
								// dropped. Style2 moves back by that many and then points at the
								// space, which the check below skips.
								if ((resourceName.charAt(--cut)) == ' ') {
									resourceName = resourceName.substring(
									                  0, cut);
									k++;
									Style2 -= k;
									break;
								}
							}
						}
						message = new StringBuffer().append(message).append(
						              resourceName).append(" &").toString();
					}
					// The space or "|" that ended the line is consumed so the next line does not
					// start with it.
					if ((text.charAt(Style2) == ' ') ||
					        (text.charAt(Style2) == '|')) {
						Style2++;
					}
					num6++;
				}
				else {
					resourceName = text.substring(Style2);
					if (resourceName.indexOf("|", 0) > 0) {
						message = new StringBuffer().append(message).append(
						              text.substring(Style2, Style2 = text.indexOf("|", Style2))).
						          append(" &").toString();
						line++;
						num6++;
						Style2 += 1;
					}
					if (Style2 < (textLength - 2)) {
						message = new StringBuffer().append(message).append(
						              text.substring(Style2,
						                             Style2 = text.indexOf("&",
						                                                   Style2))).append(
						                                                           " &").
						          toString();
						line++;
						num6++;
					}
					// pad the page with empty lines
					for (int k = line; k < linesPerPage; k++) {
						message = new StringBuffer().append(message).append(
						              " &").toString();
					}
					done = true;
					break;
				}
			}

		}
		while ((!done) && (text.charAt(Style2) != '&'));
		message = new StringBuffer().append(message).append(" &").toString();
		return num6;
	}

    public void drawMap(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xff0000);

		// A 2-pixel red bar marks the map's top edge when scrolled above it, or its bottom edge
		// when the last rows are in view.
		if (scrollY < 0) {
			g.fillRect(0, scrollY * 16 * -1 - 2, 176, 2);
		}
		else if (scrollY >= mapHeight - 12) {
			g.fillRect(0, 16 * 12, 176, 2);
		}
		g.setColor(0);

		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 13; j++) {
				int ax = wrapColumn(i + scrollX);
				int ay = j + scrollY;
				// Only tiles with flag 512 (set by revealAround) are drawn; other cells stay
				// black.
				if (hasCellFlag(512, ax, ay)) {
					if ((ax > -1) && (ax < mapWidth) && (ay > -1) && (ay < mapHeight)) {
						// The tile sheet has 6 tiles per row in 17-pixel cells: tile index 8 is at
						// column 2, row 1, so source (34, 17).
						drawImageRegion(g, terrainTiles, i * 16 + 0, j * 16 + 0,
						                 terrainMap[ax][ay] % 6 * 17,
						                 17 * (terrainMap[ax][ay]
						                       / 6), 16, 16);
						tempCount = -1;
						// Later checks win: 2048 over 1024 over 2, and in the next group 4 over 8
						// over 16.
						if (hasCellFlag(2, ax, ay)) {
							tempCount = 7;
						}
						if (hasCellFlag(1024, ax, ay)) {
							tempCount = 10;
						}
						if (hasCellFlag(2048, ax, ay)) {
							tempCount = 9;
						}

						if (tempCount > -1) {
							drawImageRegion(g, mapOverlays, i * 16 + 0, j * 16 + 0, overlayRects[tempCount][0],
							                 overlayRects[tempCount][1],
							                 overlayRects[tempCount][2],
							                 overlayRects[tempCount][3]);
						}
						if (hasCellFlag(16, ax, ay)) {
							tempCount = 6;
						}
						if (hasCellFlag(8, ax, ay)) {
							tempCount = 5;
						}
						if (hasCellFlag(4, ax, ay)) {
							tempCount = 8;
						}

						if (tempCount > -1) {
							drawImageRegion(g, mapOverlays, i * 16 + 0, j * 16 + 0, overlayRects[tempCount][0],
							                 overlayRects[tempCount][1],
							                 overlayRects[tempCount][2],
							                 overlayRects[tempCount][3]);
						}
					}
				}
			}
		}
	}

    public void drawMapRegion(Graphics g, int offsetX, int offsetY, int cols,
	                               int rows) {
		int startCol;
		// A negative start column wraps around the map horizontally by adding mapWidth.
		if ((startCol = cursorX - scrollX - cols / 2) < 0) {
			startCol = cursorX + mapWidth - scrollX - cols / 2;
		}
		int startRow = cursorY - scrollY - rows / 2;
		g.setColor(0);
		int colsLeft = cols;
		loopIndex2 = startCol;
		while (--colsLeft >= 0) {
			int rowsLeft = rows;
			innerIndex = startRow;
			while (--rowsLeft >= 0) {
				int ax = wrapColumn(loopIndex2 + scrollX);
				int ay = innerIndex + scrollY;
				num5 = loopIndex2 * 16 - offsetX;
				num7 = innerIndex * 16 - offsetY;

				if (hasCellFlag(512, ax, ay)) {
					if ((ax > -1) && (ax < mapWidth) && (ay > -1) && (ay < mapHeight)) {
						drawImageRegion(g, terrainTiles, num5, num7,
						                 terrainMap[ax][ay] % 6 * 17,
						                 17 * (terrainMap[ax][ay]
						                       / 6), 16, 16);
						tempCount = -1;

						if (hasCellFlag(2, ax, ay)) {
							tempCount = 7;
						}
						if (hasCellFlag(1024, ax, ay)) {
							tempCount = 10;
						}
						if (hasCellFlag(2048, ax, ay)) {
							tempCount = 9;
						}
						if (tempCount > -1) {
							drawImageRegion(g, mapOverlays, num5, num7, overlayRects[tempCount][0],
							                 overlayRects[tempCount][1],
							                 overlayRects[tempCount][2],
							                 overlayRects[tempCount][3]);
						}
						if (hasCellFlag(16, ax, ay)) {
							tempCount = 6;
						}
						if (hasCellFlag(8, ax, ay)) {
							tempCount = 5;
						}
						if (hasCellFlag(4, ax, ay)) {
							tempCount = 8;
						}
						if (tempCount > -1) {
							drawImageRegion(g, mapOverlays, num5, num7, overlayRects[tempCount][0],
							                 overlayRects[tempCount][1],
							                 overlayRects[tempCount][2],
							                 overlayRects[tempCount][3]);
						}
					}
				}
				else {
					// Unlike drawMap, unrevealed cells are filled with black explicitly, because
					// the region is drawn over an existing screen.
					g.fillRect(num5, num7, 16, 16);
				}
				innerIndex++;
			}
			loopIndex2++;
		}
	}

    public void revealAround(int radius, int cx, int cy) { // sets the visible flag
		int nx;
		for (nx = 0; nx < 1 + (radius << 1); nx++) {
			for (int tt, ny = 0; ny < 1 + (radius << 1); ny++) {
				setCellFlag(512, nx + (cx - radius), ny + (cy - radius));
				if (((tt = terrainAt(nx + (cx - radius),
				                       ny + (cy - radius))) == 16) ||
				        (tt == 3)) {
					for (int dx = -1; dx < 2; dx++) {
						for (int dy = -1; dy < 2; dy++) {
							if (((tt = terrainAt((nx + (
							                            cx - radius)) +
							                       dx, (ny + (cy - radius)) +
							                       dy)) == 16) || (tt == 3)) {
								setCellFlag(512, (nx + (cx - radius))
								            + dx, (ny + (cy - radius)) + dy );
							}
						}
					}
				}
			}
		}
	}

    public void drawCities(Graphics g) {
		for (loopIndex2 = 0; loopIndex2 < sideCount; loopIndex2++) {
			if ((sides[loopIndex2]).alive) {
				for (innerIndex = 0; innerIndex < cityCounts[loopIndex2]; innerIndex++) {
					int unitIdx = cityIds[loopIndex2][innerIndex];
					int row, col;
					if (cities[unitIdx].alive) {
						if (hasCellFlag(512, cities[unitIdx].x, cities[unitIdx].y)) {
							// Only rows 0 to 11 are on screen.
							if (((row = cities[unitIdx].y - scrollY) >= 0) && (row < 12)) {
								col = wrapColumn(cities[unitIdx].x - scrollX);
								drawImageRegion(g, mapOverlays, 0 + col * 16, 0 + row * 16, overlayRects[0][0], overlayRects[0][1], overlayRects[0][2], overlayRects[0][3]);
								// Draw group color indicator
								drawImageRegion(g, mapOverlays, 0 + col * 16, -5 + (row + 1) * 16,
								                 17 * ((sides[loopIndex2]).color),
								                 17, 16, 5);
								if (hasImprovement(unitIdx, 4)) {
									drawImageRegion(g, mapOverlays, -1 + col * 16,
									                 6 + row * 16, overlayRects[1][0],
									                 overlayRects[1][1],
									                 overlayRects[1][2],
									                 overlayRects[1][3]);
								}
								// Draw unit status
								if (cities[unitIdx].expansionBlocked) {
									drawImageRegion(g, mapOverlays, 4 + col * 16,
									                 -1 + row * 16, overlayRects[15][0],
									                 overlayRects[15][1],
									                 overlayRects[15][2],
									                 overlayRects[15][3]);
								}
								else if (cities[unitIdx].state == 10) {
									drawImageRegion(g, mapOverlays, 0 + col * 16,
									                 -13 + row * 16,
									                 overlayRects[14][0],
									                 overlayRects[14][1],
									                 overlayRects[14][2],
									                 overlayRects[14][3]);
								}
							}
						}
					}
				}

				// Draw group target position
				int targetRow;
				// The target marker is drawn only when its own cell has been revealed.
				if (((targetRow = (sides[loopIndex2]).capitalY - scrollY) >= 0) &&
				        (targetRow < 12)) {
					int col2;
					if ( ((col2
					        = wrapColumn((sides[loopIndex2]).capitalX - scrollX))
					        >= 0) && (col2 < 11)) {

						if (hasCellFlag(512, (sides[loopIndex2]).capitalX,
						                (sides[loopIndex2]).capitalY )) {
							drawImageRegion(g, mapOverlays, 4 + col2 * 16, -8 + targetRow * 16,
							                 overlayRects[13][0], overlayRects[13][1],
							                 overlayRects[13][2], overlayRects[13][3]);

						}
					}
				}

				// Draw group unit counts
				for (innerIndex = 0; innerIndex < cityCounts[loopIndex2]; innerIndex++) {
					int unitIdx = cityIds[loopIndex2][innerIndex];
					if (cities[unitIdx].alive) {
						if (hasCellFlag(512, cities[unitIdx].x, cities[unitIdx].y)) {
							int row, col2;
							if (((row = cities[unitIdx].y - scrollY) >= 0) && (row < 12)) {
								if ( ((col2 = wrapColumn(cities[unitIdx].x - scrollX)) >= 0) && (col2 < 11)) {
									// Draw unit count background
									drawImageRegion(g, mapOverlays, -7 + col2 * 16, -6 + row * 16, 12 * (sides[loopIndex2]).color, 23, 11, 11);
									// Draw unit count number
									drawNumber(g, cities[unitIdx].size,
									           -1 + col2 * 16 - (cities[unitIdx].size > 9 ? 0 : 3), -5 + row * 16, 0);
								}
							}
						}
					}
				}
			}
		}
	}

    public void drawUnitGrid(Graphics g) {
    // cellUnits is an 11 x 12 screen grid of unit indices, where -127 means an empty cell. It must
    // be reset each frame, or units that left the window would still be drawn.
    for(int i = 0; i < 11; i++) {
      for (int i2 = 0; i2 < 12; i2++) {
        cellUnits[i][i2] = -127;
      }
    }

    int activeSide = 0;
    // tempY first holds the exclusive right edge of the visible columns. It is reused further
    // down as a pixel y.
    tempY = this.scrollX + 11;

    for(int i = 0; i < sideCount; i++) {
      if (sides[i].alive) {
        for (int slot = 0; slot < laneFill[i]; slot++) {
          short unit;
          // laneSlots is packed in blocks of laneSize per active side, and activeSide counts only active sides.
          // Slots holding -128 are empty and are skipped.
          if ((unit = laneSlots[slot + activeSide * laneSize]) != -128) {
            wrapOffset = 0;
            // Horizontal wrap: when the 11-column window runs past mapWidth, units in columns
            // below scrollX are shifted right by mapWidth. With mapWidth 40, scrollX 35 and col 2,
            // the unit lands in screen column 2 + 40 - 35 = 7.
            if (this.scrollX + 11 >= mapWidth && this.mapUnits[unit].x < this.scrollX) {
                wrapOffset = mapWidth;
            }

            tempX = (this.mapUnits[unit].x + wrapOffset) - this.scrollX;

            if (this.mapUnits[unit].y >= this.scrollY && this.mapUnits[unit].y < this.scrollY + 12 && this.mapUnits[unit].x + wrapOffset >= this.scrollX && this.mapUnits[unit].x + wrapOffset < tempY && this.mapUnits[unit].visible && hasCellFlag(512, this.mapUnits[unit].x, this.mapUnits[unit].y)) {
                cellUnits[tempX][this.mapUnits[unit].y - this.scrollY] = unit;
            }
          }
        }
        ++activeSide;
      }
    }

    // The selected unit is placed last so it overwrites any other unit sharing its cell while a
    // move is active.
    if (selectedIndex != UNAVAILABLE && selectionKind == SELECT_UNIT) {
      wrapOffset = 0;
      if (this.scrollX + 11 >= mapWidth && this.mapUnits[selectedIndex].x < this.scrollX) {
          wrapOffset = mapWidth;
      }

      tempX = (this.mapUnits[selectedIndex].x + wrapOffset) - this.scrollX;

      if (this.mapUnits[selectedIndex].y >= this.scrollY && this.mapUnits[selectedIndex].y < this.scrollY + 12 && this.mapUnits[selectedIndex].x + wrapOffset >= this.scrollX && this.mapUnits[selectedIndex].x + wrapOffset < tempY && this.mapUnits[selectedIndex].visible && hasCellFlag(512, this.mapUnits[selectedIndex].x, this.mapUnits[selectedIndex].y)) {
          cellUnits[this.mapUnits[selectedIndex].x + wrapOffset - this.scrollX][this.mapUnits[selectedIndex].y - this.scrollY] = selectedIndex;
      }
    }

    for(int i8 = 0; i8 < 11; i8++) {
      for(int i1 = 0; i1 < 12; i1++) {
        int unit;
        if ((unit = cellUnits[i8][i1]) != -127) {
          tempX = 0 + i8 * 16;
          tempY = 0 + i1 * 16;
          byte colorIndex = this.sides[this.mapUnits[unit].owner].color;
          drawImageRegion(g, this.sideFlags, tempX + 1, tempY + 8, colorIndex * 15, 0, 14, 5);
          // The icon sheet holds 5 icons per row on a 21 px pitch. Type 7 reads from (42, 21).
          drawImageRegion(g, this.unitIcons, tempX - 2, tempY - 10, this.mapUnits[unit].type % 5 * 21, this.mapUnits[unit].type / 5 * 21, 20, 20);
          drawUnitStatus(g, unit, tempX + 8, tempY + 0);
          // Cell flag 128 marks a cell holding more than one unit. It is drawn as a small green
          // marker.
          if (hasCellFlag(128, this.mapUnits[unit].x, this.mapUnits[unit].y)) {
            g.setColor(0, 255, 128);
            g.fillRect(tempX + 16, tempY, 3, 3);
            g.setColor(0);
            g.drawRect(tempX + 15, tempY - 1, 4, 4);
          }
        }
      }
    }
  }

    public void drawUnitStatus(Graphics g, int unit, int xPos, int yPos) {
    Enemy enem = mapUnits[unit];
    int rect = -1;
    
    // A state listed below overrides the inactive marker.
    if (!enem.canAct) {
      rect = 12;
    }
    
    switch(enem.state) {
      case 1:
        rect = 3;
        break;
      case 2:
        rect = 4;
        break;
      case 3:
      case 7:
        rect = 11;
        break;
      case 5:
        rect = 17;
        break;
      case 6:
        rect = 18;
        break;
      case 12:
        rect = 2;
        break;
      default:
        break;
    }
    
    if (rect > -1) {
      // Each bs row is {srcX, srcY, w, h}. The marker is centred on (xPos, yPos).
      drawImageRegion(g, this.mapOverlays, xPos - this.overlayRects[rect][2] / 2, yPos - this.overlayRects[rect][3] / 2, this.overlayRects[rect][0], this.overlayRects[rect][1], this.overlayRects[rect][2], this.overlayRects[rect][3]);
    }
  }

    public void drawCursor(Graphics g) {
    // wrapColumn maps the cursor to a screen column across the wrap seam.
    tempX = 0 + wrapColumn(cursorX - this.scrollX) * 16;
    tempY = 0 + (cursorY - this.scrollY) * 16;
    if (selectionKind == SELECT_NONE) {
      g.setColor(255, 255, 255);
      g.drawRect(tempX, tempY, 16, 16);
      return;
    }
    
    if (gotoMode) {
      drawImageRegion(g, this.mapOverlays, tempX + 9 - this.overlayRects[16][2] / 2, tempY + 9 - this.overlayRects[16][3] / 2, this.overlayRects[16][0], this.overlayRects[16][1], this.overlayRects[16][2], this.overlayRects[16][3]);
      return;
    }
    
    if (selectionKind == SELECT_UNIT) {
      drawImageRegion(g, this.sideFlags, tempX + 5, tempY - 13, this.sides[this.mapUnits[selectedIndex].owner].color * 7, 6, 6, 6);
    }
  }

    public void drawActionBar(Graphics g) {
    // Vertical lift applied to the whole item menu.
    tempY = 11;

    g.setColor(32, 21, 1);
    g.fillRect(0, 174 - tempY, 176, 32 );

    if(mapUnits[selectedIndex].type == 9) {
      drawImageRegion(g, this.actionIcons, 176 - this.actionMenuRects[0][2], 175 - tempY, this.actionMenuRects[0][0], this.actionMenuRects[0][1], this.actionMenuRects[0][2], this.actionMenuRects[0][3]);
    }

    g.setColor(152, 120, 70);
    
    // actionPage selects the page. Items are fetched as index + 5 * actionPage.
    for(loopIndex2 = 0; loopIndex2 < pageItemCount; loopIndex2++) { // 5 items per page
      tempX = getUnitAction(mapUnits[selectedIndex].type, loopIndex2 + 5 * actionPage);
      // The button sheet holds 7 icons per row in 28 px cells.
      drawImageRegion(g, this.actionIcons, 5 + loopIndex2 * 29, 176 - tempY, tempX % 7 * 28, tempX / 7 * 28, 28, 28);
      if(actionCursor == loopIndex2) {
        drawImageRegion(g, this.actionIcons, 5 + loopIndex2 * 29, 176 - tempY, this.actionMenuRects[1][0], this.actionMenuRects[1][1], this.actionMenuRects[1][2], this.actionMenuRects[1][3]);
      }
      drawImageRegion(g, this.digitImage, 6 + loopIndex2 * 29, 176 - tempY, actionKeys[tempX] * 5, 14, 3, 5);
    }

    resourceName = messages[59 + getUnitAction(mapUnits[selectedIndex].type, this.actionCursor + actionPage * 5)];
    // This gives the number of 12 px bubble segments, rounded up. A width of 30 gives 2 + 1 = 3.
    // At least 2 segments are used.
    lastTile = font.stringWidth(resourceName) / 12 + (font.stringWidth(resourceName) % 12 > 0 ? 1 : 0);
    lastTile = Math.max(2, lastTile);

    tempX = 0 + actionCursor * 25 - font.stringWidth(resourceName) / 2;
    // The bubble is built from a left cap, then lastTile middle pieces, then a right cap.
    drawImageRegion(g, this.actionIcons, tempX + 26, 147 - tempY, this.actionMenuRects[2][0], this.actionMenuRects[2][1], this.actionMenuRects[2][2], this.actionMenuRects[2][3]);

    for(loopIndex2 = 0; loopIndex2 < lastTile; loopIndex2++) {
      drawImageRegion(g, this.actionIcons, tempX + 27 + loopIndex2 * 12, 147 - tempY, this.actionMenuRects[3][0], this.actionMenuRects[3][1], this.actionMenuRects[3][2], this.actionMenuRects[3][3]);
    }

    drawImageRegion(g, this.actionIcons, tempX + 30 + lastTile * 12, 147 - tempY, this.actionMenuRects[4][0], this.actionMenuRects[4][1], this.actionMenuRects[4][2], this.actionMenuRects[4][3]);
    drawImageRegion(g, this.actionIcons, 14 + actionCursor * 29, 165 - tempY, this.actionMenuRects[5][0], this.actionMenuRects[5][1], this.actionMenuRects[5][2], this.actionMenuRects[5][3]);
    textColor = 16777215;
    drawText(g, resourceName, tempX + 30 + lastTile * 12 / 2, 158 - tempY, Graphics.HCENTER | Graphics.VCENTER);
    resourceName = null;
  }

    public void drawTopBar(Graphics g) {
    g.setColor(0);
    g.fillRoundRect(0 - 4, 0 - 5, 50, 13, 10, 15);

    // Negative gold uses a separate icon.
    if(year < 0) {
      drawImageRegion(g, this.digitImage, 0 + 4, 1, this.hudRects[0][0], this.hudRects[0][1], this.hudRects[0][2], this.hudRects[0][3]);
    } else {
      drawImageRegion(g, this.digitImage, 0 + 4, 1, this.hudRects[1][0], this.hudRects[1][1], this.hudRects[1][2], this.hudRects[1][3]);
    }

    drawNumber(g, year, 38, 1, 0);

    g.setColor(0);
    g.fillRoundRect(176 - 50, 0 - 5, 55, 13, 10, 15);

    if(languageIndex == 0) {
      drawImageRegion(g, this.digitImage, 176 - 50 + 7, 1, this.hudRects[2][0], this.hudRects[2][1], this.hudRects[2][2], this.hudRects[2][3]);
    } else {
      if(languageIndex != 2 && languageIndex != 4) {
        drawImageRegion(g, this.imgHelp, 176 - 50 + 7, 1, this.hudRects[2][0], (languageIndex - 1) * 6, this.hudRects[2][2], this.hudRects[2][3]);
      } else {
        // Frames 2 and 4 use a strip 33 px wider, drawn further left so it still fits the bar.
        drawImageRegion(g, this.imgHelp, 123 - 20, 1, this.hudRects[2][0], (languageIndex - 1) * 6, this.hudRects[2][2] + 33, this.hudRects[2][3]);
      }
    }

    if(this.selectedIndex != UNAVAILABLE) {
      // Moves are shown in whole points, rounded up from thirds. 7 thirds shows as 3.
      drawNumber(g, this.mapUnits[this.selectedIndex].movePoints / 3 + (this.mapUnits[selectedIndex].movePoints % 3 > 0 ? 1 : 0), 176 - 7, 1, 0);
    }

    textColor = 16777215; 

    if (panelOpen || currentScreen != 14) {
      return;
    }

    drawText(g, this.messages[94], 174, 194 - this.rowGap, Graphics.TOP | Graphics.RIGHT);
  }

    public void drawMenuBar(Graphics g) {
    g.setColor(16266264); // menu background 
    g.fillRect(0, 195, 176, 13);
    textColor = 16777215;
    if(leftMenuTarget != -1) {
      // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT. A target of -1 hides the label.
      drawText(g, messages[79 + leftMenuTarget], 3, 196, Graphics.TOP | Graphics.LEFT);
    }
    if(rightMenuTarget != -1) {
      drawText(g, messages[79 + rightMenuTarget], 176 - 3, 196, Graphics.TOP | Graphics.RIGHT);
    }
  }

    public void drawUnitMenu(Graphics g) {
    tileUnitCount = collectUnitsAt(this.cursorX, this.cursorY);

    if(hasCellFlag(32, this.cursorX, this.cursorY)) {
      this.resourceName = this.cityNames[this.cities[selectedIndex].nameGroup][this.cities[selectedIndex].nameIndex];
      if(this.cities[selectedIndex].nameSuffix > 0) {
          // Rank 0 shows the bare name. Rank 1 appends "2".
          this.resourceName = this.resourceName + (this.cities[selectedIndex].nameSuffix + 1);
      }

      g.setColor(58, 2, 9);
      g.fillRoundRect(40 - 10, 10 - 0, 69, 16, 7, 5);
      g.setColor(154, 116, 53);
      g.drawRoundRect(40 - 10, 10 - 0, 68, 15, 7, 5);
      this.textColor = 16777215;
      this.drawText(g, this.resourceName, 74 - 10, 10 + 9, Graphics.HCENTER | Graphics.VCENTER);
    }

    g.setColor(229, 201, 153);
    g.fillRoundRect(5, 24, 109, 59, 7, 5);
    g.setColor(154, 116, 53);
    g.drawRoundRect(5, 24, 108, 58, 7, 5);

    for(loopIndex2 = 0; loopIndex2 < tileUnitCount; loopIndex2++) {
      lastTile = 0;
      // Slots 0-4 go in the first row and 5-9 in the second. lastTile is the row.
      if(loopIndex2 >= 5) {
        lastTile = 1;
      }

      tempX = this.mapUnits[this.tileUnits[loopIndex2]].type;
      this.drawImageRegion(g, this.unitIcons, 9 + 21 * (loopIndex2 - lastTile * 5) , 24 + 5 + 21 * lastTile, tempX % 5 * 21, tempX / 5 * 21, 20, 20);
      this.drawUnitStatus(g, this.tileUnits[loopIndex2], 5 + 12 + 21 * (loopIndex2 - lastTile * 5) , 24 + 13 + 21 * lastTile);
    }

    lastTile = 0;
    if(this.panelCursor >= 5) {
        lastTile = 1;
    }

    g.setColor(16711680);
    // -127 puts the highlight on the name plate instead of a unit slot.
    if(this.panelCursor == -127) {
        g.drawRoundRect(40 - 10, 10 - 0, 68, 14, 7, 5);
    } else {
        g.drawRect(9 + (this.panelCursor - lastTile * 5) * 21, 29 + 21 * lastTile, 20, 20);
    }
    this.resourceName = null;
  }

    public void selectAtCursor() {
    if(hasCellFlag(32, this.cursorX, this.cursorY)) {
      this.selectedIndex = cityAt(this.cursorX, this.cursorY);
      // A tile with flag 32 and an owner of 0 or less cannot be selected. Play pauses and notice
      // 27 is shown.
      if(this.cities[this.selectedIndex].owner <= 0) {
        this.selectionKind = SELECT_CITY;
        setScreen(27);
        return;
      }
    } else {
      // Only side 0's block of laneSlots is scanned.
      for(loopIndex2 = 0; loopIndex2 < this.laneFill[0]; loopIndex2++) {
        if(this.mapUnits[laneSlots[loopIndex2]].x == this.cursorX && this.mapUnits[laneSlots[loopIndex2]].y == this.cursorY) {
          if(this.mapUnits[laneSlots[loopIndex2]].state != 0 && this.mapUnits[laneSlots[loopIndex2]].canAct) {
            this.selectionKind = SELECT_UNIT;
            this.selectedIndex = laneSlots[loopIndex2];
            if(this.allUnitsMoved) {
              this.allUnitsMoved = false;
              this.setMenuTargets(4, 14);
            }

            lastTile = collectUnitsAt(this.mapUnits[selectedIndex].x, this.mapUnits[selectedIndex].y);
            if (lastTile > 1) {
              for(innerIndex = 0; innerIndex < lastTile; innerIndex++) {
                if(this.tileUnits[innerIndex] != selectedIndex && mapUnits[this.tileUnits[innerIndex]].type == 9 && mapUnits[this.tileUnits[innerIndex]].state != 0 && mapUnits[laneSlots[innerIndex]].movePoints > 0) {
                  mapUnits[this.tileUnits[innerIndex]].taskTurns <<= 1;
                  mapUnits[laneSlots[innerIndex]].state = 0;
                  mapUnits[laneSlots[innerIndex]].canAct = true; 
                  return;
                }
              }
            }

            if(mapUnits[laneSlots[loopIndex2]].movePoints > 0) {
              mapUnits[laneSlots[loopIndex2]].state = 0;
              mapUnits[laneSlots[loopIndex2]].canAct = true;
            }

            return;
          } else if(mapUnits[laneSlots[loopIndex2]].canAct) {
            this.selectionKind = SELECT_UNIT;
            this.selectedIndex = laneSlots[loopIndex2];
            return;
          }

          // A unit found here that can neither be selected nor act has its state reset, and the
          // scan continues.
          mapUnits[laneSlots[loopIndex2]].state = 0;
        }
      }
    }
  }

    public void finishUnitTurn() {
    // Every one of the 150 unit slots is visited. Dead slots are skipped.
    for(loopIndex2 = 0; loopIndex2 < 150; loopIndex2++) {
      if(this.mapUnits[loopIndex2].alive) {
        // Units in states 5, 6 and 12 keep both their state and their timer. All others count the
        // timer down, and at 0 they are updated and reset.
        if(this.mapUnits[loopIndex2].state != 6 && this.mapUnits[loopIndex2].state != 12 && this.mapUnits[loopIndex2].state != 5) {
          if(this.mapUnits[loopIndex2].taskTurns != 0) {
            this.mapUnits[loopIndex2].taskTurns--;
          } else {
            completeTask(loopIndex2);
            this.mapUnits[loopIndex2].state = 0;
          }
        }

        // Moves refill in thirds. A stat of 2 gives 6.
        this.mapUnits[loopIndex2].movePoints = unitStats[this.mapUnits[loopIndex2].type][2];
        this.mapUnits[loopIndex2].movePoints *= 3;
        this.mapUnits[loopIndex2].canAct = true; 
      }
    }

    this.allUnitsMoved = false;
    updateSelection(true);
  }

    public void moveSelected() {
    boolean flagTrue8 = false;
    boolean flagTrue16 = false;
    int moveMsg = 0;
    int firstMsg = 0;
    int stealMsg = 0;
    lastTile = 0;
    resourceName = "";
    String unitName = "";

    // If no press action
    if(!stepping) {  
      // If there is still a trail of movement queued 
      if(stepDirection != 0) {
        stepDirection = 0;
      }
      return;
    }

    if(stepDone){
      stepDone = false;
      stepping = false;
    }

    mapUnits[selectedIndex].visible = false;
    movingType = mapUnits[selectedIndex].type;

    short col = mapUnits[selectedIndex].x;
    short row = mapUnits[selectedIndex].y;
    short oldCol = col;
    short oldRow = row;
    // Direction bits combine for diagonals. Left takes precedence over right, and up over down.
    if((stepDirection & 8) != 0) {
      col--;
    } else if((stepDirection & 4) != 0) {
      ++col;   
    }

    if((stepDirection & 2) != 0) {
      --row;
    } else if((stepDirection & 1) != 0) {
      ++row;
    }

    col = (short)wrapColumn(col);
    
    int tileType = terrainAt(col, row);
    int barWidth = 0;
    // Tile cost types 16 and 3 always block movement.
    if(tileType != 16 && tileType != 3) {
      // A cell holds at most 10 units. An attack (attacking) ignores this limit.
      if(!attacking && collectUnitsAt(col, row) >= 10) {
        barWidth = 1;
      }

      if(mapUnits[selectedIndex].owner != 0 && cityMap[col][row] != -128 && cities[cityMap[col][row]].owner == 0) {
        centerView(col, row);
      }
    } else {
      barWidth = 1;
      textLines = 0;
    }

    if(barWidth != 0) {
      spriteX = 0;
      spriteY = 0;
      stepDirection = 0;
      pendingDirection = 0;
      mapUnits[selectedIndex].visible = true;
      attacking = false;
      stepping = false;
      // A computer-controlled unit that is blocked loses its action, so it does not retry the same
      // move.
      if(mapUnits[selectedIndex].owner > 0) {
        mapUnits[selectedIndex].canAct = false;
        return;
      }
      if(mapUnits[selectedIndex].state == 6) {
        mapUnits[selectedIndex].state = 0;
        mapUnits[selectedIndex].movePoints = 0;
      }
      return;
    }

    spriteX = (mapUnits[selectedIndex].x - scrollX) * 16;
    // A negative x means the unit sits past the wrap seam, so the map width is added back.
    if(spriteX < 0) {
      spriteX = (mapUnits[selectedIndex].x + (mapWidth - scrollX)) * 16;
    }
    spriteY = (mapUnits[selectedIndex].y - scrollY) * 16;
    if(hasCellFlag(512, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
      unitMoveVisible = true;
        if(attacking && (mapUnits[selectedIndex].owner == 0 || mapUnits[targetUnit].owner == 0)) {
          // Attack shake: the sprite is offset 0-3 px in the move direction, and the sound plays
          // every fourth tick.
          if(shakeTicks % 4 == 0) {
            playSound(8, 1);
          }

          if((stepDirection & 8) != 0) {
            spriteX -= shakeTicks % 4;
          } else if((stepDirection & 4) != 0) {
            spriteX += shakeTicks % 4;
          }

          if((stepDirection & 2) != 0) {
            spriteY -= shakeTicks % 4;
          } else if((stepDirection & 1) != 0) {
            spriteY += shakeTicks % 4;
          }
        } else if(mapUnits[selectedIndex].owner == 0 && stepping) {
          // Three trail positions are queued at 0, 6 and 12 px toward the target. The code then
          // returns, so the position change happens on a later call, after drawMovingUnit has used
          // up the trail.
          for(loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
            moveTrail[loopIndex2][0] = spriteX;
            moveTrail[loopIndex2][1] = spriteY;
            if((stepDirection & 8) != 0) {
              moveTrail[loopIndex2][0] -= Math.min(loopIndex2 * 6, 16);
            } else if((stepDirection & 4) != 0) {
              moveTrail[loopIndex2][0] += Math.min(loopIndex2 * 6, 16);
            }

            if((stepDirection & 2) != 0) {
              moveTrail[loopIndex2][1] -= Math.min(loopIndex2 * 6, 16);
              continue;
            }

            if((stepDirection & 1) != 0) {
              moveTrail[loopIndex2][1] += Math.min(loopIndex2 * 6, 16);
            }
          }

          return;
        }
    } else {
      if((stepDirection & 8) != 0) {
        spriteX -= 16;
      } else if((stepDirection & 4) != 0) {
        spriteX += 16;
      }

      if((stepDirection & 2) != 0) {
        spriteY -= 16;
      } else if((stepDirection & 1) != 0) {
        spriteY += 16;
      }
      // Off-flag-512 moves skip the trail and jump a full tile.
      stepDone = true;
    }

    if(!attacking) {
      // Both flags are read from the cell being left, before the position changes. Flag 8 makes
      // the step free, and flag 16 makes it cost a single third.
      flagTrue8 = hasCellFlag(8, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
      flagTrue16 = hasCellFlag(16, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);

      // Change players position
      mapUnits[selectedIndex].x = col;
      mapUnits[selectedIndex].y = row;
      cursorX = col;
      cursorY = row;
      // Keep the occupancy flags in step with the cell being left. Flag 64 clears when it empties,
      // and flag 128 clears when only one unit remains.
      lastTile = collectUnitsAt(oldCol, oldRow);
      if (lastTile == 0) {
        clearCellFlag(64, oldCol, oldRow);
      }
      if (lastTile == 1) {
        clearCellFlag(128, oldCol, oldRow);
      }
      // Entering a cell that already carries 64 makes it a stack (128).
      if(hasCellFlag(64, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
        setCellFlag(128, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
      } else {
        setCellFlag(64, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
      }

      if(hasCellFlag(32, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
        lastTile = cityAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
        short owner = cities[lastTile].owner;
        if(mapUnits[selectedIndex].owner != owner) {
          unitName = cityNames[cities[lastTile].nameGroup][cities[lastTile].nameIndex];
          if(cities[lastTile].nameSuffix > 0) {
            unitName = unitName + (cities[lastTile].nameSuffix + 1);
          }

          int moveResult;
          if((moveResult = captureCity(mapUnits[selectedIndex].owner, lastTile)) == 0) {
            if(mapUnits[selectedIndex].owner == 0) {
              firstMsg = 1;
            } else if(owner == 0) {
              stealMsg = 1;
              resourceName = sideNames[sides[mapUnits[selectedIndex].owner].color];
            }
          }

          if(owner == 0 && moveResult == 1) {
            moveMsg = 1;
          } else if(mapUnits[selectedIndex].owner == 0 && moveResult == 2) {
            moveMsg = 2;
          }
        }
      } else if(hasCellFlag(2048, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
        clearCellFlag(2048, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
        grantReward();
      }
    } else {
      shakeTicks++;
      // An attack resolves only after 16 animation ticks.
      if(shakeTicks < 16) return;
      shakeTicks = 0;
      if(resolveCombat()) {
        mapUnits[selectedIndex].veteran = true;
        removeMapUnit(targetUnit);
        if(hasCellFlag(32, mapUnits[targetUnit].x, mapUnits[targetUnit].y)) {
          lastTile = cityAt(mapUnits[targetUnit].x, mapUnits[targetUnit].y);
          short owner = cities[lastTile].owner;
          unitName = cityNames[cities[lastTile].nameGroup][cities[lastTile].nameIndex];
          if(cities[lastTile].nameSuffix > 0) {
            unitName = unitName + (cities[lastTile].nameSuffix + 1);
          }

          int moveResult = captureCity(mapUnits[selectedIndex].owner, lastTile);
          if(owner == 0 && moveResult == 1) {
            moveMsg = 1;
          }
        }
      } else {
        // On a failed attack the attacker is put back on its origin cell before it is removed.
        mapUnits[targetUnit].veteran = true;
        mapUnits[selectedIndex].x = oldCol;
        mapUnits[selectedIndex].y = oldRow;
        removeMapUnit(selectedIndex);
      }
    }

    if(mapUnits[selectedIndex].owner == 0) {
      revealAround(unitStats[mapUnits[selectedIndex].type][4], mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
      centerView(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
    }

    pendingDirection = 0;
    stepDirection = 0;
    mapUnits[selectedIndex].visible = true;
    if(!flagTrue8) {
      lastTile = this.terrainAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
      if(flagTrue16) {
        mapUnits[this.selectedIndex].movePoints -= 1;
      } else {
        // Moves are kept in thirds. A tile with cost 2 takes 6, and the result is floored at 0.
        mapUnits[this.selectedIndex].movePoints -= terrainStats[lastTile][3] * 3;
      }

      if(mapUnits[this.selectedIndex].movePoints < 0) {
        mapUnits[this.selectedIndex].movePoints = 0;
      }
    }

    barWidth = 0;
    // A side-0 unit in state 6 that reaches its home cell is reactivated and its cooldown cleared.
    if(mapUnits[selectedIndex].owner == 0 && mapUnits[selectedIndex].state == 6 && mapUnits[selectedIndex].x == mapUnits[selectedIndex].targetX && mapUnits[selectedIndex].y == mapUnits[selectedIndex].targetY) {
      barWidth = 1;
    }

    stepDone = true;
    attacking = false;
    if(this.stepping) {
      this.stepping = false;
      repaint(0, 0, 176, 208);
    }

    if(barWidth != 0) {
      mapUnits[selectedIndex].aiOrder = -128;
      mapUnits[selectedIndex].state = 0;
      mapUnits[selectedIndex].canAct = true;
      selectionKind = SELECT_UNIT;
    }

    if(mapUnits[selectedIndex].movePoints == 0) {
      mapUnits[selectedIndex].canAct = false;
      if(mapUnits[selectedIndex].owner == 0) {
        exhaustedUnits++;
        this.repaint(0, 0, 176, 208);
        if(mapUnits[selectedIndex].owner == 0 || hasCellFlag(512, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
          try {
            // The pause keeps the final position on screen before the selection moves on.
            Thread.sleep(500L);
          } catch (Exception e) {
          }
        }

        // When currentScreen is 33 or 34, automatic selection of the next unit is suppressed.
        if(currentScreen != 33 && currentScreen != 34) {
          if(currentScreen == 14) {
            updateSelection(true);
          } else {
            updateSelection(false);
          }
        }
      } else {
        selectionKind = SELECT_NONE;
      }
    }

    if(firstMsg != 0) {
      noticeReturnScreen = currentScreen;
      message = formatPlaceholder(notices[7], unitName);
      showMessage(0);
    }

    if(stealMsg != 0) {
      noticeReturnScreen = currentScreen;
      // The first placeholder takes the side name and the second takes the unit name.
      message = formatPlaceholder(notices[22], resourceName);
      message = formatPlaceholder(message, unitName);
      showMessage(1);
    }

    if(moveMsg > 0) {
      noticeReturnScreen = currentScreen;
      if(moveMsg == 1) {
        message = formatPlaceholder(notices[25], unitName);
        showMessage(1);
      } else if(currentScreen != 36) {
        message = notices[15];
        showMessage(1);
      }
    }

    unitName = null;
  }

    public void drawMovingUnit(Graphics g) {
    if(!this.attacking) {
      for(loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
        // Each frame takes the first non-zero trail entry as the sprite position and then clears
        // it. An entry at exactly (0, 0) counts as empty.
        if(this.moveTrail[loopIndex2][0] != 0 || this.moveTrail[loopIndex2][1] != 0) {
          this.spriteX = this.moveTrail[loopIndex2][0];
          this.spriteY = this.moveTrail[loopIndex2][1];
          break;
        }
      }

      for(loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
        if(this.moveTrail[loopIndex2][0] != 0 || this.moveTrail[loopIndex2][1] != 0) {
          this.moveTrail[loopIndex2][0] = 0;
          this.moveTrail[loopIndex2][1] = 0;
          break;
        }
      }

      // loopIndex2 stops at 2 only when the last trail entry was the one cleared. That marks the
      // move as ready for its next step.
      if(loopIndex2 == 2) {
        this.stepDone = true;
      }
    }

    // Player or Computer Sprite
    this.drawImageRegion(g, this.sideFlags, this.spriteX + 1, this.spriteY + 6, this.sides[this.mapUnits[this.selectedIndex].owner].color * 15, 0, 14, 5);
    this.drawImageRegion(g, this.unitIcons, this.spriteX - 2, this.spriteY - 10, this.movingType % 5 * 21, this.movingType / 5 * 21, 20, 20);
    
    // attack frames
    if(this.attacking) {
      tempX = (this.mapUnits[this.selectedIndex].x - this.scrollX) * 16 + 9;
      tempY = (this.mapUnits[this.selectedIndex].y - this.scrollY) * 16 + 0;      
      if((stepDirection & 8) != 0) {
        tempX -= 8;
      } else if((stepDirection & 4) != 0) {
        tempX += 8;
      }

      if((stepDirection & 2) != 0) {
        tempY -= 4;
      } else if((stepDirection & 1) != 0) {
        tempY += 9;
      }

      // The attack frame switches every two ticks of frameCounter.
      g.drawImage(this.attackFrames[frameCounter % 4 > 1 ? 1 : 0], tempX, tempY, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

    public int findNextUnit(int unit, boolean updateState) {
        int index = -127;
        // Once allUnitsMoved is set, every call returns -127 until the flag is cleared.
        if (allUnitsMoved) {
            if (updateState) {
                setMenuTargets(3, 0);
            }
            return -127;
        }
        for (int k = 0; k < laneFill[0]; k++) {
            if (laneSlots[k] == unit) {
                index = k;
                break;
            }
        }
        // A unit missing from the order while currentScreen is 36 to 39 returns -127 without setting
        // allUnitsMoved. In any other state it ends the player's moves.
        if (index == -127) {
            if (currentScreen >= 36 && currentScreen <= 39) {
                return -127;
            }
            selectionKind = SELECT_NONE;
            allUnitsMoved = true;
            if (updateState) {
                setMenuTargets(3, 0);
            }
            return -127;
        }
        // Walks backward from the unit's position. It stops on the first earlier unit that has
        // task 0, owner 0, is alive and is ready, or at index 0.
        while (index > 0) {
            index--;
            tempIndex = laneSlots[index];
            if (mapUnits[tempIndex].state == 0 && mapUnits[tempIndex].owner == 0 && mapUnits[tempIndex].alive && mapUnits[tempIndex].canAct) {
                break;
            }
        }
        // Index 0 can mean either a match at slot 0 or a backward scan that ran out, so slot 0 is
        // tested again here.
        if (index == 0) {
            tempIndex = laneSlots[index];
            if (mapUnits[tempIndex].state != 0 || !mapUnits[tempIndex].alive || !mapUnits[tempIndex].canAct) {
                do {
                    index++;
                    // The forward scan runs from slot 0 and stops at the first idle, living, ready
                    // unit or when index reaches laneFill[0]. Unlike the backward scan, it
                    // does not test the owner.
                    tempIndex = laneSlots[index];
                } while ((index >= laneFill[0] || mapUnits[tempIndex].state != 0 || !mapUnits[tempIndex].alive || !mapUnits[tempIndex].canAct) && index < laneFill[0]);
            }
        }
        // An index equal to the count means no candidate was found, so the player has nothing left
        // to move.
        if (index == laneFill[0]) {
            stepping = false;
            selectionKind = SELECT_NONE;
            allUnitsMoved = true;
            if (updateState) {
                setMenuTargets(3, 0);
            }
        } else if (updateState) {
            if (selectionKind == SELECT_UNIT && !actionMenuOpen && !gotoMode) {
                setMenuTargets(4, 14);
            } else {
                setMenuTargets(4, 0);
            }
        }
        // -128 marks an empty slot in cityIds and is reported to callers as -127.
        if (laneSlots[index] == -128) {
            return -127;
        }
        return laneSlots[index];
    }

    public void checkAttack() {
        int x = mapUnits[selectedIndex].x;
        int y = mapUnits[selectedIndex].y;
        // stepDirection bits: 8 is x-1, 4 is x+1, 2 is y-1, 1 is y+1. When both are set, 8 beats 4
        // and 2 beats 1.
        if ((stepDirection & 8) != 0) {
            x--;
        } else if ((stepDirection & 4) != 0) {
            x++;
        }
        if ((stepDirection & 2) != 0) {
            y--;
        } else if ((stepDirection & 1) != 0) {
            y++;
        }
        // Units are scanned only when the target tile has flag 64. The first living unit of
        // another owner becomes the target.
        if (hasCellFlag(64, x, y)) {
            for (int k = 0; k < 150; k++) {
                if (mapUnits[k].alive && x == mapUnits[k].x && y == mapUnits[k].y && mapUnits[k].owner != mapUnits[selectedIndex].owner) {
                    targetUnit = k;
                    attacking = true;
                    if (attacking && mapUnits[targetUnit].owner == 0) {
                        centerView(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
                        return;
                    }
                    return;
                }
            }
            return;
        }
    }

    public boolean resolveCombat() {
        int[] strength = new int[2];
        // Strengths are scaled by 1024 so the 3/2 and percentage bonuses keep their fractions
        // until the final division. Example: defence 2 gives 2048, a veteran gets 3072, and a
        // terrain value of 5 adds 50% for 4608, which divides back to 4.
        strength[0] = unitStats[mapUnits[selectedIndex].type][0] * 1024;
        if (mapUnits[selectedIndex].veteran) {
            strength[0] = strength[0] * 3 / 2;
        }
        strength[1] = unitStats[mapUnits[targetUnit].type][1] * 1024;
        if (mapUnits[targetUnit].veteran) {
            strength[1] = strength[1] * 3 / 2;
        }
        int terrain = terrainAt(mapUnits[targetUnit].x, mapUnits[targetUnit].y);
        strength[1] += strength[1] * terrainStats[terrain][4] * 10 / 100;
        // Building 4 in a city triples defence only against attackers other than types 0 and 1.
        // The flag 4 doubling and the task 12 bonus apply only against types 0 and 1, and never
        // both at once.
        if (mapUnits[selectedIndex].type != 1 && mapUnits[selectedIndex].type != 0) {
            if (hasCellFlag(32, mapUnits[targetUnit].x, mapUnits[targetUnit].y) && hasImprovement(cityAt(mapUnits[targetUnit].x, mapUnits[targetUnit].y), 4)) {
                strength[1] *= 3;
            }
        } else if (hasCellFlag(4, mapUnits[targetUnit].x, mapUnits[targetUnit].y)) {
            strength[1] <<= 1;
        } else if (mapUnits[targetUnit].state == 12) {
            strength[1] = strength[1] * 3 / 2;
        }
        // The truncation here turns a strength below 1 into 0.
        strength[0] /= 1024;
        strength[1] /= 1024;
        // The attacker wins when the draw over the combined strengths falls below its own
        // strength, so the odds follow the ratio of attack to total.
        if (randomInt(strength[0] + strength[1]) < strength[0]) {
            return true;
        }
        return false;
    }

    public void grantReward() {
        gold[mapUnits[selectedIndex].owner] += 50;
        if (mapUnits[selectedIndex].owner == 0) {
            noticeReturnScreen = 14;
            message = notices[4];
            showMessage(0);
        }
    }

    public int collectUnitsAt(int x, int y) {
        // Without flag 64 this returns 0 and leaves tileUnits as it was.
        if (!hasCellFlag(64, x, y)) {
            return 0;
        }
        clearTileUnits();
        int count = 0;
        for (int k = 0; k < 150; k++) {
            if (x == mapUnits[k].x && y == mapUnits[k].y && mapUnits[k].alive) {
                tileUnits[count] = (short) k;
                // Stops at ten entries.
                if (++count >= 10) {
                    return count;
                }
            }
        }
        return count;
    }

    public void centerView(int x, int y) {
        // tempIndex is shared scratch and is overwritten here.
        tempIndex = 0;
        // Vertical scrolling happens only while cursorY lies between -3 and mapHeight. The cursor
        // goes to screen row 6 and scrollY is clamped into -2..mapHeight-12. Example: mapHeight 50
        // and y 48 give 42, clamped to 38.
        if (this.cursorY > -3 && this.cursorY < mapHeight) {
            tempIndex = mapHeight / 12;
            this.cursorY = y;
            if (y < scrollY + 2 || y > scrollY + 9 || y < 2 || y > tempIndex * 12 - 2) {
                cursorScreenY = 6;
                scrollY = y - 6;
                if (scrollY < -2) {
                    while (scrollY < -2) {
                        scrollY++;
                    }
                }
                if (scrollY + 12 > mapHeight) {
                    while (scrollY + 12 > mapHeight) {
                        scrollY--;
                    }
                }
                flushRequested = true;
            }
        }
        tempIndex = mapWidth / 11;
        int column = wrapColumn(x);
        cursorX = column;
        // The view is 11 columns wide. Bounds are taken modulo mapWidth so a wrapped view still
        // compares correctly, and re-centring puts the cursor on screen column 5.
        if (column < (scrollX + 2) % mapWidth || column > (scrollX + 8) % mapWidth || column < 2 || column > (tempIndex * 11 - 2) % mapWidth) {
            cursorScreenX = 5;
            scrollX = wrapColumn(column - 5);
            flushRequested = true;
        }
    }

    public int cityAt(int x, int y) {
        if (!hasCellFlag(32, x, y)) {
            return -127;
        }
        return cityMap[x][y];
    }

    public int findHomeCity(int unit) {
        for (int city = 0; city < 30; city++) {
            for (int slot = 0; slot < 10; slot++) {
                if (cities[city].supportedUnits[slot] == unit) {
                    return city;
                }
            }
        }
        return -128;
    }

    public int findUnitSlot(int city, int unit) {
        for (int slot = 0; slot < 10; slot++) {
            if (cities[city].supportedUnits[slot] == unit) {
                return slot;
            }
        }
        return -128;
    }

    public int findFreeSlot(int city) {
        for (int slot = 0; slot < 10; slot++) {
            if (cities[city].supportedUnits[slot] == UNAVAILABLE) {
                return slot;
            }
        }
        return UNAVAILABLE;
    }

    public int getUnitAction(int type, int index) {
        return unitActions[actionListFor(type)][index];
    }

    public byte actionListFor(int type) {
        if (type == 9) {
            return 0;
        }
        return 1;
    }

    public void performAction(int action) {
        int found = 0;
        actionMenuOpen = false;
        byte owner = mapUnits[selectedIndex].owner;
        switch (action) {
            case 0:
                // Found a city on the unit's tile.
                if (!hasCellFlag(32, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                    // The limit counts only this owner's cities.
                    if (cityCounts[owner] >= maxCities) {
                        if (owner == 0) {
                            noticeReturnScreen = 14;
                            message = notices[15];
                            showMessage(1);
                        }
                        return;
                    }
                    int city = -127;
                    // Takes the first inactive slot of the 30 cities. If all are active, nothing
                    // happens.
                    for (int k = 0; k < 30; k++) {
                        if (!cities[k].alive) {
                            city = k;
                            break;
                        }
                    }
                    if (city != -127) {
                        setCellFlag(32, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
                        // cityCounts[owner] serves as the next free position in cityIds, so
                        // the increment further down must stay after this write.
                        cityIds[owner][cityCounts[owner]] = city;
                        cities[city].nameGroup = sides[owner].color;
                        // Names cycle through ten per civ, and every further ten adds a suffix
                        // that is shown one higher. Example: citiesFounded 22 gives name index 2
                        // and suffix 2, displayed as the name followed by 3.
                        cities[city].nameIndex = (byte) (sides[owner].citiesFounded % 10);
                        cities[city].nameSuffix = 0;
                        if (sides[owner].citiesFounded >= 10) {
                            cities[city].nameSuffix = (byte) (sides[owner].citiesFounded / 10);
                        }
                        sides[owner].citiesFounded++;
                        cities[city].x = mapUnits[selectedIndex].x;
                        cities[city].y = mapUnits[selectedIndex].y;
                        cities[city].owner = owner;
                        cities[city].alive = true;
                        cities[city].siteRating = (byte) rateCity(city);
                        resourceName = cityNames[cities[city].nameGroup][cities[city].nameIndex];
                        if (cities[city].nameSuffix > 0) {
                            resourceName = new StringBuffer().append(resourceName).append(cities[city].nameSuffix + 1).toString();
                        }
                        if (cityCounts[owner] == 0) {
                            // Only a player's first city gets building 10 and becomes the capital.
                            cities[city].improvements[10] = true;
                            sides[owner].capitalX = mapUnits[selectedIndex].x;
                            sides[owner].capitalY = mapUnits[selectedIndex].y;
                        }
                        if (owner == 0) {
                            noticeReturnScreen = 14;
                            // formatPlaceholder is applied twice to fill two placeholders in turn: first
                            // the city name, then BC or AD with the absolute year.
                            message = formatPlaceholder(notices[5], resourceName);
                            message = formatPlaceholder(message, new StringBuffer().append(year < 0 ? "BC" : "AD").append(" ").append(Math.abs(year))
                                    .toString());
                            showMessage(0);
                        }
                        cityCounts[owner]++;
                        setCellFlag(256, cities[city].x, cities[city].y);
                        setCellValue((short) city, cities[city].x, cities[city].y);
                        // chooseBestCell returns an index into the 5x5 area centred on the city, or
                        // -127. Index 13 gives column x+1 (13%5 minus 2) and row y (13/5 minus 2).
                        int tile = chooseBestCell(city);
                        cities[city].workedTiles = 1;
                        // With no workable tile, the first citizen becomes an entertainer.
                        if (tile == -127) {
                            cities[city].workedTiles--;
                            cities[city].entertainers++;
                        } else {
                            setCellFlag(256, (cities[city].x - 2 + tile % 5) % mapWidth, cities[city].y - 2 + tile / 5);
                            setCellValue((short) city, (cities[city].x - 2 + tile % 5) % mapWidth, cities[city].y - 2 + tile / 5);
                        }
                        cities[city].size = 1;
                        cities[city].foodStored = 0;
                        cities[city].alive = true;
                        // Only a type 9 founder is used up by founding.
                        if (mapUnits[selectedIndex].type == 9) {
                            removeMapUnit(selectedIndex);
                        }
                        selectionKind = SELECT_NONE;
                        // From here on selectedIndex holds the new city's index, not a unit index, so
                        // mapUnits[selectedIndex] no longer refers to the founder.
                        selectedIndex = city;
                        actionMenuOpen = false;
                        return;
                    }
                }
                break;
            case 1:
                if (!hasCellFlag(2, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                    int terrain = terrainAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
                    for (int k = 0; k < 6; k++) {
                        if (irrigationChanges[k][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0 && !isNearWater(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                        if (mapUnits[selectedIndex].owner == 0) {
                            noticeReturnScreen = currentScreen;
                            message = notices[16];
                            showMessage(1);
                        }
                        return;
                    }
                    // found may already be 1 from the transformation table above, so those
                    // terrains go on as well. irrigationBonus is read every fifth row.
                    for (int k = 0; k < 10; k++) {
                        if (irrigationBonus[k * 5][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        int count;
                        // If another type 9 on the tile is already on task 1, its remaining turns
                        // are halved and shared with this unit so both finish together (5 left
                        // becomes 2 each). A type 9 on task 2 here blocks the order.
                        if ((count = collectUnitsAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) > 1) {
                            for (int k = 0; k < count; k++) {
                                if (mapUnits[tileUnits[k]].type == 9 && mapUnits[tileUnits[k]].state == 2) {
                                    return;
                                }
                                if (mapUnits[tileUnits[k]].type == 9 && mapUnits[tileUnits[k]].state == 1) {
                                    mapUnits[selectedIndex].state = 1;
                                    mapUnits[tileUnits[k]].taskTurns /= 2;
                                    mapUnits[selectedIndex].taskTurns = mapUnits[tileUnits[k]].taskTurns;
                                    finishAction();
                                    return;
                                }
                            }
                        }
                        mapUnits[selectedIndex].state = 1;
                        mapUnits[selectedIndex].taskTurns = 5;
                        finishAction();
                        return;
                    }
                }
                break;
            case 2:
                if (!hasCellFlag(1024, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                    int terrain = terrainAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
                    for (int k = 0; k < 6; k++) {
                        if (mineBonus[k * 5][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    for (int k = 0; k < 8; k++) {
                        if (mineChanges[k][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        int count;
                        // This mirrors task 1: a type 9 on task 1 blocks the order, while one on
                        // task 2 splits its remaining turns.
                        if ((count = collectUnitsAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) > 1) {
                            for (int k = 0; k < count; k++) {
                                if (mapUnits[tileUnits[k]].type == 9 && mapUnits[tileUnits[k]].state == 1) {
                                    return;
                                }
                                if (mapUnits[tileUnits[k]].type == 9 && mapUnits[tileUnits[k]].state == 2) {
                                    mapUnits[selectedIndex].state = 2;
                                    mapUnits[tileUnits[k]].taskTurns /= 2;
                                    mapUnits[selectedIndex].taskTurns = mapUnits[tileUnits[k]].taskTurns;
                                    finishAction();
                                    return;
                                }
                            }
                        }
                        mapUnits[selectedIndex].state = 2;
                        mapUnits[selectedIndex].taskTurns = 5;
                        finishAction();
                        return;
                    }
                }
                break;
            case 3:
                if (!hasCellFlag(16, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                    int terrain;
                    // Terrains 19 and 20 need tech 3 before flag 16 can be set. Other terrains
                    // need nothing.
                    if ((terrain = terrainAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) != 19 && terrain != 20 || isUnlocked(mapUnits[selectedIndex].owner, 3, false)) {
                        int count;
                        if ((count = collectUnitsAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) > 1) {
                            for (int k = 0; k < count; k++) {
                                if (mapUnits[tileUnits[k]].type == 9 && mapUnits[tileUnits[k]].state == 3) {
                                    mapUnits[selectedIndex].state = 3;
                                    mapUnits[tileUnits[k]].taskTurns /= 2;
                                    mapUnits[selectedIndex].taskTurns = mapUnits[tileUnits[k]].taskTurns;
                                    finishAction();
                                    return;
                                }
                            }
                        }
                        mapUnits[selectedIndex].state = 3;
                        mapUnits[selectedIndex].taskTurns = 2;
                        finishAction();
                        return;
                    }
                    if (mapUnits[selectedIndex].owner == 0) {
                        noticeReturnScreen = currentScreen;
                        message = notices[20];
                        showMessage(1);
                    }
                    return;
                }
                break;
            case 4:
                // Flag 4 work requires the owner to have tech 9.
                if (!isUnlocked(mapUnits[selectedIndex].owner, 9, false)) {
                    noticeReturnScreen = currentScreen;
                    message = formatPlaceholder(notices[29], null);
                    message = formatPlaceholder(message, null);
                    showMessage(1);
                    return;
                }
                if (!hasCellFlag(4, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                    int count;
                    if ((count = collectUnitsAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) > 1) {
                        for (int k = 0; k < count; k++) {
                            if (mapUnits[tileUnits[k]].type == 9 && mapUnits[tileUnits[k]].state == 4) {
                                mapUnits[selectedIndex].state = 4;
                                mapUnits[tileUnits[k]].taskTurns /= 2;
                                mapUnits[selectedIndex].taskTurns = mapUnits[tileUnits[k]].taskTurns;
                                finishAction();
                                return;
                            }
                        }
                    }
                    mapUnits[selectedIndex].state = 4;
                    mapUnits[selectedIndex].taskTurns = 5;
                    finishAction();
                    return;
                }
                break;
            case 6:
                // Only player 0 enters goto mode. For other owners this case has no effect.
                if (owner == 0) {
                    gotoMode = true;
                    actionMenuOpen = false;
                    setMenuTargets(11, 14);
                    return;
                }
                break;
            case 7:
                if (!hasCellFlag(8, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                    // Flag 8 can only be added on a tile that already has flag 16.
                    if (!hasCellFlag(16, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                        noticeReturnScreen = currentScreen;
                        message = notices[32];
                        showMessage(1);
                        return;
                    }
                    if (!isUnlocked(0, 33, false)) {
                        noticeReturnScreen = currentScreen;
                        message = formatPlaceholder(notices[29], advanceNames[33]);
                        message = formatPlaceholder(message, advanceNames[33]);
                        showMessage(1);
                        return;
                    }
                    int count;
                    if ((count = collectUnitsAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) > 1) {
                        for (int k = 0; k < count; k++) {
                            if (mapUnits[tileUnits[k]].type == 9 && mapUnits[tileUnits[k]].state == 7) {
                                mapUnits[selectedIndex].state = 7;
                                mapUnits[tileUnits[k]].taskTurns /= 2;
                                mapUnits[selectedIndex].taskTurns = mapUnits[tileUnits[k]].taskTurns;
                                finishAction();
                                return;
                            }
                        }
                    }
                    mapUnits[selectedIndex].state = 7;
                    mapUnits[selectedIndex].taskTurns = 5;
                    finishAction();
                    return;
                }
                break;
            case 8:
                // Join the city on the unit's tile.
                if (hasCellFlag(32, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                    int city = cityAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
                    // Joining stops at size 10. Without a free tile, the new citizen becomes an
                    // entertainer, or a tax collector once entertainers reach 8. With both at 8
                    // the size still grows.
                    if (cities[city].size < 10) {
                        cities[city].size++;
                        int tile;
                        if ((tile = chooseBestCell(city)) == -127) {
                            if (cities[city].entertainers < 8) {
                                cities[city].entertainers++;
                            } else if (cities[city].taxCollectors < 8) {
                                cities[city].taxCollectors++;
                            }
                        } else {
                            cities[city].workedTiles++;
                            setCellFlag(256, (cities[city].x - 2 + tile % 5) % mapWidth, cities[city].y - 2 + tile / 5);
                            setCellValue((short) city, (cities[city].x - 2 + tile % 5) % mapWidth, cities[city].y - 2 + tile / 5);
                        }
                        removeMapUnit(selectedIndex);
                        if (allUnitsMoved) {
                            setMenuTargets(3, 0);
                            return;
                        }
                        setMenuTargets(4, 0);
                        return;
                    }
                }
                break;
            case 9:
                // Make the city on the unit's tile its new home city.
                if (hasCellFlag(32, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                    int city = cityAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
                    int slot = findFreeSlot(city);
                    int homeCity = findHomeCity(selectedIndex);
                    // Rehoming needs a free slot in the new city and a known home city. The unit
                    // is added to the new city before its old slot is set back to -127.
                    if (city != -127 && slot != UNAVAILABLE && homeCity != -128) {
                        cities[city].supportedUnits[slot] = (short) selectedIndex;
                        int oldSlot = findUnitSlot(homeCity, selectedIndex);
                        cities[homeCity].supportedUnits[oldSlot] = UNAVAILABLE;
                        finishAction();
                        return;
                    }
                }
                break;
            case 10:
                mapUnits[selectedIndex].state = 10;
                // Task 10 is queued with zero turns.
                mapUnits[selectedIndex].taskTurns = 0;
                finishAction();
                return;
            case 11:
                // Disbanding hands control to state 3 when no movable unit remains, otherwise to
                // state 4.
                removeMapUnit(selectedIndex);
                if (allUnitsMoved) {
                    setMenuTargets(3, 0);
                    return;
                }
                setMenuTargets(4, 0);
                return;
            case 12:
                {
                    if (hasCellFlag(32, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y)) {
                        int city = cityAt(mapUnits[selectedIndex].x, mapUnits[selectedIndex].y);
                        int slot = UNAVAILABLE;
                        for (int k = 0; k < 10; k++) {
                            if (cities[city].garrison[k] == UNAVAILABLE) {
                                slot = k;
                                break;
                            }
                        }
                        // Fills the first of ten garrison slots holding -127 and hides the unit. A
                        // full garrison or a unit already on task 12 leaves everything unchanged.
                        if (slot != UNAVAILABLE && mapUnits[selectedIndex].state != 12) {
                            cities[city].garrison[slot] = (short) selectedIndex;
                            mapUnits[selectedIndex].visible = false;
                            mapUnits[selectedIndex].state = 12;
                            int unit = selectedIndex;
                            finishAction();
                            // finishAction clears ready, so ready is set again after it.
                            mapUnits[unit].canAct = true;
                            return;
                        }
                        break;
                    }
                    mapUnits[selectedIndex].state = 12;
                    int unit = selectedIndex;
                    finishAction();
                    mapUnits[unit].canAct = true;
                    break;
                }
            default:
                break;
        }
    }

    public boolean isNearWater(int x, int y) {
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                int column = wrapColumn(x + dx);
                int row;
                // Rows above 0 are clamped to row 0 and rows past mapHeight are skipped. Columns
                // wrap around the map.
                if ((row = Math.max(y + dy, 0)) < mapHeight) {
                    if (hasCellFlag(2, column, row)) {
                        return true;
                    }
                    int terrain = terrainAt(column, row);
                    // Flag 2 or terrain 3, 15, 16, 19 or 20 on a tile counts as a source.
                    if (dx != 2 && (terrain == 16 || terrain == 3) || terrain == 19 || terrain == 20 || terrain == 15) {
                        return true;
                    }
                    // A city on a neighbouring tile extends the search to the 3x3 area around that
                    // city.
                    if (hasCellFlag(32, column, row)) {
                        for (int cityDx = -1; cityDx < 2; cityDx++) {
                            for (int cityDy = -1; cityDy < 2; cityDy++) {
                                int cityColumn = wrapColumn(x + dx + cityDx);
                                int cityRow;
                                if ((cityRow = Math.max(y + dy + cityDy, 0)) >= mapHeight) {
                                    // This break leaves only the inner row loop.
                                    break;
                                }
                                if (hasCellFlag(2, cityColumn, cityRow)) {
                                    return true;
                                }
                                int cityTerrain = terrainAt(cityColumn, cityRow);
                                if (dx != 2 && (cityTerrain == 16 || cityTerrain == 3) || cityTerrain == 19 || cityTerrain == 20 || cityTerrain == 15) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void finishAction() {
        actionMenuOpen = false;
        mapUnits[selectedIndex].canAct = false;
        selectionKind = SELECT_NONE;
        if (mapUnits[selectedIndex].owner == 0) {
            updateSelection(true);
        }
    }

    public void completeTask(int unit) {
        switch (mapUnits[unit].state) {
            case 1:
                {
                    int found = 0;
                    tempValue = terrainAt(mapUnits[unit].x, mapUnits[unit].y);
                    for (int k = 0; k < 10; k++) {
                        if (irrigationBonus[k * 5][0] == tempValue) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        // Flags 2 and 1024 exclude each other: completing one clears the other.
                        if (hasCellFlag(1024, mapUnits[unit].x, mapUnits[unit].y)) {
                            clearCellFlag(1024, mapUnits[unit].x, mapUnits[unit].y);
                        }
                        setCellFlag(2, mapUnits[unit].x, mapUnits[unit].y);
                        return;
                    }
                    // Terrains not in irrigationBonus are transformed through
                    // irrigationChanges, and the tile is rewritten with the matching terrainCodes
                    // entry.
                    int changed = 0;
                    for (int k = 0; k < 6; k++) {
                        if (irrigationChanges[k][0] == tempValue) {
                            tempValue = irrigationChanges[k][1];
                            changed = 1;
                            break;
                        }
                    }
                    if (changed != 0) {
                        terrainMap[mapUnits[unit].x][mapUnits[unit].y] = terrainCodes[tempValue];
                        return;
                    }
                    break;
                }
            case 2:
                {
                    int found = 0;
                    tempValue = terrainAt(mapUnits[unit].x, mapUnits[unit].y);
                    for (int k = 0; k < 6; k++) {
                        if (mineBonus[k * 5][0] == tempValue) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        if (hasCellFlag(2, mapUnits[unit].x, mapUnits[unit].y)) {
                            clearCellFlag(2, mapUnits[unit].x, mapUnits[unit].y);
                        }
                        setCellFlag(1024, mapUnits[unit].x, mapUnits[unit].y);
                        return;
                    }
                    int changed = 0;
                    for (int k = 0; k < 8; k++) {
                        if (mineChanges[k][0] == tempValue) {
                            tempValue = mineChanges[k][1];
                            changed = 1;
                            break;
                        }
                    }
                    if (changed != 0) {
                        terrainMap[mapUnits[unit].x][mapUnits[unit].y] = terrainCodes[tempValue];
                        return;
                    }
                    break;
                }
            case 3:
                setCellFlag(16, mapUnits[unit].x, mapUnits[unit].y);
                return;
            case 4:
                setCellFlag(4, mapUnits[unit].x, mapUnits[unit].y);
                return;
            case 7:
                setCellFlag(8, mapUnits[unit].x, mapUnits[unit].y);
                return;
            case 10:
                // On a city tile, task 10 shrinks the city by one. A worked tile is freed first.
                // Without one, a scientist, then a tax collector, then an entertainer is removed.
                // At size 22 or more only the size drops. Below size 1 the city is destroyed.
                if (hasCellFlag(32, mapUnits[unit].x, mapUnits[unit].y)) {
                    tempIndex = cityAt(mapUnits[unit].x, mapUnits[unit].y);
                    if (cities[tempIndex].size < 22) {
                        tempValue = chooseWorstCell(tempIndex);
                        if (tempValue == -127) {
                            if (cities[tempIndex].scientists > 0) {
                                cities[tempIndex].scientists--;
                            } else if (cities[tempIndex].taxCollectors > 0) {
                                cities[tempIndex].taxCollectors--;
                            } else if (cities[tempIndex].entertainers > 0) {
                                cities[tempIndex].entertainers--;
                            }
                        } else {
                            cities[tempIndex].workedTiles--;
                            clearCellFlag(256, (cities[tempIndex].x - 2 + tempValue % 5) % mapWidth, cities[tempIndex].y - 2 + tempValue / 5);
                            setCellValue((short) -128, (cities[tempIndex].x - 2 + tempValue % 5) % mapWidth, cities[tempIndex].y - 2 + tempValue / 5);
                        }
                    }
                    cities[tempIndex].size--;
                    if (cities[tempIndex].size < 1) {
                        removeCity(tempIndex);
                        return;
                    }
                    break;
                }
                // Off a city, each completion removes just one flag, in the order 2, 1024, 8, 4,
                // 16.
                if (hasCellFlag(2, mapUnits[unit].x, mapUnits[unit].y)) {
                    clearCellFlag(2, mapUnits[unit].x, mapUnits[unit].y);
                    return;
                }
                if (hasCellFlag(1024, mapUnits[unit].x, mapUnits[unit].y)) {
                    clearCellFlag(1024, mapUnits[unit].x, mapUnits[unit].y);
                    return;
                }
                if (hasCellFlag(8, mapUnits[unit].x, mapUnits[unit].y)) {
                    clearCellFlag(8, mapUnits[unit].x, mapUnits[unit].y);
                    return;
                }
                if (hasCellFlag(4, mapUnits[unit].x, mapUnits[unit].y)) {
                    clearCellFlag(4, mapUnits[unit].x, mapUnits[unit].y);
                    return;
                }
                if (hasCellFlag(16, mapUnits[unit].x, mapUnits[unit].y)) {
                    clearCellFlag(16, mapUnits[unit].x, mapUnits[unit].y);
                }
                break;
            default:
                break;
        }
    }

    public void drawCityScreen(Graphics g)
    {
      paintBackground(g);
      drawSelectedName(g);
      g.setColor(0x4a2800);
      g.drawRect(0,12,175,182);
      // Title
     drawImageRegion(g,frameParts,22,43,
                        spriteRects[14][0], spriteRects[14][1],
                        spriteRects[14][2], spriteRects[14][3]);

      lastTile=0;
      for(loopIndex2=0;loopIndex2<4;loopIndex2++){
          if(loopIndex2==cityTab){
                    // The selected tab is wider. The selected background below is placed as if
                    // every earlier tab had the unselected width.
                    lastTile+=spriteRects[2][2];
          }else{
              // Unselected tab background
                drawImageRegion(g,frameParts,lastTile+22,35,
                        spriteRects[1][0], spriteRects[1][1],
                        spriteRects[1][2], spriteRects[1][3]);
               lastTile+=spriteRects[1][2];
          }
      }
      // Selected tab background
                drawImageRegion(g,frameParts,cityTab*spriteRects[1][2]+22,30,
                        spriteRects[2][0], spriteRects[2][1],
                        spriteRects[2][2], spriteRects[2][3]);

    // The four tab icons
      if(languageIndex==0){
          drawImageRegion(g,frameParts,24+cityTab*spriteRects[1][2],32,
                        spriteRects[3+cityTab][0], spriteRects[3+cityTab][1],
                        spriteRects[3+cityTab][2], spriteRects[3+cityTab][3]);
      }else{
                // While animating, the icon comes from cityTabIcons, one 10-pixel-high frame per
                // languageIndex step starting at languageIndex 1.
                drawImageRegion(g,cityTabIcons,24+cityTab*spriteRects[1][2],32,
                        spriteRects[3+cityTab][0], (languageIndex-1)*10,
                        spriteRects[3+cityTab][2], spriteRects[3+cityTab][3]);
      }

      textColor=0xffffff;

     // The selected tab's label
     int x = 17 + 4 * spriteRects[1][2] + spriteRects[7][2];
     switch(cityTab){
      case 0:
             drawText(g, messages[84], x, 32, Graphics.TOP | Graphics.LEFT);
              drawCityOverview(g);
              return;
      case 1:
		drawText(g, "G", x, 32, Graphics.TOP | Graphics.LEFT);
		lastTile = 0;
		tempIndex = gold[0];
		// count the extra digits so the amount is right-aligned
		while (true) {
			tempIndex /= 10;
			if (tempIndex <= 0) {
				break;
			}
			lastTile++;
		}
		// Example: an amount of 1234 gives lastTile 3, so the text starts at 134 - 3 *
		// columnGap. Zero and negative amounts get no shift.
		drawText(g, String.valueOf(gold[0]), 134 - columnGap * lastTile, 32, Graphics.TOP | Graphics.LEFT);
              drawBuildList(g);
                return;
      case 2:
                drawCityUnits(g);
                return;
      case 3:
                drawImprovementList(g);
		break;
      default:
		break;
     }
}

    public void drawTileYield(Graphics g, int left, int top) {
		int food = tileFood;
		int shields = this.tileShields;
		int trade = tileTrade;
		int counter = food + shields + trade;
		tempValue = 0;
		if (counter < 3) {
			tempValue = counter;
		} else {
			// With three or more icons the first row holds the larger half. For example, 5 icons
			// give 3 on top and 2 on a second row 8 pixels lower.
			tempValue = (counter / 2 + (counter % 2 != 0 ? 1 : 0));
		}
		tempX = 7;
		tempY = 0;
		// Wide rows tighten the 7-pixel spacing. With 3 per row, 21 / 16 = 1 and (21 % 16) / 5 =
		// 1, so the spacing is 7 - 3 = 4; two per row keeps 7.
		if ((tempValue * 7) / 16 > 0) {
			tempX -= (tempValue * 7) / 16 + ((tempValue * 7) % 16) / 5 + 1;
		}
		int x = left;
		int y = top;
		// tileFood icons are drawn first, then tileShields, then tileTrade. With a total of zero
		// the loop never runs, so a zero tempValue never reaches the modulo.
		for (int i = 0; i < counter; i++) {
			if (tempValue <= i) {
				tempY = 8;
			}
			if (food > 0) {
				drawImageRegion(g, frameParts, x + i % tempValue * tempX, y + tempY,
						spriteRects[24][0], spriteRects[24][1], spriteRects[24][2], spriteRects[24][3]);
				food--;
			} else if (shields > 0) {
				drawImageRegion(g, frameParts, x + i % tempValue * tempX, y + tempY,
						spriteRects[25][0], spriteRects[25][1], spriteRects[25][2], spriteRects[25][3]);
				shields--;
			} else if (trade > 0) {
				drawImageRegion(g, frameParts, x + i % tempValue * tempX, y + tempY,
						spriteRects[26][0], spriteRects[26][1], spriteRects[26][2], spriteRects[26][3]);
						trade--;
			}
		}
}

    public void drawCityOverview(Graphics g)	{

	tempFlag = 45;
	resourceName = cityNames[cities[selectedIndex].nameGroup][cities[selectedIndex].nameIndex];
	if (cities[selectedIndex].nameSuffix > 0) {
		// A rank above zero is appended plus one, so rank 1 prints as 2.
		resourceName += cities[selectedIndex].nameSuffix + 1;
	}
	drawHeaderBar(g, tempFlag, 114);
	textColor = 0xffffff;
	drawText(g, resourceName, 85 - (176 - font.stringWidth(resourceName)) / 2 + 45, tempFlag + rowGap / 2 + 4, Graphics.HCENTER | Graphics.VCENTER);
	g.setColor(0);
	tempFlag += 19;
	g.drawRect(32, tempFlag, 115, 80);
	g.drawRect(113, tempFlag, 34, 80);
	g.setColor(40, 0, 3);
	g.fillRect(114, tempFlag + 1, 33, 79);
	lastTile = wrapColumn(cursorX - 2 - scrollX);
	// The 5x5 minimap is centred on cursorX, cursorY, with wrapColumn handling the horizontal
	// wrap.
	drawMapRegion(g, lastTile * 16 - 33, (cursorY - 2 - scrollY) * 16 - tempFlag, 5, 5);
	drawImageRegion(g, mapOverlays, 65, tempFlag + 32, overlayRects[0][0], overlayRects[0][1], overlayRects[0][2], overlayRects[0][3]);
	g.setColor(0xff0000);
	for (loopIndex2 = 0; loopIndex2 < 5; loopIndex2++) {
		for (innerIndex = 0; innerIndex < 5; innerIndex++) {
			if (hasCellFlag(256, cursorX - 2 + loopIndex2, cursorY - 2 + innerIndex)) {
				// computeTileYield must run before drawTileYield, because it sets tileFood,
				// tileShields and tileTrade, which drawTileYield reads.
				computeTileYield(loopIndex2 + cursorX - 2, innerIndex + cursorY - 2, selectedIndex);

				if (getCellValue(loopIndex2 + cursorX - 2, innerIndex + cursorY - 2) == selectedIndex) {
					drawTileYield(g, 33 + loopIndex2 * 16, tempFlag + innerIndex * 16);
				} else {
					g.drawRect(34 + loopIndex2 * 16, tempFlag + innerIndex * 16 + 1, 14, 14);
				}
			}
		}
	}
	for (loopIndex2 = 0; loopIndex2 < 2; loopIndex2++) {
		for (innerIndex = 0; innerIndex < 2; innerIndex++) {
			drawImageRegion(g, frameParts, 33 + loopIndex2 * 64, tempFlag + innerIndex * 64,
					spriteRects[15][0], spriteRects[15][1], spriteRects[15][2], spriteRects[15][3]);
		}
	}

	lastTile = cityGrowthCost(selectedIndex);
	tempX = cities[selectedIndex].foodStored;
	tempY = 0;
	// Strength beyond half the build cost spills into the second bar. A cost of 10 and strength 7
	// show 5 of 5 in the first bar and 2 of 5 in the second; strength up to 5 leaves the second
	// bar empty.
	if (lastTile / 2 < tempX) {
		tempY = tempX - (lastTile / 2);
	}
	for (loopIndex2 = 0; loopIndex2 < 2; loopIndex2++) {
		drawImageRegion(g, frameParts, 116, tempFlag + (13 + 5 * loopIndex2) * 1, spriteRects[16][0], spriteRects[16][1], spriteRects[16][2], spriteRects[16][3]);
	}
	drawProgressBar(g, lastTile / 2, tempX - tempY, 125, tempFlag + 14, 20, 2);
	drawProgressBar(g, lastTile / 2, Math.min(lastTile / 2, tempY), 125, tempFlag + 19, 20, 2);

	if (languageIndex == 0) {
		drawImageRegion(g, frameParts, 114, tempFlag, spriteRects[22][0], spriteRects[22][1], spriteRects[22][2], spriteRects[22][3]);
		drawImageRegion(g, frameParts, 114, tempFlag + 24, spriteRects[23][0], spriteRects[23][1], spriteRects[23][2], spriteRects[23][3]);
	} else {
		drawImageRegion(g, buttonAltImage, 114, tempFlag, spriteRects[22][0] - 19, (languageIndex - 1) * 11, spriteRects[22][2], spriteRects[22][3]);
		drawImageRegion(g, buttonAltImage, 114, tempFlag + 24, spriteRects[23][0] - 19, (languageIndex - 1) * 11, spriteRects[23][2], spriteRects[23][3]);

	}

	for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
		drawImageRegion(g, frameParts, 120, tempFlag + 36 + loopIndex2 * 7,
			spriteRects[16 + loopIndex2][0], spriteRects[16 + loopIndex2][1], spriteRects[16 + loopIndex2][2], spriteRects[16 + loopIndex2][3]);
		drawImageRegion(g, frameParts, 120, tempFlag + 57 + loopIndex2 * 7,
			spriteRects[19 + loopIndex2][0], spriteRects[19 + loopIndex2][1], spriteRects[19 + loopIndex2][2], spriteRects[19 + loopIndex2][3]);
	}

	drawNumber(g, cities[selectedIndex].food, 140, tempFlag + 37, 1);
	drawNumber(g, cities[selectedIndex].shields, 140, tempFlag + 44, 1);
	drawNumber(g, cities[selectedIndex].trade, 140, tempFlag + 51, 1);

	drawNumber(g, luxury, 140, tempFlag + 58, 1);
	drawNumber(g, tax, 140, tempFlag + 65, 1);
	drawNumber(g, science, 140, tempFlag + 72, 1);

	tempFlag += 82;

	g.setColor(0);
	for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
		g.drawRect(37 + loopIndex2 * 17, tempFlag, 14, 16);
		g.drawRect(94 + loopIndex2 * 17, tempFlag, 14, 16);
	}

	g.setColor(244, 193, 136);
	for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
		g.drawRect(37 + loopIndex2 * 17, tempFlag, 13, 15);
		g.drawRect(94 + loopIndex2 * 17, tempFlag, 13, 15);
	}
	g.setColor(180, 106, 41);
	for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
		g.fillRect(38 + loopIndex2 * 17, tempFlag + 1, 13, 15);
		g.fillRect(95 + loopIndex2 * 17, tempFlag + 1, 13, 15);
	}
	for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
		drawImageRegion(g, frameParts, 41 + loopIndex2 * 17, tempFlag + 1 + 2,
			spriteRects[11 + loopIndex2][0], spriteRects[11 + loopIndex2][1], spriteRects[11 + loopIndex2][2], 8);
		drawImageRegion(g, frameParts, 98 + loopIndex2 * 17, tempFlag + 1 + 2,
			spriteRects[8 + loopIndex2][0], spriteRects[8 + loopIndex2][1], spriteRects[8 + loopIndex2][2], 8);
	}

 drawCityPeople(g, tempFlag);

	 // Draw the selection frame
		if(cursorRow == 2){
			g.setColor(0xff0000);
			g.drawRoundRect(94 + tileCursorX * 17, tempFlag, 14, 18, 7, 5);
		}
		else if(cursorRow == 1){
			g.setColor(0xffffff);
			g.drawRect(33 + tileCursorX * 16, 31 + tileCursorY * 16 + 32, 16, 16);
		}
}

    public int chooseBestCell(int city)
    {
    int max0 = 0;
    int max1 = 0;
    int max2 = 0;
    int bestCell=-127;
    int startX=wrapColumn(cities[city].x-2);
    int startY=(cities[city].y-2);
    for(int i=0;i<5;i++)
    {
       // Columns wrap around the map width, while rows are clipped at the map edges below.
       int column=(startX+i)%mapWidth;
      for(int j=0;j<5;j++)
      {
		// skip the corners and the centre of the 5x5 area
		if ((i == 0 || i == 4) && (j == 0 || j == 4)) {
            continue;
        }
        if ((i == 2 ) && (j == 2)) {
            continue;
        }

        if (!(startY+j>=0) || !(startY+j<mapHeight))
        {
          continue;
        }

		// A cell qualifies if the unit's class is nonzero or the cell carries flag 0x200, the cell
		// lacks flag 0x100, and getCellValue reports -128 for it.
		if ((cities[city].owner != 0) || hasCellFlag(0x200, column, startY+j))
		{
		  if (!hasCellFlag(0x100, column, startY+j))// the tile is not worked
		  {
			if (getCellValue(column, startY+j)==-128)// the tile belongs to no city
			{
			  computeTileYield(column, startY+j, city);
			  // Candidates are ranked by tileFood, then tileShields, then tileTrade. The
			  // comparison is strict and the maxima start at zero, so a cell scoring zero on all
			  // three is never chosen. Ties keep the cell found first, scanning column by column.
			  if ((max0 < tileFood) ||
				  ((max0 == tileFood) && (max1 < tileShields))    ||
				  ((max0 == tileFood) && (max1 == tileShields) && (max2 < tileTrade)))
			  {
				// The result indexes the 5x5 window around the unit, with column offset i - 2 and
				// row offset j - 2. -127 means no cell qualified.
				bestCell = i+j*5;
				max0 = tileFood;
				max1 = tileShields;
				max2 = tileTrade;
			  }
			}
		  }
		}
      }
    }

    return bestCell;
  }

    public int chooseWorstCell(int city)
    {
    // With the minima starting at 10, a cell whose tileFood exceeds 10 is never chosen. -127
    // is returned when nothing qualifies.
    int min0 = 10;
    int min1 = 10;
    int min2 = 10;
    int worstCell=-127;
    int startX=wrapColumn(cities[city].x-2);
    int startY=(cities[city].y-2);
    for(int i=0;i<5;i++)
    {
       int column=(startX+i)%mapWidth;
      for(int j=0;j<5;j++)
      {
		if ((i == 0 || i == 4) && (j == 0 || j == 4)) {
            continue;
        }
        if ((i == 2 ) && (j == 2)) {
            continue;
        }

        if (!(startY+j>=0) || !(startY+j<mapHeight))
        {
          continue;
        }

		// Only cells carrying flag 0x100 and already holding this unit are considered. Ranking is
		// the reverse of chooseBestCell: smallest tileFood, then tileShields, then tileTrade.
		if (hasCellFlag(0x100, column, startY+j) && getCellValue(column, startY+j)==city)
		{
		  computeTileYield(column, startY+j, city);
		  if ((min0 > tileFood) ||
			  ((min0 == tileFood) && (min1 > tileShields))    ||
			  ((min0 == tileFood) && (min1 == tileShields) && (min2 > tileTrade)))
		  {
			worstCell = i+j*5;
			min0 = tileFood;
			min1 = tileShields;
			min2 = tileTrade;
		  }
		}
      }
    }

    return worstCell;
  }

    public void drawFrame(Graphics g, int x, int y, int w, int h, int borderColor) {
	int j;
	// The height grows by 18, so the 73 passed from drawBuildList gives a 91-pixel frame.
	h+=18;
	int x2 = (x + w / 2);
	int y1 = y;
	int y2 = (y + h);
	g.setColor(0xb87935);
	g.fillRoundRect(x + 1, y1 + 2, w - 2, h - 4, 7, 5);
	g.setColor(0xe8c871);
	g.drawRect(x + 1, y1 + 1, w - 3, h - 3);
	g.setColor(borderColor);
	g.drawRoundRect(x, y1, w - 1, h - 1, 7, 5);
	g.drawLine(x + 1, y1 + 7, x + w - 1, y1 + 7);
	g.drawLine(x + 1, y2 - 7 - 1, x + w - 1, y2 - 7 - 1);
	for (j = 0; j < 2; j++) {
		g.drawLine(x2 - 10 + j, y1 + 6, x2 - 5 + j, y1 + 1);
		g.drawLine(x2 + 9 + j, y1 + 6, x2 + 4 + j, y1 + 1);
		g.drawLine(x2 - 10 + j, y2 - 7, x2 - 5 + j, y2 - 2);
		g.drawLine(x2 + 9 + j, y2 - 7, x2 + 4 + j, y2 - 2);
	}
	g.setColor(0x390301);
	// The dark body fills between the two divider lines, leaving the trim at each end.
	g.fillRect(x + 1, y1 + 8, w - 2, h - 16);
	for (j = 0; j < 3; j++) {
		g.drawLine(x2 - 9 + j, y1 + 7, x2 - 3 + j, y1 + 1);
		g.drawLine(x2 + 7 + j, y1 + 7, x2 + 1 + j, y1 + 1);
		g.drawLine(x2 - 9 + j, y2 - 8, x2 - 3 + j, y2 - 2);
		g.drawLine(x2 + 7 + j, y2 - 8, x2 + 1 + j, y2 - 2);
	}
}

    public void drawBuildList(Graphics g) {
	tempCount = 0;
	// -127 marks no selected unit, and then nothing is drawn.
	if (selectedIndex != UNAVAILABLE) {
		innerIndex = cities[selectedIndex].owner;
		drawFrame(g, 25, 45, 126, 69 + 4, 0x955e22);
		g.setColor(0xffffff);
		g.fillRect(60, 139, 73, 5);
		g.setColor(60, 0, 10);
		g.fillRoundRect(24, 138, 20, 20, 7, 5);
		g.fillRoundRect(18 + 28, 138 + 8, 106, 14, 7, 6);
		// Scroll just enough to keep the cursor on the last visible row; cursor 7 with 5 visible
		// rows gives an offset of 3.
		if (cursorIndex >= visibleRows) {
			tempCount = (cursorIndex + 1) - visibleRows;
		}
		tempValue = 0;
		tempY = 0;
		tempIndex = 0;
		// skip the entries scrolled out above the list
		for (loopIndex2 = 0; loopIndex2 < tempCount; loopIndex2++) {
			tempValue++;
			if (tempY == 0) {
				if (tempValue >= (unitOptionCounts[innerIndex])) {
					tempValue = 0;
					tempY++;
				}
			} else if (tempY == 1) {
				if (improvementOptionCounts[innerIndex] == 0) {
					tempY++;
					tempValue = 0;
					continue;
				}
				if (tempValue >= improvementOptionCounts[innerIndex]) {
					tempValue = 0;
					tempY++;
				}
			}
		}
		while (true) {
			tempX = 0 + (loopIndex2 - tempCount) * (rowGap + 2) + 30;
			if (loopIndex2 == cursorIndex) {
				g.setColor(104, 122, 0);
				g.fillRoundRect(32, tempX + 25, 116, rowGap + 2, 7, 5);
			}
			if (chosenEntry == loopIndex2) {
				drawImageRegion(g, frameParts, 26, tempX + 29, spriteRects[17][0], spriteRects[17][1], spriteRects[17][2], spriteRects[17][3]);
			}
			if (tempY == 0) {
				// Each list has three sections in order: unit types up to unitOptionCounts, named
				// entries up to improvementOptionCounts, then items up to wonderOptionCounts. A -128 entry is not
				// drawn and does not advance the row.
				if (buildableUnits[innerIndex][loopIndex2] != -128) {
					lastTile = buildableUnits[innerIndex][loopIndex2];
					drawText(g, unitNames[lastTile] + "(" + unitStats[lastTile][0] + "/" + unitStats[lastTile][1] + "/" + unitStats[lastTile][2] + ")", 34, tempX + 26 + 2, 0);
					tempValue++;
					loopIndex2++;
				}
				if (tempValue >= unitOptionCounts[innerIndex]) {
					tempValue = 0;
					tempY++;
				}
			} else if (tempY == 1) {
				if (improvementOptionCounts[innerIndex] == 0) {
					tempValue = 0;
					tempY++;
					continue;
				}
				// The second and third sections share one buildOptions row, indexed from the first entry
				// after the base section.
				lastTile = loopIndex2 - unitOptionCounts[innerIndex];
				if (buildOptions[innerIndex][lastTile] != -128) {
					drawText(g, improvementNames[buildOptions[innerIndex][lastTile]], 34, tempX + 26 + 2, 0);
					tempValue++;
					loopIndex2++;
				}
				if (tempValue >= improvementOptionCounts[innerIndex]) {
					tempValue = 0;
					tempY++;
				}
			} else if (tempY == 2) {
				lastTile = loopIndex2 - unitOptionCounts[innerIndex];
				if (buildOptions[innerIndex][lastTile] != -128) {
					// -127 draws messages[78] in parentheses instead of an item name.
					if (buildOptions[innerIndex][lastTile] == -127) {
						drawText(g, "(" + messages[78] + ")", 34, tempX + 26 + 2, 0);
					} else {
						drawText(g, wonderNames[buildOptions[innerIndex][lastTile]], 34, tempX + 26 + 2, 0);
					}
					tempValue++;
					loopIndex2++;
				}
				if (tempValue >= wonderOptionCounts[innerIndex]) {
					break;
				}
			}
			// Stop after the last visible row.
			if (loopIndex2 > visibleRows - 1 + tempCount) {
				break;
			}
		}
		lastTile = 0;
		switch(cities[selectedIndex].productionKind)	{
			case 0:
				// Portraits sit on a 21-pixel grid, five per row, each 20x20.
				drawImageRegion(g, unitIcons, 25, 138, cities[selectedIndex].productionItem % 5 * 21, cities[selectedIndex].productionItem / 5 * 21, 20, 20);
				drawText(g, unitNames[cities[selectedIndex].productionItem], 95 , 155, Graphics.HCENTER | Graphics.VCENTER);
				lastTile =	unitStats[cities[selectedIndex].productionItem][3] * 10;
				break;
			case 1:
				tempY = cities[selectedIndex].productionItem;
				drawImageRegion(g, yieldIcons, 25 + 2, 138 + 5, tempY % 6 * 16, tempY / 6 * 9, 16, 9);
				drawText(g, improvementNames[cities[selectedIndex].productionItem], 95, 155, Graphics.HCENTER | Graphics.VCENTER);
				lastTile = improvementData[cities[selectedIndex].productionItem][1] * 10;
				break;
			case 2:
				if (cities[selectedIndex].productionItem == -127) {
					drawText(g, messages[78], 100, 155, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				// Icons in this sheet sit on a 16x9 grid, six per row, and this kind starts at
				// icon 13.
				tempY = 13 + cities[selectedIndex].productionItem;
				drawImageRegion(g, yieldIcons, 25 + 2, 138 + 5, tempY % 6 * 16, tempY / 6 * 9, 16, 9);
				drawText(g, wonderNames[cities[selectedIndex].productionItem], 95 - 3, 155, Graphics.HCENTER | Graphics.VCENTER);
				lastTile = wonderData[cities[selectedIndex].productionItem][1] * 100;
				break;
			default:
				break;
		}
		// An equipment id of -127 gets no progress bar.
		if (cities[selectedIndex].productionItem != -127) {
			if (innerIndex != 0) {
				// For a nonzero unit class the maximum is rescaled by the level's class factor.
				// The division by 10 happens first, so any remainder is dropped before
				// multiplying.
				lastTile = (lastTile / 10) * difficultyData[difficulty][4];
			}
			// The maximum is raised to the current progress, so the bar never runs past 72 pixels.
			if (lastTile < cities[selectedIndex].shieldsStored) {
				lastTile = cities[selectedIndex].shieldsStored;
			}
			tempY = 0;
			// scale the bar to 72 pixels in 1/1024 steps
			lastTile = (lastTile << 10) / 72;
			if (lastTile != 0) {
				// Example: a maximum of 200 and progress 50 give lastTile 204800 / 72 = 2844 and
				// a bar of 51200 / 2844 = 18 pixels. lastTile is zero only when both are zero,
				// which leaves the bar empty instead of dividing by zero.
				tempY =  ((cities[selectedIndex].shieldsStored << 10) / lastTile);
			}
			for (loopIndex2 = 0; loopIndex2 < 5; loopIndex2++) {
				// barColors needs at least five entries, one per bar line.
				g.setColor(barColors[loopIndex2]);
					g.drawLine(60, 139 + loopIndex2 * 1, 60 + tempY, 139 + loopIndex2 * 1);
			}
			g.setColor(60, 0, 10);
			g.drawRoundRect(59, 138, 75 - 1, 5 + 1, 7, 5);
		}
	}
}

    public void drawCityUnits(Graphics g)
{
   int tx=26;
       int ty=46;

   tempX=font.stringWidth(messages[48])+2;
   tempY=font.stringWidth(messages[49])+2;

    g.setColor(0x9fbb00);

    g.drawRect(tx,ty,tempX-1+12,6);
    g.drawRect(tx,ty+61,tempY-1+12,6);

  g.setColor(65,76,1);
  g.drawRect(tx,ty-8+rowGap,tempX-1+12,6);
  g.drawRect(tx,ty+53+rowGap,tempY-1+12,6);

    g.setColor(104,122,0);
    g.fillRoundRect(tx,ty+1,tempX+12,rowGap,7,5);
    g.fillRoundRect(tx,ty+62,tempY+12,rowGap,7,5);

    g.setColor(0x623201);
    g.drawRoundRect(tx-1,ty-1,tempX+1+12,rowGap+1,7,5);
    g.drawRoundRect(tx-1,ty+rowGap,125,43,7,5);
    g.drawRoundRect(tx-1,ty+60,tempY+1+12,rowGap+1,7,5);
   g.drawRoundRect(tx-1,ty+60+rowGap,125,43,7,5);

  g.setColor(57,3,1);
  g.fillRoundRect(tx,ty+rowGap,124,43,7,5);
  g.fillRoundRect(tx,ty+61+rowGap,124,43,7,5);

    drawText(g,messages[48],tx+1,(ty+2),Graphics.TOP|Graphics.LEFT);
    drawText(g,messages[49],tx+1,(ty+62),Graphics.TOP|Graphics.LEFT);

    // collectUnitsAt returns the count and fills tileUnits. The first five go on the top row and the
    // rest on the second.
    tileUnitCount=collectUnitsAt(cursorX,cursorY);

    // units on the cell, five per row
    for(loopIndex2=0;loopIndex2<tileUnitCount;loopIndex2++)
    {
       if(loopIndex2<5){
			tempValue=0;
		}
		else{
			tempValue=1;
		}
    	tempX= mapUnits[tileUnits[loopIndex2]].type;
    	drawImageRegion(g,unitIcons,(tx+1)+21*(loopIndex2-tempValue*5),(ty+1)+tempValue*21+rowGap,tempX%5*21,tempX/5*21,20,20);
    	drawUnitStatus(g,tileUnits[loopIndex2],
                         (tx+11)+21*(loopIndex2-tempValue*5),29+tempValue*21+rowGap+26);
       }

 int dx=tx+1;
       int dy=ty+63;
  for (loopIndex2=0;loopIndex2<2;loopIndex2++)  {
	for (innerIndex=0;innerIndex<5;innerIndex++){
	   tempX=cities[selectedIndex].supportedUnits[loopIndex2*5+innerIndex];
	   // Supported-unit slots hold -127 when empty; the ten slots are shown as two rows of five.
	   if(tempX!=UNAVAILABLE){
		drawImageRegion(g,unitIcons,
				  dx+innerIndex*21,dy+loopIndex2*21*1+rowGap,
				   mapUnits[tempX].type%5*21, mapUnits[tempX].type/5*21,20,20);
			}
	  }
	 }

}

    public void drawImprovementList(Graphics g) {
        this.lastTile = 0;
        this.tempCount = 0;
        this.tempFlag = Math.max(11, rowGap + 2);
        
        // Draw condensed menu popup
        drawFrame(g, 25, 47, 126, 92, 0x955E22);
        
        // Scrolls so the cursor is the last visible row. Example: count 5, cursorRow 7 gives
        // researchCursor 3, so rows 3 to 7 show.
        if (this.cursorRow >= this.count) {
            this.tempCount = this.cursorRow + 1 - this.count;
        }
        
        // The 13 regular entries
        for (this.loopIndex2 = 0; this.loopIndex2 < 13; ++this.loopIndex2) {
            // Only improvements the city has take a row. lastTile counts every listed row, including
            // rows scrolled off above.
            if (!cities[selectedIndex].improvements[this.loopIndex2]) {
                continue;
            } else if (this.lastTile < this.tempCount) {
                ++this.lastTile;
                continue;
            }
            
            this.tempX = (this.lastTile - this.tempCount) * this.tempFlag - 1;
            
            // Selection highlight
            if (this.lastTile == this.cursorRow) {
                g.setColor(0x9DB803);
                g.drawRoundRect(27, 27 + this.tempX + 30, 121, 4, 7, 5);
                g.setColor(0x404B04);
                g.drawRoundRect(27, 26 + this.tempX + rowGap + 30, 121, 4, 7, 5);
                g.setColor(0x6A7B03);
                g.fillRoundRect(27, 28 + this.tempX + 30, 122, Math.max(11, rowGap + 2), 7, 5);
            }
            
            // Stock/limit indicator
            this.tempValue = this.improvementData[this.loopIndex2][2];
            // Up to three marks are drawn 7 px apart. Four or more show one mark and "*n".
            if (this.tempValue < 4) {
                for (this.innerIndex = 0; this.innerIndex < this.tempValue; ++this.innerIndex) {
                    this.drawImageRegion(g, this.frameParts, 94 + this.innerIndex * 7 + 22, 28 + this.tempX + (this.tempFlag - this.spriteRects[20][3]) / 2 + 30, 
                        this.spriteRects[20][0], this.spriteRects[20][1], this.spriteRects[20][2], this.spriteRects[20][3]);
                }
            } else {
                this.drawImageRegion(g, this.frameParts, 116, 28 + this.tempX + (this.tempFlag - this.spriteRects[20][3]) / 2 + 30, 
                    this.spriteRects[20][0], this.spriteRects[20][1], this.spriteRects[20][2], this.spriteRects[20][3]);
                this.drawText(g, "*", 104 + this.font.stringWidth("*") / 2 + 22, 29 + this.tempX + this.tempFlag / 2 + 30, 
                    Graphics.HCENTER | Graphics.VCENTER);
                this.drawNumber(g, this.tempValue, 105 + this.font.stringWidth("*") + 22, 29 + this.tempX + (this.tempFlag - 5) / 2 + 30, 
                    1);
            }
            
            // Draw icon and name
            this.drawImageRegion(g, this.yieldIcons, 30, 28 + this.tempX + (this.tempFlag - 9) / 2 + 30, 
                this.loopIndex2 % 6 * 16, this.loopIndex2 / 6 * 9, 16, 9);
            this.drawText(g, this.improvementNames[this.loopIndex2], 27 + this.font.stringWidth(this.improvementNames[this.loopIndex2]) / 2 + 22, 
                29 + this.tempX + this.tempFlag / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
            
            ++this.lastTile;
            // Stops once count rows are visible. The wonder section below then adds nothing.
            if (this.lastTile - this.tempCount < this.count) {
                continue;
            } else break;
        }
        
        // Wonders built here (up to 14)
        if (this.extraCount > 0 && this.lastTile - this.tempCount < this.count) {
            for (this.loopIndex2 = 0; this.loopIndex2 < 14; ++this.loopIndex2) {
                if (!this.hasWonder(selectedIndex, this.loopIndex2, true)) {
                    continue;
                } else if (this.lastTile < this.tempCount) {
                    ++this.lastTile;
                    continue;
                }
                
                this.tempX = (this.lastTile - this.tempCount) * this.tempFlag;
                
                // Selection highlight
                if (this.lastTile == this.cursorRow) {
                    g.setColor(0x9DB803);
                    g.drawRoundRect(27, 27 + this.tempX + 30, 121, 4, 7, 5);
                    g.setColor(0x404B04);
                    g.drawRoundRect(27, 26 + this.tempX + rowGap + 30, 121, 4, 7, 5);
                    g.setColor(0x6A7B03);
                    g.fillRoundRect(27, 28 + this.tempX + 30, 122, Math.max(11, rowGap + 2), 7, 5);
                }
                
                // Icon from the wonder slot
                this.tempY = 13 + this.loopIndex2;
                this.drawImageRegion(g, this.yieldIcons, 30, 28 + this.tempX + (this.tempFlag - 9) / 2 + 30, 
                    this.tempY % 6 * 16, this.tempY / 6 * 9, 16, 9);
                this.drawText(g, this.wonderNames[this.loopIndex2], 27 + this.font.stringWidth(this.wonderNames[this.loopIndex2]) / 2 + 22, 
                    29 + this.tempX + this.tempFlag / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
                
                ++this.lastTile;
                if (this.lastTile - this.tempCount < this.count) {
                    continue;
                }
                return;
            }
        }
    }

    public int findBuildListRow(int type, int val) {
        this.scanIndex = 0;
        if (type == 0) {
            while (val != this.buildableUnits[0][this.scanIndex]) {
                ++this.scanIndex;
            }
            return this.scanIndex;
        }
        while (val != this.buildOptions[0][this.scanIndex]) {
            ++this.scanIndex;
        }
        // Alternate ids are numbered after the unitOptionCounts[0] ids of type 0.
        return this.scanIndex + this.unitOptionCounts[0];
    }

    public void paintBackground(Graphics gr) {
        // How many whole sprites fit across 132 px and down 138 px.
        this.tempX = 132 / this.spriteRects[0][2];
        this.tempY = 138 / this.spriteRects[0][3];
        for (this.loopIndex2 = 0; this.loopIndex2 < this.tempX; ++this.loopIndex2) {
            for (this.innerIndex = 0; this.innerIndex < this.tempY; ++this.innerIndex) {
                this.tempCount = this.spriteRects[0][3];
                if (this.innerIndex * this.tempCount > 182) {
                    this.tempCount -= this.innerIndex * this.tempCount - 221;
                }
                this.drawImageRegion(gr, this.frameParts, 0 + this.loopIndex2 * this.spriteRects[0][2] + 22, 43 + this.innerIndex * this.spriteRects[0][3], 
                    this.spriteRects[0][0], this.spriteRects[0][1], this.spriteRects[0][2], this.tempCount);
            }
        }
    }

    public void applyBonuses(int city) {
        // Improvement and wonder bonuses, each share capped at 99
        int count = 0;
        if (this.hasImprovement(city, 9)) ++count;
        if (this.hasImprovement(city, 1)) ++count;
        
        for (int jj = 0; jj < count; ++jj) {
            this.tax += this.tax * 50 / 100;
            this.luxury += this.luxury * 50 / 100;
        }
        
        count = 0;
        if (this.hasImprovement(city, 8)) ++count;
        if (this.hasImprovement(city, 12)) ++count;
        
        // Improvements 8 and 12 each raise science by 50%, or by 83% with wonder 9.
        int rate1 = 50;
        if (this.hasWonder(city, 9, false)) rate1 = 83;
        
        for (int jj = 0; jj < count; ++jj) {
            this.science += this.science * rate1 / 100;
        }
        
        if (this.hasWonder(city, 7, false)) {
            this.science <<= 1;
        }
        
        // The cap applies only after every multiplier, so intermediate values can exceed 99.
        this.tax = Math.min(this.tax, 99);
        this.luxury = Math.min(this.luxury, 99);
        this.science = Math.min(this.science, 99);
    }

    public boolean hasWonder(int city, int wonder, boolean inThisCity) {
        if (inThisCity) {
            return this.sides[this.cities[city].owner].wonderCity[wonder] == city;
        }
        return this.sides[this.cities[city].owner].ownsWonder[wonder];
    }

    public void drawCityPeople(Graphics g, int yPos) {
        this.tempY = selectedIndex;
        this.entertainerCount = cities[this.tempY].entertainers;
        this.taxCollectorCount = cities[this.tempY].taxCollectors;
        this.scientistCount = cities[this.tempY].scientists;
        this.tempX = cities[this.tempY].size;
        
        // happy, content and unhappy are only filled by recalcCityMood for side 0.
        this.drawNumber(g, this.triangular(this.tempX) * 10000, 130, 50, 0);
        
        // Final supply split, then the unit's three base values
        this.drawNumber(g, this.happy[4], 46, yPos + 10, 2);
        this.drawNumber(g, this.content[4], 63, yPos + 10, 2);
        this.drawNumber(g, this.unhappy[4], 80, yPos + 10, 2);
        this.drawNumber(g, this.entertainerCount, 103, yPos + 10, 2);
        this.drawNumber(g, this.taxCollectorCount, 120, yPos + 10, 2);
        this.drawNumber(g, this.scientistCount, 137, yPos + 10, 2);
    }

    public boolean hasImprovement(int city, int improvement) {
        return this.cities[city].improvements[improvement];
    }

    public boolean isUnlocked(int side, int advance, boolean anySide) {
        if (anySide) {
            // anySide ignores side and checks every side.
            for (int i = 0; i < this.sideCount; ++i) {
                if (this.advancesKnown[i][advance]) {
                    return true;
                }
            }
            return false;
        }
        return this.advancesKnown[side][advance];
    }

    public void recalcCityMood(int city) {
        // Split the city's trade into luxury, tax and science, then work out its citizens' mood
        short owner = this.cities[city].owner;
        short size = this.cities[city].size;
        byte entertainers = this.cities[city].entertainers;
        byte taxCollectors = this.cities[city].taxCollectors;
        byte scientists = this.cities[city].scientists;
        
        int unitsAway = this.countUnitsAway(city);
        int garrisonUnits = this.countMilitaryUnits(this.cities[city].garrison, -127);
        int tradeTenths = this.cities[city].trade / 10;
        int luxuryRate = this.sides[owner].luxuryRate;
        int taxRate = this.sides[owner].taxRate;
        int scienceRate = this.sides[owner].scienceRate;
        
        // Each share = trade / 10 * the side's rate + 2 per specialist
        this.luxury = tradeTenths * luxuryRate + (entertainers << 1);
        this.tax = tradeTenths * taxRate + (taxCollectors << 1);
        this.science = tradeTenths * scienceRate + (scientists << 1);
        
        // Distribute the remaining trade
        int i = this.cities[city].trade % 10;
        // Each round hands one point to science, then tax, then luxury, each only while that
        // share's side rate has points left. With remainder 4 and rates 2, 1 and 3 for luxury,
        // tax and science, the result is science +2, tax +1, luxury +1. The loop ends only when
        // i reaches zero, so the remainder must not exceed the sum of the three rates.
        while (i > 0) {
            if (i > 0 && scienceRate > 0) {
                this.science++;
                scienceRate--;
                i--;
            }
            if (i > 0 && taxRate > 0) {
                this.tax++;
                taxRate--;
                i--;
            }
            if (i > 0 && luxuryRate > 0) {
                this.luxury++;
                luxuryRate--;
                i--;
            }
        }
        
        // Runs after the remainder is handed out, so the improvement multipliers also scale
        // those points.
        this.applyBonuses(city);
        
        if (owner == 0) {
            this.happy[0] = 0;
            // Stage 0: below the difficulty's content limit every worker is content. At or above
            // it, content gets the limit and unhappy gets the citizens beyond it.
            if (size < this.difficultyData[this.difficulty][2]) {
                this.content[0] = this.cities[city].workedTiles;
                this.unhappy[0] = 0;
            } else {
                this.content[0] = this.difficultyData[this.difficulty][2];
                this.unhappy[0] = size - this.content[0];
            }
            
            // Trims the total down to the workers, taking from content first. Limit 4, size 7
            // and 5 workers give content 4 and unhappy 3, which trims to 2 and 3.
            while (this.content[0] + this.unhappy[0] > this.cities[city].workedTiles) {
                if (this.content[0] > 0) {
                    this.content[0]--;
                } else {
                    this.unhappy[0]--;
                }
            }
            
            // Stage 1: half of luxury is spent making citizens happy. A content
            // citizen costs one point and an unhappy citizen costs two. With no points (luxury 0 or
            // 1) stage 0 is copied unchanged.
            if (this.luxury <= 1) {
                this.happy[1] = this.happy[0];
                this.content[1] = this.content[0];
                this.unhappy[1] = this.unhappy[0];
            } else if (this.unhappy[0] == 0) {
                if (this.luxury / 2 >= this.content[0]) {
                    this.happy[1] = this.happy[0] + this.content[0];
                    this.content[1] = 0;
                    this.unhappy[1] = 0;
                } else {
                    this.happy[1] = this.happy[0] + this.luxury / 2;
                    this.content[1] = this.content[0] - this.luxury / 2;
                    this.unhappy[1] = 0;
                }
            } else if (this.luxury / 2 >= (this.unhappy[0] << 1) + this.content[0]) {
                this.happy[1] = this.happy[0] + this.unhappy[0] + this.content[0];
                this.content[1] = 0;
                this.unhappy[1] = 0;
            } else if (this.luxury / 2 >= this.content[0]) {
                this.happy[1] = this.happy[0] + this.content[0] + (this.luxury / 2 - this.content[0]) / 2;
                this.content[1] = (this.luxury / 2 - this.content[0]) % 2;
                this.unhappy[1] = this.unhappy[0] - (this.luxury / 2 - this.content[0]) / 2 - (this.luxury / 2 - this.content[0]) % 2;
            } else {
                this.happy[1] = this.happy[0] + this.luxury / 2;
                this.content[1] = this.content[0] - this.luxury / 2;
                this.unhappy[1] = this.unhappy[0];
            }
            
            // Improvement 3 gives 4, or 6 with wonder 12. Improvements 5 and 6 add 3 and 1.
            // Improvement 11 adds 2 if this side knows advance 28, otherwise 1, and counts twice
            // when the side owns wonder 5 while no side knows advance 34.
            int bonus = 0;
            if (this.hasImprovement(city, 3)) {
                bonus = 4;
                if (this.hasWonder(city, 12, false)) {
                    bonus = bonus * 3 / 2;
                }
            }
            if (this.hasImprovement(city, 5)) {
                bonus += 3;
            }
            if (this.hasImprovement(city, 6)) {
                bonus++;
            }
            int doubled = 0;
            if (this.hasWonder(city, 5, false) && !this.isUnlocked(owner, 34, true)) {
                doubled = 1;
            }
            if (this.hasImprovement(city, 11)) {
                if (this.isUnlocked(owner, 28, false)) {
                    bonus += 2;
                    if (doubled != 0) {
                        bonus += 2;
                    }
                } else {
                    bonus++;
                    if (doubled != 0) {
                        bonus++;
                    }
                }
            }
            
            // Stage 2: up to bonus citizens move from unhappy to content. happy is
            // unchanged.
            this.happy[2] = this.happy[1];
            if (bonus >= this.unhappy[1]) {
                this.content[2] = this.content[1] + this.unhappy[1];
                this.unhappy[2] = 0;
            } else {
                this.content[2] = this.content[1] + bonus;
                this.unhappy[2] = this.unhappy[1] - bonus;
            }
            
            // Stage 3 depends on the government. Government 0 changes nothing. Governments 1 and 2
            // move up to garrisonUnits (military units in the garrison) from unhappy into content.
            if (this.sides[owner].government == 0) {
                this.happy[3] = this.happy[2];
                this.content[3] = this.content[2];
                this.unhappy[3] = this.unhappy[2];
            } else if (this.sides[owner].government == 1 || this.sides[owner].government == 2) {
                this.happy[3] = this.happy[2];
                if (this.unhappy[2] > garrisonUnits) {
                    this.content[3] = this.content[2] + garrisonUnits;
                    this.unhappy[3] = this.unhappy[2] - garrisonUnits;
                } else {
                    this.content[3] = this.content[2] + this.unhappy[2];
                    this.unhappy[3] = 0;
                }
            } else {
                // Other governments push unitsAway (doubled for government 4) the other way,
                // taking content first and then happy at two points per citizen.
                if (unitsAway > 0 && this.sides[owner].government == 4) {
                    unitsAway <<= 1;
                }
                if (this.content[2] > unitsAway) {
                    this.happy[3] = this.happy[2];
                    this.content[3] = this.content[2] - unitsAway;
                    this.unhappy[3] = this.unhappy[2] + unitsAway;
                } else if (unitsAway > (this.happy[2] << 1) + this.content[2]) {
                    this.happy[3] = 0;
                    this.content[3] = 0;
                    this.unhappy[3] = this.unhappy[2] + this.content[2] + this.happy[2];
                } else if (unitsAway > this.content[2]) {
                    this.happy[3] = ((this.happy[2] << 1) + this.content[2] - unitsAway) / 2;
                    this.content[3] = ((this.happy[2] << 1) + this.content[2] - unitsAway) % 2;
                    this.unhappy[3] = this.unhappy[2] + this.content[2] + (this.happy[2] - ((this.happy[2] << 1) + this.content[2] - unitsAway) / 2) - ((this.happy[2] << 1) + this.content[2] - unitsAway) % 2;
                } else {
                    this.happy[3] = this.happy[2];
                    this.content[3] = this.content[2] - unitsAway;
                    this.unhappy[3] = this.unhappy[2] + unitsAway;
                }
            }
            
            // Wonder 3 converts one content citizen to happy, but only while no side
            // knows advance 18.
            if (this.hasWonder(city, 3, false) && !this.isUnlocked(owner, 18, true) && this.content[3] > 0) {
                this.happy[3]++;
                this.content[3]--;
            }
            // The city holding wonder 13 clears unhappy completely. Otherwise wonder 10
            // clears at most 2.
            if (this.hasWonder(city, 13, true)) {
                this.content[3] += this.unhappy[3];
                this.unhappy[3] = 0;
            } else if (this.hasWonder(city, 10, false)) {
                if (this.unhappy[3] > 2) {
                    this.content[3] += 2;
                    this.unhappy[3] -= 2;
                } else {
                    this.content[3] += this.unhappy[3];
                    this.unhappy[3] = 0;
                }
            }
            
            // Stage 4 is the one drawCityPeople shows.
            this.happy[4] = this.happy[3];
            this.content[4] = this.content[3];
            this.unhappy[4] = this.unhappy[3];
        }
    }

    public int captureCity(short newOwner, int city) {
        // Hands the city over to another side.
        // Returns: -127 if nothing happens, 0 if the owner changed,
        // 1 if the city is removed at size zero, 2 if it is removed otherwise
        short oldOwner = this.cities[city].owner;
        this.lastTile = -1;
        
        if (this.cities[city].owner == newOwner && !this.attacking) {
            return -127;
        }
        
        // Cities with improvement 4 never shrink, so only the side-limit check below can remove them.
        if (!this.hasImprovement(city, 4)) {
            if (this.cities[city].size < 22) {
                this.lastTile = this.chooseWorstCell(city);
                
                // -127 is the "none" value used throughout. With no worked tile, one specialist is
                // removed instead: a scientist, then a tax collector, then an entertainer.
                if (this.lastTile == -127) {
                    if (this.cities[city].scientists > 0) {
                        this.cities[city].scientists--;
                    } else if (this.cities[city].taxCollectors > 0) {
                        this.cities[city].taxCollectors--;
                    } else if (this.cities[city].entertainers > 0) {
                        this.cities[city].entertainers--;
                    }
                } else {
                    // lastTile indexes a 5x5 area centred on the city
                    this.cities[city].workedTiles--;
                    this.clearCellFlag(256, (this.cities[city].x - 2 + this.lastTile % 5) % this.mapWidth, this.cities[city].y - 2 + this.lastTile / 5);
                    this.setCellValue((short)-128, (this.cities[city].x - 2 + this.lastTile % 5) % this.mapWidth, this.cities[city].y - 2 + this.lastTile / 5);
                }
            }
            this.cities[city].size--;
            this.recalcCityMood(city);
        }
        
        // Removal happens at size zero, or when the target side's city count already equals
        // maxCities.
        if (this.cities[city].size == 0 || (!this.attacking && this.cityCounts[newOwner] == this.maxCities)) {
            int populated = this.cities[city].size == 0 ? 0 : 1;
            
            // Clear the expansionBlocked mark on cities nearby
            int baseX = this.cities[city].x - 4;
            int baseY = this.cities[city].y - 4;
            for (int dx = 0; dx < 8; ++dx) {
                for (int dy = 0; dy < 8; ++dy) {
                    this.lastTile = this.cityAt(baseX + dx, baseY + dy);
                    if (this.lastTile != -127 && this.cities[this.lastTile].expansionBlocked) {
                        this.cities[this.lastTile].expansionBlocked = false;
                    }
                }
            }
            
            this.removeCity(city);
            if (populated != 0) {
                return 2;
            }
            return 1;
        }
        
        if (!this.attacking) {
            for (int slot = 0; slot < 10; ++slot) {
                this.lastTile = this.cities[city].supportedUnits[slot];
                if (this.lastTile != UNAVAILABLE) {
                    this.removeMapUnit(this.lastTile);
                }
                this.cities[city].supportedUnits[slot] = UNAVAILABLE;
                this.cities[city].garrison[slot] = UNAVAILABLE;
            }
            if (this.sides[oldOwner].capitalX == this.cities[city].x && this.sides[oldOwner].capitalY == this.cities[city].y) {
                this.removeImprovement(city, 10);
            }
            this.cities[city].owner = newOwner;
            
            // Take the city out of its old side's list and close the gap
            for (int slot = 0; slot < 30; ++slot) {
                if (this.cityIds[oldOwner][slot] == city) {
                    this.lastTile = slot;
                    this.cityIds[oldOwner][slot] = UNAVAILABLE;
                    break;
                }
            }
            // Shifts later entries left so each side's list stays dense up to cityCounts. The
            // append below relies on that.
            for (int jj = this.lastTile; jj < 30 && this.cityIds[oldOwner][jj + 1] != UNAVAILABLE; ++jj) {
                this.cityIds[oldOwner][jj] = this.cityIds[oldOwner][jj + 1];
                this.cityIds[oldOwner][jj + 1] = UNAVAILABLE;
            }
            this.cityCounts[oldOwner]--;
            this.cityIds[newOwner][this.cityCounts[newOwner]] = city;
            this.cityCounts[newOwner]++;
            
            if (this.cities[city].productionKind == 0) {
                this.runCityAi(city);
            } else {
                this.cities[city].productionKind = 2;
                this.cities[city].productionItem = -127;
            }
            return 0;
        }
        return -127;
    }

    public int terrainAt(int x, int y) {
        int column = this.wrapColumn(x);
        // Rows outside the map count as tile 16. Columns go through wrapColumn.
        if (y < 0 || y >= this.mapHeight) {
            return 16;
        }
        return this.terrainMap[column][y];
    }

    public void computeTileYield(int x, int y, int city) {
        // Yields of the tile at (x, y) as worked by the given city
        int classType = 0;
        short owner = this.cities[city].owner;
        
        // classType (0 to 4) picks the column in the bonus tables. A celebrating city shifts
        // government 1 to 2 and government 2 to 4.
        if (this.sides[owner].government == 1) {
            classType = 1;
            if (this.cities[city].celebrating) ++classType;
        } else if (this.sides[owner].government == 2) {
            classType = 2;
            if (this.cities[city].celebrating) classType = 4;
        } else if (this.sides[owner].government == 3) {
            classType = 3;
        } else if (this.sides[owner].government == 4) {
            classType = 4;
        }
        
        int tile = this.terrainAt(x, y);
        this.tileFood = this.terrainStats[tile][0];
        this.tileShields = this.terrainStats[tile][1];
        this.tileTrade = this.terrainStats[tile][2];
        this.tileMoveCost = this.terrainStats[tile][3];
        this.tileDefence = this.terrainStats[tile][4] * 10;
        
        int entry;
        // The tables are interleaved five rows per entry, so entry k for class c is row c + k * 5.
        // Example: class 2, entry 3 is row 17.
        for (entry = 0; entry < 9; ++entry) {
            if (tile == this.terrainBonus[classType + entry * 5][0]) break;
        }
        if (entry < 9) {
            this.tileFood += this.terrainBonus[classType + entry * 5][1];
            this.tileShields += this.terrainBonus[classType + entry * 5][2];
            this.tileTrade += this.terrainBonus[classType + entry * 5][3];
        }
        
        if (this.hasCellFlag(2, x, y)) {
            for (entry = 0; entry < 10; ++entry) {
                if (tile == this.irrigationBonus[classType + entry * 5][0]) break;
            }
            if (entry < 10) {
                this.tileFood += this.irrigationBonus[classType + entry * 5][1];
            }
        }
        
        if (this.hasCellFlag(1024, x, y)) {
            for (entry = 0; entry < 6; ++entry) {
                if (tile == this.mineBonus[classType + entry * 5][0]) break;
            }
            if (entry < 6) {
                this.tileShields += this.mineBonus[classType + entry * 5][1];
            }
        }
        
        if (this.hasCellFlag(16, x, y)) {
            for (entry = 0; entry < 10; ++entry) {
                if (tile == this.roadBonus[classType + entry * 5][0]) break;
            }
            if (entry < 10) {
                this.tileTrade += this.roadBonus[classType + entry * 5][1];
            }
        }
        
        // The 50% boost applies only to classType 0 to 2.
        if (this.hasCellFlag(8, x, y) && classType < 3) {
            this.tileFood += this.tileFood * 50 / 100;
            this.tileShields += this.tileShields * 50 / 100;
            this.tileTrade += this.tileTrade * 50 / 100;
        }
        
        // Raises zero values to 1. Food is raised while below 2, except on terrain 4.
        if (this.hasCellFlag(32, x, y)) {
            if (this.tileFood < 2 && tile != 4) this.tileFood++;
            if (this.tileShields == 0) this.tileShields++;
            if (this.tileTrade == 0) this.tileTrade++;
        }
        
        // Only adds to trade that is already positive.
        if (this.tileTrade > 0 && this.hasWonder(city, 0, true)) {
            this.tileTrade++;
        }
    }

    public void resetAdvances() {
        // Clear every side's claimed and visited flags
        for (this.loopIndex2 = 0; this.loopIndex2 < this.sideCount; ++this.loopIndex2) {
            for (this.innerIndex = 0; this.innerIndex < 43; ++this.innerIndex) {
                this.advancesKnown[this.loopIndex2][this.innerIndex] = false;
                this.advancesOffered[this.loopIndex2][this.innerIndex] = false;
            }
            this.markUnlocked(this.loopIndex2, 42);
        }
        for (this.loopIndex2 = 0; this.loopIndex2 < 5; ++this.loopIndex2) {
            this.researchGoals[this.loopIndex2] = -127;
        }
    }

    public void markUnlocked(int side, int advance) {
        // Marks an advance as known for a side, giving it also to the side with wonder 1 when enough others know it
        if (advance == 15) {
            this.focusIndex = advance;
            return;
        }
        
        boolean share = false;
        int sharer = -1;
        
        // While no side knows advance 39, only the first side that owns wonder 1 is
        // considered for sharing. It receives the advance when at least two other sides already
        // know it.
        if (!this.isUnlocked(side, 39, true)) {
            for (int other = 0; other < this.sideCount; ++other) {
                if (this.cityCounts[other] <= 0 || !this.hasWonder(this.cityIds[other][0], 1, false)) continue;
                if (!this.isUnlocked(other, advance, false)) {
                    sharer = other;
                    share = true;
                }
                break;
            }
        }
        
        int knownBy;
        int otherSide;
        if (share) {
            knownBy = 0;
            // This runs before side's own claim below, so the new claimer counts only if it
            // already knew the advance.
            for (otherSide = 0; otherSide < this.sideCount; ++otherSide) {
                if (otherSide != sharer && this.isUnlocked(otherSide, advance, false)) {
                    ++knownBy;
                    if (knownBy > 1) {
                        if (sharer == 0) {
                            this.focusIndex = advance;
                            this.queueCityNotice(this.cityIds[0][0], 106);
                        }
                        this.advancesKnown[sharer][advance] = true;
                        this.advancesOffered[sharer][advance] = false;
                        this.buildUnitOptions(sharer);
                        this.buildImprovementOptions(sharer, -1);
                        break;
                    }
                }
            }
        }
        
        if (side == 0) {
            this.focusIndex = advance;
        }
        
        this.advancesKnown[side][advance] = true;
        this.advancesOffered[side][advance] = false;
        
        // Each milestonesShown flag is set once, so each of these messages is queued at most once.
        for (otherSide = 0; otherSide < 5; ++otherSide) {
            if (!this.milestonesShown[otherSide] && this.isUnlocked(side, this.wonderObsolescence[otherSide][1], true)) {
                this.milestonesShown[otherSide] = true;
                this.queueCityNotice(this.cityIds[0][0], 6 + otherSide);
            }
        }
        
        if (!this.milestonesShown[5] && this.isUnlocked(side, 16, true)) {
            this.milestonesShown[5] = true;
            this.queueCityNotice(this.cityIds[0][0], 5);
        }
        
        // Entry 42 is excluded because resetAdvances claims it for every side.
        if (side == 0 && advance != 42 && this.cityCounts[0] > 0 && this.researchGoals[0] == advance) {
            this.queueCityNotice(this.cityIds[0][0], 100);
        }
        
        this.buildUnitOptions(side);
        this.buildImprovementOptions(side, -1);
    }

    public int collectResearchChoices(int side) {
        // Lists the unknown advances whose two prerequisites are known
        int count = 0;
        for (int advance = 0; advance < 43; ++advance) {
            if (this.isUnlocked(side, advance, false)) continue;
            if (!this.isUnlocked(side, this.advanceData[advance][0], false)) continue;
            if (!this.isUnlocked(side, this.advanceData[advance][1], false)) continue;
            this.advancesOffered[0][advance] = true;
            this.researchChoices[0][count++] = advance;
        }
        return count;
    }

    public void drawResearchChoices(Graphics g) {
        this.tempCount = -1;
        this.tempValue = 0;
        this.drawFramedBox(g, 176, 195);
        this.textColor = 0xFFFFFF;
        this.lastTile = 20;
        this.tempX = 8;
        // One title line is centred at x 88 with HCENTER | VCENTER. Several are
        // left-aligned at x 8 with anchor 20 (TOP | LEFT).
        if (this.textLines == 1) {
            this.lastTile = 3;
            this.tempX = 88;
        }
        
        // Title lines are separated by '&'
        for (this.loopIndex2 = 0; this.loopIndex2 < this.textLines; ++this.loopIndex2) {
            // The title is textLines lines, each ending in '&'. The prefix increment skips the
            // previous '&'. With "A&BC&", line one is "A" and line two is "BC". A line without a
            // trailing '&' makes indexOf return -1 and substring throw.
            this.resourceName = this.wrappedText.substring(++this.tempCount, this.tempCount = this.wrappedText.indexOf("&", this.tempCount));
            this.drawText(g, this.resourceName, this.tempX, 8 + this.loopIndex2 * (rowGap + 2), this.lastTile);
        }
        this.resourceName = null;
        
        this.lastTile = 8 + (this.loopIndex2 + 0) * (rowGap + 2);
        // Rows left under the title. The list scrolls so the cursor stays on the last visible row.
        this.tempY = 175 / (rowGap + 2) - (this.loopIndex2 + 0);
        
        this.innerIndex = this.researchChoiceCount;
        // A negative boxWidth asks for a fresh measurement. The result is cached as the left edge
        // of the widest name centred on x 88.
        if (this.boxWidth < 0) {
            this.boxWidth = this.font.stringWidth(this.advanceNames[this.researchChoices[0][0]]);
            for (this.loopIndex2 = 1; this.loopIndex2 < this.innerIndex; ++this.loopIndex2) {
                this.tempX = this.font.stringWidth(this.advanceNames[this.researchChoices[0][this.loopIndex2]]);
                if (this.tempX > this.boxWidth) this.boxWidth = this.tempX;
            }
            this.boxWidth = 88 - this.boxWidth / 2;
        }
        
        if (this.researchCursor >= this.tempY) {
            this.tempValue = this.researchCursor + 1 - this.tempY;
        }
        
        for (this.loopIndex2 = this.tempValue; this.loopIndex2 < this.tempValue + this.tempY && this.loopIndex2 < this.innerIndex; ++this.loopIndex2) {
            if (this.loopIndex2 != this.researchCursor) {
                this.drawText(g, this.advanceNames[this.researchChoices[0][this.loopIndex2]], 88, this.lastTile + 5 + (this.loopIndex2 - this.tempValue) * (rowGap + 2), Graphics.TOP | Graphics.HCENTER);
            }
        }
        
        // The cursor row is drawn after its panel so the text appears on top.
        this.drawRoundedPanel(g, this.boxWidth - 5, this.lastTile + 3 + (this.researchCursor - this.tempValue) * (rowGap + 2), (88 - this.boxWidth << 1) + 10);
        this.drawText(g, this.advanceNames[this.researchChoices[0][this.researchCursor]], 88, this.lastTile + 5 + (this.researchCursor - this.tempValue) * (rowGap + 2), Graphics.TOP | Graphics.HCENTER);
        
        if (this.innerIndex > this.tempY) {
            // researchCursor / (researchChoiceCount - 1) is 1 only on the last item, so the arrow frame
            // switches from y 9 to y 0 there. The decrement changes innerIndex, which is reset on
            // every paint.
            this.drawImageRegion(g, this.arrowImage, 81, 181, 63, (9 - 9 * (this.researchCursor / --this.innerIndex)) * 1, 13, 8);
        }
    }

    public void handleGameMenuKeys() {
		if (menuState == 7) {
			if (keyCode == Canvas.UP) {
				playSound(6, 1);
				// (x - 1 + n) % n wraps from 0 back to n - 1 without going negative, which Java's
				// % would do.
				menuCursor = (--menuCursor + 7) % 7;
			} else if (keyCode == Canvas.DOWN) {
				playSound(6, 1);
				menuCursor = ++menuCursor % 7;
			}
			if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
				if (keyCode == Canvas.KEY_POUND) {
					handleCommand(14, this);
				}
			} else {
				playSound(7, 1);
				boxWidth = -1;
				menuState = menuCursor;
				infoPage = 5;
				optionPage = -1;
				if (menuState == 1) {
					noticeReturnScreen = currentScreen;
					noticeKind = 7;
					confirmPending = true;
					if (hasSavedGame) {
						message = notices[19];
						showMessage(1);
					} else {
						message = notices[2];
						showMessage(0);
					}
					textLines += 3;
				}
				if (menuState == 0) {
					setMenuTargets(4, 0);
					setScreen(14);
				}
				if (menuState == 4) {
					setScreen(20);
				}
				if (menuState == 5) {
					setScreen(21);
				}
				if (menuState == 6) {
					noticeReturnScreen = currentScreen;
					noticeKind = 7;
					confirmPending = true;
					message = notices[21];
					showMessage(1);
					textLines += 3;
					confirmIndex = 1;
				}
			}
		} else {
			switch (menuState) {
				case 2:
					switch (optionPage) {
						case -1:
							if (keyCode == Canvas.UP) {
								playSound(6, 1);
								optionIndex = (--optionIndex + 2) % 2;
								break;
							}
							if (keyCode == Canvas.DOWN) {
								playSound(6, 1);
								optionIndex = ++optionIndex % 2;
								break;
							}
							if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
								if (keyCode == Canvas.KEY_POUND) {
									handleCommand(14, this);
								}
								break;
							}
							playSound(7, 1);
							optionPage = optionIndex;
							optionCursor = 0;
							if (optionPage == 1) {
								// count the governments the player may choose
								unitTotal = 1;
								loopIndex2 = 2;
								while (loopIndex2 < 5) {
									if (isUnlocked(0, governmentAdvances[loopIndex2], false)) {
										unitTotal++;
									}
									loopIndex2++;
								}
							}
							break;
						case 0:
							if (keyCode == Canvas.FIRE) {
								// Here the select key acts like key 5, so it adds a point.
								keyCode = Canvas.RIGHT;
							} else if (keyCode == Canvas.KEY_POUND) {
								handleCommand(9, this);
							}
							if (keyCode == Canvas.UP) {
								optionCursor = (--optionCursor + 2) % 2;
								break;
							}
							if (keyCode == Canvas.DOWN) {
								optionCursor = ++optionCursor % 2;
								break;
							}
							if (keyCode == Canvas.LEFT) {
								switch (optionCursor) {
									case 0:
										// Each step moves one point between a share and luxuryRate,
										// so their sum stays constant, and no share drops below
										// zero.
										if (sides[0].taxRate > 0) {
											sides[0].taxRate--;
											sides[0].luxuryRate++;
										}
										break;
									case 1:
										if (sides[0].scienceRate > 0) {
											sides[0].scienceRate--;
											sides[0].luxuryRate++;
										}
										break;
									default:
										break;
								}
								dirty = true;
								break;
							}
							if (keyCode == Canvas.RIGHT && sides[0].luxuryRate > 0) {
								switch (optionCursor) {
									case 0:
										sides[0].taxRate++;
										sides[0].luxuryRate--;
										break;
									case 1:
										sides[0].scienceRate++;
										sides[0].luxuryRate--;
										break;
									default:
										break;
								}
								dirty = true;
							}
							break;
						case 1:
							if (keyCode == Canvas.UP) {
								playSound(6, 1);
								optionCursor = (--optionCursor + unitTotal) % unitTotal;
								break;
							}
							if (keyCode == Canvas.DOWN) {
								playSound(6, 1);
								optionCursor = ++optionCursor % unitTotal;
								break;
							}
							if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
								if (keyCode == Canvas.KEY_POUND) {
									handleCommand(9, this);
								}
								break;
							}
							playSound(7, 1);
							// Government 0 is the interim state. advanceYear counts anarchyTurns
							// down and then switches to nextGovernment.
							sides[0].government = 0;
							// Wonder 6 in the first city skips the 5-turn wait. The change then
							// happens at the next advanceYear.
							if (cityCounts[0] > 0 && hasWonder(cityIds[0][0], 6, false)) {
								sides[0].anarchyTurns = 0;
								optionPage = -1;
							} else {
								sides[0].anarchyTurns = 5;
								noticeReturnScreen = currentScreen;
								noticeKind = 2;
								message = notices[6];
								showMessage(0);
							}
							// map the cursor position to the chosen government
							tempX = 0;
							loopIndex2 = 1;
							if (optionCursor > 0) {
								loopIndex2 = 2;
								while (loopIndex2 < 5) {
									if (isUnlocked(0, governmentAdvances[loopIndex2], false)) {
										tempX++;
									}
									if (tempX == optionCursor) {
										break;
									}
									loopIndex2++;
								}
							}
							sides[0].nextGovernment = (byte) loopIndex2;
							break;
						default:
							break;
					}
					break;
				case 3:
					if (infoPage == 5) {
						if (keyCode == Canvas.UP) {
							playSound(6, 1);
							infoMenuIndex = (--infoMenuIndex + 5) % 5;
							break;
						}
						if (keyCode == Canvas.DOWN) {
							playSound(6, 1);
							infoMenuIndex = ++infoMenuIndex % 5;
							break;
						}
						if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
							if (keyCode == Canvas.KEY_POUND) {
								handleCommand(14, this);
							}
							break;
						}
						playSound(7, 1);
						infoPage = infoMenuIndex;
						pageIndex = 0;
						boxWidth = -1;
						if (infoPage != 0 && infoPage != 2 && infoPage != 3) {
							if (infoPage == 1) {
								// Only column 1 (units in production) is recounted here. Column 0
								// keeps its value.
								for (int i = 0; i < 10; i++) {
									unitTypeTally[i][1] = 0;
								}
								for (int i = 0; i < cityCounts[0]; i++) {
									cityIndex = cityIds[0][i];
									if (cities[cityIndex].productionKind == 0 && cities[cityIndex].owner == 0) {
										unitTypeTally[cities[cityIndex].productionItem][1]++;
									}
								}
								tempX = 0;
								innerIndex = 0;
								while (innerIndex < 10) {
									if (unitTypeTally[innerIndex][0] > 0 || unitTypeTally[innerIndex][1] > 0) {
										tempX++;
									}
									innerIndex++;
								}
								// Ceiling division with 5 rows per page, at least 1 page so that
								// pageIndex % pageCount stays defined. For example, 11 types give
								// 3 pages.
								pageCount = Math.max(1, tempX / 5 + (tempX % 5 > 0 ? 1 : 0));
							}
						} else {
							// rows per page depend on the screen height
							tempFlag = 0;
							tempFlag += 22;
							// For example, with headerHeight 20 and rowHeight 15: 1 + (167 - 22 -
							// 20) / 15 = 9 rows, so 20 cities need 3 pages.
							tempX = 1 + (167 - tempFlag - headerHeight) / rowHeight;
							if (infoPage == 2) {
								tempX--;
							}
							if (infoPage == 3) {
								tempX -= 2;
							}
							pageCount = Math.max(1, cityCounts[0] / tempX + (cityCounts[0] % tempX > 0 ? 1 : 0));
						}
						setMenuTargets(-1, 9);
						break;
					}
					if (infoPage != 4) {
						if (keyCode == Canvas.UP) {
							playSound(6, 1);
							pageIndex = (--pageIndex + pageCount) % pageCount;
						} else if (keyCode == Canvas.DOWN) {
							playSound(6, 1);
							pageIndex = ++pageIndex % pageCount;
						}
					}
					if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR) {
						if (keyCode == Canvas.KEY_POUND) {
							handleCommand(9, this);
						}
						break;
					}
					playSound(7, 1);
					boxWidth = -1;
					handleCommand(9, this);
					setMenuTargets(11, 14);
					break;
				default:
					break;
			}
		}
		if (keyCode == Canvas.UP || keyCode == Canvas.DOWN || keyCode == Canvas.FIRE || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
			dirty = true;
		}
	}

    public void scrollWorldMap() {
		switch (mappedKey) {
			case Canvas.UP:
				scrollY -= 4;
				if (scrollY < 0) {
					scrollY = 0;
					return;
				}
				break;
			// No break here: 49 moves up and then falls into case 2 to move left. 51, 55 and 57
			// combine directions the same way.
			case Canvas.KEY_NUM1:
				scrollY -= 4;
				if (scrollY < 0) {
					scrollY = 0;
				}
			case Canvas.LEFT:
				scrollX = wrapColumn(scrollX - 4);
				return;
			case Canvas.KEY_NUM3:
				scrollY -= 4;
				if (scrollY < 0) {
					scrollY = 0;
				}
			case Canvas.RIGHT:
				scrollX = wrapColumn(scrollX + 4);
				return;
			case Canvas.KEY_NUM7:
				scrollX = wrapColumn(scrollX - 4);
			case Canvas.DOWN:
				scrollY += 4;
				// Stops so that the last 12 pixel rows of the text stay in view.
				if (scrollY + 12 > mapHeight) {
					scrollY = mapHeight - 12;
					return;
				}
				break;
			case Canvas.KEY_STAR:
				handleCommand(9, this);
				break;
			case Canvas.KEY_NUM9:
				scrollX = wrapColumn(scrollX + 4);
				scrollY += 4;
				if (scrollY + 12 > mapHeight) {
					scrollY = mapHeight - 12;
					return;
				}
				break;
			default:
				break;
		}
	}

    public void handleResearchKeys() {
		switch (keyCode) {
			case Canvas.UP:
				// listLength must be above zero, or the modulo throws.
				researchCursor = (--researchCursor + researchChoiceCount) % researchChoiceCount;
				dirty = true;
				return;
			case Canvas.DOWN:
				researchCursor = ++researchCursor % researchChoiceCount;
				dirty = true;
				return;
			case Canvas.FIRE:
			case Canvas.KEY_STAR:
				researchGoals[0] = researchChoices[0][researchCursor];
				setScreen(14);
				applySelection();
				if (eventCursor == 30) {
					updateSelection(true);
				}
				break;
			default:
				break;
		}
	}

    public void advanceYear() {
		tempX = 1;
		// For example, year 990 becomes 1010, then the step drops to 10. From 1850 on the step is
		// 1.
		if (year < 1000) {
			tempX = 20;
		} else if (year < 1500) {
			tempX = 10;
		} else if (year < 1750) {
			tempX = 5;
		} else if (year < 1850) {
			tempX = 2;
		}
		year += tempX;
		loopIndex2 = 0;
		while (loopIndex2 < sideCount) {
			// anarchyTurns is decremented first. With 1 turn left, the switch happens two calls
			// later.
			if (sides[loopIndex2].government == 0) {
				if (sides[loopIndex2].anarchyTurns > 0) {
					sides[loopIndex2].anarchyTurns--;
				} else {
					sides[loopIndex2].government = sides[loopIndex2].nextGovernment;
					// -127 marks that no government change is pending.
					sides[loopIndex2].nextGovernment = UNAVAILABLE;
					if (loopIndex2 == 0) {
						queueCityNotice(cityIds[0][0], 51);
					}
				}
			}
			loopIndex2++;
		}
	}

    public int triangular(int i) {
		return i * (i + 1) / 2;
	}

    public int cityGrowthCost(int city) {
		short size = cities[city].size;
		if (cities[city].owner == 0) {
			// For example, size 3 costs 40 when the owner is side 0. Otherwise the factor comes
			// from the difficulty row.
			return (size + 1) * 10;
		}
		return (size + 1) * difficultyData[difficulty][3];
	}

    public int countUnitsAway(int city) {
		int count = 0;
		short cityX = cities[city].x;
		short cityY = cities[city].y;
		for (int i = 0; i < 10; i++) {
			// -127 marks an empty slot. Only types with a nonzero value in column 0 are counted.
			if (cities[city].supportedUnits[i] != UNAVAILABLE && unitStats[mapUnits[cities[city].supportedUnits[i]].type][0] > 0
					&& (mapUnits[cities[city].supportedUnits[i]].x != cityX || mapUnits[cities[city].supportedUnits[i]].y != cityY)) {
				count++;
			}
		}
		return count;
	}

    public void resetAdvanceCounts() {
		loopIndex2 = 0;
		while (loopIndex2 < sideCount) {
			advanceCounts[loopIndex2] = 0;
			loopIndex2++;
		}
	}

    public void countNewAdvance(int player) {
		// The cap keeps the count within the byte range.
		if (advanceCounts[player] < 126) {
			advanceCounts[player]++;
		}
	}

    public int researchCost(int player) {
		int multiplier;
		// The penalty doubles once year reaches 0. Player 0 uses column 6 of the difficulty row
		// and the other players use column 5.
		if (year < 0) {
			multiplier = 1;
		} else {
			multiplier = 2;
		}
		int column;
		if (player == 0) {
			column = 6;
		} else {
			column = 5;
		}
		return difficultyData[difficulty][column] * multiplier * advanceCounts[player];
	}

    public void buildUnitOptions(int player) {
		int count = 0;
		for (int i = 0; i < 10; i++) {
			// Column 6 is the advance a type requires. A value of 42 in column 5 means nothing
			// makes the type obsolete.
			if (isUnlocked(player, unitStats[i][6], false) && (unitStats[i][5] == 42 || !isUnlocked(player, unitStats[i][5], false))) {
				buildableUnits[player][count] = (byte) i;
				count++;
			}
		}
		// Unused slots are set to -128 so that stale entries from a previous call are not read.
		for (int i = count; i < 10; i++) {
			buildableUnits[player][i] = -128;
		}
		unitOptionCounts[player] = count;
	}

    public void buildImprovementOptions(int player, int city) {
		int count = 0;
		for (int i = 0; i < 13; i++) {
			// A negative city offers every known improvement, without checking the buildings.
			if ((city < 0 || !cities[city].improvements[i]) && isUnlocked(player, improvementData[i][0], false)) {
				buildOptions[player][count] = (byte) i;
				count++;
			}
		}
		improvementOptionCounts[player] = count;
		for (int i = 0; i < 14; i++) {
			if (wonderAvailable[i] && isUnlocked(player, wonderData[i][0], false)) {
				// Wonder ids share the array after the improvements and are told apart only by
				// position, using improvementOptionCounts. The row needs room for 13 + 14 + 1
				// entries.
				buildOptions[player][count] = (byte) i;
				count++;
			}
		}
		// The -127 end marker is counted in wonderOptionCounts. For example, 4 improvements and 2
		// wonders put the marker at 6 and give a wonderOptionCounts of 3.
		buildOptions[player][count] = -127;
		count++;
		wonderOptionCounts[player] = count - improvementOptionCounts[player];
	}

    public void loadGameData() {
		readOffset = 0;
		// The buffer size is the exact sum of every table copied below: 65 + 10 + 12 + 16 + 24 +
		// 70 + 120 + 180 + 100 + 60 + 100 + 39 + 28 + 50 + 129 + 126 = 1129. Adding, removing or
		// resizing a table means changing this size and the resource together.
		byte[] data = new byte[1129];
		try {
			inputStream = getClass().getResourceAsStream("/Civ_Data");
			dataStream = new DataInputStream(inputStream);
			dataStream.read(data);
			inputStream.close();
			dataStream = null;
			inputStream = null;
			// The tables are copied in file order, and readOffset carries on from one table to the
			// next, so they cannot be reordered independently.
			System.arraycopy(data, readOffset, terrainCodes, 0, 65);
			readOffset += 65;
			loopIndex2 = 0;
			while (loopIndex2 < 5) {
				System.arraycopy(data, readOffset, wonderObsolescence[loopIndex2], 0, 2);
				readOffset += 2;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 6) {
				System.arraycopy(data, readOffset, irrigationChanges[loopIndex2], 0, 2);
				readOffset += 2;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 8) {
				System.arraycopy(data, readOffset, mineChanges[loopIndex2], 0, 2);
				readOffset += 2;
				loopIndex2++;
			}
			System.arraycopy(data, readOffset, terrainFlags, 0, 24);
			readOffset += 24;
			loopIndex2 = 0;
			while (loopIndex2 < 10) {
				System.arraycopy(data, readOffset, unitStats[loopIndex2], 0, 7);
				readOffset += 7;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 24) {
				System.arraycopy(data, readOffset, terrainStats[loopIndex2], 0, 5);
				readOffset += 5;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 45) {
				System.arraycopy(data, readOffset, terrainBonus[loopIndex2], 0, 4);
				readOffset += 4;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 50) {
				System.arraycopy(data, readOffset, irrigationBonus[loopIndex2], 0, 2);
				readOffset += 2;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 30) {
				System.arraycopy(data, readOffset, mineBonus[loopIndex2], 0, 2);
				readOffset += 2;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 50) {
				System.arraycopy(data, readOffset, roadBonus[loopIndex2], 0, 2);
				readOffset += 2;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 13) {
				System.arraycopy(data, readOffset, improvementData[loopIndex2], 0, 3);
				readOffset += 3;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 14) {
				System.arraycopy(data, readOffset, wonderData[loopIndex2], 0, 2);
				readOffset += 2;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 5) {
				System.arraycopy(data, readOffset, difficultyData[loopIndex2], 0, 10);
				readOffset += 10;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 43) {
				System.arraycopy(data, readOffset, advanceData[loopIndex2], 0, 3);
				readOffset += 3;
				loopIndex2++;
			}
			loopIndex2 = 0;
			while (loopIndex2 < 3) {
				System.arraycopy(data, readOffset, researchOrder[loopIndex2], 0, 42);
				// The same 42 bytes go into rows i and i + 3, so rows 0-2 and rows 3-5 start out
				// identical.
				System.arraycopy(data, readOffset, researchOrder[loopIndex2 + 3], 0, 42);
				readOffset += 42;
				loopIndex2++;
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

    public void loadNames() {
		String[] lines = new String[12];
		try {
			inputStream = getClass().getResourceAsStream(resourcePaths[languageIndex][0]);
			dataStream = new DataInputStream(inputStream);
			loopIndex2 = 0;
			while (loopIndex2 < 12) {
				lines[loopIndex2] = dataStream.readUTF();
				loopIndex2++;
			}
			inputStream.close();
			dataStream = null;
			inputStream = null;
			readOffset = 0;
			loopIndex2 = 0;
			// Line layout: five lines of 10 city names each, then one line each for units,
			// governments, difficulties, improvements and wonders, then the advances split over
			// two lines of 21. That uses all 12 lines.
			while (loopIndex2 < 5) {
				int pos = -1;
				innerIndex = 0;
				while (innerIndex < 10) {
					// Arguments are evaluated left to right. ++pos steps past the previous '&',
					// and only then does indexOf search from that position. For "Ab&Cd&", pos goes
					// from -1 to start 0 and end 2 ("Ab"), then start 3 and end 5 ("Cd"). The last
					// entry also needs a trailing '&', or indexOf returns -1 and substring throws.
					cityNames[loopIndex2][innerIndex] = lines[readOffset].substring(++pos, pos = lines[readOffset].indexOf("&", pos));
					innerIndex++;
				}
				readOffset++;
				loopIndex2++;
			}
			int pos = -1;
			loopIndex2 = 0;
			while (loopIndex2 < 10) {
				unitNames[loopIndex2] = lines[readOffset].substring(++pos, pos = lines[readOffset].indexOf("&", pos));
				loopIndex2++;
			}
			readOffset++;
			int pos1 = -1;
			loopIndex2 = 0;
			while (loopIndex2 < 5) {
				governmentNames[loopIndex2] = lines[readOffset].substring(++pos1, pos1 = lines[readOffset].indexOf("&", pos1));
				loopIndex2++;
			}
			readOffset++;
			int pos2 = -1;
			loopIndex2 = 0;
			while (loopIndex2 < 5) {
				sideNames[loopIndex2] = lines[readOffset].substring(++pos2, pos2 = lines[readOffset].indexOf("&", pos2));
				loopIndex2++;
			}
			readOffset++;
			int pos3 = -1;
			loopIndex2 = 0;
			while (loopIndex2 < 13) {
				improvementNames[loopIndex2] = lines[readOffset].substring(++pos3, pos3 = lines[readOffset].indexOf("&", pos3));
				loopIndex2++;
			}
			readOffset++;
			int pos4 = -1;
			loopIndex2 = 0;
			while (loopIndex2 < 14) {
				wonderNames[loopIndex2] = lines[readOffset].substring(++pos4, pos4 = lines[readOffset].indexOf("&", pos4));
				loopIndex2++;
			}
			readOffset++;
			int pos5 = -1;
			loopIndex2 = 0;
			while (loopIndex2 < 21) {
				advanceNames[loopIndex2] = lines[readOffset].substring(++pos5, pos5 = lines[readOffset].indexOf("&", pos5));
				loopIndex2++;
			}
			readOffset++;
			int pos6 = -1;
			loopIndex2 = 0;
			while (loopIndex2 < 21) {
				advanceNames[21 + loopIndex2] = lines[readOffset].substring(++pos6, pos6 = lines[readOffset].indexOf("&", pos6));
				loopIndex2++;
			}
			readOffset++;
			return;
		} catch (Exception e1) {
			return;
		}
	}

    public void loadMessages() {
		try {
			inputStream = getClass().getResourceAsStream(resourcePaths[languageIndex][1]);
			dataStream = new DataInputStream(inputStream);
			loopIndex2 = 0;
			while (loopIndex2 < 107) {
				messages[loopIndex2] = dataStream.readUTF();
				loopIndex2++;
			}
			inputStream.close();
			dataStream = null;
			inputStream = null;
			inputStream = getClass().getResourceAsStream(resourcePaths[languageIndex][2]);
			dataStream = new DataInputStream(inputStream);
			loopIndex2 = 0;
			while (loopIndex2 < 41) {
				notices[loopIndex2] = dataStream.readUTF();
				loopIndex2++;
			}
			inputStream.close();
			dataStream = null;
			inputStream = null;
			inputStream = getClass().getResourceAsStream(resourcePaths[languageIndex][3]);
			dataStream = new DataInputStream(inputStream);
			loopIndex2 = 0;
			while (loopIndex2 < hintCount) {
				hints[loopIndex2] = dataStream.readUTF();
				loopIndex2++;
			}
			inputStream.close();
			dataStream = null;
			inputStream = null;
			return;
		} catch (Exception e1) {
			return;
		}
	}

    public void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		if (width < 0) {
			width = image.getWidth();
		}
		if (height < 0) {
			height = image.getHeight();
		}
		graphics.setClip(x, y, width, height);
		// 20 is TOP | LEFT. Shifting by srcX/srcY brings the wanted region under the clip.
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		// Restores the full 176x208 screen clip for later drawing.
		graphics.setClip(0, 0, 176, 208);
	}

    public void clearScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}

    public int randomInt(int bound) {
		// >>> 1 clears the sign bit, so the result lies in 0 .. bound - 1. A bound of 0 throws
		// ArithmeticException.
		return (new Random(System.currentTimeMillis()).nextInt() >>> 1) % bound;
	}

    public int countMilitaryUnits(short[] unitList, int excluded) {
		int count = 0;
		for (int i = 0; i < unitList.length; i++) {
			// Negative ids are empty slots. The id check comes before mapUnits[...] so those slots
			// are never indexed.
			if (unitList[i] >= 0 && unitList[i] != excluded && mapUnits[unitList[i]].alive && unitStats[mapUnits[unitList[i]].type][0] != 0) {
				count++;
			}
		}
		return count;
	}

    public int readInt(int offset, byte[] data) {
		// Big-endian. & 0xff stops bytes from sign-extending, so bytes 00 00 01 02 give 258.
		return (data[0 + offset] & 0xff) << 24 | (data[1 + offset] & 0xff) << 16 | (data[2 + offset] & 0xff) << 8 | data[3 + offset] & 0xff;
	}

    public void writeInt(int offset, byte[] data, int value) {
		data[0 + offset] = (byte) (value >> 24 & 0xff);
		data[1 + offset] = (byte) (value >> 16 & 0xff);
		data[2 + offset] = (byte) (value >> 8 & 0xff);
		data[3 + offset] = (byte) (value >> 0 & 0xff);
	}

    public short readShort(int offset, byte[] data) {
		// The cast keeps the sign, so bytes FF FE give -2.
		return (short) ((data[0 + offset] & 0xff) << 8 | data[1 + offset] & 0xff);
	}

    public void writeShort(int offset, byte[] data, short value) {
		data[0 + offset] = (byte) (value >> 8 & 0xff);
		data[1 + offset] = (byte) (value >> 0 & 0xff);
	}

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
                // - mapUnits
                buffer = recordStore.getRecord(1);
                for (m = 0; m < 150; m++) {
                    mapUnits[m] = new Enemy(this);
                    n = m * 20;
                    mapUnits[m].alive = buffer[n + 0] == 1;
                    mapUnits[m].canAct = buffer[n + 1] == 1;
                    mapUnits[m].visible = buffer[n + 2] == 1;
                    mapUnits[m].veteran = buffer[n + 3] == 1;
                    mapUnits[m].startingUnit = buffer[n + 4] == 1;
                    mapUnits[m].type = buffer[n + 5];
                    mapUnits[m].owner = buffer[n + 6];
                    mapUnits[m].taskTurns = buffer[n + 7];
                    mapUnits[m].aiOrder = buffer[n + 8];
                    mapUnits[m].state = buffer[n + 9];
                    mapUnits[m].x = readShort(n + 10, buffer);
                    mapUnits[m].y = readShort(n + 12, buffer);
                    mapUnits[m].movePoints = readShort(n + 14, buffer);
                    mapUnits[m].targetX = readShort(n + 16, buffer);
                    mapUnits[m].targetY = readShort(n + 18, buffer);
                }
                // - heroes
                buffer = recordStore.getRecord(2);
                for (m = 0; m < 30; m++) {
                    cities[m] = new Unit(this);
                    cities[m].improvements = new boolean[13];
                    cities[m].supportedUnits = new short[10];
                    cities[m].garrison = new short[10];
                    n = m * 84;
                    cities[m].alive = buffer[n + 0] == 1;
                    cities[m].celebrating = buffer[n + 1] == 1;
                    cities[m].expansionBlocked = buffer[n + 2] == 1;
                    for (k = 0; k < 13; k++) {
                        cities[m].improvements[k] = buffer[n + 3 + k] == 1;
                    }
                    cities[m].productionKind = buffer[n + 16];
                    cities[m].nameGroup = buffer[n + 17];
                    cities[m].size = buffer[n + 18];
                    cities[m].nameSuffix = buffer[n + 19];
                    cities[m].nameIndex = buffer[n + 20];
                    cities[m].state = buffer[n + 21];
                    cities[m].entertainers = buffer[n + 22];
                    cities[m].taxCollectors = buffer[n + 23];
                    cities[m].food = buffer[n + 24];
                    cities[m].shields = buffer[n + 25];
                    cities[m].trade = buffer[n + 26];
                    cities[m].scientists = buffer[n + 27];
                    cities[m].productionItem = buffer[n + 28];
                    cities[m].siteRating = buffer[n + 29];
                    cities[m].x = readShort(n + 30, buffer);
                    cities[m].y = readShort(n + 32, buffer);
                    cities[m].foodStored = readShort(n + 34, buffer);
                    cities[m].workedTiles = readShort(n + 36, buffer);
                    cities[m].lostWonder = readShort(n + 38, buffer);
                    cities[m].owner = readShort(n + 40, buffer);
                    cities[m].shieldsStored = readShort(n + 42, buffer);
                    for (k = 0; k < 10; k++) {
                        cities[m].supportedUnits[k] = readShort(n + 44 + (k << 1), buffer);
                        cities[m].garrison[k] = readShort(n + 64 + (k << 1), buffer);
                    }
                }
                // - sides
                buffer = recordStore.getRecord(3);
                for (m = 0; m < 5; m++) {
                    sides[m] = new Side(this);
                    sides[m].ownsWonder = new boolean[14];
                    sides[m].wonderCity = new short[14];
                    n = m * 56;
                    for (k = 0; k < 14; k++) {
                        sides[m].ownsWonder[k] = buffer[n + k] == 1;
                        sides[m].wonderCity[k] = readShort(n + 14 + (k << 1), buffer);
                        // A tech researched by any player sets unlocks[k][0]; nothing here clears
                        // it.
                        if (sides[m].ownsWonder[k]) {
                            wonderSlots[k][0] = 1;
                        }
                    }
                    sides[m].alive = buffer[n + 42] == 1;
                    sides[m].color = buffer[n + 43];
                    sides[m].government = buffer[n + 44];
                    sides[m].citiesFounded = buffer[n + 45];
                    sides[m].nextGovernment = buffer[n + 46];
                    sides[m].heroCount = buffer[n + 47];
                    sides[m].anarchyTurns = buffer[n + 48];
                    sides[m].luxuryRate = buffer[n + 49];
                    sides[m].scienceRate = buffer[n + 50];
                    sides[m].taxRate = buffer[n + 51];
                    sides[m].capitalX = readShort(n + 52, buffer);
                    sides[m].capitalY = readShort(n + 54, buffer);
                }
                // - game area
                n = 0;
                buffer = recordStore.getRecord(4);
                mapWidth = readInt(0, buffer);
                mapHeight = readInt(4, buffer);
                // Map sizes come from the record itself, so cityNames, cellFlags and cityMap
                // must already be at least that large.
                for (m = 0; m < mapWidth; m++) {
                    System.arraycopy(buffer, 8 + n, terrainMap[m], 0, mapHeight);
                    n += mapHeight;
                }
                for (m = 0; m < 8; m++) {
                    System.arraycopy(buffer, 8 + n, waypoints[m], 0, 3);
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
                    System.arraycopy(buffer, n, cityMap[m], 0, mapHeight);
                    n += mapHeight;
                }
                // - flags, resources
                n = 0;
                buffer = recordStore.getRecord(7);
                for (m = 0; m < 5; m++) {
                    milestonesShown[m] = buffer[n] == 1;
                    n++;
                }
                for (m = 0; m < 5; m++) {
                    for (k = 0; k < 43; k++) {
                        advancesKnown[m][k] = buffer[n] == 1;
                        n++;
                    }
                    System.arraycopy(buffer, n, diplomacy[m], 0, 4);
                    n += 4;
                }
                year = readInt(n, buffer);
                n += 4;
                difficulty = readInt(n, buffer);
                n += 4;
                cursorScreenX = readInt(n, buffer);
                n += 4;
                cursorScreenY = readInt(n, buffer);
                n += 4;
                cursorX = readInt(n, buffer);
                n += 4;
                cursorY = readInt(n, buffer);
                n += 4;
                sideCount = readInt(n, buffer);
                n += 4;
                for (m = 0; m < 5; m++) {
                    gold[m] = readInt(n, buffer);
                    n += 4;
                    researchProgress[m] = readInt(n, buffer);
                    n += 4;
                    researchGoals[m] = readInt(n, buffer);
                    n += 4;
                }
                exhaustedUnits = readInt(n, buffer);
                n += 4;
                // - options
                n = 0;
                buffer2 = recordStore.getRecord(8);
                hasSavedGame = buffer2[n] == 1;
                n++;
                soundOn = buffer2[n] == 1;
                n++;
                vibrateOn = buffer2[n] == 1;
                n++;
                gameOver = buffer2[n];
                n++;
                newScoreRank = buffer2[n];
                n++;
                for (m = 0; m < 5; m++) {
                    highScores[m] = readInt(n, buffer2);
                    n += 4;
                }
                recordStore.closeRecordStore();
                actionCursor = 0;
                // Reached only when every record was read without an exception.
                selectionKind = SELECT_NONE;
            } catch (Exception err) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception err2) {
                }
            }
        }
    }

    public void newGame(boolean currentGame) {
        loadMapData();
        clearCellGrid();
        createCities();
        resetSidesAndYear();
        resetAdvances();
        initMapUnits();
        scatterBonusCells();
        // The starting view centre comes from columns 2 and 3 of the first row of startPlan, read
        // after the setup calls above.
        cursorX = startPlan[0][2];
        cursorY = startPlan[0][3];
        for (loopIndex2 = 0; loopIndex2 < 6; loopIndex2++) {
            milestonesShown[loopIndex2] = false;
        }
        // Every diplomacy entry starts at -1 for all 5 sides.
        for (loopIndex2 = 0; loopIndex2 < 5; loopIndex2++) {
            diplomacy[loopIndex2][0] = -1;
            diplomacy[loopIndex2][1] = -1;
            diplomacy[loopIndex2][2] = -1;
            diplomacy[loopIndex2][3] = -1;
        }
        if (currentGame) {
            soundOn = true;
            vibrateOn = true;
            keepStore = false;
            scheduleSave(true, false);
        }
    }

    public void saveState(boolean bData, boolean bOpt) {
        int j, k;
        int n;

        // With both flags false, hasSavedGame is forced on before it is written to the options
        // record.
        if (!bData && !bOpt) {
            hasSavedGame = true;
        }
        // Deleting the store first means the records added below get IDs 1 to 8 in the order they
        // are added, because a new store numbers records from 1. loadState reads them back by
        // exactly those IDs.
        if (!keepStore) {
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
                // - mapUnits
                buff0 = new byte[3000];
                for (j = 0; j < 150; j++) {
                    n = j * 20;
                    buff0[n + 0] = (byte) (mapUnits[j].alive ? 1 : 0);
                    buff0[n + 1] = (byte) (mapUnits[j].canAct ? 1 : 0);
                    buff0[n + 2] = (byte) (mapUnits[j].visible ? 1 : 0);
                    buff0[n + 3] = (byte) (mapUnits[j].veteran ? 1 : 0);
                    buff0[n + 4] = (byte) (mapUnits[j].startingUnit ? 1 : 0);
                    buff0[n + 5] = mapUnits[j].type;
                    buff0[n + 6] = mapUnits[j].owner;
                    buff0[n + 7] = mapUnits[j].taskTurns;
                    buff0[n + 8] = mapUnits[j].aiOrder;
                    buff0[n + 9] = mapUnits[j].state;
                    writeShort(n + 10, buff0, mapUnits[j].x);
                    writeShort(n + 12, buff0, mapUnits[j].y);
                    writeShort(n + 14, buff0, mapUnits[j].movePoints);
                    writeShort(n + 16, buff0, mapUnits[j].targetX);
                    writeShort(n + 18, buff0, mapUnits[j].targetY);
                }
                recordStore.addRecord(buff0, 0, buff0.length);
                // - heroes
                buff0 = new byte[3 * 840];
                for (j = 0; j < 30; j++) {
                    n = j * 84;
                    buff0[n + 0] = (byte) (cities[j].alive ? 1 : 0);
                    buff0[n + 1] = (byte) (cities[j].celebrating ? 1 : 0);
                    buff0[n + 2] = (byte) (cities[j].expansionBlocked ? 1 : 0);
                    for (k = 0; k < 13; k++) {
                        buff0[n + 3 + k] = (byte) (cities[j].improvements[k] ? 1 : 0);
                    }
                    buff0[n + 16] = cities[j].productionKind;
                    buff0[n + 17] = cities[j].nameGroup;
                    buff0[n + 18] = cities[j].size;
                    buff0[n + 19] = cities[j].nameSuffix;
                    buff0[n + 20] = cities[j].nameIndex;
                    buff0[n + 21] = cities[j].state;
                    buff0[n + 22] = cities[j].entertainers;
                    buff0[n + 23] = cities[j].taxCollectors;
                    buff0[n + 24] = cities[j].food;
                    buff0[n + 25] = cities[j].shields;
                    buff0[n + 26] = cities[j].trade;
                    buff0[n + 27] = cities[j].scientists;
                    buff0[n + 28] = cities[j].productionItem;
                    buff0[n + 29] = cities[j].siteRating;
                    writeShort(n + 30, buff0, cities[j].x);
                    writeShort(n + 32, buff0, cities[j].y);
                    writeShort(n + 34, buff0, cities[j].foodStored);
                    writeShort(n + 36, buff0, cities[j].workedTiles);
                    writeShort(n + 38, buff0, cities[j].lostWonder);
                    writeShort(n + 40, buff0, cities[j].owner);
                    writeShort(n + 42, buff0, cities[j].shieldsStored);
                    for (k = 0; k < 10; k++) {
                        writeShort(n + 44 + (k << 1), buff0, cities[j].supportedUnits[k]);
                        writeShort(n + 64 + (k << 1), buff0, cities[j].garrison[k]);
                    }
                }
                recordStore.addRecord(buff0, 0, buff0.length);
                // - sides
                buff0 = new byte[280];
                for (j = 0; j < 5; j++) {
                    n = j * 56;
                    for (k = 0; k < 14; k++) {
                        buff0[n + k] = (byte) (sides[j].ownsWonder[k] ? 1 : 0);
                        writeShort(n + 14 + (k << 1), buff0, sides[j].wonderCity[k]);
                    }
                    buff0[n + 42] = (byte) (sides[j].alive ? 1 : 0);
                    buff0[n + 43] = sides[j].color;
                    buff0[n + 44] = sides[j].government;
                    buff0[n + 45] = sides[j].citiesFounded;
                    buff0[n + 46] = sides[j].nextGovernment;
                    buff0[n + 47] = sides[j].heroCount;
                    buff0[n + 48] = sides[j].anarchyTurns;
                    buff0[n + 49] = sides[j].luxuryRate;
                    buff0[n + 50] = sides[j].scienceRate;
                    buff0[n + 51] = sides[j].taxRate;
                    writeShort(n + 52, buff0, sides[j].capitalX);
                    writeShort(n + 54, buff0, sides[j].capitalY);
                }
                recordStore.addRecord(buff0, 0, buff0.length);
                // - game area
                n = 0;
                // The record holds 8 header bytes, then mapWidth*mapHeight name bytes, then 24
                // waypoints bytes. 1112 leaves room for at most 1080 cells, the same limit as the
                // 2160-byte and 1080-byte records below.
                buff0 = new byte[1112];
                writeInt(0, buff0, mapWidth);
                writeInt(4, buff0, mapHeight);
                for (j = 0; j < mapWidth; j++) {
                    System.arraycopy(terrainMap[j], 0, buff0,
                            4 + 4 + n, mapHeight);
                    n += mapHeight;
                }
                for (j = 0; j < 8; j++) {
                    System.arraycopy(waypoints[j], 0, buff0,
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
                    System.arraycopy(cityMap[j], 0, buff0, n, mapHeight);
                    n += mapHeight;
                }
                recordStore.addRecord(buff0, 0, buff0.length);
                // - game flags
                n = 0;
                // 5 alive flags plus 5*(43 claims + 4 diplomacy bytes) make 240. Seven ints bring
                // it to 268, five triples of ints to 328, and exhaustedUnits ends at 332.
                buff0 = new byte[332];
                for (j = 0; j < 5; j++) {
                    buff0[n] = (byte) (milestonesShown[j] ? 1 : 0);
                    n++;
                }
                for (j = 0; j < 5; j++) {
                    for (k = 0; k < 43; k++) {
                        buff0[n] = (byte) (advancesKnown[j][k] ? 1 : 0);
                        n++;
                    }
                    System.arraycopy(diplomacy[j], 0, buff0, n, 4);
                    n += 4;
                }
                writeInt(n, buff0, year);
                n += 4;
                writeInt(n, buff0, difficulty);
                n += 4;
                writeInt(n, buff0, cursorScreenX);
                n += 4;
                writeInt(n, buff0, cursorScreenY);
                n += 4;
                writeInt(n, buff0, cursorX);
                n += 4;
                writeInt(n, buff0, cursorY);
                n += 4;
                writeInt(n, buff0, sideCount);
                n += 4;
                for (j = 0; j < 5; j++) {
                    writeInt(n, buff0, gold[j]);
                    n += 4;
                    writeInt(n, buff0, researchProgress[j]);
                    n += 4;
                    writeInt(n, buff0, researchGoals[j]);
                    n += 4;
                }
                writeInt(n, buff0, exhaustedUnits);
                n += 4;
                recordStore.addRecord(buff0, 0, buff0.length);
            }
            // - options
            n = 0;
            // 5 option bytes then 5 high-score ints: 5 + 20 = 25.
            buff0 = new byte[25];
            buff0[n] = (byte) (hasSavedGame ? 1 : 0);
            n++;
            buff0[n] = (byte) (soundOn ? 1 : 0);
            n++;
            buff0[n] = (byte) (vibrateOn ? 1 : 0);
            n++;
            buff0[n] = gameOver;
            n++;
            buff0[n] = newScoreRank;
            n++;
            for (j = 0; j < 5; j++) {
                writeInt(n, buff0, highScores[j]);
                n += 4;
            }
            // When keepStore is set the store was kept, so the options overwrite record 8 in place
            // instead of being appended.
            if (!keepStore) {
                recordStore.addRecord(buff0, 0, buff0.length);
            } else {
                recordStore.setRecord(8, buff0, 0, buff0.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception err) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception err2) {
            }
        }
    }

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
                    drawImageRegion(g, digitImage, x + (7 - m) * (3 + 2) - 36, y, k * 5, 7, 5, 7);
                } else if (oper == 1) {
                    drawImageRegion(g, digitImage, x + (7 - m) * (3 + 2) - 36, y, k * 5, 14, 3, 5);
                } else if (oper == 2) {
                    drawImageRegion(g, digitImage, x + (7 - m) * (3 + 2) - 36, y, k * 5, 0, 3, 5);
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

    public Image loadImage(final String prefix, final int n) {
        final byte buff3[];
        byte data[];
        int p;
        int entryCount, start, end, length;

        buff3 = new byte[4];
        try {
            inputStream = this.getClass().getResourceAsStream("/" + prefix + ".dat");
            for (p = 0; p < 4; p++) {
                buff3[p] = (byte) inputStream.read();
            }
            entryCount = readInt(0, buff3);
            inputStream.skip(n << 2);
            for (p = 0; p < 4; p++) {
                buff3[p] = (byte) inputStream.read();
            }
            start = readInt(0, buff3);
            for (p = 0; p < 4; p++) {
                buff3[p] = (byte) inputStream.read();
            }
            end = readInt(0, buff3);
            length = end - start;
            // After the count and entries n and n+1 the stream sits at byte 4n+12. This skip lands
            // at 4*entryCount+8+start, so the offset table holds entryCount+1 ints and offsets
            // count from the end of that table. Example: entryCount 3 and n 1 give position 16, a
            // skip of 4+start, and data starting at byte 20+start.
            inputStream.skip(((entryCount - n - 1) << 2) + start);
            data = new byte[length];
            for (p = 0; p < length; p++) {
                data[p] = (byte) inputStream.read();
            }
            inputStream.close();
            inputStream = null;
            // animTick counts images loaded.
            animTick++;
            try {
                Thread.sleep(10);
            } catch (Exception err) {
            }
            return Image.createImage(data, 0, length);
        } catch (Exception err) {
            try {
                inputStream.close();
            } catch (Exception err2) {
            }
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
                currentSound = soundIdx;
            } catch (Exception err) {
            }
        }
    }

    private void loadSound(int soundIdx) {
        try {
            soundStream = getClass().getResourceAsStream("/" + soundNames[soundIdx] + soundExtension);
            byte[] soundContent = new byte[soundSizes[soundIdx]];
            soundStream.read(soundContent);
            soundStream.close();
            sounds[soundIdx] = new Sound(soundContent, 1);
            sounds[soundIdx].init(soundContent, 1);
        } catch (Exception err) {
        }
    }

    public void playMusic(final int idx) {
        if (soundOn) {
            try {
                stopMusic();
                requestedMusic = idx;
                loadMusic();
                midiPlayers[idx].start();
                currentMusic = idx;
            } catch (Exception err) {
            }
        }
    }

    public void stopMusic() {
        if (currentMusic >= 0) {
            try {
                midiPlayers[currentMusic].stop();
            } catch (Exception err) {
            }
        }
    }

    public void loadMusic() {
        try {
            InputStream inputStream = getClass().getResourceAsStream(
                    "/" + soundNames[0] + ".mid");
            midiPlayers[0] = Manager.createPlayer(inputStream, "audio/midi");
            midiPlayers[0].realize();
            // A loop count of 255 keeps the tune repeating.
            midiPlayers[0].setLoopCount(255);
        } catch (Exception err) {
        }
    }

    public void resetTurnState() {
        exhaustedUnits = 0;
        battleResult = 0;
        turnRunning = 1;
        movingUnit = 1;
        turnPhase = 0;
        disableMusic = false;
    }

    public void runCityAi(int city)
  {
    Unit unit = cities[city];
    int whichEnemy = -1;
    boolean ready = false;
    // phase indexes the 4-step aiCityPhases cycle 22, 1, 21, 21 and advances only when an order was
    // given.
    if (unit.state >= 4)
      unit.state = 0;
    switch (aiCityPhases[unit.state])
    {
    case 21:
      whichEnemy = findIdleUnit(city, 3);
      if (whichEnemy == -128)
      {
        setProduction(city, (byte)0, bestAttackerType(city));
        break;
      }
      // The free enemy is sent with action 6 at the nearest alive unit of another type within
      // distance 40.
      int unitInList = findNearestCity(unit.owner, 0, 40, unit.x, unit.y);
      if (unitInList != -128)
      {
        assignOrder(whichEnemy, 6, cities[unitInList].x, cities[unitInList].y);
        ready = true;
        break;
      }
      int dx;
      int dy;
      int tileCost;
      do
      {
        dx = randomInt(3);
        dy = randomInt(3);
      } while ((tileCost = terrainAt(unit.x + dx, unit.y + dy)) == 16 || tileCost == 3);
      assignOrder(whichEnemy, 12, unit.x + randomInt(3), unit.y + randomInt(3));
      ready = true;
      break;

    case 22:
      whichEnemy = findIdleUnit(city, 2);
      if (whichEnemy == -128)
      {
        setProduction(city, (byte)0, bestDefenderType(city));
        break;
      }
      assignOrder(whichEnemy, 12, unit.x, unit.y);
      ready = true;
      break;

    case 1:
      if (unit.expansionBlocked || cityCounts[unit.owner] == maxCities)
        break;
      whichEnemy = findIdleUnit(city, 7);
      if (whichEnemy == -128)
      {
        setProduction(city, (byte)0, 9);
        break;
      }
      int direction = -127;
      // searchDirection returns -127 when no direction is open; stuck is then set, and this method
      // never clears it.
      if ((direction = searchDirection(city)) == -127)
        unit.expansionBlocked = true;
      else
        assignOrder(whichEnemy, 0, unit.x + directions[direction][0], unit.y + directions[direction][1]);
      ready = true;
      break;
    }
    int nearestEnemy;
    // Uses the phase before it advances; idle (action -128), unfrozen enemies other than type 9 in
    // the unit's slots join the move on the nearest foreign unit.
    if (aiCityPhases[unit.state] != 1 && (nearestEnemy = findNearestCity(unit.owner, 0, 40, unit.x, unit.y)) != -128)
    {
      for (int i = 0; i < 10; i++)
        if (unit.supportedUnits[i] != UNAVAILABLE)
        {
          int listed = unit.supportedUnits[i];
          if (mapUnits[listed].aiOrder == -128 && mapUnits[listed].state == 0 && mapUnits[listed].type != 9)
            assignOrder(listed, 6, cities[nearestEnemy].x, cities[nearestEnemy].y);
        }

    }
    if (ready)
      unit.state = (byte)(++unit.state % 4);
  }

    public void assignOrder(int unit, int action, int col, int row)
  {
    mapUnits[unit].aiOrder = (byte)action;
    // Only the column goes through wrapColumn; the row is stored as given.
    mapUnits[unit].targetX = (short)wrapColumn(col);
    mapUnits[unit].targetY = (short)row;
  }

    public int findIdleUnit(int city, int role)
  {
    Unit unit = cities[city];
    for (int i = 0; i < 10; i++)
      if (unit.supportedUnits[i] != UNAVAILABLE)
      {
        int listed = unit.supportedUnits[i];
        if (mapUnits[listed].aiOrder == -128 && mapUnits[listed].state == 0 && role == unitRole(listed))
          return listed;
      }

    return -128;
  }

    public int unitRole(int unit)
  {
    // Categories matched by findIdleUnit: type 9 is 7, types 0 to 5 are 3, all others 2.
    switch (mapUnits[unit].type)
    {
    default:
      return 2;

    case 9:
      return 7;
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
      return 3;
    case 6:
    case 7:
    case 8:
      return 2;
    }
  }

    public void setProduction(int city, byte kind, int item)
  {
    Unit unit = cities[city];
    unit.productionKind = kind;
    unit.productionItem = (byte)item;
  }

    public int bestAttackerType(int city)
  {
    int owner = cities[city].owner;
    byte bestPower = unitStats[buildableUnits[owner][0]][0];
    int bestIndex = 0;
    // Entry 0 is the starting best without a check; the list ends at -128 or after 10 entries, and
    // a tie keeps the earlier item.
    for (int i = 1; i < 10; i++)
    {
      if (buildableUnits[owner][i] == -128)
        break;
      if (unitStats[buildableUnits[owner][i]][0] > bestPower)
      {
        bestPower = unitStats[buildableUnits[owner][i]][0];
        bestIndex = i;
      }
    }

    return buildableUnits[owner][bestIndex];
  }

    public int bestDefenderType(int city)
  {
    int owner = cities[city].owner;
    byte bestRange = unitStats[buildableUnits[owner][0]][1];
    byte bestPower = unitStats[buildableUnits[owner][0]][3];
    int bestIndex = 0;
    for (int i = 1; i < 10; i++)
    {
      if (buildableUnits[owner][i] == -128)
        break;
      // After entry 0 only ids up to 9 compete; the largest [1] wins, a tie going to the smaller
      // [3].
      if (buildableUnits[owner][i] <= 9 && (unitStats[buildableUnits[owner][i]][1] > bestRange || unitStats[buildableUnits[owner][i]][1] == bestRange && unitStats[buildableUnits[owner][i]][3] < bestPower))
      {
        bestRange = unitStats[buildableUnits[owner][i]][1];
        bestPower = unitStats[buildableUnits[owner][i]][3];
        bestIndex = i;
      }
    }

    return buildableUnits[owner][bestIndex];
  }

    public int findNearestCity(int side, int searchType, int range, int col, int row)
  {
    int bestDist = 1000;
    int bestIndex = -128;
    int dist;
    switch (searchType)
    {
    case 3:
      // This branch returns a position in cityIds[0], not an index into cities as the
      // other branches do.
      for (int i = 0; i < cityCounts[0]; i++)
        if ((dist = chebyshevDistance(col, row, cities[cityIds[0][i]].x, cities[cityIds[0][i]].y)) <= bestDist && dist <= range)
        {
          bestDist = dist;
          bestIndex = i;
        }

      break;

    case 0:
    case 2:
      for (int i = 0; i < 30; i++)
        if (cities[i].owner != side && cities[i].alive && (dist = chebyshevDistance(col, row, cities[i].x, cities[i].y)) <= bestDist && dist <= range)
        {
          bestDist = dist;
          bestIndex = i;
        }

      // Search type 2 falls through and also scans the side's own cities; bestDist carries over, so
      // the nearest of either kind is returned.
      if (searchType != 2)
        break;

    case 1:
      for (int i = 0; i < 30; i++)
        if (cities[i].owner == side && cities[i].alive && (dist = chebyshevDistance(col, row, cities[i].x, cities[i].y)) <= bestDist && dist <= range)
        {
          bestDist = dist;
          bestIndex = i;
        }

      break;
    }
    return bestIndex;
  }

    public int findNearestUnit(int side, int searchType, int range, int startX, int startY) {
    int dist;
    int bestDist = 1000;
    short foundEnemy = -128;
    int playerIndex = 0;

    // Inactive players find nothing
    if (!sides[side].alive) {
        return -128;
    }

    if (searchType == 0 || searchType == 2) {
        // Search all other active players' enemies
        for (int player = 0; player < sideCount; player++) {
            if (player == side) {
                playerIndex++;
            } else if (sides[player].alive) {
                // laneSlots holds one block of laneSize per active player, in player
                // order; inactive players get no block, so playerIndex counts only active ones.
                int enemyStart = laneSize * playerIndex;
                for (int n = enemyStart; n < enemyStart + laneFill[player]; n++) {
                    short enemyIdx = laneSlots[n];
                    if (mapUnits[enemyIdx].alive) {
                        dist = chebyshevDistance(startX, startY,
                                               mapUnits[enemyIdx].x,
                                               mapUnits[enemyIdx].y);
                        if (dist <= bestDist && dist <= range) {
                            bestDist = dist;
                            foundEnemy = enemyIdx;
                        }
                    }
                }
                playerIndex++;
            }
        }
    }

    // Search player's own enemies
    if (searchType == 1) {
        // Find this player's slot among the active players
        for (int player = 0; player < sideCount; player++) {
            if (sides[player].alive) {
                if (player == side) {
                    break;
                }
                playerIndex++;
            }
        }

        // Search player's enemies
        int enemyStart = laneSize * playerIndex;
        for (int n = enemyStart; n < enemyStart + laneFill[side]; n++) {
            short enemyIdx = laneSlots[n];
            if (mapUnits[enemyIdx].alive) {
                dist = chebyshevDistance(startX, startY,
                                       mapUnits[enemyIdx].x,
                                       mapUnits[enemyIdx].y);
                // Distance 0 is skipped so an enemy standing on the start tile is not returned.
                if (dist <= bestDist && dist <= range && dist != 0) {
                    bestDist = dist;
                    foundEnemy = enemyIdx;
                }
            }
        }
        return foundEnemy;
    }

    return foundEnemy;
}

    public short directionMask(int fromX, int fromY, int toX, int toY)
  {
    int dir = 0;
    short bestDist = 1000;
    for (int j = -1; j < 2; j++)
    {
      for (int i = -1; i < 2; i++)
      {
        short dist = (short)(Math.abs((fromX + i) - toX) + Math.abs((fromY + j) - toY));
        if (dist <= bestDist)
        {
          bestDist = dist;
          // dir numbers the 3x3 neighbourhood row by row, 4 meaning no move; on a tie the later
          // cell wins. From (0,0) to (3,1), cell (1,1) scores 2 against 3 for (1,0), giving mask
          // 4|1 = 5.
          dir = j * 3 + i + 4;
        }
      }

    }

    short bin = 0;
    // Grid column 0 is a step left and column 2 a step right; rows below 3 step up and above 5
    // step down.
    if (dir % 3 == 0)
      bin |= 8;
    else if (dir % 3 == 2)
      bin |= 4;
    if (dir < 3)
      bin |= 2;
    else if (dir > 5)
      bin |= 1;
    return bin;
  }

    public int nearestWaypoint(int startC, int startR)
  {
    int offset = 999;
    int point = -127;
    // Only the first 8 waypoints are candidates; a tie goes to the later one, and -127 means none
    // is in a straight line.
    for (int dir = 0; dir < 8; dir++)
    {
      if (canMoveTo(startC, startR, waypoints[dir][1], waypoints[dir][2]))
      {
        int cost = chebyshevDistance(startC, startR, waypoints[dir][1], waypoints[dir][2]);
        if (cost <= offset)
        {
          offset = cost;
          point = dir;
        }
      }
    }

    return point;
  }

    public int nextPoint(int startC, int startR, int endC, int endR)
  {
    int start = nearestWaypoint(startC, startR);
    int end = nearestWaypoint(endC, endR);
    int next = waypointRoutes[start][end];
    // If the table's next waypoint is not in a straight line from here, the nearest waypoint is
    // the step instead.
    if (!canMoveTo(startC, startR, waypoints[next][1], waypoints[next][2]))
      next = start;
    return next;
  }

    public void buildPathTable(short pointCount)
  {
    // The short loop counters limit pointCount to 181, since 181*181 = 32761 is the last square
    // that fits in a short.
    short points[] = new short[pointCount * pointCount];
    short route[] = new short[pointCount];
    Node nodes[] = new Node[pointCount];
    for (short n = 0; n < pointCount; n++)
      nodes[n] = new Node(this);

    for (short n = 0; n < pointCount * pointCount; n++)
      points[n] = -1;

    for (short from = 0; from < pointCount; from++)
    {
      for (short to = 0; to < pointCount; to++)
        if (from == to)
        {
          // Self costs 0, a straight-line link costs its Manhattan length, and every other pair
          // stays -1.
          points[from * pointCount + to] = 0;
        } else
        {
          if (canMoveTo(waypoints[from][1], waypoints[from][2], waypoints[to][1], waypoints[to][2]))
            points[from * pointCount + to] = (short)chebyshevDistance(waypoints[from][1], waypoints[from][2], waypoints[to][1], waypoints[to][2]);
        }

    }

    for (short from = 0; from < pointCount; from++)
    {
      for (short to = 0; to < pointCount; to++)
        if (from == to)
          waypointRoutes[from][to] = to;
        else if (searchPath(pointCount, route, points, nodes, from, to))
          waypointRoutes[from][to] = followParent(route, from, to);
        else
          waypointRoutes[from][to] = -1;

    }

    System.gc();
  }

    public boolean searchPath(short pointCount, short route[], short points[], Node nodes[], short start, short end)
  {
    for (int n = 0; n < pointCount; n++)
    {
      nodes[n].cost = 32767;
      nodes[n].prev = -1;
      route[n] = -1;
    }

    short point = start;
    short interest = 1;
    int big = point * pointCount;
    // Cost -1 marks a settled node; 32767 marks one not yet reached.
    nodes[point].cost = -1;
    short offset = points[big + point];
    // Ends at the target, or when interest, the count of pending relaxations, runs out, in which
    // case the target is unreachable.
    while (point != end && 0 < interest) 
    {
      interest--;
      for (int n = 0; n < pointCount; n++)
        if (n != point)
        {
          short size = (short)(points[big + n] + offset);
          // A missing edge is stored as -1, so its sum lands one below offset and fails size >
          // offset; unconnected waypoints are never relaxed.
          if (size > offset && size < nodes[n].cost)
          {
            nodes[n].cost = size;
            nodes[n].prev = point;
            interest++;
          }
        }

      if (0 < interest)
      {
        int next = -1;
        for (int n = 0; n < pointCount; n++)
          if (-1 != nodes[n].cost && 32767 > nodes[n].cost && (-1 == next || nodes[n].cost < nodes[next].cost))
          {
            offset = nodes[n].cost;
            next = n;
          }

        if (-1 < next)
        {
          route[next] = nodes[next].prev;
          point = (short)next;
          nodes[point].cost = -1;
          big = point * pointCount;
        }
      }
    }
    if (point != end)
      return false;
    else
      return true;
  }

    public short followParent(short parent[], short start, short end)
  {
    short point;
    // Valid only after searchPath returned true; without a chain back to start the walk leaves the
    // array.
    for (point = end; parent[point] != start; point = parent[point]);
    return point;
  }

    public boolean canMoveTo(int fromX, int fromY, int toX, int toY)
  {
    int x = fromX;
    int y = fromY;
    while (x != toX || y != toY) 
    {
      short moveBin = directionMask(x, y, toX, toY);
      if ((moveBin & 8) != 0)
        x--;
      else if ((moveBin & 4) != 0)
        x++;
      if ((moveBin & 2) != 0)
        y--;
      else if ((moveBin & 1) != 0)
        y++;
      // The start tile is never tested; every stepped tile, the target included, is.
      groundType = terrainAt(x, y);
      if (groundType == 16 || groundType == 3)
        return false;
      if (moveBin == 0)
        return false;
      // nextX and nextY end on the last passable tile reached, and groundType on the cost of the
      // last tile tested, for callers to read.
      nextX = (short)x;
      nextY = (short)y;
    }
    return true;
  }

    public void finishGame()
  {
    int val = 0;
    for (int i = 0; i < cityCounts[0]; i++)
    {
      recalcCityMood(cityIds[0][i]);
      // recalcCityMood fills happy, content and unhappy; slot 4 of each feeds the score.
      val += (happy[4] << 1) + content[4] + unhappy[4] * -1;
      if (cities[cityIds[0][i]].state == 10)
        val -= 4;
    }

    for (int i = 0; i < 14; i++)
      if (sides[0].ownsWonder[i])
        val += 20;

    val += advanceCounts[0] * 5;
    val *= difficulty + 1;
    if (currentScreen != 36 && currentScreen != 37 && currentScreen != 38)
      val -= val / 10 * -1;
    else
      val += (val << 1) / 10;
    if (val < 0)
      val = 0;
    // Insert the score into the table of five best results
    newScoreRank = 0;
    for (int i = 0; i < 5; i++)
    {
      // An equal score ranks above the old one, and the lowest entry drops off the end.
      if (val >= highScores[i])
      {
        int tmp = highScores[i];
        highScores[i] = val;
        for (int j = i + 1; j < 5; j++)
        {
          int tmp2 = highScores[j];
          highScores[j] = tmp;
          tmp = tmp2;
        }

        break;
      }
      newScoreRank++;
    }

    keepStore = true;
    scheduleSave(false, true);
    scoresReturnScreen = 6;
    menuIndex = 1;
    setScreen(19);
  }

    public int safeGameAction(int key)
  {
    try
    {
      // getGameAction throws for codes with no game action; the raw code is then returned.
      return getGameAction(key);
    }
    catch (Exception e)
    {
      return key;
    }
  }

    public void keyPressed(int key) {
    // Handle special keys
    if (key == -6) { // Left menu
        handleCommand(leftMenuTarget, this);
        return;
    }
    if (key == -7) { // Right menu
        handleCommand(rightMenuTarget, this);
        return;
    }

    // Store the pressed key
    keyCode = key;
    mappedKey = key;

    // Map keys to standard game actions
    // UP key
    if (safeGameAction(key) == UP || key == '2') {
        mappedKey = UP;
    }
    // DOWN key
    if (safeGameAction(key) == DOWN || key == '8') {
        mappedKey = DOWN;
    }
    // LEFT key
    if (safeGameAction(key) == LEFT || key == '4') {
        mappedKey = LEFT;
    }
    // RIGHT key
    if (safeGameAction(key) == RIGHT || key == '6') {
        mappedKey = RIGHT;
    }
    // 5 key
    if (safeGameAction(key) == FIRE || key == '5') {
        mappedKey = FIRE;
    }

    // Outside state 14 the mapped action replaces the raw key
    if (currentScreen != 14) {
        keyCode = mappedKey;
    }
}

    public void processInput() {
        switch( currentScreen ) {
            // These screens ignore all keys.
            case 2:
            case 3:
            case 4:
                return;
            case 6:
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR ) {
                    if( keyCode == Canvas.KEY_POUND ) {
                        handleCommand( 10, this );
                        return;
                    }
                    break;
                }
                handleCommand( 12, this );
                return;
            case 7: // main menu
                if( keyCode == Canvas.UP ) {
                    // Adding 6 before the modulo keeps the result non-negative, since Java's %
                    // keeps the dividend's sign. From 0 the index wraps to 5.
                    menuIndex = ( --menuIndex + 6 ) % 6;
                    dirty = true;
                    playSound( 6, 1 );
                } else if( keyCode == Canvas.DOWN ) {
                    menuIndex = ++menuIndex % 6;
                    dirty = true;
                    playSound( 6, 1 );
                } else if( keyCode == Canvas.KEY_POUND ) {
                    handleCommand( 14, this );
                }
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR ) {
                    break;
                }
                playSound( 7, 1 );
                // Help records where to return in scoresReturnScreen, and entries 2 to 5 use
                // savedScreen; entry 0 records neither.
                if( menuIndex == 1 ) {
                    scoresReturnScreen = currentScreen;
                } else if( menuIndex > 0 ) {
                    savedScreen = currentScreen;
                }
                switch( menuIndex ) {
                    case 0:
                        handleCommand( 12, this );
                        return;
                    case 1:
                        setScreen( 19 );
                        return;
                    case 2:
                        menuIndex = 0;
                        setScreen( 20 );
                        return;
                    case 3:
                    case 4:
                        // Entry 3 opens screen 21 and entry 4 opens screen 22.
                        setScreen( 18 + menuIndex );
                        return;
                    case 5:
                        noticeReturnScreen = currentScreen;
                        confirmPending = true;
                        message = notices[31];
                        showMessage( 1 );
                        textLines += 3;
                        break;
                    default:
                        break;
                }
                return;
            case 8: // new game or load saved game
                if( keyCode != Canvas.UP && keyCode != Canvas.DOWN ) {
                    if( keyCode == Canvas.KEY_POUND ) {
                        handleCommand( 14, this );
                    }
                } else {
                    playSound( 6, 1 );
                    loadChoice = ++loadChoice % 2;
                    dirty = true;
                }
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR ) {
                    break;
                }
                playSound( 7, 1 );
                loop = 0;
                // All 14 rows of wonderSlots are set to -127, the empty marker, before either a new
                // game or a load.
                while( loop < 14 ) {
                    loop2 = 0;
                    while( loop2 < 2 ) {
                        wonderSlots[loop][loop2] = -127;
                        loop2++;
                    }
                    loop++;
                }
                // Once a game has ended, loading is blocked and a new game is started instead.
                if( gameOver == 1 ) {
                    loadChoice = 0;
                }
                if( loadChoice == 0 ) {
                    setScreen( 41 );
                    return;
                }
                // The order matters: loadState, then initLanes (sized by the loaded sideCount),
                // then initRound. Without a save, a message dialog returns to this screen through
                // noticeReturnScreen.
                if( hasSavedGame ) {
                    loadState();
                    initLanes();
                    initRound();
                    setScreen( 41 );
                    return;
                }
                noticeReturnScreen = currentScreen;
                message = notices[17];
                showMessage( 1 );
                return;
            case 9:
                if( keyCode == Canvas.UP ) {
                    playSound( 6, 1 );
                    choiceIndex = ( --choiceIndex + 5 ) % 5;
                    dirty = true;
                } else if( keyCode == Canvas.DOWN ) {
                    playSound( 6, 1 );
                    choiceIndex = ++choiceIndex % 5;
                    dirty = true;
                }
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR ) {
                    if( keyCode == Canvas.KEY_POUND ) {
                        handleCommand( 14, this );
                        return;
                    }
                    break;
                }
                playSound( 7, 1 );
                difficulty = choiceIndex;
                setScreen( 10 );
                return;
            case 10:
                if( keyCode == Canvas.UP ) {
                    playSound( 6, 1 );
                    mapChoice = ( --mapChoice + 2 ) % 2;
                    dirty = true;
                } else if( keyCode == Canvas.DOWN ) {
                    playSound( 6, 1 );
                    mapChoice = ++mapChoice % 2;
                    dirty = true;
                }
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR ) {
                    if( keyCode == Canvas.KEY_POUND ) {
                        handleCommand( 14, this );
                        return;
                    }
                    break;
                }
                playSound( 7, 1 );
                setScreen( 11 );
                return;
            case 11:
                if( keyCode == Canvas.UP ) {
                    playSound( 6, 1 );
                    sideCountRow = ( --sideCountRow + 3 ) % 3;
                    dirty = true;
                } else if( keyCode == Canvas.DOWN ) {
                    playSound( 6, 1 );
                    sideCountRow = ++sideCountRow % 3;
                    dirty = true;
                }
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR ) {
                    if( keyCode == Canvas.KEY_POUND ) {
                        handleCommand( 14, this );
                        return;
                    }
                    break;
                }
                playSound( 1 + sideChoice, 1 );
                // sideCount ranges from 3 to 5, following sideCountRow 0 to 2.
                sideCount = sideCountRow + 3;
                setScreen( 12 );
                return;
            case 12:
                if( keyCode == Canvas.UP ) {
                    sideChoice = ( --sideChoice + 5 ) % 5;
                    dirty = true;
                    playSound( 1 + sideChoice, 1 );
                } else if( keyCode == Canvas.DOWN ) {
                    sideChoice = ++sideChoice % 5;
                    dirty = true;
                    playSound( 1 + sideChoice, 1 );
                } else if( keyCode == Canvas.KEY_POUND ) {
                    handleCommand( 14, this );
                }
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_STAR ) {
                    break;
                }
                temp = 0;
                newGame( false );
                resetGame();
                initRound();
                // temp keeps side 0's color during the swap. sideChoice 0 leaves the colors as they
                // were.
                temp = sides[0].color;
                // the chosen side takes the first player's slot
                if( sideChoice != 0 ) {
                    sides[0].color = sides[sideChoice].color;
                    sides[sideChoice].color = (byte) temp;
                }
                setScreen( 14 );
                noticeReturnScreen = currentScreen;
                message = notices[9];
                showMessage( 0 );
                return;
            case 14: // map
                // eventCursor 30 is the value set below once the pending list is used up; map keys
                // are handled only then, while earlier entries are handled by the dialogs.
                if( eventCursor == 30 ) {
                    // A confirm key remembered in mappedKey is replayed as the 5 digit, so handlers
                    // that switch on keyCode treat it like pressing 5.
                    if( mappedKey == Canvas.FIRE ) {
                        keyCode = Canvas.KEY_NUM5;
                    }
                    if( selectionKind == SELECT_NONE ) {
                        handleGridInput();
                        if( selectionKind == SELECT_UNIT && !actionMenuOpen && !gotoMode ) {
                            setMenuTargets( 4, 14 );
                            return;
                        }
                        break;
                    }
                    if( !actionMenuOpen && !gotoMode ) {
                        handleUnitInput();
                    } else if( !gotoMode ) {
                        if( keyCode == Canvas.KEY_NUM5 ) {
                            // handleActionBarKeys switches on mappedKey, so 5 is recorded as 8 to act as
                            // the confirm key inside the menu.
                            mappedKey = Canvas.FIRE;
                        }
                        handleActionBarKeys();
                    } else {
                        handleCursorInput();
                    }
                    // Key 48 skips the state update; it is either the 0 key opening screen 30 or
                    // the value handleActionBarKeys sets after applying action 0.
                    if( currentScreen != 34 && keyCode != Canvas.KEY_NUM0 ) {
                        if( actionMenuOpen ) {
                            setMenuTargets( 6, 14 );
                            return;
                        }
                        if( !gotoMode ) {
                            if( allUnitsMoved ) {
                                setMenuTargets( 3, 0 );
                            } else if( selectionKind == SELECT_UNIT ) {
                                setMenuTargets( 4, 14 );
                            } else {
                                setMenuTargets( 4, 0 );
                            }
                            // When player 0 has no active units left, the map gives way to state
                            // -1 with 13 and nothing else is updated.
                            if( laneFill[0] == 0 ) {
                                setMenuTargets( -1, 13 );
                                return;
                            }
                        }
                    }
                }
                break;
            case 19:
            case 22:
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_POUND ) {
                    break;
                }
                handleCommand( 9, this );
                return;
            case 20: // sound and vibration options
                if( keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT && keyCode != Canvas.FIRE ) {
                    if( keyCode != Canvas.UP && keyCode != Canvas.DOWN ) {
                        if( keyCode == Canvas.KEY_POUND ) {
                            handleCommand( 9, this );
                        }
                    } else {
                        // Keys 1 and 6 only move focus between sound on the left and vibration on
                        // the right; 2, 5 and 8 toggle the focused option.
                        focusLeft = !focusLeft;
                    }
                } else if( focusLeft ) {
                    // Turning sound off also stops music that is already playing.
                    if( soundOn ) {
                        soundOn = false;
                        stopMusic();
                    } else {
                        soundOn = true;
                    }
                } else {
                    vibrateOn = !vibrateOn;
                }
                dirty = true;
                return;
            case 21:
                if( keyCode == Canvas.LEFT ) {
                    if( helpPage > 0 ) {
                        helpPage--;
                    }
                    dirty = true;
                } else if( keyCode == Canvas.RIGHT ) {
                    // helpPage stays between 0 and listLength + listBase - 1.
                    if( helpPage < listLength + listBase - 1 ) {
                        helpPage++;
                    }
                    dirty = true;
                }
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_POUND ) {
                    break;
                }
                // Coming from options state 5 returns to the options screen; otherwise scrolling
                // resets and the main menu opens.
                if( menuState == 5 ) {
                    menuState = 7;
                    setScreen( 31 );
                    return;
                }
                helpPage = 0;
                setScreen( 7 );
                return;
            case 25:
                handleCityScreenKeys();
                return;
            case 26:
                handleResearchKeys();
                return;
            case 30:
                scrollWorldMap();
                dirty = true;
                return;
            case 31:
                handleGameMenuKeys();
                return;
            case 33:
            case 34:
            case 35: // yes/no dialogs
                dialogKeys: {
                    // confirmIndex 0 means yes and 1 means no. Keys 1 and 6 toggle it, 8 and 42
                    // accept it, and 35 forces no before accepting.
                    if( noticeReturnScreen == 25 && ( cityTab == 1 || cityTab == 3 ) ) {
                        switch( keyCode ) {
                            case Canvas.UP:
                            case Canvas.DOWN:
                                confirmIndex = ++confirmIndex % 2;
                                dirty = true;
                                break dialogKeys;
                            case Canvas.FIRE:
                            case Canvas.KEY_STAR:
                                break;
                            case Canvas.KEY_POUND:
                                confirmIndex = 1;
                                break;
                            default:
                                break dialogKeys;
                        }
                        if( confirmIndex == 0 ) {
                            if( cityTab == 3 ) {
                                sellSelectedImprovement();
                            } else if( cityTab == 1 ) {
                                temp = calcBuyCost();
                                // The purchase needs positive gold, a positive cost, and gold at
                                // least equal to the cost. With gold 40 and cost 50 nothing is
                                // bought.
                                if( gold[0] > 0 && temp > 0 && gold[0] >= temp ) {
                                    buyProduction();
                                }
                            }
                        }
                        if( ( currentScreen == 33 || currentScreen == 34 ) && ( noticeReturnScreen == 14 || noticeReturnScreen == 29 ) ) {
                            updateSelection( true );
                        }
                        setScreen( noticeReturnScreen );
                        // 16777215 is 0xFFFFFF, white in RGB.
                        textColor = 16777215;
                    } else if( confirmDialog ) {
                        switch( keyCode ) {
                            case Canvas.UP:
                            case Canvas.DOWN:
                                confirmIndex = ++confirmIndex % 2;
                                dirty = true;
                                break;
                            case Canvas.FIRE:
                            case Canvas.KEY_STAR:
                                // Setting keyCode to 8 sends the answer through the shared step
                                // after this block.
                                confirmed = confirmIndex == 0;
                                keyCode = Canvas.FIRE;
                                break;
                            case Canvas.KEY_POUND:
                                confirmIndex = 1;
                                confirmed = confirmIndex == 0;
                                keyCode = Canvas.FIRE;
                                break;
                            default:
                                break;
                        }
                    } else if( noticeReturnScreen == 31 && ( menuState == 6 || menuState == 1 ) ) {
                        switch( keyCode ) {
                            case Canvas.UP:
                            case Canvas.DOWN:
                                confirmIndex = ++confirmIndex % 2;
                                dirty = true;
                                break;
                            case Canvas.FIRE:
                            case Canvas.KEY_POUND:
                            case Canvas.KEY_STAR:
                                if( keyCode == Canvas.KEY_POUND ) {
                                    confirmIndex = 1;
                                }
                                if( menuState == 1 ) {
                                    if( confirmIndex == 0 ) {
                                        gameOver = 0;
                                        keepStore = false;
                                        scheduleSave( false, false );
                                    }
                                    menuState = 7;
                                    setScreen( 31 );
                                    break;
                                }
                                if( confirmIndex == 0 ) {
                                    active = false;
                                    quitToMenu();
                                    break;
                                }
                                menuState = 7;
                                setScreen( 31 );
                                break;
                            default:
                                break;
                        }
                    } else if( noticeReturnScreen == 7 ) {
                        switch( keyCode ) {
                            case Canvas.UP:
                            case Canvas.DOWN:
                                confirmIndex = ++confirmIndex % 2;
                                dirty = true;
                                break;
                            case Canvas.FIRE:
                                // Only key 8 confirms here, and yes ends the MIDlet.
                                if( confirmIndex == 0 ) {
                                    midlet.destroyApp( false );
                                    midlet.notifyDestroyed();
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Both dialog branches above turn a confirm into keyCode 8, so this shared step
                // runs for them; it never runs while screen is 25.
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_POUND || currentScreen == 25 ) {
                    break;
                }
                if( confirmed ) {
                    selectedIndex = cityIds[0][eventCursor];
                    selectionKind = SELECT_CITY;
                }
                if( dispatching ) {
                    dispatching = false;
                    // The decrement only runs when the index is in range and the entry is not
                    // -127; once a count drops below zero it is held at -1 and the cursor moves to
                    // the next entry.
                    if( eventCursor < cityCounts[0] && cityIds[0][eventCursor] != UNAVAILABLE && --eventCounts[cityIds[0][eventCursor]] < 0 ) {
                        eventCounts[cityIds[0][eventCursor]] = -1;
                        eventCursor++;
                    }
                }
                // Past the last entry the cursor takes 30, the value that lets map input run.
                if( eventCursor >= cityCounts[0] ) {
                    eventCursor = 30;
                    if( noticeReturnScreen == 14 && !confirmed ) {
                        updateSelection( true );
                    }
                }
                confirmDialog = false;
                // Yes goes on to screen 27; otherwise the dialog returns to the screen that opened
                // it.
                if( currentScreen >= 33 && currentScreen <= 35 ) {
                    if( confirmed ) {
                        setScreen( 27 );
                        return;
                    }
                    setScreen( noticeReturnScreen );
                }
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                if( keyCode != Canvas.FIRE && keyCode != Canvas.KEY_POUND ) {
                    break;
                }
                handleCommand( 13, this );
                return;
            default:
                break;
        }
    }

    public void handleGridInput() {
        if( !panelOpen ) {
            showSelectedName = false;
            switch( keyCode ) {
                case -4:
                case -3:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    updateSelection( true );
                    break;
                case -2:
                case Canvas.DOWN:
                    // The guard keeps the modulo on cityCounts[0] from dividing by zero; stepping
                    // back from 0 wraps to the last entry.
                    if( cityCounts[0] > 0 ) {
                        unitCursor--;
                        if( unitCursor < 0 ) {
                            unitCursor = cityCounts[0] - 1;
                        }
                        cursorX = cities[cityIds[0][unitCursor]].x;
                        cursorY = cities[cityIds[0][unitCursor]].y;
                        centerView( cursorX, cursorY );
                        showSelectedName = true;
                    }
                    break;
                case -1:
                case Canvas.UP:
                    if( cityCounts[0] > 0 ) {
                        unitCursor++;
                        unitCursor %= cityCounts[0];
                        cursorX = cities[cityIds[0][unitCursor]].x;
                        cursorY = cities[cityIds[0][unitCursor]].y;
                        centerView( cursorX, cursorY );
                        showSelectedName = true;
                    }
                    break;
                case Canvas.KEY_POUND:
                    menuCursor = 0;
                    menuState = 7;
                    setScreen( 31 );
                    break;
                case Canvas.KEY_STAR:
                    updateSelection( true );
                    // The turn ends only with no selection and every unit moved. A player 0 status
                    // of 4 shows screen 37 instead, clears hasSavedGame and sets gameOver, which
                    // forces the new-game choice on screen 8.
                    if( selectionKind == SELECT_NONE && allUnitsMoved ) {
                        if( sides[0].heroCount == 4 ) {
                            textLines = wrapText( new StringBuffer().append( formatPlaceholder( messages[52], null ) ).append( " &" ).toString(), true, 154 );
                            wrappedText = message;
                            message = null;
                            hasSavedGame = false;
                            dialog = true;
                            gameOver = 1;
                            setScreen( 37 );
                            break;
                        }
                        resetTurnState();
                        setScreen( 29 );
                    }
                    break;
                case Canvas.KEY_NUM0:
                    setScreen( 30 );
                    break;
                case Canvas.KEY_NUM1:
                    // Rows clamp to 0 through mapHeight - 1 while columns wrap through wrapColumn.
                    // A diagonal at the top row changes neither coordinate.
                    if( cursorY > 0 ) {
                        cursorX = wrapColumn( --cursorX );
                        cursorY--;
                    }
                    break;
                case Canvas.KEY_NUM2:
                    if( cursorY > 0 ) {
                        cursorY--;
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if( cursorY > 0 ) {
                        cursorX = wrapColumn( ++cursorX );
                        cursorY--;
                    }
                    break;
                case Canvas.KEY_NUM4:
                    cursorX = wrapColumn( --cursorX );
                    break;
                case Canvas.KEY_NUM5:
                    // Flag 32 with 64 opens the panel on the tile entry, and 32 without 64 resets
                    // the cursor. Flag 128 opens the panel only if one of the first
                    // laneFill[0] active units stands on this cell.
                    if( hasCellFlag( 32, cursorX, cursorY ) ) {
                        if( hasCellFlag( 64, cursorX, cursorY ) ) {
                            selectedIndex = cityAt( cursorX, cursorY );
                            panelCursor = -127;
                            panelOpen = true;
                        } else {
                            selectAtCursor();
                        }
                    } else if( hasCellFlag( 128, cursorX, cursorY ) ) {
                        loop = 0;
                        while( true ) {
                            if( loop >= laneFill[0] ) {
                                break;
                            }
                            if( mapUnits[laneSlots[loop]].x == cursorX && mapUnits[laneSlots[loop]].y == cursorY ) {
                                panelCursor = 0;
                                panelOpen = true;
                                break;
                            }
                            loop++;
                        }
                    } else {
                        selectAtCursor();
                    }
                    if( panelOpen ) {
                        setMenuTargets( 11, 9 );
                    }
                    break;
                case Canvas.KEY_NUM6:
                    cursorX = wrapColumn( ++cursorX );
                    break;
                case Canvas.KEY_NUM7:
                    if( cursorY < mapHeight - 1 ) {
                        cursorX = wrapColumn( --cursorX );
                        cursorY++;
                    }
                    break;
                case Canvas.KEY_NUM8:
                    if( cursorY < mapHeight - 1 ) {
                        cursorY++;
                    }
                    break;
                case Canvas.KEY_NUM9:
                    if( cursorY < mapHeight - 1 ) {
                        cursorX = wrapColumn( ++cursorX );
                        cursorY++;
                    }
                    break;
                default:
                    break;
            }
            // moving onto an occupied tile shows its info
            if( keyCode >= 49 && keyCode <= 57 && hasCellFlag( 512, cursorX, cursorY ) ) {
                temp = cityAt( cursorX, cursorY );
                if( temp != -127 && !panelOpen ) {
                    showSelectedName = true;
                }
            }
            centerView( cursorX, cursorY );
            return;
        }
        // tile panel: pick one of the units standing there
        switch( keyCode ) {
            // panelCursor -127 is the tile entry above the unit grid, reachable only when the tile has
            // flag 32. The grid is five wide, so moving up subtracts a row of five, and 7 becomes
            // 2.
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if( panelCursor < 5 ) {
                    if( hasCellFlag( 32, cursorX, cursorY ) ) {
                        panelCursor = -127;
                        return;
                    }
                    break;
                }
                panelCursor -= 5;
                return;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                // Left from the tile entry goes to the last unit. Left from unit 0 wraps to the
                // tile entry when there is one, and to the last unit otherwise.
                if( panelCursor == -127 ) {
                    panelCursor = tileUnitCount - 1;
                    return;
                }
                if( panelCursor > 0 ) {
                    panelCursor--;
                    return;
                }
                if( hasCellFlag( 32, cursorX, cursorY ) ) {
                    panelCursor = -127;
                    return;
                }
                panelCursor = tileUnitCount - 1;
                return;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                if( panelCursor == -127 ) {
                    panelCursor = 0;
                    return;
                }
                if( panelCursor < tileUnitCount - 1 ) {
                    panelCursor++;
                    return;
                }
                if( hasCellFlag( 32, cursorX, cursorY ) ) {
                    panelCursor = -127;
                    return;
                }
                panelCursor = 0;
                return;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if( panelCursor == -127 ) {
                    panelCursor = 0;
                    return;
                }
                // Down works only from the first row of five; from lower rows the key does
                // nothing.
                if( panelCursor < 5 ) {
                    if( tileUnitCount - 5 >= panelCursor ) {
                        panelCursor += 5;
                        return;
                    }
                    panelCursor = tileUnitCount - 1;
                    return;
                }
                break;
            case Canvas.KEY_POUND:
                panelOpen = false;
                if( allUnitsMoved ) {
                    setMenuTargets( 3, 0 );
                    return;
                }
                setMenuTargets( 4, 0 );
                break;
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM5:
                if( panelCursor == -127 ) {
                    selectAtCursor();
                    panelOpen = false;
                    return;
                }
                // Entries of -127 in tileUnits are empty slots. An idle, ready unit becomes the
                // selection with selectionKind SELECT_UNIT.
                if( tileUnits[panelCursor] != -127 ) {
                    if( mapUnits[tileUnits[panelCursor]].state == 0 && mapUnits[tileUnits[panelCursor]].canAct ) {
                        selectedIndex = tileUnits[panelCursor];
                        selectionKind = SELECT_UNIT;
                        panelOpen = false;
                        return;
                    }
                    // wake a unit that had standing orders
                    if( mapUnits[tileUnits[panelCursor]].movePoints != 0 ) {
                        allUnitsMoved = false;
                        mapUnits[tileUnits[panelCursor]].state = 0;
                        mapUnits[tileUnits[panelCursor]].canAct = true;
                        mapUnits[tileUnits[panelCursor]].visible = true;
                        mapUnits[tileUnits[panelCursor]].taskTurns = 0;
                        temp = cityAt( mapUnits[tileUnits[panelCursor]].x, mapUnits[tileUnits[panelCursor]].y );
                        if( temp != -127 ) {
                            // Only the first garrison slot holding this unit is cleared, and the
                            // method returns right after.
                            loop = 0;
                            while( loop < 10 ) {
                                if( cities[temp].garrison[loop] == tileUnits[panelCursor] ) {
                                    cities[temp].garrison[loop] = UNAVAILABLE;
                                    return;
                                }
                                loop++;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void handleUnitInput() {
        // Keys act only while no move is under way and the selected unit is idle (state 0).
        if( !stepping && mapUnits[selectedIndex].state == 0 ) {
            switch( keyCode ) {
                case -4:
                case Canvas.RIGHT:
                    temp = cycleIdleUnit( selectedIndex, true );
                    centerView( mapUnits[temp].x, mapUnits[temp].y );
                    break;
                case -3:
                case Canvas.LEFT:
                    temp = cycleIdleUnit( selectedIndex, false );
                    centerView( mapUnits[temp].x, mapUnits[temp].y );
                    break;
                case -2:
                case Canvas.DOWN:
                    selectionKind = SELECT_NONE;
                    if( cityCounts[0] > 0 ) {
                        unitCursor--;
                        if( unitCursor < 0 ) {
                            unitCursor = cityCounts[0] - 1;
                        }
                        centerView( cities[cityIds[0][unitCursor]].x, cities[cityIds[0][unitCursor]].y );
                        showSelectedName = true;
                    }
                    break;
                case -1:
                case Canvas.UP:
                    selectionKind = SELECT_NONE;
                    if( cityCounts[0] > 0 ) {
                        unitCursor++;
                        unitCursor %= cityCounts[0];
                        centerView( cities[cityIds[0][unitCursor]].x, cities[cityIds[0][unitCursor]].y );
                        showSelectedName = true;
                    }
                    break;
                // Falls through on purpose, so opening screen 30 also drops the selection.
                case Canvas.KEY_NUM0:
                    setScreen( 30 );
                case Canvas.KEY_POUND:
                    selectionKind = SELECT_NONE;
                    break;
                case Canvas.KEY_STAR:
                    // The unit is skipped for this turn and its standing orders are cleared before
                    // the selection moves on.
                    mapUnits[selectedIndex].canAct = false;
                    mapUnits[selectedIndex].movePoints = 0;
                    updateSelection( true );
                    break;
                // Bits in stepDirection give direction: 2 up, 1 down, 8 left, 4 right. A diagonal at an
                // edge keeps only its horizontal part and still moves.
                case Canvas.KEY_NUM1:
                    if( mapUnits[selectedIndex].y > 0 ) {
                        stepDirection |= 2;
                    }
                    stepDirection |= 8;
                    stepping = true;
                    checkAttack();
                    break;
                case Canvas.KEY_NUM2:
                    // A straight vertical move at the edge of the map starts nothing.
                    if( mapUnits[selectedIndex].y != 0 ) {
                        stepDirection |= 2;
                        stepping = true;
                        checkAttack();
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if( mapUnits[selectedIndex].y > 0 ) {
                        stepDirection |= 2;
                    }
                    stepDirection |= 4;
                    stepping = true;
                    checkAttack();
                    break;
                case Canvas.KEY_NUM4:
                    stepDirection |= 8;
                    stepping = true;
                    checkAttack();
                    break;
                case Canvas.KEY_NUM5:
                    actionMenuOpen = true;
                    actionPage = 0;
                    actionCursor = 0;
                    updatePageLayout();
                    break;
                case Canvas.KEY_NUM6:
                    stepDirection |= 4;
                    stepping = true;
                    checkAttack();
                    break;
                case Canvas.KEY_NUM7:
                    if( mapUnits[selectedIndex].y < mapHeight - 1 ) {
                        stepDirection |= 1;
                    }
                    stepDirection |= 8;
                    stepping = true;
                    checkAttack();
                    break;
                case Canvas.KEY_NUM8:
                    if( mapUnits[selectedIndex].y != mapHeight - 1 ) {
                        stepDirection |= 1;
                        stepping = true;
                        checkAttack();
                    }
                    break;
                case Canvas.KEY_NUM9:
                    if( mapUnits[selectedIndex].y < mapHeight - 1 ) {
                        stepDirection |= 1;
                    }
                    stepDirection |= 4;
                    stepping = true;
                    checkAttack();
                    break;
                default:
                    break;
            }
            if( stepping ) {
                stepDone = false;
            }
        }
    }

    public void updatePageLayout() {
        int length;
        // the action menu shows five entries per page
        if( ( length = unitActions[actionListFor( mapUnits[selectedIndex].type )].length ) < 6 ) {
            lastActionPage = 0;
        } else {
            lastActionPage = length / 5 - 1;
            if( length % 5 > 0 ) {
                lastActionPage++;
            }
        }
        if( lastActionPage == 0 ) {
            pageItemCount = length;
        } else if( length - actionPage * 5 > 5 ) {
            pageItemCount = 5;
        } else {
            pageItemCount = length - actionPage * 5;
        }
        // Keeps the cursor on the shorter last page after a page change.
        if( actionCursor >= pageItemCount ) {
            actionCursor = pageItemCount - 1;
        }
    }

    public void handleActionBarKeys() {
        temp = -1;
        switch( mappedKey ) {
            case Canvas.UP:
                actionPage--;
                if( actionPage < 0 ) {
                    actionPage = lastActionPage;
                }
                updatePageLayout();
                break;
            case Canvas.LEFT:
                // Adding pageItemCount before the modulo keeps the index non-negative; this
                // assumes the page is not empty.
                actionCursor = ( --actionCursor + pageItemCount ) % pageItemCount;
                break;
            case Canvas.RIGHT:
                actionCursor = ++actionCursor % pageItemCount;
                break;
            case Canvas.DOWN:
                actionPage++;
                actionPage %= lastActionPage + 1;
                updatePageLayout();
                break;
            case Canvas.FIRE:
                temp = getUnitAction( mapUnits[selectedIndex].type, actionCursor + actionPage * 5 );
                if( temp != 0 ) {
                    performAction( temp );
                }
                break;
            case Canvas.KEY_POUND:
                actionMenuOpen = false;
                break;
            case Canvas.KEY_STAR:
                performAction( 6 );
                break;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                // number keys pick the entry bound to that digit
                loop = 0;
                while( true ) {
                    if( loop >= pageItemCount ) {
                        break;
                    }
                    temp = getUnitAction( mapUnits[selectedIndex].type, loop + 5 * actionPage );
                    if( actionKeys[temp] == keyCode - 48 ) {
                        if( temp != 0 ) {
                            performAction( temp );
                        }
                        break;
                    }
                    loop++;
                }
                break;
            default:
                break;
        }
        // Entry 0 on a tile without flag 32 applies action 0. keyCode 48 then makes processInput
        // skip its state update.
        if( temp == 0 && !hasCellFlag( 32, mapUnits[selectedIndex].x, mapUnits[selectedIndex].y ) ) {
            performAction( 0 );
            keyCode = Canvas.KEY_NUM0;
        }
    }

    public void handleCursorInput() {
        switch( keyCode ) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if( cursorY > 0 ) {
                    cursorY--;
                }
                break;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                cursorX = wrapColumn( --cursorX );
                break;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                cursorX = wrapColumn( ++cursorX );
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if( cursorY < mapHeight - 1 ) {
                    cursorY++;
                }
                break;
            case Canvas.KEY_POUND:
                actionMenuOpen = true;
                gotoMode = false;
                centerView( mapUnits[selectedIndex].x, mapUnits[selectedIndex].y );
                break;
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM5:
                temp = terrainAt( cursorX, cursorY );
                // Terrain values 16 and 3 are refused as targets, and the key then does nothing.
                if( temp != 16 && temp != 3 ) {
                    mapUnits[selectedIndex].state = 6;
                    // The casts are needed because targetX and targetY are shorts.
                    mapUnits[selectedIndex].targetX = (short) cursorX;
                    mapUnits[selectedIndex].targetY = (short) cursorY;
                    moveUnitTo( selectedIndex, mapUnits[selectedIndex].targetX, mapUnits[selectedIndex].targetY );
                    actionMenuOpen = false;
                    gotoMode = false;
                }
                break;
            case Canvas.KEY_NUM0:
                setScreen( 30 );
                break;
            case Canvas.KEY_NUM1:
                if( cursorY > 0 ) {
                    cursorX = wrapColumn( --cursorX );
                    cursorY--;
                }
                break;
            case Canvas.KEY_NUM3:
                if( cursorY > 0 ) {
                    cursorX = wrapColumn( ++cursorX );
                    cursorY--;
                }
                break;
            case Canvas.KEY_NUM7:
                if( cursorY < mapHeight - 1 ) {
                    cursorX = wrapColumn( --cursorX );
                    cursorY++;
                }
                break;
            case Canvas.KEY_NUM9:
                if( cursorY < mapHeight - 1 ) {
                    cursorX = wrapColumn( ++cursorX );
                    cursorY++;
                }
                break;
            default:
                break;
        }
        centerView( cursorX, cursorY );
    }

    public void handleCityScreenKeys() 
	{
		// In tab 0 with a row selected, arrows and # go to that row instead of switching tabs.
		if(this.cityTab!=0 || this.cursorRow==0)
		{
			switch (this.keyCode)
			{
				case -4: // right arrow
				case Canvas.RIGHT:
				this.cityTab=(++this.cityTab)%4;
				this.dirty=true;
				this.cursorRow=0;
				break;
				case -3: // left arrow
				case Canvas.LEFT:
				this.cityTab=(--this.cityTab+4)%4;
				this.dirty=true;
				this.cursorRow=0;
				break;
				case Canvas.KEY_POUND:
					this.confirmed=false;
					if(this.eventCursor==30)this.updateSelection(true);
					setScreen(14);
					this.noticeReturnScreen=14;
					this.showSelectedName=false;
					panelOpen=false;
				break;
			}
		}
		// Tab handling is skipped after # has left the screen, unless tab 0 had a row selected.
		if((this.cityTab==0 && this.cursorRow!=0) || this.keyCode!=Canvas.KEY_POUND)
		{
		switch(this.cityTab)
		{
			case 0:
				setMenuTargets(1,9);
				this.handleCityWorkKeys();
				return;
			case 1:
				this.lastTile=this.unitOptionCounts[0]+this.improvementOptionCounts[0]+this.wonderOptionCounts[0];
				if(this.cursorIndex==chosenEntry)
				{
					if(this.cursorIndex==this.lastTile-1)
					{
						setMenuTargets(-1,9);
					}
					else
					{
						setMenuTargets(2,9);
					}
				}
				else
				{
					setMenuTargets(7,9);
				}
				this.handleBuildListKeys();
				return;
			case 2:
				setMenuTargets(-1,9);
				return;
			case 3:
				try
				{
					setMenuTargets(8,9);
					selectedCount=0;
					extraCount=0;
					// Sizes the list for handleImprovementListKeys: owned improvements among 13, plus open slots among
					// 14.
					for(loopIndex2=0;loopIndex2<13;++loopIndex2)
					{
						if(this.cities[selectedIndex].improvements[loopIndex2])++selectedCount;
					}
					for(loopIndex2=0;loopIndex2<14;++loopIndex2)
					{
						if(hasWonder(selectedIndex,loopIndex2,true))++extraCount;
					}
					this.handleImprovementListKeys();
					return;
				}
				catch(Exception e){}
				break;
		}
		}
	}

    public void handleCityWorkKeys()
	{
		int freeSlots;
		// Units meant to be on the map: population minus all three pools. E.g. population 10 with
		// pools 2, 1 and 0 gives 7.
		freeSlots=this.cities[selectedIndex].size-(this.cities[selectedIndex].entertainers+this.cities[selectedIndex].taxCollectors+this.cities[selectedIndex].scientists);
		if(this.keyCode==Canvas.KEY_STAR)
		{
			this.cursorRow=1;
			this.tileCursorX=2;
			this.tileCursorY=2;
			this.dirty=true;
		}
		else if(this.keyCode==Canvas.KEY_NUM0)
		{
			this.cursorRow=2;
			this.tileCursorX=0;
			this.dirty=true;
		}
		else if(this.keyCode==Canvas.KEY_POUND)
		{
			this.cursorRow=0;
			this.dirty=true;
		}
		
		switch(this.cursorRow)
		{
			case 0:
			return;
			case 1:

					// 5x5 cursor; the keys 1, 3, 7 and 9 fall through to move diagonally
					switch (this.keyCode)
					{
						case Canvas.KEY_NUM7:
							this.tileCursorY=(++this.tileCursorY)%5;
						case Canvas.LEFT:
						case Canvas.KEY_NUM4:
							this.tileCursorX=(--this.tileCursorX+5)%5;
							this.dirty=true;
						return;
						case Canvas.KEY_NUM3:
							this.tileCursorY=(--this.tileCursorY+5)%5;
						case Canvas.RIGHT:
						case Canvas.KEY_NUM6:
							this.tileCursorX=(++this.tileCursorX)%5;
							this.dirty=true;
						return;
						case Canvas.KEY_NUM9:
							this.tileCursorX=(++this.tileCursorX)%5;
						case Canvas.DOWN:
						case Canvas.KEY_NUM8:
						this.tileCursorY=(++this.tileCursorY)%5;
						this.dirty=true;
						return;
						case Canvas.KEY_NUM1:
							this.tileCursorX=(--this.tileCursorX+5)%5;
						case Canvas.UP:
						case Canvas.KEY_NUM2:
						this.tileCursorY=(--this.tileCursorY+5)%5;
						this.dirty=true;
						return;
						case Canvas.FIRE:
						case Canvas.KEY_NUM5:
							// The four corners of the 5x5 area cannot be chosen.
							if((this.tileCursorX==0 || this.tileCursorX==4) && (this.tileCursorY==0 || this.tileCursorY==4))
							{
								return;
							}
							// Flag 256 marks a taken cell. Cursor offsets 0..4 map to -2..+2
							// around the centre.
							if(!hasCellFlag(256,this.cursorX+-2+this.tileCursorX,this.cursorY+-2+this.tileCursorY))
							{
								if(this.cities[selectedIndex].workedTiles<this.cities[selectedIndex].size && hasCellFlag(512,this.cities[selectedIndex].x+-2+this.tileCursorX,this.cities[selectedIndex].y+-2+this.tileCursorY))
								{
									setCellFlag(256,this.cursorX+-2+this.tileCursorX,this.cursorY+-2+this.tileCursorY);
									setCellValue((short)selectedIndex, this.cursorX+-2+this.tileCursorX,this.cursorY+-2+this.tileCursorY);
									++this.cities[selectedIndex].workedTiles;
									// Once more cells are placed than freeSlots allows, one unit
									// is taken back out of a pool, right pool first.
									if(freeSlots<this.cities[selectedIndex].workedTiles)
									{
										if(this.cities[selectedIndex].scientists>0)--this.cities[selectedIndex].scientists;
										else if(this.cities[selectedIndex].taxCollectors>0)--this.cities[selectedIndex].taxCollectors;
										else if(this.cities[selectedIndex].entertainers>0)--this.cities[selectedIndex].entertainers;
									}
								}
							}
							else 
							{
								// A cell with flag 32 starts a full redistribution. All cells are
								// cleared until chooseWorstCell returns -127, then the whole
								// population is placed again with chooseBestCell. Overflow goes to
								// the pools, left first, each capped at 8.
								if(hasCellFlag(32,this.cursorX+-2+this.tileCursorX,this.cursorY+-2+this.tileCursorY))
								{
									lastTile=0;
									do
									{
										lastTile=chooseWorstCell(selectedIndex);
										if(lastTile!=-127)
										{
											clearCellFlag(256,(this.cursorX+-2+lastTile%5)%mapWidth,this.cursorY+-2+lastTile/5);
											setCellValue((short)-128, (this.cursorX+-2+lastTile%5)%mapWidth,this.cursorY+-2+lastTile/5);
										}
									}while (lastTile>-127);
									this.cities[selectedIndex].workedTiles=0;
									this.cities[selectedIndex].entertainers=0;
									this.cities[selectedIndex].taxCollectors=0;
									this.cities[selectedIndex].scientists=0;
									for(tempValue=0;tempValue<this.cities[selectedIndex].size;++tempValue)
									{
										tempY=chooseBestCell(selectedIndex);
										if(tempY==-127)
										{
											if(this.cities[selectedIndex].entertainers<8)
											{
												++(this.cities[selectedIndex].entertainers);
											}
											else
												if(this.cities[selectedIndex].taxCollectors<8)
												{
													++(this.cities[selectedIndex].taxCollectors);
												}
												else if(this.cities[selectedIndex].scientists<8)
												{
													++(this.cities[selectedIndex].scientists);
												}
										}
										else
										{
											++this.cities[selectedIndex].workedTiles;
											setCellFlag(256,(this.cities[selectedIndex].x+-2+tempY%5)%mapWidth,this.cities[selectedIndex].y+-2+tempY/5);
											setCellValue((short)selectedIndex, (this.cities[selectedIndex].x+-2+tempY%5)%mapWidth,this.cities[selectedIndex].y+-2+tempY/5);
										}
									}
								}
								else
								{
									if(getCellValue(this.cursorX+-2+this.tileCursorX,this.cursorY+-2+this.tileCursorY)==selectedIndex)
									{
										clearCellFlag(256,this.cursorX+-2+this.tileCursorX,this.cursorY+-2+this.tileCursorY);
										setCellValue((short)-128, this.cursorX+-2+this.tileCursorX,this.cursorY+-2+this.tileCursorY);
										--this.cities[selectedIndex].workedTiles;
										// A removed unit goes back to a pool, left first, and no
										// pool goes above 8.
										if(this.cities[selectedIndex].workedTiles<freeSlots)
										{
											if(this.cities[selectedIndex].entertainers<8)
											{
												++(this.cities[selectedIndex].entertainers);
											}
											else
												if(this.cities[selectedIndex].taxCollectors<8)
												{
													++(this.cities[selectedIndex].taxCollectors);
												}
												else if(this.cities[selectedIndex].scientists<8)
												{
													++(this.cities[selectedIndex].scientists);
												}
										}
									}
								}
							}
							this.recalcCityYields(selectedIndex);
							this.recalcCityMood(selectedIndex);
							this.dirty=true;
						return;
					}
				return;
			case 2:
				switch (this.keyCode)
				{
					case Canvas.LEFT:
					case Canvas.KEY_NUM4:
					this.tileCursorX=(--this.tileCursorX+3)%3;
					this.dirty=true;
					return;
					case Canvas.RIGHT:
					case Canvas.KEY_NUM6:
					this.tileCursorX=(++this.tileCursorX)%3;
					this.dirty=true;
					return;
					case Canvas.UP:
					case Canvas.KEY_NUM2:
					case Canvas.DOWN:
					case Canvas.KEY_NUM8:
						// columns 1 and 2 stay locked while the population is below 5
						if(this.tileCursorX>0 && this.cities[selectedIndex].size<5)break;
						// Up moves one unit from the map into the chosen pool; down does the
						// reverse.
						if(this.keyCode!=Canvas.KEY_NUM8 && this.keyCode!=Canvas.DOWN)
						{
							if((this.keyCode==Canvas.KEY_NUM2 || this.keyCode==Canvas.UP) && freeSlots>0)
							{
								if(this.tileCursorX==0)
								{
									if(this.cities[selectedIndex].entertainers<8)
									{
										++this.cities[selectedIndex].entertainers;
										--this.cities[selectedIndex].workedTiles;
									}
								}
								else if(this.tileCursorX==1)
								{
									if(this.cities[selectedIndex].taxCollectors<8)
									{
										++this.cities[selectedIndex].taxCollectors;
										--this.cities[selectedIndex].workedTiles;
									}
								}
								else
								{
									if(this.cities[selectedIndex].scientists<8)
									{
										++this.cities[selectedIndex].scientists;
										--this.cities[selectedIndex].workedTiles;
									}
								}
								
								this.dirty=true;
							}
						}
						else
						{
							if(this.tileCursorX==0)
							{
								if(this.cities[selectedIndex].entertainers>0)
								{
									--this.cities[selectedIndex].entertainers;
									++this.cities[selectedIndex].workedTiles;
								}
								else break;
							}
							else if(this.tileCursorX==1)
							{
								if(this.cities[selectedIndex].taxCollectors>0)
								{
									--this.cities[selectedIndex].taxCollectors;
									++this.cities[selectedIndex].workedTiles;
								}
								else break;
							}
							else
							{
								if(this.cities[selectedIndex].scientists>0)
								{
									--this.cities[selectedIndex].scientists;
									++this.cities[selectedIndex].workedTiles;
								}
								else break;
							}
							this.dirty=true;
						}
						// freeSlots still holds the value from before the pool change, so
						// comparing it with workedTiles tells whether one map cell must be cleared
						// or one added.
						lastTile=0;
						if(freeSlots>this.cities[selectedIndex].workedTiles)
						{
							lastTile=chooseWorstCell(selectedIndex);
							if(lastTile!=-127)
							{
								clearCellFlag(256,(this.cursorX+-2+lastTile%5)%mapWidth,this.cursorY+-2+lastTile/5);
								setCellValue((short)-128, (this.cursorX+-2+lastTile%5)%mapWidth,this.cursorY+-2+lastTile/5);
							}
						}
						else if(freeSlots<this.cities[selectedIndex].workedTiles)
						{
							lastTile=chooseBestCell(selectedIndex);
							if(lastTile!=-127)
							{
								setCellFlag(256,(this.cities[selectedIndex].x+-2+lastTile%5)%mapWidth,this.cities[selectedIndex].y+-2+lastTile/5);
								setCellValue((short)selectedIndex, (this.cities[selectedIndex].x+-2+lastTile%5)%mapWidth,this.cities[selectedIndex].y+-2+lastTile/5);
							}
						}
						this.recalcCityYields(selectedIndex);
						this.recalcCityMood(selectedIndex);
					break;
				}
			break;
		}
	}

    public void handleBuildListKeys()
	{
		// Total length of the three lists. It must be above 0, or the modulo below divides by
		// zero.
		this.lastTile=this.unitOptionCounts[0]+this.improvementOptionCounts[0]+this.wonderOptionCounts[0];
                this.acted=0;
                switch(this.keyCode)
		{
                    case Canvas.UP:
			this.cursorIndex=(--this.cursorIndex+lastTile)%(lastTile);
			this.inMove=false;
			this.dirty=true;
			break;
                    case Canvas.DOWN:
			this.cursorIndex=(++this.cursorIndex)%(lastTile);
			this.inMove=false;
			this.dirty=true;
			break;
                    case Canvas.FIRE:

                    case Canvas.KEY_STAR:
			// The first press picks an entry; a second press on the same entry asks to confirm the
			// upgrade if gold covers the cost.
			if(this.cursorIndex==chosenEntry)
			{
                            if(this.cities[selectedIndex].productionItem!=-127)
                            {
                                    // acted=1 keeps the hint refresh below from replacing the
                                    // message.
                                    this.acted=1;
                                    this.noticeReturnScreen=this.currentScreen;

                                    if(gold[0]>=this.calcBuyCost())
                                    {
                                        this.confirmPending=true;
                                        this.message=notices[3];
                                        this.showMessage(0);
                                        textLines+=5;
                                    }
                                    else
                                    {
                                        this.message=this.notices[18];
                                        this.showMessage(1);
                                        textLines+=3;
                                        this.setMenuTargets(-1,9);
                                    }
                            }
			}
			else
			{
				chosenEntry=this.cursorIndex;

				// cursorIndex runs through the base list, then the extras, then the build list;
				// productionKind records which group was picked.
				if(this.cursorIndex<this.unitOptionCounts[0])
				{
					this.cities[selectedIndex].productionKind=0;
					this.cities[selectedIndex].productionItem=this.buildableUnits[this.cities[selectedIndex].owner][this.cursorIndex];
				}
				else if (this.cursorIndex<this.unitOptionCounts[0]+this.improvementOptionCounts[0])
				{
					this.cities[selectedIndex].productionKind=1;
					this.cities[selectedIndex].productionItem=this.buildOptions[this.cities[selectedIndex].owner][this.cursorIndex -(this.unitOptionCounts[0])];
				}
				else
				{
					this.cities[selectedIndex].productionKind=2;
					this.cities[selectedIndex].productionItem=this.buildOptions[this.cities[selectedIndex].owner][this.cursorIndex -(this.unitOptionCounts[0])];
				}
				this.dirty=true;
			}
			break;
		}
                
		if( this.keyCode==Canvas.DOWN || this.keyCode==Canvas.UP || (this.keyCode==Canvas.FIRE && this.acted==0))
		{
			if(this.cursorIndex==chosenEntry)
			{
				if(this.cursorIndex==this.lastTile-1)
				{
					setMenuTargets(-1,9);
				}
				else
				{
					setMenuTargets(2,9);
				}
			}
			else setMenuTargets(7,9);
		}
	}

    public void handleImprovementListKeys()
	{
		switch(this.keyCode)
		{
			case Canvas.UP:
				--this.cursorRow;
				if(this.cursorRow<0)this.cursorRow=this.selectedCount+this.extraCount-1;
				this.dirty=true;

			return;

			case Canvas.DOWN:
				++this.cursorRow;
				if(this.cursorRow>=this.selectedCount+this.extraCount)this.cursorRow=0;
				this.dirty=true;

			return;
			case Canvas.FIRE:
			case Canvas.KEY_STAR:
				// Finds the cursorRow-th owned improvement and leaves loopIndex2 at its index for the
				// name lookup.
				if(this.cursorRow<this.selectedCount)
				{
					tempX=0;
		
					for(loopIndex2=0;loopIndex2<13;++loopIndex2)
					{
						if(cities[selectedIndex].improvements[loopIndex2]) 
						{
							if(tempX==this.cursorRow)break;
							++tempX;
						}
					}
					this.noticeReturnScreen=this.currentScreen;
					this.confirmPending=true;
		
					this.message=this.formatPlaceholder(this.notices[23],this.improvementNames[loopIndex2]);
		
					this.showMessage(1);
					this.textLines+=3;
					this.confirmIndex=1;
		
				}

		}
	}

    public void checkSides()// Checks whether a side can be eliminated
	{
		tempX=0;
		for(loopIndex2=0;loopIndex2<this.sideCount;++loopIndex2)
		{
			if(this.sides[loopIndex2].alive)
			{
				if(laneFill[loopIndex2]==0 && this.cityCounts[loopIndex2]==0)
				{
					this.destroyedShown[loopIndex2]=true;
					removeSide(loopIndex2);
					// Event 105 is queued only when a side other than 0 is removed.
					if(loopIndex2!=0)queueCityNotice(this.cityIds[0][0],105);
				}
				++tempX;
			}
		}
		if(laneFill[0]==0 && this.cityCounts[0]==0)
		{
			hasSavedGame=false;
			this.gameOver=1;
			setScreen(39);
			return;
		}
		if(activeLanes<2)
		{
			this.textLines=wrapText(this.formatPlaceholder(this.messages[52],this.messages[51])+" &",true,154);
			this.wrappedText=this.message;
			this.message=null;
			this.dialog=true;
			hasSavedGame=false;
			this.gameOver=1;
			setScreen(36);
		}
	}

    public void initLanes()
	{
		// Splits the 150 slots evenly. With 4 sides each block gets 37 and the last 2 slots stay
		// unused. sideCount must be at least 1.
		laneSize=150/sideCount;

		laneSlots=new short[150];

		laneFill=new int[sideCount];

		activeLanes=sideCount;

		for(loopIndex2=0;loopIndex2<150;++loopIndex2)
		{
			laneSlots[loopIndex2]=-128;

		}

		// players must hold at least 5 entries; sides from sideCount on are switched off.
		for(loopIndex2=0;loopIndex2<5;++loopIndex2)
		{
			if(loopIndex2<sideCount)laneFill[loopIndex2]=0;
			else this.sides[loopIndex2].alive=false;
		}
	}

    public boolean addToLane(int idx)
	{
		int count=0;
		byte owner=this.mapUnits[idx].owner;

		for(int loopIndex=0;loopIndex<sideCount;++loopIndex)
		{
			if(this.sides[loopIndex].alive)
			{
				if(loopIndex==owner)break;
				++count;
			}

		}
		if(laneFill[owner]>=laneSize )return false;

		laneSlots[laneFill[owner]+laneSize*count ]=(short)idx;

		
		++laneFill[owner];

		// unitTypeTally[type][0] counts side 0's units of each type.
		if(owner==0)this.unitTypeTally[this.mapUnits[idx].type][0]++;
		return true;
	}

    public void removeFromLane(int idx)
	{
		int slotBase,nextSlotBase;
		int count=0;
		byte owner=this.mapUnits[idx].owner;

		for(int loopIndex=0;loopIndex<sideCount;++loopIndex)
		{
			if(this.sides[loopIndex].alive)
			{
				if(loopIndex==owner)break;
				++count;
			}

		}

		slotBase=laneSize*count;
		nextSlotBase=laneSize*(count+1);
		--laneFill[owner];

		// Blocks stay packed: the last entry moves into the freed slot and the tail is marked
		// free, so laneFill[owner] always equals the filled length.
		if(laneSlots[ slotBase+laneFill[owner]]!=idx)
		{

			for(int loopIndex=slotBase;loopIndex<nextSlotBase;++loopIndex)
			{
				if(laneSlots[ loopIndex]==idx)
				{
					laneSlots[ loopIndex]=laneSlots[slotBase +laneFill[owner] ];
					laneSlots[ slotBase +laneFill[owner] ]=-128;
					break;
				}
			}
		}
		else laneSlots[ slotBase +laneFill[owner] ]=-128;
		
		if(count==0 && this.unitTypeTally[this.mapUnits[idx].type][0]>0) this.unitTypeTally[this.mapUnits[idx].type][0]--;
	}

    public void removeSide(int idx)
	{
		int currentCount=0,newSlotBase,oldSlotBase,nbSlotsPerSlot;

		// The new block size is 150 split among the sides that remain, e.g. 150/(3-1) = 75.
		// activeLanes must be above 1 here.
		nbSlotsPerSlot=150/(activeLanes-1);

		for(int loopIndex2=0;loopIndex2<this.sideCount;++loopIndex2)
		{
			if(!this.sides[loopIndex2].alive)continue;
			if(loopIndex2==idx)break;
			++currentCount;
		}


		// Sides after the removed one move one block lower, to lower addresses, so they are
		// handled first and in ascending order. System.arraycopy copes with the overlap. Example:
		// three blocks of 50 become two of 75, and the block at 100 moves to 75.
		if(currentCount<activeLanes-1)
		{
			for(int loopIndex=idx+1,loopIndex2=(currentCount)+1;loopIndex2<activeLanes;++loopIndex2)
			{
				while(loopIndex<this.sideCount && !sides[loopIndex].alive)++loopIndex;
				oldSlotBase=laneSize*loopIndex2;
				newSlotBase=nbSlotsPerSlot*(loopIndex2-1 );
				System.arraycopy(laneSlots, oldSlotBase, laneSlots, newSlotBase, laneFill[loopIndex ]);
				++loopIndex;
			}

		}

		// Sides before the removed one keep their position, but the larger block size moves them
		// to higher addresses. Going from the last of them down, and copying each from its end,
		// keeps a block from overwriting entries not yet moved. Position 0 never moves.
		if(currentCount>1)
		{
			for(int loopIndex=idx-1,loopIndex2=(currentCount)-1;loopIndex2>0;--loopIndex2)
			{
				while(loopIndex<this.sideCount && !sides[loopIndex].alive)--loopIndex;
				oldSlotBase=laneSize*loopIndex2;
				newSlotBase=nbSlotsPerSlot*(loopIndex2 );
				for(int loopIndex3=laneFill[loopIndex ]-1;loopIndex3>=0;--loopIndex3)
				{
					laneSlots[newSlotBase+loopIndex3]=laneSlots[oldSlotBase+loopIndex3];
				}
				--loopIndex;
			}

		}

		sides[idx].alive=false;

		--activeLanes;

		maxCities =30/activeLanes;

		laneSize=nbSlotsPerSlot;

		// Marks every slot past each block's count as free, which wipes stale copies left behind
		// by the moves above.
		for(int loopIndex2=0,loopIndex=0;loopIndex<this.sideCount;++loopIndex)
		{
			if(this.sides[loopIndex].alive)
			{
				for(int loopIndex3=laneSize*(loopIndex2+1),loopIndex4=laneSize*(loopIndex2)+laneFill[loopIndex];loopIndex4<loopIndex3;++loopIndex4)
				{
					laneSlots[loopIndex4]=-128;
				}
				++loopIndex2;
			}
		}
	}

    public int cycleIdleUnit(int unit,boolean forward)
	{
		int idx=-127;
		
		for(scanIndex=0;scanIndex<laneFill[0];++scanIndex)
		{
			if(laneSlots[scanIndex]==unit)
			{
				idx=scanIndex;
				 break;
			}
		}

		
		if(idx==-127)return unit;

		scanIndex=idx;

		do
		{
			if(forward)++idx;
			else --idx;

			if(idx<0)idx=laneFill[0]-1;
			if(laneSlots[idx]==-128)idx=0;

		}while((this.mapUnits[laneSlots[idx]].state!=0 || !this.mapUnits[laneSlots[idx]].alive || !this.mapUnits[laneSlots[idx]].canAct) && idx!=scanIndex);

		return selectedIndex=laneSlots[idx];
	}

    public void showNotify()
	{
		
		
		this.dirty=true;
		// Set only by hideNotify. Returns to the state saved in currentScreen, and active selects
		// which group of states applies.
		if(this.hidden)
		{
			if(active)
			{
				if(currentScreen==36)
				{
					setScreen(36);
				}
				else if(currentScreen==37)
				{
					setScreen(37);
				}
				else if(currentScreen==38)
				{
					setScreen(38);
				}
				else if(currentScreen==39)
				{
					setScreen(39);
				}
				else if(currentScreen==41)
				{
					setScreen(41);
				}
				else if(currentScreen==29)
				{
					setScreen(29);
				}
				else
				{
					this.menuCursor=0;
					this.menuState=7;
					setScreen(31);
				}
			}
			else
			{
				switch(currentScreen)
				{
					case 2:
						this.resumed=true;
						setScreen(2);
						break;
					case 3:
						this.resumed=true;
						setScreen(3);
						break;
					case 4:
						this.resumed=true;
						setScreen(4);
						break;
					case 5:
						this.resumed=true;
						setScreen(5);
						break;
					case 6:
					case 7:
						setScreen(7);
						break;
					case 41:
						this.resumed=true;
						setScreen(41);
						break;
				}
			}
			// Repaints the whole 176x208 screen.
			this.repaint (0,0,176,208);

		}
		this.hidden=false;
	}

    public void hideNotify()
	{

		this.stopMusic();
		// Tells showNotify to restore the saved state on return.
		hidden = true;

	}

    // The end-of-turn engine, run on every pass of the game loop while the screen is 29. turnPhase
    // is its phase: 0 the cities and research of every side, 1 the computer sides' units, one step
    // a pass, 2 the player's goto orders after the new year, then back to the map. movingUnit is
    // the unit that is moving and unitSteps its steps this turn.
    public void runEndOfTurn() {
        int side;
        int city;
        if (attacking) {
            // An attack takes 16 passes of moveSelected.
            stepping = true;
            stepDone = false;
            moveSelected();
            dirty = true;
            return;
        }
        if (turnPhase == 0) {
            turnPhase = 1;
            for (city = 0; city < 30; city++) {
                if (cities[city].alive) {
                    endCityTurn(city);
                }
            }
            for (side = 0; side < sideCount; side++) {
                // One advance a turn, once the research stored pays its cost.
                if (sides[side].alive && researchGoals[side] != -127 && !isUnlocked(side, researchGoals[side], false)
                        && researchProgress[side] >= researchCost(side)) {
                    researchProgress[side] -= researchCost(side);
                    countNewAdvance(side);
                    markUnlocked(side, researchGoals[side]);
                }
                // The computer sides follow their research order.
                if (side > 0 && (researchGoals[side] == -127 || isUnlocked(side, researchGoals[side], false))) {
                    int next = advanceCounts[side];
                    while (next < 42 && isUnlocked(side, researchOrder[side - 1][next], false)) {
                        next++;
                    }
                    researchGoals[side] = next < 42 ? researchOrder[side - 1][next] : -127;
                }
            }
            for (city = 0; city < 30; city++) {
                // A unit made obsolete is no longer built: the city takes the first one on offer.
                if (cities[city].alive && cities[city].productionKind == 0 && unitStats[cities[city].productionItem][5] != 42
                        && isUnlocked(cities[city].owner, unitStats[cities[city].productionItem][5], false)) {
                    cities[city].productionItem = buildableUnits[cities[city].owner][0];
                }
                if (cities[city].alive && cities[city].owner != 0) {
                    runCityAi(city);
                }
            }
            movingUnit = 0;
            unitSteps = 0;
            return;
        }
        while (movingUnit < 150 && !readyToStep(movingUnit)) {
            movingUnit++;
            unitSteps = 0;
        }
        if (movingUnit < 150) {
            unitSteps++;
            selectedIndex = movingUnit;
            moveUnitTo(movingUnit, mapUnits[movingUnit].targetX, mapUnits[movingUnit].targetY);
            if (!attacking) {
                // stepDone skips the player's step animation.
                stepDone = true;
                moveSelected();
                if (!mapUnits[movingUnit].canAct && mapUnits[movingUnit].movePoints > 0) {
                    mapUnits[movingUnit].aiOrder = -128;
                }
            }
            dirty = true;
            return;
        }
        if (turnPhase == 1) {
            // The computer sides took the player's last city and no unit is left: a defeat.
            if (laneFill[0] == 0 && cityCounts[0] == 0) {
                checkSides();
                return;
            }
            advanceYear();
            finishUnitTurn();
            // The player's population passing a threshold of initRound's tiers is announced.
            int people = 0;
            int tier = 0;
            for (city = 0; city < cityCounts[0]; city++) {
                people += triangular(cities[cityIds[0][city]].size);
            }
            for (tempX = 100; people > tempX; tempX += 100 + 250 * tier) {
                tier++;
            }
            if (tier > populationTier) {
                queueCityNotice(cityIds[0][0], 104);
            }
            populationTier = tier;
            movingUnit = 0;
            turnPhase = 2;
            return;
        }
        turnRunning = 0;
        updateSelection(true);
        setScreen(14);
        // A side that lost its last city to a capture is out; the game may end here.
        checkSides();
        // A player with a city and no research goal is asked for one.
        if (currentScreen == 14 && cityCounts[0] > 0 && researchGoals[0] == -127) {
            setScreen(26);
        }
    }

    // Whether unit k takes a step now: a computer unit with an order (phase 1) or a unit of the
    // player on goto (phase 2), with moves left. A computer unit at its target carries out its
    // order there.
    public boolean readyToStep(int k) {
        if (!mapUnits[k].alive || !mapUnits[k].canAct || mapUnits[k].movePoints <= 0 || unitSteps >= 30
                || (turnPhase == 1 ? mapUnits[k].owner == 0 || mapUnits[k].aiOrder == -128 : mapUnits[k].owner != 0 || mapUnits[k].state != 6)) {
            return false;
        }
        if (mapUnits[k].x != mapUnits[k].targetX || mapUnits[k].y != mapUnits[k].targetY) {
            return true;
        }
        if (mapUnits[k].owner != 0) {
            selectedIndex = k;
            if (mapUnits[k].aiOrder == 0) {
                performAction(0);
            } else if (mapUnits[k].aiOrder == 12) {
                performAction(12);
            }
            mapUnits[k].aiOrder = -128;
        }
        return false;
    }

    // A city's turn: its food, growth or famine, mood, taxes, upkeep, research and production.
    public void endCityTurn(int city) {
        Unit unit = cities[city];
        int owner = unit.owner;
        int full;
        int k;
        recalcCityYields(city);
        recalcCityMood(city);
        if (owner == 0) {
            // More unhappy than happy citizens is disorder; none unhappy and half happy, from
            // size 3, a celebration.
            if (unhappy[4] > happy[4]) {
                if (unit.state != 10) {
                    queueCityNotice(city, 1);
                }
                unit.state = 10;
            } else if (unit.state == 10) {
                unit.state = 0;
            }
            if ((unit.size >= 3 && unhappy[4] == 0 && happy[4] * 2 >= unit.size) != unit.celebrating) {
                unit.celebrating = !unit.celebrating;
                queueCityNotice(city, unit.celebrating ? 102 : 103);
            }
        }
        unit.foodStored += unit.food - unit.size * 2;
        if (unit.foodStored >= cityGrowthCost(city)) {
            unit.foodStored = 0;
            unit.size++;
            if ((k = chooseBestCell(city)) == -127) {
                if (unit.entertainers < 8) {
                    unit.entertainers++;
                } else if (unit.taxCollectors < 8) {
                    unit.taxCollectors++;
                }
            } else {
                unit.workedTiles++;
                setCellFlag(256, (unit.x - 2 + k % 5) % mapWidth, unit.y - 2 + k / 5);
                setCellValue((short) city, (unit.x - 2 + k % 5) % mapWidth, unit.y - 2 + k / 5);
            }
        } else if (unit.foodStored < 0) {
            // Famine: the city shrinks, giving up its worst tile or else a specialist.
            unit.foodStored = 0;
            if (unit.size > 1) {
                if ((k = chooseWorstCell(city)) == -127) {
                    if (unit.scientists > 0) {
                        unit.scientists--;
                    } else if (unit.taxCollectors > 0) {
                        unit.taxCollectors--;
                    } else if (unit.entertainers > 0) {
                        unit.entertainers--;
                    }
                } else {
                    unit.workedTiles--;
                    clearCellFlag(256, (unit.x - 2 + k % 5) % mapWidth, unit.y - 2 + k / 5);
                    setCellValue((short) -128, (unit.x - 2 + k % 5) % mapWidth, unit.y - 2 + k / 5);
                }
                unit.size--;
                if (owner == 0) {
                    queueCityNotice(city, 4);
                }
            }
        }
        if (unit.state == 10) {
            return;
        }
        gold[owner] += tax;
        researchProgress[owner] += science;
        for (k = 0; k < 13; k++) {
            if (unit.improvements[k]) {
                gold[owner] -= improvementData[k][2];
            }
        }
        // An empty treasury sells a building, never the palace.
        for (k = 0; gold[owner] < 0 && k < 13; k++) {
            if (unit.improvements[k] && k != 10) {
                lastPos = k;
                gold[owner] += removeImprovement(city, k);
                if (owner == 0) {
                    queueCityNotice(city, 21);
                }
            }
        }
        if (owner != 0 && unit.productionItem == -127) {
            setProduction(city, (byte) 0, bestDefenderType(city));
        }
        if (unit.productionItem == -127) {
            return;
        }
        unit.shieldsStored += unit.shields;
        if (unit.productionKind == 0) {
            full = unitStats[unit.productionItem][3] * 10;
        } else if (unit.productionKind == 1) {
            full = improvementData[unit.productionItem][1] * 10;
        } else {
            full = wonderData[unit.productionItem][1] * 100;
        }
        if (owner != 0) {
            full = full / 10 * difficultyData[difficulty][4];
        }
        if (unit.shieldsStored < full) {
            return;
        }
        if (unit.productionKind == 0) {
            // A unit needs a free support slot and a free unit slot, or it waits.
            if ((k = findFreeSlot(city)) == UNAVAILABLE || (full = spawnMapUnit(unit.productionItem, (byte) owner, unit.x, unit.y)) == UNAVAILABLE) {
                return;
            }
            unit.supportedUnits[k] = (short) full;
        } else if (unit.productionKind == 1) {
            unit.improvements[unit.productionItem] = true;
        } else {
            k = unit.productionItem;
            if (!wonderAvailable[k]) {
                return;
            }
            // A wonder is built once. Other cities building it stop, and the player is told.
            wonderAvailable[k] = false;
            sides[owner].ownsWonder[k] = true;
            sides[owner].wonderCity[k] = (short) city;
            wonderSlots[k][0] = 1;
            if (owner != 0) {
                wonderSlots[k][1] = owner;
                queueCityNotice(cityIds[0][0], 107);
            }
            for (int c = 0; c < 30; c++) {
                if (c != city && cities[c].alive && cities[c].productionKind == 2 && cities[c].productionItem == k) {
                    cities[c].productionItem = -127;
                    if (cities[c].owner == 0) {
                        cities[c].lostWonder = (short) k;
                        queueCityNotice(c, 19);
                    }
                }
            }
            for (int side = 0; side < sideCount; side++) {
                buildImprovementOptions(side, -1);
            }
        }
        unit.shieldsStored = 0;
        if (owner == 0) {
            queueCityNotice(city, 50);
        } else if (unit.productionKind != 0) {
            unit.productionKind = 2;
            unit.productionItem = -127;
        }
    }

    // One step of a unit towards (col, row): straight where no water is in the way, else by the
    // map's waypoints. The step itself is moveSelected's.
    public void moveUnitTo(int unit, int col, int row) {
        int x = mapUnits[unit].x;
        int y = mapUnits[unit].y;
        int start;
        int end;
        if (!canMoveTo(x, y, col, row) && (start = nearestWaypoint(x, y)) != -127 && (end = nearestWaypoint(col, row)) != -127
                && waypointRoutes[start][end] >= 0) {
            start = nextPoint(x, y, col, row);
            if (waypoints[start][1] != x || waypoints[start][2] != y) {
                col = waypoints[start][1];
                row = waypoints[start][2];
            }
        }
        stepDirection = directionMask(x, y, col, row);
        stepping = true;
        checkAttack();
    }

    // Removes a building from a city and returns what it sells for. Without its palace the side
    // has no capital.
    public int removeImprovement(int city, int building) {
        cities[city].improvements[building] = false;
        if (building == 10) {
            sides[cities[city].owner].capitalX = UNAVAILABLE;
            sides[cities[city].owner].capitalY = UNAVAILABLE;
        }
        return improvementData[building][1] * 10;
    }

    // The direction from a city, into directions, of a site for a new city: land that no city
    // works or stands within 2 tiles of, reached without crossing water. -127 when none is.
    public int searchDirection(int city) {
        int first = randomInt(8);
        for (int d = 0; d < 8; d++) {
            int dir = (first + d) % 8;
            int x = wrapColumn(cities[city].x + directions[dir][0]);
            int y = cities[city].y + directions[dir][1];
            int terrain = terrainAt(x, y);
            boolean free = terrain != 16 && terrain != 3 && getCellValue(x, y) == -128 && canMoveTo(cities[city].x, cities[city].y, x, y);
            for (int c = 0; free && c < 30; c++) {
                if (cities[c].alive && chebyshevDistance(x, y, cities[c].x, cities[c].y) <= 2) {
                    free = false;
                }
            }
            if (free) {
                return dir;
            }
        }
        return -127;
    }

    // A new city's site: the food, shields and trade of the 21 tiles around it.
    public int rateCity(int city) {
        int rating = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                if (Math.abs(dx) + Math.abs(dy) < 4) {
                    int terrain = terrainAt(cities[city].x + dx, cities[city].y + dy);
                    rating += terrainStats[terrain][0] + terrainStats[terrain][1] + terrainStats[terrain][2];
                }
            }
        }
        return Math.min(rating, 127);
    }

    // The advance chosen on screen 26 is the goal; the others are no longer on offer.
    public void applySelection() {
        for (int k = 0; k < 43; k++) {
            advancesOffered[0][k] = k == researchGoals[0];
        }
    }

    // Leaves the game for the main menu once the quit is confirmed.
    public void quitToMenu() {
        selectionKind = SELECT_NONE;
        setScreen(7);
    }
}
