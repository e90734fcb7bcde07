import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private static final int CODE_A = 123;
  private static final int codeF = 157;
  private static final int CODE_C = 158;
  private static final int FRAME_RESULT = 227;
  public static final int TILE_TOWN = 92;
  public static final int CODE_ELSE = 110;
  public static final int CODE_CHAR = 111;
  public static final int CODE_INT = 225;
  public static final int CODE_FOR = 226;
  public static final int frameLimit = 355;
  public static boolean needsRedraw = true;
  public static boolean autoSolve = false;
  public static byte langFlag = 0;
  /**
   * -100 means no pending change. -2 matches no screen case.
   */
  public static short screenState = -2;
  public static short nextState = -100;
  public static byte facingDelta = -100;
  static short[] labelWidths = null;
  static short[] altLabelWidths = null;
  public static int frameCounter = 0;
  public static int pendingCount = 0;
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
  private static boolean actionTaken = false;
  private static boolean skipFlag = false;
  private static boolean wrapped = false;
  private static short pendingAction2 = 0;
  private static int savedScrollX = 0;
  private static int savedScrollY = 0;
  public static int scrollX = 0;
  public static int scrollY = 0;
  private static int mapStartX = 0;
  private static int mapStartY = 0;
  private static int cellCol = 0;
  private static int cellRow = 0;
  private static int stepIndex = 0;
  private static int stepCount = 0;
  public static int cellWidth = 8;
  public static int cellHeight = 8;
  public static int marginX = 8;
  public static int marginY = 176;
  public static short[][] frames = (short[][])null;
  public static short[][] frameSet = (short[][])null;
  public static short[][] altFrames = (short[][])null;
  /**
   * Static members are reached through the type, so the null cast never throws. frames is still
   * null here, so shadowFrames starts null.
   */
  public static short[][] shadowFrames = ((GameCanvas)null).frames;
  /**
   * Initializers run in text order, so cellWidth is already 8: 239 / 8 + 3 = 32. The rows work out
   * to 303 / 8 + 3 = 40.
   */
  private static int mapCols = 239 / ((GameCanvas)null).cellWidth + 3;
  private static int mapRows2 = 303 / ((GameCanvas)null).cellHeight + 3;
  public static byte baseValue = 12;
  public static byte currentFrame = 0;
  public static byte[][] baseGrid = new byte[17][17];
  public static byte[][] gridState = new byte[17][17];
  public static short mapColumns = 0;
  public static short mapRows = 0;
  public static byte[][][] levelLayers;
  /**
   * Slots are indexed by baseValue, as are frameBuffer and bitmapFlags, which limits map ids to
   * 0..20.
   */
  public static byte[][][] gridCache = new byte[21][][];
  public static byte[] frameBuffer = new byte[21];
  private static short tileSet = 0;
  private static byte[] exitList = new byte[0];
  private static byte[] listData2 = new byte[0];
  private static byte[] keyList = new byte[0];
  private static byte[] boundsData = new byte[0];
  private static byte[] optionData = new byte[0];
  public static long lastActionTime = 0L;
  public static boolean flagLoaded = false;
  public static boolean pathDone = false;
  public static boolean pathDirty = false;
  public static int maxHealth = 1000;
  public static int bonus = 0;
  public static int brightness = 0;
  public static byte flagB = 0;
  public static short mode = 1;
  public static short lastSelection = -1;
  public static short[] spriteXs;
  public static short[] spriteYs;
  public static short[] nodeInfo;
  public static final byte MAX_UNIT_TYPES = 7;
  public static byte[] entryData;
  public static short[] entryIndex;
  public static byte[] itemCounts = new byte[8];
  public static byte[] bitmapFlags = new byte[21];
  public static byte[] unitPositions;
  public static int cursorBlink = 0;
  public static int menuIndex = 2;
  public static int cursorCol = 0;
  public static int cursorRow = 0;
  /**
   * screenRect aliases this array, which is why applyState assigns a new array instead of writing
   * into it.
   */
  public static final int[] SCREEN_RECT = {
    0, 0, 240, 320 };
  public static int[] screenRect = ((GameCanvas)null).SCREEN_RECT;
  /**
   * Indexed by screen state. Each value minus 1 selects a levelLayers slot, and also a sheet and
   * variant by division and remainder by 7.
   */
  public static byte[] layerIndex = {
    0, 1, 6, 5, 9, 7, 16, 14, 4, 3, 2, 15, 4, 13, 11, 12, 
    10, 8, 6, 13, 13, 3, 17, 19, 20, 20 };
  private static byte[] colorIndex = null;
  private static byte[] rowData = null;
  private static byte[] rowFlags = null;
  private static byte[] rowExtra = null;
  private static short[] textOffsets;
  private static String textData;
  public static short startNode = 0;
  public static int scrollX2 = 0;
  public static int scrollY2 = 0;
  public static int cursorIndex = 0;
  public static int requestedId = -1;
  public static boolean useAltLabel = false;
  static int bonus2 = 0;
  public static int firstUnitIndex = 51;
  static int savedBlink = 0;
  static int savedMenuIndex = 0;
  static short textScroll = 0;
  static int menuSelection = 0;
  static Image[] iconImages = new Image[((GameCanvas)null).iconRanges.length];
  public static short[] animState = new short[100];
  public static boolean dirty = false;
  public static int skipNode = -1;
  public static int lastAttacker = -1;
  public static int combatFlag = 0;
  public static int holdNode = -1;
  static short textId = -1;
  static short[] nodeIds = null;
  static short[] nodeArgs = null;
  static short hitCount = 0;
  static short hitTotal = 0;
  static int hitDelay = 0;
  static boolean modeFlagA = false;
  static boolean modeFlagB = false;
  public static int pauseCount = 0;
  public static int textRowId = -1;
  static int listOffset = 0;
  static int listIndex = 0;
  static byte[] selectedStats;
  static byte[] selectedStatsAlt;
  static short selectedCount;
  static short tileIndex2;
  static byte blinkState = 0;
  static byte cursorStep = 0;
  static short clickCount = 0;
  static short bossKind;
  private static String altLabel;
  private static short textId2;
  public static boolean dirty2 = true;

