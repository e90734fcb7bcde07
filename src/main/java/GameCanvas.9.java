import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    private static final int CODE_NEW = 33;

    private static final int CODE_DO = 121;

    private static final int CODE_A = 123;

    private static final int CODE_C = 158;

    private static final int CODE_NULL = 160;

    public static final int ANIM_DELAY = 62;

    public static final int CODE_ELSE = 110;

    public static final int CODE_INT = 0xE1;

    public static final int CODE_FOR = 0xE2;

    /** True while something on screen changed and must be repainted. */
    public static boolean needsRedraw = true;

    public static boolean flagSoundOn = false;

    public static byte sfxVolume = 1;

    public static byte langFlag = 0;

    public static short screenState = -2;

    public static short nextState = -100;

    public static int frameCounter = 0;

    private static short currentLevel = 0;

    private static short cursorX = 0, cursorY = 0;

    private static byte[] pathBuffer = null;

    private static byte lastSelectedRow = -1, lastSelectedCol = -1;

    private static short selectedIndex2 = 0;

    private static int savedScrollX = 0, savedScrollY = 0;

    public static int scrollX = 0, scrollY = 0;

    public static int borderSize = 8;

    private static int cellCol, cellRow = 0;

    private static int stepIndex, stepCount = 0;

    /** The width and height of a map cell. */
    public static int cellWidth = 8;

    public static int cellHeight = 8;

    public static int marginX = 8;

    /**
     * Computed once at class load from the initial cellWidth (239 / 8 + 3 = 32); later changes to
     * cellWidth do not update it. mapRows2 is 303 / 8 + 3 = 40 in the same way.
     */
    private static int mapCols = 239 / cellWidth + 3;

    private static int mapRows2 = 303 / cellHeight + 3;

    public static short rowStep = 2;

    public static byte baseValue = 12;

    public static byte currentFrame = 0;

    public static byte[][] baseGrid = new byte[17][17];

    public static byte[][] gridState = new byte[17][17];

    public static byte[][][] gridCache = new byte[21][][];

    public static Graphics screenGraphics;

    private static byte[] keyList = new byte[0];

    private static int pendingKey = 0;

    public static boolean flagLoaded = false;

    public static boolean pathDone = false;

    public static int maxHealth = 1000;

    public static int bonus = 0;

    public static byte controlScheme = 0;

    public static short[] ownedNodes;

    public static short[] nodeOrder;

    public static byte[] bitmapFlags = new byte[21];

    public static short[] enemyTypes;

    public static byte[] unitPositions;

    public static int cursorCol = 0, cursorRow = 0;

    public static final int[] SCREEN_RECT = {0, 0, 240, 320};

    /**
     * Starts as the same array as SCREEN_RECT, so writing through screenRect changes SCREEN_RECT's
     * contents too.
     */
    public static int[] screenRect = SCREEN_RECT;

    private static byte[] doubleType = null;

    private static short[] textOffsets;

    private static String textData;

    static boolean mapChanged = false;

    static int bonus2 = 0;

    /**
     * Inclusive ranges of message ids drawn from image strips; entry i matches slot i of
     * animPaths.
     */
    static final short[][] iconRanges = new short[][]{
            new short[]{332, 339},
            new short[]{340, 350},
            new short[]{351, 362},
            new short[]{363, 374},
            new short[]{380, 393},
            new short[]{396, 410},
            new short[]{0, 10},
            new short[]{375, 378},
    };

    static Image[] animPaths = new Image[iconRanges.length];

    static Image imgTensSmall;

    public static short[] animState = new short[100];

    public static String playerLabel = "wxl";

    public static int prevMenuX = 0, prevMenuY = 0, menuX = 0, menuY = 0;

    public static int blinkTicks = 0;

    static boolean animating = false;

    static boolean drawingHeader = false;

    static int turnEnded = 0;

    static int animIndex = 0;

    static int animLimit = 1;

    /**
     * Draws a message text; ids inside one of the icon ranges are taken from a pre-rendered image strip.
     * @param msgId : The ID of message text.
     * @param area : Target shape info.
     * @param offset : Offset section of target shape info.
     * @param align : Align type : 4: left, 6: right, otherwise centered.
     */
    public static void drawLabel(Graphics aGraph, int msgId, byte[] area, int offset, int align) {
        for (int i = 0; i < iconRanges.length; i++)
            if (msgId >= iconRanges[i][0] && msgId <= iconRanges[i][1]) {
                if (animPaths[i] == null) {
                    try {
                        short thePngFileIdx = iconRanges[i][0];
                        // The range starting at id 0 is read from "/100.png"; other ranges are
                        // read from their first id.
                        if (thePngFileIdx == 0) thePngFileIdx = 100;
                        animPaths[i] = Image
                                .createImage("/" + thePngFileIdx + ".png");
                    } catch (IOException e) {
                        // A failed load is only printed. The slot stays null, so the next call for
                        // that range loads again.
                        e.printStackTrace();
                    }
                }
                int[] r = toRect(area, offset);
                // Text width is 12 px per character, which needs a textOffsets entry at msgId + 1.
                int strW = (textOffsets[msgId + 1] - textOffsets[msgId]) * 12;
                int offX = (r[2] + r[0] + cellWidth) / 2 - strW / 2, offY = (r[3] + r[1] + cellHeight) / 2 - 6;
                if (align == 4) {
                    offX = r[0] + cellWidth;
                    offY = (r[3] + r[1] + cellHeight) / 2 - 6;
                } else if (align == 6) {
                    offX = r[2];
                    offY = (r[3] + r[1] + cellHeight) / 2 - 6;
                }
                aGraph.setClip(offX, offY, strW, 12);
                // The strip holds every message of the range side by side. Shifting it left by the
                // characters before msgId puts that message in the clip window; an offset of 3
                // characters moves the image 36 px left.
                aGraph.drawImage(animPaths[i], offX
                        - (textOffsets[msgId] - textOffsets[iconRanges[i][0]]) * 12, offY, 0);
                return;
            }
        drawTextRange(aGraph, textData, textOffsets[msgId], textOffsets[msgId + 1], area, offset, align);
    }

    /**
     * Draws a number with the digit image font, aligned inside a target shape.
     * @param num : Number to show.
     * @param area : Target shape info.
     * @param offset : Offset section of target shape info.
     * @param align : Align type : 4: left, 6: right, otherwise centered.
     */
    public static void drawNumberCentered(Graphics aGraph, int num, byte[] area, int offset, int align) {
        int[] r = toRect(area, offset);
        // Width is estimated at 4 px per digit; the right-aligned case subtracts it so the number
        // ends at r[2].
        int strW = String.valueOf(num).length() * 4;
        int offX = (r[2] + r[0] + cellWidth) / 2 - strW / 2, offY = (r[3] + r[1] + cellHeight) / 2 - 4;
        if (align == 4) {
            offX = r[0] + cellWidth;
            offY = (r[3] + r[1] + cellHeight) / 2 - 4;
        } else if (align == 6) {
            offX = r[2] - strW;
            offY = (r[3] + r[1] + cellHeight) / 2 - 4;
        }
        drawNumber(aGraph, num, offX, offY);
    }

    public static void drawNumber(Graphics aGraph, int num, int offX, int offY) {
        if (imgTensSmall == null) {
            try {
                imgTensSmall = Image.createImage("/num.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // num.png holds the ten digits at equal width. Each digit is drawn dw + 1 px after the
        // previous one, and the strip is shifted so only its digit shows. With a 60 px strip,
        // digit 7 in place 2 draws the image at offX + 14 - 42.
        int dw = imgTensSmall.getWidth() / 10, dh = imgTensSmall.getHeight();
        String strNum = String.valueOf(num);
        int digit;
        for (int i = 0; i < strNum.length(); i++) {
            digit = Integer.parseInt(strNum.substring(i, i + 1));
            aGraph.setClip(offX + i * (dw + 1), offY, dw, dh);
            aGraph.drawImage(imgTensSmall, offX + i * (dw + 1) - dw * digit, offY, 0);
        }
    }

    /**
     * Draw text.
     * @param text : Text data.
     * @param alignRect : Target shape info.
     * @param rectOffset : Offset section of target shape info.
     * @param align : Align type: 4: left, 6: right, otherwise centered.
     */
    public static void drawText(Graphics aGraph, String text, byte[] alignRect, int rectOffset, int align) {
        drawTextRange(aGraph, text, (short) 0, (short) text.length(), alignRect, rectOffset, align);
    }

    /** Draw a range of a text. */
    public static void drawTextRange(Graphics aGraph, String text, short i0, short i1,
                                     byte[] alignRect, int rectOffset,
                                     int align) {
        int[] r = toRect(alignRect, rectOffset);
        if (align == 4) {
            drawStyledText(aGraph, text, i0, i1, r[0] + cellWidth, (r[3] + r[1] + cellHeight) / 2,
                    4, screenRect);
        } else if (align == 6) {
            drawStyledText(aGraph, text, i0, i1, r[2],
                    (r[3] + r[1] + cellHeight) / 2, 6, screenRect);
        } else {
            drawStyledText(aGraph, text, i0, i1, (r[2] + r[0] + cellWidth) / 2,
                    (r[3] + r[1] + cellHeight) / 2, 5, screenRect);
        }
    }

    /** Draw text with a number below it. */
    public static void drawScoreLine(Graphics aGraph, short txtNo, short num, int left, int align) {
        int[] r = toRect(keyList, left);
        drawIconAt(aGraph, txtNo,
                (r[2] + r[0] + cellWidth) / 2, r[3] + cellHeight - 4,
                align, 0, SCREEN_RECT);
        if (num >= 0) {
            drawNumber(aGraph, num, r[0] + r[2] / 2 - cellWidth / 2,
                    r[3] + cellHeight * 3 / 2 - 2);
        }
    }

    public static void drawAnimatedSprite(Graphics aGraph, int gId, int offX, int offY, int animStateNo, int align,
                                           int[] clip) {
        if (animStateNo == -1) {
            drawSprite(aGraph, gId, offX, offY, align, clip);
            return;
        }

        // packed state: bits 0-2 sequence, bits 3-9 frame counter, bits 10+ forced align
        int prog = animState[animStateNo] & 0x07;
        int frame = (animState[animStateNo] >> 3) & 0x7F;
        int dir = animState[animStateNo] >> 10;
        // A forced align of 1 keeps align 1; any other nonzero value forces 0.
        if (dir != 0) {
            align = dir == 1 ? 1 : 0;
        }
        // Byte 0 of a sequence entry holds ticks per image in its low nibble and image count in
        // its high nibble. For 0x32 that is 2 ticks over 3 images, so frame runs 0..5 and shows
        // the base sprite +0,+0,+1,+1,+2,+2.
        int frames = spriteFrames[gId][prog * 3] & 0x0F;
        int total = spriteFrames[gId][prog * 3] >> 4;
        drawSprite(aGraph, spriteFrames[gId][prog * 3 + 1] + frame / frames, offX, offY, align, clip);

        frame++;
        // When the sequence ends, the counter restarts, byte 2 picks the next sequence and the
        // forced align is dropped.
        if (frame >= total * frames) {
            frame = 0;
            prog = spriteFrames[gId][prog * 3 + 2];
            dir = 0;
        }
        // Repacks the state for the next tick. The frame count must stay within 7 bits, so total *
        // frames may be at most 128; a larger product would carry into the forced-align bits.
        animState[animStateNo] = (short) (prog | frame << 3 | dir << 10);
    }

    protected static final void drawMenu(Graphics aGraph) {
        int menuLen = 7;
        int mainMenuIdx = 413;
        // The menu is a 7-column grid with 5 rows when the menu text is over 28 characters,
        // otherwise 4. The row count is fixed before key handling so wrapping uses it.
        int menuLines = ((textOffsets[mainMenuIdx + 1] - textOffsets[mainMenuIdx]) > 7 * 4) ? 5 : 4;
        if (pendingKey != 0) {
            prevMenuX = menuX;
            prevMenuY = menuY;
            // direction codes -3/-4/-1/-2 or the number keys 4/6/2/8
            switch (pendingKey) {
                case -3:
                case 52:
                    --menuX;
                    if (menuX < 0) {
                        menuX = menuLen - 1;
                    }
                    break;
                case -4:
                case 54:
                    ++menuX;
                    if (menuX > menuLen - 1) {
                        menuX = 0;
                    }
                    break;
                case -1:
                case 50:
                    --menuY;
                    if (menuY < 0) {
                        menuY = menuLines - 1;
                    }
                    break;
                case -2:
                case 56:
                    ++menuY;
                    if (menuY > menuLines - 1) {
                        menuY = 0;
                    }
                    break;
            }
            pendingKey = 0;
        }

        int top = 74, left = 8, bottom = 320;
        int h = getLineHeight();
        int s = (bottom - top - 8) / menuLines - h;
        if (needsRedraw) {
            drawHud(aGraph, 339, 350, 347);
            setClipRect(aGraph, SCREEN_RECT);
            aGraph.setColor(0x000000);
            aGraph.fillRect(left + 2, 42, 220, h + 6);
            if (playerLabel != null) {
                drawStyledText(aGraph, playerLabel, 0, playerLabel.length(),
                        120, 50, 5, screenRect);
            }
            for (int j = 0, a3 = 0, i; j < menuLines; j++) {
                for (i = 0; i < menuLen; i++, a3++) {
                    // a3 runs through the menu text one character per cell, row by row. Columns
                    // sit at 8 + 28 * (i + 1), from 36 to 204.
                    drawTextAt(aGraph, textData.substring(textOffsets[mainMenuIdx]
                            + a3, textOffsets[mainMenuIdx] + a3 + 1), left + 224 * (i + 1) / 8, top, 5, screenRect);
                }
                top += h + s;
            }
            needsRedraw = false;
        } else {
            blinkTicks++;
            setClipRect(aGraph, SCREEN_RECT);
            if (blinkTicks < 10 && playerLabel.length() < 6) {
                aGraph.setColor(0xffffff);
            } else {
                aGraph.setColor(0x000000);
            }
            // The text cursor blinks after playerLabel: white for the first 10 of every 21 ticks,
            // and only while the label is under 6 characters.
            int cursorLineX = 121 + measureText(playerLabel, 0, playerLabel.length()) / 2;
            aGraph.drawLine(cursorLineX, 43, cursorLineX, 53);
            if (blinkTicks > 20) {
                blinkTicks = 0;
            }

            aGraph.setColor(0x0C1C57);
            // In this branch top is still 74 because the row loop did not run, so rows are placed
            // from its start. The old highlight is painted over in the background colour before
            // the new one is drawn.
            aGraph.drawRect(left + 224 * (prevMenuX + 1) / 8 - 7 - 1, top + (h + s) * prevMenuY - 7, 17, 14);
            aGraph.setColor(0xffffff);
            aGraph.drawRect(left + 224 * (menuX + 1) / 8 - 7 - 1, top + (h + s) * menuY - 7, 17, 14);
        }
    }

    public static void sortByKeys() {
        int i;
        short[] keys = new short[ownedNodes.length];
        for (i = 0; i <= ownedNodes.length - 1; i++) {
            // Empty slots (-1) get key 0 and sort among the row-0 nodes.
            keys[i] = (ownedNodes[i] != -1) ? (short) nodeRow(ownedNodes[i]) : (short) 0;
        }
        sortPairs(ownedNodes, keys);
    }

    public static void sortByLookup() {
        int i;
        short[] keys = new short[enemyTypes.length];
        for (i = 0; i <= enemyTypes.length - 1; i++) {
            // The key is the second byte of the unitPositions pair for each type.
            keys[i] = (enemyTypes[i] != -1) ? (short) unitPositions[(enemyTypes[i] << 1) + 1]
                    : (short) 0;
        }
        sortPairs(enemyTypes, keys);
    }

    /** Bubble-sorts the values by their keys, moving both arrays together. */
    public static final void sortPairs(short[] values, short[] keys) {
        int i, j;
        short v, w;
        for (i = 0; i <= values.length - 1; i++) {
            // Swaps only when a key is strictly greater, so equal keys keep their order and the
            // result is ascending. keys must be at least as long as values.
            for (j = values.length - 1; j > i; j--) {
                if (keys[j - 1] > keys[j]) {
                    v = values[j - 1];
                    w = keys[j - 1];
                    values[j - 1] = values[j];
                    keys[j - 1] = keys[j];
                    values[j] = v;
                    keys[j] = w;
                }
            }
        }
    }

    /** Prepares the board state for the current level's node. */
    public static final void resetBoard() {
        animating = true;
        langFlag = 2;
        stepIndex = stepCount = 0;
        cursorX = (short) (nodeCol(nodeOrder[currentLevel]) * cellWidth);
        cursorY = (short) (nodeRow(nodeOrder[currentLevel]) * cellHeight);
        // Volume 0 gives 2, 1 gives 4 and 2 gives 8.
        borderSize = (sfxVolume << 1) + (sfxVolume == 2 ? 4 : 2);

        if (screenState == -1) {
            // With screenState -1, scrolls so the cursor lies one screen of 16 px cells back from
            // the far edge, clamped at 0.
            scrollX = (cursorX - (mapCols - 1) * 16) > 0 ? (cursorX - (mapCols - 1) * 16) : 0;
            scrollY = (cursorY - (mapRows2 - 1) * 16) > 0 ? (cursorY - (mapRows2 - 1) * 16) : 0;
        } else if (savedScrollX == 0 && savedScrollY == 0) {
            cursorCol = (cursorX - scrollX) / cellWidth;
            cursorRow = (cursorY - scrollY) / cellHeight;
        } else {
            cursorCol = cellCol;
            cursorRow = cellRow;
            scrollX = savedScrollX;
            scrollY = savedScrollY;
        }

        gridState = buildReachabilityGrid(baseGrid);

        sortByKeys();

        if (currentLevel == 0) pathDone = true;
    }

    public static void paintGame(Graphics aGraph) {
        // drawingHeader is true only while drawHeader runs, so code it calls can tell it is
        // drawing the header.
        drawingHeader = true;
        drawHeader(343, 338);
        drawingHeader = false;
        int interval = 2;
        drawGlyph(aGraph, 375, 1, interval - 1);
        drawGlyph(aGraph, 378, 152, interval - 1);
        drawNumber(aGraph, maxHealth, 180, interval);
        int target = levelTarget(currentLevel);
        int remain = target - bonus2;
        if (remain >= 0) drawNumber(aGraph, remain, 30, interval);
        if (needsRedraw && currentLevel == 0 && remain == 0) turnEnded = 1;

        if (flagSoundOn) {
            pathDone = false;
            if (!animating) {
                return;
            }
            setPanelSlots(1);
            setPanelSlots(0);

            int w = 4 * baseGrid.length, h = 4 * baseGrid[0].length;
            rowStep = 1;
            byte[] ids = new byte[currentFrame > 2 ? 4 : 2];
            animLimit = 8;
            // ids pairs each map with its even/odd partner. With baseValue 12: frame 0 gives
            // 12,13; frame 1 gives 12,14; frame 2 gives 10,12; frame 3 gives 12,13,14,15; later
            // frames give 10,11,12,13.
            if (currentFrame == 0) {
                h = 2 * baseGrid[0].length;
                ids[0] = (byte) (baseValue + ((baseValue % 2 == 0) ? 0 : -1));
                ids[1] = (byte) (baseValue + ((baseValue % 2 == 0) ? 1 : 0));
                // rowStep is the number of map slots per row in the overview.
                rowStep = 2;
            } else if (currentFrame == 1) {
                w = 2 * baseGrid.length;
                ids[0] = baseValue;
                ids[1] = (byte) (baseValue + 2);
            } else if (currentFrame == 2) {
                w = 2 * baseGrid.length;
                ids[0] = (byte) (baseValue - 2);
                ids[1] = baseValue;
            } else if (currentFrame > 2) {
                if (currentFrame == 3) {
                    ids[0] = (byte) (baseValue + ((baseValue % 2 == 1) ? -1 : 0));
                    ids[1] = (byte) (baseValue + ((baseValue % 2 == 0) ? 1 : 0));
                    ids[2] = (byte) (ids[0] + 2);
                    ids[3] = (byte) (ids[1] + 2);
                } else {
                    ids[2] = (byte) (baseValue + ((baseValue % 2 == 1) ? -1 : 0));
                    ids[3] = (byte) (baseValue + ((baseValue % 2 == 0) ? 1 : 0));
                    ids[0] = (byte) (ids[2] - 2);
                    ids[1] = (byte) (ids[3] - 2);
                }
                rowStep = 2;
                animLimit = 16;
            }

            int mapWidth = 2 * w, mapHeight = 2 * h;
            // Centres the overview; with a 17-wide grid in frame 0, w is 68, mapWidth 136 and gx
            // (240 - 136) / 2 = 52.
            int gx = (240 - mapWidth) / 2,
                    gy = marginX + 3 + (320 - mapHeight - 24) / 2;

            if (needsRedraw) {
                aGraph.setClip(0, 0, 240, 320);
                aGraph.setColor(0x000000);
                aGraph.fillRect(0, 0, 240, 320);
                aGraph.setColor(0x23326C);
                aGraph.fillRect(gx - 3, gy - 3, mapWidth + 6, mapHeight + 6);
                aGraph.setColor(0x000000);
                aGraph.fillRect(gx, gy, mapWidth, mapHeight);
                needsRedraw = false;
            }
            // each map is drawn in four column strips, one per frame
            int which = animIndex / 4;
            if (bitmapFlags[ids[which]] != 0) {
                // A map not yet cached is loaded from file id / 11 at index id % 11, so id 12
                // reads file "1", index 1.
                baseGrid = gridCache[ids[which]] == null ? loadSpriteSheet(ids[which] / 11 + "",
                        (byte) (ids[which] % 11), true) : gridCache[ids[which]];
                int[] clr = {ids[which] < 2 ? 0x5CA124 : 0xB59445
                        , 0x7C7D99, 0x040404, 0xF5F1AC
                        , ids[which] < 2 ? 0x386713 : 0x4A3313, 0x438DE5, 0xF5F1AC};
                for (int y = 0; y < baseGrid.length; y++)
                    for (int x = animIndex % 4 * baseGrid[0].length / 4; x < animIndex % 4 * baseGrid[0].length / 4 + baseGrid[0].length / 4; x++) {
                        aGraph.setColor(clr[doubleType[tileIndex(baseGrid[y][x])]]);
                        // Grid rows go along screen x and grid columns along y, each cell 4x4 px.
                        // which % rowStep picks the slot column and which / rowStep the slot row,
                        // with slots 96 px apart.
                        aGraph.fillRect(gx + 2 * y * 2 + which % rowStep * 24 * 4, gy + 2 * x * 2 + which / rowStep * 24 * 4, 2 * 2, 2 * 2);
                    }
            }
            animIndex++;
            // The cursor marker is drawn only on the map whose id equals baseValue.
            if (ids[which] == baseValue) {
                aGraph.setColor(0xF6FD31);
                aGraph.fillRect(gx + (cursorX / cellWidth) * 2 * 2 + which % rowStep * 24 * 4,
                        gy + (cursorY / cellHeight) * 2 * 2 + which / rowStep * 24 * 4, 5, 5);
            }
            if (animIndex >= animLimit) animating = false;
            return;
        }
        if (animating || flagLoaded || pathDone) {
            drawBackground();
            drawPath(aGraph);
        }
        if (needsRedraw || mapChanged) {
            needsRedraw = false;
            mapChanged = false;
            int interval2 = 2;
            aGraph.setClip(29, 1, 40, 15);
            aGraph.setColor(0x23326C);
            aGraph.fillRect(29, 1, 40, 15);
            int target2 = levelTarget(currentLevel);
            int remain2 = target2 - bonus2;
            if (remain2 >= 0) drawNumber(aGraph, remain2, 30, interval2);
        }
        for (short nodeIndex = 0; nodeIndex <= ownedNodes.length - 1; nodeIndex++) {
            if (ownedNodes[nodeIndex] != -1) {
                drawItem(aGraph, ownedNodes[nodeIndex], indexOfShort(ownedNodes[nodeIndex], nodeOrder));
            }
        }
        if (currentLevel == 0 && nextState == -100 && turnEnded == 0)
            drawCursor();
        if (turnEnded == 2) {
            turnEnded = 0;
            if (currentLevel == 0) {
                if (pathBuffer != null) {
                    // The last two bytes of pathBuffer are the row and column of the final step.
                    lastSelectedRow = pathBuffer[pathBuffer.length - 2];
                    lastSelectedCol = pathBuffer[pathBuffer.length - 1];
                } else {
                    lastSelectedRow = -1;
                    lastSelectedCol = -1;
                }
            }
            pathBuffer = null;
            bonus2 = 0;
            nextState = 0;
            selectNext();
            mapChanged = true;
            // The bonus grows by controlScheme + 1 per turn until it reaches (controlScheme + 1) *
            // 50. With scheme 0 it gains +1 a turn up to 50.
            bonus = bonus >= ((controlScheme + 1) * 50) ? ((controlScheme + 1) * 50) : bonus + (controlScheme + 1);
            if (countAtThreshold(70) == 0) tryPlaceUnits((short) 28, (short) 31, 2);
            if (countAtThreshold(90) == 0) tryPlaceUnits((short) 30, (short) 33, 2);
            if (countAtThreshold(100) == 0) tryPlaceUnits((short) 32, (short) 35, 2);
        }
        // At level 0 the frame is drawn only after the target is met. turnEnded goes 0 to 1 when
        // remain hits 0 during a redraw, to 2 when the frame is drawn, and on the next call the
        // end-of-turn block resets it to 0.
        if (currentLevel == 0 && turnEnded != 1) return;
        if (turnEnded == 1) turnEnded = 2;
        drawFrame(aGraph, 116, 234 - getFrameWidth(116), 20, 0, screenRect);
    }

    public static final int cellX(int col, int row) {
        // Odd rows are shifted half a cell (14 px): col 2, row 1 gives 15 + 56 + 14 = 85.
        return 15 + (col * 28) + ((row % 2 != 0) ? 14 : 0);
    }

    public static final int cellY(int row) {
        // Row 0 starts at y 50, and each row is 22 px lower.
        return (28 + (row + 1) * 22);
    }

    public static final void drawHeader(int iconIdx, int numImageId) {
        screenGraphics.setColor(0x23326C);
        // The top strip is marginX px tall; the bottom strip covers y 304 to 320 below a divider
        // line.
        screenGraphics.setClip(0, 0, 240, marginX);
        screenGraphics.fillRect(0, 0, 240, marginX);

        screenGraphics.setClip(0, 304, 240, 16);
        screenGraphics.fillRect(0, 304, 240, 16);
        screenGraphics.setColor(0x636DBC);
        screenGraphics.drawLine(0, 304, 240, 304);
        drawStatusBar(screenGraphics, iconIdx, numImageId);
    }
}
