import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static SaveData navigator;
    private static final int CODE_121 = 121;
    private static final int FLAG_HIDDEN_A = 122;
    private static final int CODE_123 = 123;
    private static final int CODE_158 = 158;
    private static final int FRAME_OPTIONS = 234;
    public static final int DEFAULT_SIDE = 1;
    public static final int SLOT_FIVE = 5;
    public static final int stateTitle = 9;
    public static final int CODE_75 = 75;
    public static final int CODE_111 = 111;
    public static final int CODE_225 = 225;
    public static final int CODE_226 = 226;
    public static final int SPRITE_393 = 393;
    public static final int SPRITE_394 = 394;
    public static final int SPRITE_395 = 395;
    public static final int SPRITE_396 = 396;
    public static final int SPRITE_397 = 397;
    public static final int SPRITE_398 = 398;
    public static final int SPRITE_399 = 399;
    public static final int SPRITE_400 = 400;
    public static final int SPRITE_401 = 401;
    public static final int SPRITE_402 = 402;
    public static final int SPRITE_403 = 403;
    public static final int SPRITE_404 = 404;
    public static final int SPRITE_405 = 405;
    public static final int SPRITE_406 = 406;
    public static final int SPRITE_407 = 407;
    public static final int SPRITE_408 = 408;
    public static final int SPRITE_409 = 409;
    public static final int SPRITE_410 = 410;
    public static final int SPRITE_411 = 411;
    public static final int SPRITE_412 = 412;
    public static final int SPRITE_413 = 413;
    public static final int SPRITE_414 = 414;
    public static final int SPRITE_415 = 415;
    public static boolean needsRedraw = true;
    public static boolean canMove = true;
    public static boolean autoSolve = false;
    public static boolean flagSoundOn = false;
    public static boolean allowWalls = false;
    public static byte difficulty = 1;
    public static byte sfxVolume = 1;
    public static byte langFlag = 0;
    public static short screenState = -2;
    public static short nextState = -100;
    public static byte facingDelta = -100;
    static short[] labelWidths = null;
    static short[] altLabelWidths = null;
    public static int frameCounter = 0;
    public static int frameTimer = 0;
    public static boolean dirtyFlag = false;
    public static boolean bufferReady = false;
    private static short currentLevel = 0;
    private static short cursorX = 0;
    private static short cursorY = 0;
    private static byte[] pathBuffer = null;
    private static byte lastSelectedRow = -1;
    private static byte lastSelectedCol = -1;
    private static short scrollX3 = 0;
    private static short scrollY3 = 0;
    private static short selectedIndex2 = 0;
    private static short hoverNode = 100;
    private static int lastHoverIndex = -1;
    private static int prevSelection = -1;
    private static boolean actionTaken = false;
    private static boolean blockInput = false;
    private static boolean inputLocked = false;
    private static boolean hasFlagged = false;
    private static boolean wrapped = false;
    private static boolean shiftHeld = false;
    private static long shiftPressTime = 0L;
    private static short pendingAction2 = 0;
    private static int savedScrollX = 0;
    private static int savedScrollY = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int borderSize = 8;
    private static int cachedColumn;
    private static int cachedRow;
    private static int columnCursor;
    private static int mapTileY;
    private static int mapStartX = 0;
    private static int mapStartY = 0;
    private static int cellCol;
    private static int cellRow = 0;
    private static int stepIndex;
    private static int stepCount = 0;
    public static final int CELL_SIZE = 8;
    public static final int CELL_SIZE_B = 8;
    public static final int CELL_SIZE_C = 16;
    public static final int CELL_SIZE_D = 16;
    public static int cellWidth = 8;
    public static int cellHeight = 8;
    public static int marginX = 8;
    public static int marginY = 176;
    public static short[][] frames = (short[][]) null;
    public static short[][] frameSet = (short[][]) null;
    public static short[][] altFrames = (short[][]) null;
    /**
     * Copies the reference frames holds at class load, which is null, so shadowFrames does not
     * follow later assignments to frames.
     */
    public static short[][] shadowFrames = frames;
    /**
     * Sized once at class load from cellWidth and cellHeight of 8: 239 / 8 + 3 = 32 columns and
     * 303 / 8 + 3 = 40 rows. The two cell fields must stay declared above this line, since
     * otherwise they still read 0 here and class loading fails with a division by zero. Later
     * changes to cellWidth or cellHeight do not resize columnIndex or rowIndex.
     */
    private static int mapCols = 239 / cellWidth + 3;
    private static int mapRows2 = 303 / cellHeight + 3;
    private static int[] columnIndex = new int[mapCols];
    private static int[] rowIndex = new int[mapRows2];
    public static short rowStep = 2;
    public static byte baseValue = 12;
    public static byte currentFrame = 0;
    public static byte[][] baseGrid = new byte[17][17];
    public static byte[][] gridState = new byte[17][17];
    public static short mapColumns = 0;
    public static short mapRows = 0;
    public static byte[][][] levelLayers;
    public static byte[][][] tileLayers = new byte[21][][];
    public static byte[] frameBuffer = new byte[21];
    public static final int PANEL_W = 7;
    public static final int PANEL_H = 7;
    public static final int PANEL_X = 28;
    public static final int PANEL_Y = 30;
    private static short tileSet = 0;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics screenGraphics;
    private static byte[] exitList = new byte[0];
    private static byte[] listData2 = new byte[0];
    private static byte[] keyList = new byte[0];
    private static byte[] boundsData = new byte[0];
    private static byte[] optionData = new byte[0];
    private static int pendingKey = 0;
    public static long lastActionTime = 0L;
    public static boolean flagLoaded = false;
    public static boolean attackPending = false;
    public static boolean pathDone = false;
    public static boolean pathDirty = false;
    public static int maxHealth = 1000;
    public static int bonus = 0;
    public static byte level = 1;
    public static int brightness = 0;
    public static int experience = 100;
    public static byte bonusBase = 0;
    public static byte flagB = 0;
    public static byte flagC = 0;
    public static byte controlScheme = 0;
    public static byte flagD = 0;
    public static final byte MENU_DEFAULT = 5;
    public static final short NO_ITEM = 0;
    public static short mode = 1;
    public static short lastSelection = -1;
    /**
     * Slots holding -1 are empty and are skipped by findNode.
     */
    public static short[] ownedNodes;
    public static short[] nodeOrder;
    public static final byte KIND_NONE = 0;
    static final byte ROLE_NONE = 0;
    static final byte ROLE_ONE = 1;
    static final byte ROLE_TWO = 2;
    static final byte ROLE_THREE = 3;
    static final byte ROLE_FOUR = 4;
    static final byte ROLE_FIVE = 5;
    static final byte ROLE_SIX = 6;
    static final byte ROLE_SEVEN = 7;
    static final byte ROLE_EIGHT = 8;
    static final byte ROLE_NINE = 9;
    static final byte ROLE_TEN = 10;
    static final byte ROLE_ELEVEN = 11;
    static final byte ROLE_TWELVE = 12;
    static final byte ROLE_THIRTEEN = 13;
    static final byte ROLE_FOURTEEN = 14;
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_ONE = 1;
    public static final byte TYPE_TWO = 2;
    public static final byte TYPE_THREE = 3;
    public static final short TYPE_FOUR = 4;
    public static short[] spriteXs;
    public static short[] spriteYs;
    public static final byte NODE_SLOTS = 4;
    /**
     * Four shorts per node, so node n starts at index n * 4.
     */
    public static short[] nodeInfo;
    public static final byte INFO_SLOTS = 4;
    public static byte[] regionData;
    public static final byte FIELD_NONE = 0;
    public static final byte FIELD_ONE = 1;
    public static final byte FIELD_THREE = 3;
    public static final byte FIELD_FOUR = 4;
    public static final byte FIELD_FIVE = 5;
    public static final byte FIELD_SIX = 6;
    public static final byte FIELD_SEVEN = 7;
    public static final byte FIELD_EIGHT = 8;
    public static final byte FIELD_NINE = 9;
    public static final byte FIELD_TEN = 10;
    public static final byte FIELD_SEVENTEEN = 17;
    public static final byte FIELD_TWENTYSEVEN = 27;
    public static final byte FIELD_TWO = 2;
    public static byte recordStride = 6;
    public static byte[] levelData;
    public static final byte ACTION_NONE = 0;
    public static final byte DEFAULT_FLAG = 1;
    public static final byte ACTION_TWO = 2;
    public static final byte ACTION_THREE = 3;
    public static final byte ACTION_FOUR = 4;
    public static final byte ACTION_FIVE = 5;
    public static final byte ACTION_SIX = 6;
    public static final byte MAX_UNIT_TYPES = 7;
    public static final byte ACTION_EIGHT = 8;
    public static final byte ACTION_NINE = 9;
    public static byte[] entryData;
    public static short[] entryIndex;
    public static byte[] itemCounts = new byte[8];
    public static byte[] bitmapFlags = new byte[21];
    public static short[] enemyTypes;
    /**
     * Pairs per unit: the even slot is a record index into levelData, sideBonus and variantBonus,
     * and the odd slot is a count.
     */
    public static short[] nodeCounts;
    public static byte[] unitPositions;
    public static byte[] bonusSlots;
    public static final short PHASE_NONE = 0;
    public static final short PHASE_ONE = 1;
    public static final short PHASE_TWO = 2;
    public static final short PHASE_THREE = 3;
    public static int cursorBlink = 0;
    public static int menuIndex = 2;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    public static final int[] SCREEN_RECT = {0, 0, 240, 320};
    public static final int[] SCREEN_RECT_ALT = {0, 8, 240, 312};
    public static final int[] largeViewport = {0, 0, 256, 320};
    /**
     * Points at the SCREEN_RECT array itself, so writing an element through screenRect changes
     * SCREEN_RECT too.
     */
    public static int[] screenRect = SCREEN_RECT;
    public static byte[] tileRemap = {0, 1, 6, 5, 9, 7, 16, 14, 4, 3, 2, 15, 4, 13, 11, 12, 10, 8, 6, 13, 13, 3, 17, 19, 20,
            20};
    private static byte[] colorIndex = null;
    private static byte[] rowData = null;
    private static byte[] rowFlags = null;
    private static byte[] rowExtra = null;
    protected static Image[] imageCache = new Image[33];
    public static final int VIEW_A = 0;
    public static final int VIEW_B = 1;
    public static byte[] imageIndex;
    public static short[] frameRects;
    public static short[] regionLinks;
    public static short[] regionExtras;
    public static short[] firstUnitIndex;
    public static final byte VALUE_NONE = 0;
    public static final byte VALUE_ONE = 1;
    public static final byte VALUE_TWO = 2;
    public static final int GRID_W = 20;
    public static final int GRID_H = 17;
    public static final int PAD_A = 24;
    public static final int PAD_B = 6;
    public static final int PAD_C = 3;
    public static final int PAD_D = 10;
    public static final int PAD_E = 36;
    public static final int PAD_F = 33;
    public static final int PAD_G = 40;
    public static final int PAD_H = 3;
    private static final int[] alignShifts = {31, 1, 0};
    private static byte[] iconOffsetX;
    private static byte[] iconOffsetY;
    private static byte[] lineGaps;
    private static byte lineHeight;
    private static byte defaultGap;
    private static byte charSpacing;
    private static short[] textOffsets;
    private static String textData;
    /**
     * System face, bold, small size; paint sets it on every frame.
     */
    static Font font = Font.getFont(0, 1, 8);
    public static final byte NO_VALUE_A = -1;
    public static final byte NO_VALUE_B = -2;
    public static final byte SOFT_KEY_A = 120;
    public static final byte SOFT_KEY_B = 118;
    public static byte[] scrollIconIds;
    public static long lastKeyTime = 0L;
    public static boolean firstKeyPress = true;
    public static short startNode = 0;
    public static int scrollX2 = 0;
    public static int scrollY2 = 0;
    public static int cursorIndex = 0;
    public static int pendingIndex = -1;
    public static boolean useAltLabel = false;
    public static final int LIST_GAP = 11;
    public static final int LIST_ROWS = 7;
    public static boolean screenReady = true;
    static int flashTicks = 0;
    static int flashCount = 0;
    static int flashIndex = 0;
    static boolean mapChanged = false;
    static int bonus2 = 0;
    public static int firstUnitIndex2 = 51;
    public static byte[] sideBonus;
    public static byte[] variantBonus;
    static short splashStep = 0;
    static Image logoImage;
    static boolean showLogo = true;
    static int idleTicks = 0;
    public static byte[] listData;
    static boolean introDone = false;
    public static final int SPRITE_341 = 341;
    static int menuRows = 5;
    static int menuCount = 0;
    static int unitCount = 0;
    static short textScroll = 0;
    static int menuSelection = 0;
    static final short[][] iconRanges = {{332, 339}, {340, 350}, {351, 362}, {363, 374}, {380, 393}, {396, 410}, {0, 10},
            {375, 378}};
    /**
     * One slot per entry of iconRanges, 8 in all.
     */
    static Image[] iconImages = new Image[iconRanges.length];
    static final int ICON_COUNT = 12;
    static Image digitsImage;
    public static final int OPTION_0 = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    public static final int OPTION_7 = 7;
    public static final int OPTION_8 = 8;
    public static final int OPTION_9 = 9;
    public static final int OPTION_10 = 10;
    public static final int OPTION_11 = 11;
    public static final int OPTION_12 = 12;
    public static final int OPTION_13 = 13;
    public static final int OPTION_14 = 14;
    public static final int OPTION_15 = 15;
    public static final int OPTION_16 = 16;
    public static final int OPTION_17 = 17;
    public static final int OPTION_18 = 18;
    public static final int OPTION_19 = 19;
    public static final int OPTION_20 = 20;
    public static final int OPTION_21 = 21;
    public static final int OPTION_22 = 22;
    public static final int OPTION_23 = 23;
    public static final int OPTION_24 = 24;
    public static final int OPTION_25 = 25;
    public static final int OPTION_26 = 26;
    public static final int OPTION_27 = 27;
    public static final int OPTION_28 = 28;
    public static final int OPTION_29 = 29;
    public static final int OPTION_30 = 30;
    public static final int OPTION_31 = 31;
    public static final int OPTION_32 = 32;
    public static final int OPTION_33 = 33;
    public static final int OPTION_34 = 34;
    public static final int OPTION_35 = 35;
    public static final int OPTION_36 = 36;
    public static final int OPTION_37 = 37;
    public static final int OPTION_38 = 38;
    public static final int OPTION_39 = 39;
    public static final int OPTION_40 = 40;
    public static final int OPTION_41 = 41;
    public static final int OPTION_42 = 42;
    public static final int OPTION_43 = 43;
    public static final int OPTION_44 = 44;
    public static final int OPTION_45 = 45;
    public static final int OPTION_46 = 46;
    public static final int OPTION_47 = 47;
    public static final int OPTION_48 = 48;
    public static final int OPTION_49 = 49;
    public static final int OPTION_50 = 50;
    public static final int OPTION_51 = 51;
    public static final int OPTION_52 = 52;
    public static final int OPTION_53 = 53;
    public static final int OPTION_54 = 54;
    public static final int OPTION_55 = 55;
    public static short[][] tileSpawns = {{18, 0, 0, 18, 3, 1, 50, 0, 2, 50, 3, 3, 18, 9, 4, 18, 6, 5, 50, 9, 6, 50, 6, 7},
            {38, 12, 0, 38, 12, 0, 49, 14, 0, 20, 15, 0, 65, 15, 0},
            {18, 19, 0, 34, 19, 0, 49, 38, 0, 20, 24, 0, 35, 24, 0},
            {18, 26, 0, 34, 26, 0, 33, 28, 0, 20, 26, 0, 19, 30, 0},
            {18, 31, 0, 34, 31, 0, 17, 33, 0, 20, 34, 0, 35, 34, 0},
            {18, 41, 0, 34, 41, 0, 33, 43, 0, 20, 45, 0, 51, 45, 0},
            {18, 48, 0, 34, 48, 0, 49, 50, 0, 20, 53, 0, 51, 53, 0},
            {18, 56, 0, 34, 56, 0, 65, 58, 0, 20, 62, 0, 35, 62, 0},
            {18, 64, 0, 34, 64, 0, 49, 66, 0, 20, 70, 0, 35, 70, 0},
            {18, 72, 0, 34, 72, 0, 33, 74, 0, 20, 76, 0, 35, 76, 0},
            {18, 78, 0, 34, 78, 0, 49, 80, 0, 20, 83, 0, 51, 83, 0},
            {18, 86, 0, 34, 86, 0, 65, 88, 0, 20, 92, 0, 99, 92, 0}, {50, 98, 0}, {18, 101, 0, 35, 101, 0},
            {18, 103, 0, 51, 103, 0}, {18, 106, 0, 83, 106, 0}, {18, 111, 0, 67, 111, 0}, {18, 115, 0, 51, 115, 0},
            {18, 118, 0, 51, 118, 0}, {18, 121, 0, 51, 121, 0}, {18, 124, 0, 51, 124, 0}, {18, 127, 0, 51, 127, 0},
            {18, 130, 0, 51, 130, 0}, {18, 133, 0, 51, 133, 0}, {18, 138, 0, 69, 138, 0}, {18, 142, 0, 69, 142, 0},
            {18, 146, 0, 69, 146, 0}, {18, 150, 0, 53, 150, 0}, {18, 153, 0, 69, 153, 0}, {18, 157, 0, 69, 157, 0},
            {18, 161, 0, 69, 161, 0}, {18, 165, 0, 69, 165, 0}, {18, 169, 0, 69, 169, 0}, {18, 173, 0, 69, 173, 0},
            {18, 177, 0, 53, 177, 0}, {18, 180, 0, 53, 180, 0}, {18, 183, 0, 69, 183, 0}, {18, 187, 0, 21, 187, 0},
            {18, 188, 0, 85, 188, 0}, {18, 193, 0, 21, 193, 0}, {18, 194, 0, 21, 194, 0}, {18, 195, 0, 21, 195, 0},
            {18, 196, 0, 21, 196, 0}, {18, 197, 0, 21, 197, 0}, {18, 198, 0, 21, 198, 0}, {18, 199, 0}, {18, 200, 0},
            {69, 205, 0}, {131, 209, 0}, {99, 217, 0}, {54, 223, 0}, {323, 226, 0}, {18, 203, 0}, {18, 204, 0},
            {18, 202, 0}, {18, 201, 0}};
    public static short[] animState = new short[100];
    public static String playerLabel = "wxl";
    public static final int MAX_LABEL = 40;
    public static int prevMenuX = 0;
    public static int prevMenuY = 0;
    public static int menuX = 0;
    public static int menuY = 0;
    public static final int LABEL_SLOTS = 6;
    public static int blinkTicks = 0;
    static boolean animating = false;
    static boolean debugOverlay = false;
    static int turnEnded = 0;
    static int animIndex = 0;
    static int animLimit = 1;
    public static final int COLOR_A = 2306668;
    public static final int COLOR_B = 6516156;
    static int frameLag = 0;
    public static boolean dirty = false;
    public static int skipNode = -1;
    public static int lastAttacker = -1;
    public static int combatFlag = 0;
    public static int holdNode = -1;
    static short pendingNode = -1;
    static short[] pathXs = null;
    static short[] pathYs = null;
    static short pathStart = 0;
    static short pathEnd = 0;
    static int pathTimer = 0;
    static boolean pathActive = false;
    static boolean pathFinished = false;
    public static int pendingTarget = 0;
    public static int hoverIndex = -1;
    static final int MASK_EIGHT = 8;
    static final int MASK_FOUR = 4;
    static final int MASK_TWO = 2;
    static int stepX = 0;
    static int stepY = 0;
    static int hitCount = 0;
    static boolean selectionLocked = false;
    static int pathCost = 0;
    static int pathLength = 0;
    static byte[] selectedStats;
    static byte[] selectedStatsAlt;
    static short selectedCount;
    static short lastPage;
    static byte selectedPage = 0;
    static byte selectedIndex = 0;
    static byte blinkState = 0;
    static byte cursorStep = 0;
    static short hpDisplay = 0;
    static short scoreDisplay = 0;
    static byte mapDirty = 0;
    static byte moveDir = 0;
    static byte fireTicks = 0;
    static byte fireCount = 0;
    static byte attackCount = 0;
    static byte variantKind = 0;
    static short pickedIndex;
    static short iconX;
    static short iconY;
    static short statDisplay;
    static short bossKind;
    private static String altLabel;
    private static short altLabelOffset;
    public static final int ROW_HEIGHT = 24;
    public static boolean dirty2 = true;
    public static final String KEY_S = "S";
    public static final String KEY_G = "G";
    public static boolean wasShown = false;
    public static final int MIN_OFFSET = -6;
    public static final int KEY_NONE = -7;
    public static final byte KEY_UP = -3;
    public static final byte KEY_DOWN = -4;
    public static final byte KEY_LEFT = -1;
    public static final byte KEY_RIGHT = -2;
    public static final byte KEY_FIRE = -5;
    public static final byte KEY_A_SOFT = -6;
    public static final byte KEY_B_SOFT = -7;
    public static final byte KEY_C_SOFT = -5;
    public static final byte KEY_ZERO = 0;
    public static final byte KEY_ONE = 1;
    private static final byte[] codeTable = {-3, 2, -4, 5, -1, 1, -2, 6, -6, -6, -7, -7, -5, 8, 52, 2, 54, 5, 50, 1, 56, 6, 53,
            8};
    public static final byte NO_CODE_A = -1;
    public static final byte NO_CODE_B = -2;
    private static int pendingMode = 0;
    static int loadProgress = -1;
    public static long sessionTime = 0L;
    public static SoundPlayer[] musicTracks = null;
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte MODE_5 = 5;
    public static final byte MODE_6 = 6;
    public static final byte MODE_7 = 7;

    /**
     * keyPressed and paint dereference navigator, so it is created here before any input or paint
     * can use it.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        navigator = new SaveData(this);
    }

    public static final short entryId(int i10) {
        return entryIndex[i10 * 2];
    }

    public static final short entryValue(int i10) {
        // Even slots hold the id, odd slots the value; entry 0 reads one higher while dirty is
        // set.
        return (short) (entryIndex[i10 * 2 + 1] + (i10 == 0 && dirty ? 1 : 0));
    }

    // The high byte of a node's first record word, scaled by the base value.
    public static final int nodeSize(short nodeId) {
        // Multiplies before dividing, so the result truncates only once: a high byte of 20 with
        // baseValue 12 gives 20 * 17 / 5 = 68. The shift keeps the sign, so a negative first word
        // gives a negative size.
        return (nodeInfo[nodeId * 4] >> 8) * (5 + baseValue) / 5;
    }

    /**
     * Scans ownedNodes in order and returns the first node whose level and group both match,
     * skipping slots that hold -1. Returns -100 when nothing matches, so callers must test for
     * -100 before using the result as an index. ownedNodes must be set before any call.
     */
    public static final short findNode(short s1, short s2) {
        for (short s3 = 0; s3 <= ownedNodes.length - 1; s3++) {
            if (ownedNodes[s3] != -1 && s1 == nodeLevel(ownedNodes[s3]) && s2 == nodeGroup(ownedNodes[s3])) {
                return ownedNodes[s3];
            }
        }
        return -100;
    }

    public static final byte nodeLevel(short nodeId) {
        // Bits 0 to 4 of the node's second word, so 0 to 31. A word of 0x00A3 gives level 3 and
        // group 5.
        return (byte) (nodeInfo[nodeId * 4 + 1] & 0x1f);
    }

    public static final byte nodeGroup(short nodeId) {
        // Bits 5 to 9 of the same word; masking after the shift keeps the result in 0 to 31 even
        // when the short is negative.
        return (byte) (nodeInfo[nodeId * 4 + 1] >> 5 & 0x1f);
    }

    public static final short nodeCost(short nodeId) {
        // Low 5 bits of the third word. Node 0 costs 3 more whenever findIndex(18, 1) returns
        // anything other than -1.
        return (short) ((nodeInfo[nodeId * 4 + 2] & 0x1f) + (nodeId == 0 && findIndex(18, 1) != -1 ? 3 : 0));
    }

    public static final boolean isBlocked(int i10) {
        // levelData holds one record of recordStride bytes per index, 6 as initialised; this reads
        // bit 0 of byte 3.
        return (levelData[i10 * recordStride + 3] & 1) > 0;
    }

    public static final boolean isHidden(int i10) {
        // Bit 0 of byte 4 of the record.
        return (levelData[i10 * recordStride + 4] & 1) > 0;
    }

    public static final byte sideOf(int i10) {
        // Bits 1 to 3 of byte 3 plus the record's sideBonus. A byte 3 of 0x0B gives side 5 and
        // also marks the record blocked. sideBonus needs an entry for every record index passed
        // in.
        return (byte) ((levelData[i10 * recordStride + 3] >> 1 & 7) + sideBonus[i10]);
    }

    public static final byte cellVariant(int i10) {
        // Bits 4 to 6 of byte 5 plus the record's variantBonus; the sum is cast to byte without a
        // range check.
        return (byte) ((levelData[i10 * recordStride + 5] >> 4 & 7) + variantBonus[i10]);
    }

    public final void keyPressed(int keyCode) {
        // An open dialog takes the soft keys and fire before the game does.
        if (navigator.openState != 0) {
            // Any key other than -5, -6 and -7 is dropped here and never reaches the game while
            // the dialog is open.
            if (keyCode != -6 && keyCode != -5) {
                if (keyCode == -7) {
                    navigator.onSoftKey(false);
                }
            } else {
                navigator.onSoftKey(true);
            }
            return;
        }
        // State -1 ignores all input.
        if (screenState == -1) {
            return;
        }
        // In state 0 with flagSoundOn, the first key of any kind calls setStateTitle(0) with
        // rowStep 2. The flag is then cleared so this happens only once, and that key is not
        // otherwise handled.
        if (screenState == 0 && flagSoundOn) {
            rowStep = 2;
            nextState = 0;
            setStateTitle(nextState);
            flagSoundOn = false;
            return;
        }
        // Keys reach the game only while input is not blocked and either the state is neither 0
        // nor 6 or currentLevel is 0. In states 0 and 6 on any other level every key is ignored.
        if ((screenState != 6 && screenState != 0 || currentLevel == 0) && !blockInput) {
            // Soft keys run their handler here and then still enter the switch below. There they
            // fall to the per-state branch and match none of its codes.
            if (keyCode == -6) {
                updateOnTick();
            } else if (keyCode == -7) {
                handleTransition();
            }
            switch (keyCode) {
                case -5:
                case 53:
                    handleAction(false);
                    break;
                // Game-action directions and the digits 2, 4, 6 and 8 are only stored in
                // pendingKey here, and keyReleased clears it again.
                case -4:
                case -3:
                case -2:
                case -1:
                case 50:
                case 52:
                case 54:
                case 56:
                    if (screenState == 0 || screenState == 6) {
                        lastKeyTime = System.currentTimeMillis();
                        firstKeyPress = true;
                    }
                    pendingKey = keyCode;
                    break;
                default:
                    switch (screenState) {
                        case 0:
                            // Once flagLoaded or pathDone is set, state 0 ignores '*', '0' and
                            // '#'.
                            if (!flagLoaded && !pathDone) {
                                if (keyCode == 42) {
                                    turnEnded = 1;
                                }
                                if (keyCode == 48) {
                                    // Converts the cursor to a map cell. cursorCol 3 with scrollX
                                    // 40 and cellWidth 8 gives column 8.
                                    short node = findNode((short) (cursorCol + scrollX / cellWidth),
                                            (short) (cursorRow + scrollY / cellHeight));
                                    // -100 means no node was found, and node 0 never gets a
                                    // message.
                                    if (node != -100 && node != 0) {
                                        int size = nodeSize(node);
                                        if (size > 0) {
                                            // Sizes under 30 show message 408, under 50 show 409,
                                            // and larger ones 410. Zero or negative sizes show
                                            // nothing.
                                            showMessage(size < 30 ? 408 : size < 50 ? 409 : 410, (short) 0, (byte) 2);
                                        }
                                    }
                                }
                                // '#' works only on level 0 once pathBuffer exists. Setting both
                                // flags stops any further state-0 keys, so it fires once.
                                if (keyCode == 35 && currentLevel == 0 && !flagLoaded && pathBuffer != null) {
                                    flagLoaded = true;
                                    pathDone = true;
                                }
                            }
                            return;
                        case 6:
                            if (keyCode == 48) {
                                // The modulo 110 is applied before the test, and 100 then means no
                                // unit under the cursor.
                                pickedIndex = (short) (findUnitAt(currentLevel, cursorCol, cursorRow) % 110);
                                if (pickedIndex == 100) {
                                    return;
                                }
                                byte stackSize = levelData[nodeCounts[pickedIndex * 2] * recordStride + 2];
                                if (pickedIndex != 100) {
                                    // Rounds the count up to whole stacks of the record's byte-2
                                    // size. A count of 7 with stack size 3 gives (7 + 3 - 1) / 3 =
                                    // 3.
                                    startAction(nodeCounts[pickedIndex * 2],
                                            (short) ((nodeCounts[pickedIndex * 2 + 1] + stackSize - 1) / stackSize),
                                            sideBonus[nodeCounts[pickedIndex * 2]],
                                            variantBonus[nodeCounts[pickedIndex * 2]]);
                                    // Keeps the state being left, 6, before requesting state 16.
                                    bossKind = screenState;
                                    nextState = 16;
                                }
                                return;
                            }
                            // '*' starts a hold timed from shiftPressTime, and its release in
                            // keyReleased ends it.
                            if (keyCode == 42) {
                                shiftHeld = true;
                                shiftPressTime = System.currentTimeMillis();
                            }
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
    }

    protected void keyReleased(int keyCode) {
        // Any release clears pendingKey, even the release of a key other than the one stored.
        pendingKey = 0;
        if (keyCode == 42) {
            shiftHeld = false;
            shiftPressTime = 0L;
        }
    }

    /**
     * Fixed order: tick, the optional clear, render, then the dialog on top. Exceptions from tick
     * and from rendering are caught and logged separately, so a failing tick still lets the frame
     * and the dialog draw.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(font);
        screenGraphics = graphics;
        try {
            tick();
        } catch (Exception err) {
            System.out.println("U");
            err.printStackTrace();
        }
        // After wasShown the whole 240x320 screen is painted black once before rendering.
        if (wasShown) {
            wasShown = false;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        try {
            renderScreen();
        } catch (Exception err) {
            System.out.println(new StringBuffer().append("R ").append(err.toString()).toString());
            err.printStackTrace();
        }
        navigator.draw(graphics);
    }

    /**
     * index must lie in 0 to 32. System.gc is requested only when an image was actually dropped.
     */
    public static final void releaseImage(int index) {
        if (imageCache[index] != null) {
            imageCache[index] = null;
            System.gc();
        }
    }
}