private static void runScript() {
    // opcode 13 chains several commands, run one per call
    if (scrollY2 != 0) {
        lastSelection = toUnsigned(spriteXs[scrollX2 + 2 + cursorIndex]);
        cursorIndex++;
        if (cursorIndex >= scrollY2) {
            scrollY2 = 0;
            scrollX2 = 0;
            cursorIndex = 0;
        }
    }

    if (lastSelection == -1) {
        return;
    }

    nextState = 0;
    flagLoaded = false;

    short fo = spriteYs[toUnsigned(lastSelection)];

    // This is cleared before dispatch so that a case can set it again to queue a follow-up
    // command. That command runs on the next call, not in this one.
    lastSelection = -1;

    if (fo != -1 && spriteXs[fo] == 13) {
        scrollX2 = fo;

        scrollY2 = spriteXs[fo + 1];

        // Entry 0 of the chain runs right away, so the counter starts at 1.
        fo = spriteYs[toUnsigned(spriteXs[scrollX2 + 2])];

        cursorIndex = 1;
    }

    switch (spriteXs[fo]) {

        case 11:
            itemCounts[spriteXs[fo + 1]] = 2;

            // Integer maths, with the multiplication done first. Index 3 gives 40 * 5 / 2 = 100.
            brightness += 40 * (2 + spriteXs[fo + 1]) / 2;
            break;

        case 10:
            itemCounts[spriteXs[fo + 1]] = 1;
            break;

        case 4:
            if (spriteXs[fo + 1] > 0) {
                short v = toUnsigned(spriteXs[fo + 1]);
                
                // Positive arguments above 50 raise maxHealth by ten times their value. Smaller
                // ones add to bonus.
                if (v > 50)
                    maxHealth = maxHealth + v * 10;
                else {
                    bonus += v;
                }

                refreshObject(mode);
            } else {

                // Negative arguments pick a scripted exchange. Most remove a required entry, mark
                // itemCounts with 2 and queue a success text id, or queue a failure text id when
                // the entry is absent.
                switch (-spriteXs[fo + 1]) {
                    case 7:
                        if (findIndex(11, 1) == -1) {

                            lastSelection = 287;
                            break;
                        }

                        removeEntry(11, 1);

                        itemCounts[6] = 2;

                        brightness += 50;

                        setLayerFlags(34, (short) 213);

                        lastSelection = 213;
                        break;

                    case 5:
                        if (findIndex(19, 1) == -1) {

                            lastSelection = 285;
                            break;
                        }

                        removeEntry(19, 1);

                        itemCounts[4] = 2;

                        brightness += 50;

                        tryPlaceUnits((short) 0, (short) 20, 1);

                        refreshObject(30);

                        lastSelection = 286;
                        break;

                    case 3:
                        if (itemCounts[2] == 2) {

                            lastSelection = 284;
                            break;
                        }

                        if (findIndex(16, 1) == -1) {

                            lastSelection = 282;
                            break;
                        }

                        removeEntry(16, 1);

                        itemCounts[2] = 2;

                        brightness += 50;

                        tryPlaceUnits((short) 0, (short) 14, 2);

                        lastSelection = 283;
                        break;

                    case 6:
                        if (findIndex(26, 1) == -1) {

                            lastSelection = 278;
                            break;
                        }

                        removeEntry(26, 1);

                        itemCounts[5] = 2;

                        brightness += 50;

                        tryPlaceUnits((short) 0, (short) 23, 2);

                        refreshObject(32);

                        lastSelection = 277;
                        break;

                    case 11:
                        if (findIndex(20, 1) == -1) {

                            lastSelection = 293;
                            break;
                        }

                        removeEntry(20, 1);

                        setLayerFlags(25, (short) 300);

                        setLayerFlags(23, (short) 187);

                        lastSelection = 294;
                        break;

                    case 8:
                        if (findIndex(31, 1) == -1 || entryData[findIndex(31, 1) + 1] < 5) {

                            lastSelection = 259;
                        } else {

                            removeEntry(29, 1);

                            removeEntry(31, 1);

                            lastSelection = 260;
                        }

                        break;

                    case 9:
                        if (findIndex(31, 1) == -1 || entryData[findIndex(31, 1) + 1] < 5) {

                            lastSelection = 263;
                        } else {

                            removeEntry(29, 1);

                            removeEntry(31, 1);

                            brightness += 50;

                            lastSelection = 264;
                        }

                        break;

                    case 12:
                        if (findIndex(30, 1) == -1) {
                            tryPlaceUnits((short) 0, (short) 28, 1);

                            if (findIndex(30, 1) != -1) {
                                for (int i = 0; i < lookupCount(0); i++) {
                                    if (entryData[i * 2] == 6) {
                                        entryData[i * 2] = 10;
                                    }
                                }
                            }
                            lastSelection = 267;
                            break;
                        }

                        lastSelection = 268;
                        break;

                    case 4:

                        if (itemCounts[3] != 2) {

                            requestScreen(157, (short) 0, (byte) 2);

                            tryPlaceUnits((short) 0, (short) 15, 1);

                            itemCounts[3] = 2;

                            brightness += 50;

                            refreshObject(23);

                            if (itemCounts[4] == 1) {

                                refreshObject(31);

                                lastSelection = 185;
                            }
                        }

                        break;

                    case 10:
                        for (int i = 0; i < lookupCount(0); i++) {
                            byte p = entryData[entryStart(0) + i * 2 + 1];

                            // Each value drops to two thirds, rounded down, but never below 1. For
                            // example, 9 becomes 6, 2 becomes 1 and 1 stays 1.
                            entryData[entryStart(0) + i * 2 + 1] = (byte) ((p == 1) ? 1 : p * 2 / 3);
                        }

                        break;

                    case 1:
                        if (itemCounts[0] == 2) {

                            lastSelection = 281;
                            break;
                        }

                        if (findIndex(12, 1) == -1) {

                            lastSelection = 279;
                            break;
                        }

                        removeEntry(12, 1);

                        tryPlaceUnits((short) 0, (short) 9, 1);

                        itemCounts[0] = 2;

                        brightness += 40;

                        lastSelection = 280;
                        break;
                }
            }
            break;

        case 8: {
            int y8 = spriteXs[fo + 1] >> 2;
            int z8 = spriteXs[fo + 1] & 3;

            // The argument packs a unit id in the high bits and a count in the low 2 bits. A
            // negative byte shifts to a negative id, and adding 0x40 folds it back into 0..63. For
            // example, -3 gives id 63 and count 1.
            if (!tryPlaceUnits((short) 0, (short) (y8 + ((y8 < 0) ? 0x40 : 0x0)), z8)
                    && mode >= firstUnitIndex) {

                if (currentLevel != 0)
                    selectNext();

                requestScreen(313, (short) 0, (byte) 2);
            } else {

                refreshObject(mode);

                if (z8 == 1)
                    requestScreen(322, (short) 0, (byte) 2);
            }

            if (findIndex(30, 1) != -1) {
                for (int i = 0; i < lookupCount(0); i++) {
                    if (entryData[i * 2] == 6) {
                        entryData[i * 2] = 10;
                    }
                }
            }

            break;
        }

        case 7:
            selectedCount = (short) (spriteXs[fo + 1] & 0x3);
            tileIndex2 = (short) (spriteXs[fo + 1] >> 2);

            // entryIndex holds [start, count] pairs, and each entry takes two bytes. So count * 2
            // bytes are copied from start.
            selectedStats = new byte[entryIndex[(0 + selectedCount) * 2 + 1] * 2];

            System.arraycopy(entryData, entryIndex[(0 + selectedCount) * 2], selectedStats, 0, selectedStats.length);

            tileIndex2 = (short) (tileIndex2 + ((tileIndex2 < 0) ? 0x40 : 0x0));

            selectedStatsAlt = new byte[entryIndex[tileIndex2 * 2 + 1] * 2];

            System.arraycopy(entryData, entryIndex[tileIndex2 * 2] + ((entryIndex[tileIndex2 * 2] < 0) ? 256 : 0), selectedStatsAlt, 0,
                    selectedStatsAlt.length);

            nextState = 3;
            break;

        case 14:
            removeEntry(spriteXs[fo + 1], 1);
            break;

        case 2:
            actionTaken = false;
            skipFlag = false;
            wrapped = true;
            dirty = false;
            skipNode = -1;
            lastAttacker = -1;

            startNode = currentLevel;

            initLevel((currentLevel != 0 && screenState != 14) ? 1 : 0, nodeInfo[mode * 4] >> 1 & 0xF, (nodeInfo[mode * 4] >> 5 & 0x7) + toPixels(flagB + countKeys() + 1), (nodeInfo[mode * 4] >> 8) + toPixels(baseValue * 2) - toPixels(5));

            sortByLookup();

            if (currentLevel != 0 && screenState != 14) {

                currentLevel = mode;

                selectedIndex2 = lookupCount(0);
            } else {

                currentLevel = 0;

                selectedIndex2 = 0;
            }

            cursorCol = 0;
            cursorRow = 0;

            SoundPlayer.playEffect(5);

            nextState = 6;
            break;

        case 3:
            if (spriteXs[fo + 2] == -1) {

                nodeInfo[mode * 4 + 2] = (short) (nodeInfo[mode * 4 + 2] & 0x1F | spriteXs[fo + 1] << 5);

                break;
            }

            nodeInfo[spriteXs[fo + 2] * 4 + 2] = (short) (nodeInfo[spriteXs[fo + 2] * 4 + 2] & 0x1F | spriteXs[fo + 1] << 5);
            break;

        case 9:
            refreshObject((spriteXs[fo + 1] == -1) ? mode : spriteXs[fo + 1]);

            break;

        case 5: {
            short index = spriteXs[fo + 1];
            short type = spriteXs[fo + 2];
            short x8 = spriteXs[fo + 3];
            short y8 = spriteXs[fo + 4];

            // Packs x into bits 0-4, y into bits 5-9 and type into bits 10 and up. x and y must
            // stay within 0..31 or they spill into the next field.
            nodeInfo[index * 4 + 1] = (short) (x8 | y8 << 5 | type << 10);

            // Node 0 moves the cursor in pixels and queues a switch to map `type` through
            // facingDelta. applyState carries out that switch.
            if (index == 0) {
                cursorX = (short) (x8 * cellWidth);
                cursorY = (short) (y8 * cellHeight);

                pathDone = true;

                facingDelta = (byte) spriteXs[fo + 2];

                break;
            }

            // An object whose type differs from the current map no longer belongs to it, so the
            // unit list is rebuilt.
            if (type != baseValue) {
                collectPlayerUnits();

                if (currentLevel != 0)
                    selectNext();
            }

            break;
        }

        case 6:
            textId = spriteXs[fo + 2];
            textRowId = spriteXs[fo + 1];

            if (textRowId == -1)
                textRowId = (baseValue < 2) ? 264 : 265;

            short count = spriteXs[fo + 3];

            nodeIds = new short[count];

            nodeArgs = new short[count];

            for (int i = 0; i < count; i++) {
                if (spriteXs[fo + 4 + i * 2] != -1) {
                    nodeIds[i] = toUnsigned(spriteXs[fo + 4 + i * 2]);

                } else {
                    nodeIds[i] = -1;
                }

                nodeArgs[i] = toUnsigned(spriteXs[fo + 4 + i * 2 + 1]);
            }

            if (textId != -1) {
                labelWidths = wrapTextById(textId, 216);
            } else {
                labelWidths = null;
            }

            // nodeIds[0] is read unchecked, so a command 6 needs a count of at least 1. Ids of -1
            // stay -1 and are not mapped to 255.
            if (nodeIds[0] != -1) {
                altLabelWidths = wrapTextById(nodeIds[0], 216);
            } else {
                altLabelWidths = null;
            }

            pauseCount = 0;

            nextState = 14;
            break;

        case 12:
            requestScreen(toUnsigned(spriteXs[fo + 1]), (short) 0, (byte) 2);
            break;
    }
}

/**
 * Turns a signed byte value back into 0..255: -1 becomes 255 and -56 becomes 200. Values 0..127
 * are unchanged.
 */
public static final short toUnsigned(int v) {
    return (short) (v + ((v >= 0) ? 0 : 256));
}

public static final void requestScreen(int id, short byteId, byte sound) {
    if (id != -1) {
        requestedId = id;
        useAltLabel = false;
        nextState = 7;
        bossKind = (short) byteId;
        if (sound != -1) {
            SoundPlayer.playEffect(sound);
        }
    }
}

public static final void requestText(String text, short boss, byte sound) {
    labelWidths = wrapLines(text, 0, 160);
    useAltLabel = true;
    nextState = 7;
    bossKind = (short) boss;
    if (sound != -1) {
        SoundPlayer.playEffect(sound);
    }
}

public static final void setLayerFlags(int index, short flags) {
    // Keeps the low 5 bits and puts flags in bits 5-15. For example, 213 << 5 = 6816 still fits in
    // a short.
    nodeInfo[index * 4 + 2] = (short) (nodeInfo[index * 4 + 2] & 0x1F | flags << 5);
}

public static final void refreshObject(int index) {
    int p = (nodeInfo[index * 4 + 1] >> 10);
    // The type field is bits 10-15. For index below 44 it is always set to 31. Otherwise a
    // positive type is stored as its negative, and zero or a negative type becomes 31. For
    // example, 5 becomes -5, and a second call makes it 31.
    nodeInfo[index * 4 + 1] = (short) (nodeInfo[index * 4 + 1] & 0x3FF | ((index < 44) ? 31 : ((p > 0) ? (-p) : 31)) << 10);
    collectPlayerUnits();
    if (currentLevel != 0)
        selectNext();
}

private static void applyState() {
    // A pending map change is applied here. Crossing the baseValue 2 boundary switches tile
    // families, so the panel slots reset. screenState -1 makes the next transition run markTargets
    // and reload the title.
    if (facingDelta != -100) {
        if ((baseValue < 2 && facingDelta >= 2) || (baseValue >= 2 && facingDelta < 2)) {
            setPanelSlots(0);
        }

        baseValue = facingDelta;
        screenState = -1;
        nextState = -100;
        facingDelta = -100;

        for (int i = 0; i < iconImages.length; i++)
            iconImages[i] = null;
    }

    if (nextState == -100) {
        return;
    }

    for (int i = 0; i < iconImages.length; i++) {
        iconImages[i] = null;
    }

    // For these text and overlay states the switch takes two calls. The first call only asks for a
    // redraw and returns with nextState still pending, so one more frame is drawn before the
    // screen changes. The second call clears autoSolve and carries out the switch.
    if (!autoSolve && (nextState == 15 || nextState == 20 || nextState == 19 || nextState == 13 || nextState == 7 || nextState == 11 || nextState == 22)) {
        needsRedraw = true;

        autoSolve = true;
        return;
    }

    autoSolve = false;

    // Saves the cursor and scroll of the screen being left. The screen 6 and screen 1 cases below
    // restore them.
    switch (screenState) {

        case 0:
            cellCol = cursorCol;
            cellRow = cursorRow;

            savedScrollX = scrollX;
            savedScrollY = scrollY;
            break;

        case -1:
            markTargets();
            break;

        case 6:
            stepIndex = cursorCol;
            stepCount = cursorRow;
            break;

        case 1:
            savedBlink = cursorBlink;
            savedMenuIndex = menuIndex;
            break;
    }

    scrollX = 0;
    scrollY = 0;

    marginX = 0;
    marginY = 0;

    needsRedraw = true;

    screenRect = SCREEN_RECT;

    animState = new short[100];

    textScroll = 0;

    // Map screens drop the text and list buffers and reserve a 16 px top strip. The rectangle
    // starts at y 16 and is 304 high, filling the 320 px screen.
    if (nextState == 0 || nextState == 6) {
        labelWidths = null;

        altLabelWidths = null;
        altLabel = null;

        exitList = null;
        listData2 = null;
        keyList = null;
        boundsData = null;
        optionData = null;

        setPanelSlots(1);

        flagLoaded = false;
        pathBuffer = null;

        marginX = 16;
        screenRect = new int[] { 0, marginX, 240, 304 };
    } else {
        setPanelSlots(0);
    }

    // Tiles and title reload only on a real state change.
    if (screenState != nextState) {
        setStateTitle(nextState);
    }

    switch (nextState) {

        case 0:
            collectPlayerUnits();
            resetBoard();

            if (currentLevel == 0 && lastSelectedRow != -1 && lastSelectedCol != -1) {
                pathDirty = true;

                pathBuffer = findPath(baseGrid, gridState, rowStart((short) 0), colStart((short) 0), lastSelectedRow, lastSelectedCol);

                if (pathBuffer == null) {
                    lastSelectedRow = -1;
                    lastSelectedCol = -1;
                }
            }
            break;

        case 14:
            setPanelSlots(0);

            modeFlagA = true;
            modeFlagB = false;

            hitCount = 0;
            hitTotal = 0;
            hitDelay = 0;
            break;

        case 1:
            if (langFlag == 0)
                langFlag = (byte) (recordExists("G") ? 1 : 0);
                
            cursorBlink = savedBlink;

            cursorCol = getEntryX2(listData2, cursorBlink);
            cursorRow = getEntryY2(listData2, cursorBlink);

            pathBuffer = null;
            break;

        case 2:
        case 18:
            pendingAction2 = -1;
            frameCounter = 0;
            break;

        case 11:
        case 22:
        case 7:
            if (!useAltLabel && requestedId != -1) {
                // Text i spans textOffsets[i] to textOffsets[i + 1], so the table needs an entry
                // past the last id.
                labelWidths = wrapLines(substringRange(textData, textOffsets[requestedId], 1, textOffsets[requestedId + 1] - textOffsets[requestedId]), textOffsets[requestedId], 184);

                requestedId = -1;
            }

            if (nextState == 7) {
                // Text longer than five lines is moved to scrolling state 11.
                if (labelWidths.length > 5) {
                    nextState = 11;

                    setStateTitle(nextState);
                }
            }

            textScroll = 0;
            cursorBlink = 0;

            marginY = 16;
            // With 20 rows of 8 px this gives (320 - 160) / 2 = 80.
            marginX = (320 - mapRows * cellHeight) / 2;
            break;

        case 9:
            labelWidths = wrapTextById(414, 216);
            break;

        case 8:
            labelWidths = wrapTextById(412, 216);
            break;

        case 21:
            altLabel = "";

            for (int i = 0; i < itemCounts.length; i++) {

                if (itemCounts[i] != 0) {
                    String s = substringRange(textData, textOffsets[324 + i], 1, textOffsets[324 + i + 1] - textOffsets[324 + i]);

                    altLabel = concatStrings(altLabel, s, altLabel.length(), 0, 2);
                    altLabel = concatStrings(altLabel, s, altLabel.length(), 0, s.length());
                }
            }

            altLabelWidths = wrapLines(altLabel, 0, 216);
            break;

        case 17:
            labelWidths = wrapTextById(411, 216);
            break;

        case 15:
        case 19:
            cursorBlink = 0;

            // Keeps two spare rows. For example, 10 rows of 8 px gives 320 - 96 = 224.
            marginX = 320 - (mapRows + 2) * cellHeight;
            break;

        case 20:
        case 13:
            marginY = 240 - 8 * mapColumns;
            cursorBlink = 0;

            marginX = 320 - (mapRows + 2) * cellHeight;
            break;

        case 3:
            // Coming back from screen 5 or 16 keeps the counters, so progress resumes.
            if (screenState != 5 && screenState != 16) {

                frameCounter = 0;
                pendingCount = 0;
            }

            cursorCol = getEntryX2(keyList, listOffset + 8 * listIndex);
            cursorRow = getEntryY2(keyList, listOffset + 8 * listIndex);
            break;

        case 10:
            pathDone = false;

            cursorCol = getEntryX1(optionData, menuSelection);
            cursorRow = getEntryY1(optionData, menuSelection);
            break;

        case 16:
            labelWidths = wrapTextById(textId2, 216);

            textScroll = 0;
            break;

        case 5:
            cursorStep = 0;
            clickCount = 0;
            blinkState = 0;
            pathDone = false;
            break;

        case 6:
            pathDone = false;

            hoverNode = 100;

            scrollX3 = (short) cellX(unitPositions[selectedIndex2 * 2], unitPositions[selectedIndex2 * 2 + 1]);
            scrollY3 = (short) cellY(unitPositions[selectedIndex2 * 2 + 1]);

            // A saved position of (0, 0) is treated as none saved, so the cursor goes to the
            // selected unit.
            if (stepIndex == 0 && stepCount == 0) {
                cursorCol = unitPositions[selectedIndex2 * 2];
                cursorRow = unitPositions[selectedIndex2 * 2 + 1];
            } else {
                cursorCol = stepIndex;
                cursorRow = stepCount;
            }

            highlightReachable();

            combatFlag = 0;
            holdNode = -1;

            dirty2 = true;

            break;

        case 4:
        case 23:
            animState[0] = 1;

            lastActionTime = 0L;
            cursorBlink = 0;
            break;
    }

    // screenState is set only after setup, so the cases above can still test the screen being
    // left.
    screenState = nextState;
    nextState = -100;

    drawEntities();
}

public static void setStateTitle(short state) {
    if (state == 0) {
        // baseValue 12 loads sheet "1" with variant 1.
        loadTileSet(state, "" + baseValue / 11, (byte) (baseValue % 11));
    } else {
        // For state 2, layerIndex gives 6, which loads sheet "i0" with variant 5. The state must
        // be below 26, the length of layerIndex.
        loadTileSet(state, "i" + (((layerIndex[state] - 1) / 7)), (byte) ((state == 6 && baseValue >= 2) ? 3 : (layerIndex[state] - 1) % 7));
        if (state != 6)
            scanMapTiles(baseGrid);
    }
}

public static void loadTileSet(short set, String name, byte variant) {
    // Map states 0 and 6 use 16 px cells, and all others use 8 px cells.
    if (set == 0 || set == 6) {
        cellWidth = 16;
        cellHeight = 16;

        if (baseValue < 2) {
            tileSet = 5;
            shadowFrames = frameSet;
            colorIndex = rowFlags;
        } else {
            tileSet = 6;
            shadowFrames = altFrames;
            colorIndex = rowExtra;
        }
    } else {
        cellWidth = 8;
        cellHeight = 8;

        tileSet = 4;
        shadowFrames = frames;
        colorIndex = rowData;
    }

    // State 0 reuses the cached grid only when bitmapFlags is set for that map. State 1 with
    // langFlag uses layer 20, or layer 21 when langFlag is 2.
    baseGrid = (set == 0) ? ((gridCache[baseValue] != null && bitmapFlags[baseValue] != 0) ? gridCache[baseValue] : loadSpriteSheet(name, variant, true)) : levelLayers[(set == 6 && baseValue >= 2) ? 17 : ((set == 1 && langFlag != 0) ? ((langFlag == 2) ? 21 : 20) : (layerIndex[set] - 1))];

    if (set == 0) {

        gridCache[baseValue] = baseGrid;

        currentFrame = frameBuffer[baseValue];
    }

    // When the grid is null, the previous map sizes stay in place.
    if (baseGrid == null)
        return;

    mapColumns = (short) baseGrid.length;
    mapRows = (short) baseGrid[0].length;

    // This is the largest scroll. For example, 30 columns of 16 px gives 480 - 240 = 240. One cell
    // row is held back vertically.
    mapStartX = mapColumns * cellWidth - 240;
    mapStartY = mapRows * cellHeight - (320 - cellHeight);

    // Visible cells plus two for partial tiles: 16 columns or 20 rows at 16 px, clamped to the map
    // size.
    mapCols = 239 / cellWidth + 2;
    mapRows2 = (320 - cellHeight - 1) / cellHeight + 2;

    if (mapColumns < mapCols)
        mapCols = mapColumns;

    if (mapRows < mapRows2)
        mapRows2 = mapRows;
}

}
