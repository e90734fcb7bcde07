import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int TILE_GRASS = 0xE9;
    private static final int CODE_A = 0x7B;
    private static final int CODE_C = 0x9E;
    private static final int CODE_NULL = 0xA0;
    private static final int FRAME_OPTIONS = 0xEA;
    private static final int FRAME_RESULT = 0xE3;
    private static final int CODE_NEW = 33;
    public static final int CODE_ELSE = 110;
    public static final int CODE_CHAR = 111;
    public static final byte CODE_CASE = 1;
    public static final int ANIM_DELAY = 62;

    public static int cellWidth = 8;
    public static int cellHeight = 8;
    public static int marginX = 8;
    public static int marginY = 176;

    public static boolean needsRedraw = true;
    public static boolean canMove = true;
    public static boolean autoSolve = false;
    public static short screenState = -2;
    static short[] labelWidths = null;
    static short[] altLabelWidths = null;
    public static int frameCounter = 0;
    public static int rightOffset = 0;
    public static boolean scrollUpRequested = false;
    public static boolean scrollDownRequested = false;

    private static short currentLevel = 0;
    public static byte flagB = 0;
    public static byte recordStride = 6;
    public static byte[] unitPositions;
    public static short[] enemyTypes;
    public static short[] nodeCounts;
    public static byte[] regionData;
    public static byte[] levelData;
    public static byte[] entryData;
    public static byte[] bonusSlots;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    public static final int[] SCREEN_RECT = new int[] {0, 0, 240, 320};
    /**
     * This refers to the same array as SCREEN_RECT, so writing an element through either name
     * changes both.
     */
    public static int[] screenRect = SCREEN_RECT;
    /**
     * Evaluated once at class load from the starting cell size: 239/8+3 = 32 columns and 303/8+3 =
     * 40 rows. Later changes to cellWidth or cellHeight do not update them.
     */
    private static int mapCols = 239 / cellWidth + 3;
    private static int mapRows2 = 303 / cellHeight + 3;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics screenGraphics;
    private static boolean hasFlagged = false;
    private static boolean wrapped = false;
    private static boolean effectActive = false;
    private static boolean effectOnAll = false;
    private static boolean messageShown = false;
    private static short pendingAction2 = 0;
    private static long messageStartTime = 0L;
    private static byte[] pathBuffer = null;
    private static short selectedIndex2 = 0;
    private static short hoverNode = 100;
    private static boolean actionTaken = false;
    private static byte[] boundsData = new byte[0];
    private static int pendingKey = 0;
    private static byte[] keyList = new byte[0];
    private static byte[] panelBounds = new byte[0];
    public static boolean cursorHidden = false;
    public static boolean attackPending = false;
    private static short[] textOffsets;
    private static String textData;
    static int pathIndex = 0;
    static int bonus2 = 0;
    static short textScroll = 0;

    public static short[] animState = new short[100];
    static int animStep = 0;
    public static boolean dirty = false;
    public static int skipNode = -1;
    public static int lastAttacker = -1;
    public static int holdNode = -1;
    static short[] tabTextIds = null;
    static short listScroll = 0;
    static short detailScroll = 0;
    static int detailMode = 0;
    static boolean listDirty = false;
    static boolean detailDirty = false;
    public static int tabIndex = 0;
    public static int titleSpriteId = -1;
    static int slotColumn = 0;
    static int slotRow = 0;
    static int sideFlag = 0;
    static boolean labelsDirty = false;
    static int pageCountLeft = 0;
    static int pageCountRight = 0;
    static byte[] selectedStats;
    static byte[] selectedStatsAlt;
    static byte selectedIndex = 0;
    static byte cellCountDiv = 0;
    static byte cellRowsMax = 0;
    static byte cellCol = 0;
    static byte cellRow = 0;
    static short keyIndex;
    static short iconX;
    static short iconY;
    static short statDisplay;
    private static String altLabel;
    private static short altTag;

    public static void drawMain(Graphics canvasGraphics) {
        if (autoSolve) {
            canMove = true;
        }
        // A message stays up for two seconds after it starts.
        if (messageShown && System.currentTimeMillis() - messageStartTime > 2000L) {
            messageShown = false;
            messageStartTime = 0L;
        }
        if (needsRedraw) {
            needsRedraw = false;
            drawHeader(371, 343);
            drawTextById(canvasGraphics, 370, 120, cellHeight / 2, 5, SCREEN_RECT);
        }
        if (canMove) {
            canMove = false;
            attackPending = false;
            drawEntities();
            // The grid is drawn only while the selected unit is below unitLimit(0) and no target
            // is hovered.
            if (selectedIndex2 < unitLimit(0) && hoverNode == 100) {
                drawGrid(backGraphics);
            }
        }
        drawBackground();
        // Path markers show only while pathIndex is between 1 and 7; pathBuffer holds column/row
        // pairs.
        if (pathBuffer != null && pathIndex > 0 && pathIndex < 8) {
            for (int step = 0; step < pathBuffer.length / 2; step++) {
                drawMarker(canvasGraphics, pathBuffer[step * 2], pathBuffer[step * 2 + 1], marginY, marginX, 2);
            }
        }
        drawNodes(canvasGraphics, 0, 0, true, false, screenRect);
        if (!actionTaken && !cursorHidden && currentLevel == 0) {
            drawMarker(canvasGraphics, (byte) cursorCol, (byte) cursorRow, marginY, marginX, 2);
            drawCursor();
        }
        // Effects 7 and 10 hit every unit. This frame only arms the effect, and drawing starts on
        // the next call with animStep 0.
        if (hasFlagged && (pendingAction2 == 7 || pendingAction2 == 10)) {
            hasFlagged = false;
            effectActive = true;
            wrapped = false;
            effectOnAll = true;
            animStep = 0;
            return;
        }
        if (effectActive) {
            setPanelSlots(0);
            if (animStep == 0) {
                SoundPlayer.playEffect(6);
            }
            animStep++;
            // animStep is raised before the test, so frames 1 to 4 draw the effect and the fifth
            // call applies it.
            if (animStep < 5) {
                byte effectSprite = regionData[pendingAction2 * 4];
                if (!effectOnAll) {
                    drawUnitMarker(screenGraphics, effectSprite, cellX(cursorCol, cursorRow) + 14, cellY(cursorRow) + 30, 50, 0, screenRect);
                } else {
                    // Units below unitLimit(0) are skipped, and only those with a positive count
                    // are marked.
                    for (int unit = unitLimit(0); unit < unitPositions.length / 2; unit++) {
                        if (nodeCounts[unit * 2 + 1] > 0) {
                            drawUnitMarker(screenGraphics, effectSprite, cellX(unitPositions[unit * 2], unitPositions[unit * 2 + 1]) + 14,
                                    cellY((int) unitPositions[unit * 2 + 1]) + 30, 50 + unit, 0, screenRect);
                        }
                    }
                }
            } else {
                effectActive = false;
                animStep = 0;
                // After the modulo, 100 is the value for no unit on the cursor cell, matching the
                // hoverNode sentinel.
                int target = findUnitAt(currentLevel, cursorCol, cursorRow) % 110;
                if (target == 100 && !effectOnAll) {
                    if (pendingAction2 == 0) {
                        bonusSlots[6] = (byte) cursorCol;
                        bonusSlots[7] = (byte) cursorRow;
                        highlightReachable();
                    }
                } else {
                    // stepSize is read only for a single target; an all-units effect may have no
                    // valid target to index with.
                    byte stepSize = !effectOnAll ? levelData[nodeCounts[target * 2] * recordStride + 2] : (byte) 0;
                    // Cleared before the switch so the early returns in cases 4, 8 and 9 still
                    // leave it false.
                    effectOnAll = false;
                    switch (pendingAction2) {
                        case 1:
                        case 2:
                        case 17:
                            // Rounds the count up to the next multiple of stepSize, e.g. 23 with
                            // step 10 gives (22/10+1)*10 = 30, and 20 stays 20. stepSize must be
                            // non-zero here or the division throws.
                            nodeCounts[target * 2 + 1] = (short) (((nodeCounts[target * 2 + 1] - 1) / stepSize + 1) * stepSize);
                            break;
                        case 3:
                            nodeCounts[target * 2 + 1] = (short) (entryData[charIndex(0) + target * 2 + 1] * stepSize);
                            break;
                        case 4:
                            if (nodeCounts[target * 2] == 5) {
                                return;
                            }
                            nodeCounts = insertShorts(nodeCounts, new short[] {6, nodeCounts[target * 2 + 1]}, unitLimit(0) * 2, 0, 2);
                            unitPositions = insertBytes(unitPositions, subByteArray(unitPositions, target * 2, 1, 2), unitLimit(0) * 2, 0, 2);
                            enemyTypes = new short[enemyTypes.length + 1];
                            // The byte counter only works while enemyTypes has fewer than 128
                            // entries. The array is refilled as the identity order 0..n-1 before
                            // sorting.
                            for (byte index = 0; index < enemyTypes.length; index++) {
                                enemyTypes[index] = (short) index;
                            }
                            nodeCounts[(target + 1) * 2 + 1] = 0;
                            dirty = true;
                            sortByLookup();
                            canMove = true;
                            break;
                        case 5:
                        case 27:
                            skipNode = target;
                            break;
                        case 6:
                            lastAttacker = target;
                            break;
                        case 7:
                            for (int unit = unitLimit(0); unit < unitPositions.length / 2; unit++) {
                                unitPositions[unit * 2] = 6;
                                unitPositions[unit * 2 + 1] = (byte) (unit - unitLimit(0) + 1);
                            }
                            highlightReachable();
                            break;
                        case 8:
                            if (nodeCounts[target * 2] == 5) {
                                return;
                            }
                            nodeCounts[target * 2 + 1] -= 50;
                            break;
                        case 9:
                            if (nodeCounts[target * 2] == 5) {
                                return;
                            }
                            nodeCounts[target * 2 + 1] -= 150;
                            break;
                        case 10:
                            for (int unit = unitLimit(0); unit < nodeCounts.length / 2; unit++) {
                                if (nodeCounts[unit * 2] != 5) {
                                    nodeCounts[unit * 2 + 1] -= 50;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                canMove = true;
                // Reset so the 7/10 check above cannot fire again for the same action.
                pendingAction2 = -1;
            }
        }

        if (actionTaken) {
            int steps = 10;
            // The projectile is drawn for steps 0 to 10, and the hit resolves on the following
            // call.
            if (animStep < 11) {
                if (hoverNode != 100) {
                    int fromX = cellX(unitPositions[selectedIndex2 * 2], unitPositions[selectedIndex2 * 2 + 1]) + 28;
                    int fromY = cellY((int) unitPositions[selectedIndex2 * 2 + 1]) + 15;
                    int toX = cellX(unitPositions[hoverNode * 2], unitPositions[hoverNode * 2 + 1]) + 14;
                    int toY = cellY((int) unitPositions[hoverNode * 2 + 1]) + 30;
                    if (nodeCounts[selectedIndex2 * 2] == 1) {
                        canvasGraphics.setColor(-1);
                        // The clip is one cell in size and slides a tenth of the distance per
                        // step, so only a moving segment of the line shows. The division truncates
                        // first, e.g. dx 47 moves 4 px per step and ends 7 px short.
                        canvasGraphics.setClip(fromX + (toX - fromX) / 10 * animStep, fromY + (toY - fromY) / 10 * animStep - cellHeight / 2, cellWidth, cellHeight);
                        canvasGraphics.drawLine(fromX, fromY, toX, toY);
                    } else {
                        // Projectile flies along a parabola between the two units
                        int arcHeight = nodeCounts[selectedIndex2 * 2] == 10 ? -5 : -15;
                        // The arc term is zero at both ends and peaks mid-flight. At animStep 0 or
                        // 10 it is arcHeight - 4*arcHeight*25/100 = 0. At animStep 5 it is
                        // arcHeight, so the sprite rises 15 px, or 5 px for type 10.
                        drawSprite(canvasGraphics, nodeCounts[selectedIndex2 * 2] == 10 ? 267 : 268, (toX * animStep + fromX * (10 - animStep)) / 10,
                                (toY * animStep + fromY * (10 - animStep)) / 10 + arcHeight - 4 * arcHeight * (animStep - 5) * (animStep - 5) / 100, 5, screenRect);
                    }

                    if (animStep == 0) {
                        SoundPlayer.playEffect(4);
                    }

                    animStep++;
                }
            } else {
                animStep = 0;
                actionTaken = false;
                computePaths();
                // Mode 2 is passed when the computed path holds at most one column/row pair.
                drawHud2(selectedIndex2, hoverNode, pathBuffer != null && pathBuffer.length <= 2 ? 2 : 1);
                pathBuffer = null;
                advanceCursor();
                highlightReachable();
            }
        }

        if (messageShown) {
            drawNodes(screenGraphics, 0, 0, true, true, screenRect);
        }

        if (!autoSolve && holdNode != -1) {
            drawUnitMarker(canvasGraphics, 12, cellX(unitPositions[holdNode * 2], unitPositions[holdNode * 2 + 1]) + 14,
                    cellY((int) unitPositions[holdNode * 2 + 1]) - 6 + 30, 49, 0, screenRect);
            // The hold marker stays until animation slot 49 returns to 0.
            if (animState[49] == 0) {
                holdNode = -1;
            }
        }
    }

    // Returns a pseudo-random value in [0, upper]
    public static final int randomBelow(int upper) {
        if (upper <= 0) {
            return 0;
        } else {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException interrupted) {
            }

            // The 1 ms sleep makes consecutive calls seed Random with different millisecond times.
            // The mask clears the sign bit so the remainder is never negative. The result is in
            // [0, upper] inclusive.
            return ((new Random(System.currentTimeMillis())).nextInt() & 0x7fffffff) % (upper + 1);
        }
    }

    public static void updateList() {
        if (detailMode != 0) {
            // Each direction is accepted both as a negative key code and as the keypad digit code:
            // 50, 52, 54 and 56 are '2', '4', '6' and '8'.
            if (pendingKey == -1 || pendingKey == -2 || pendingKey == 50 || pendingKey == 56) {
                detailDirty = true;
            }

            if ((pendingKey == -3 || pendingKey == 52) && tabIndex > 0) {
                --tabIndex;
                detailScroll = 0;
                altLabelWidths = wrapTextById(tabTextIds[tabIndex], 216);
                detailDirty = true;
            }

            if ((pendingKey == -4 || pendingKey == 54) && tabIndex < tabTextIds.length - 1) {
                ++tabIndex;
                detailScroll = 0;
                altLabelWidths = wrapTextById(tabTextIds[tabIndex], 216);
                detailDirty = true;
            }
        }

        if (needsRedraw) {
            drawHud(screenGraphics, 374, 0, 0);
            drawSprite(screenGraphics, titleSpriteId, 120, getEntryY1(panelBounds, 2) * 8 + 1, 9, screenRect);
            int[] bounds = toRect(panelBounds, 2);
            int visibleLines = (bounds[3] - bounds[1]) / getLineHeight() - 1;
            // If the whole list fits in the panel, the detail pane is enabled at once.
            if (labelWidths == null || labelWidths.length - 1 <= visibleLines) {
                detailMode = 1;
            }
        }

        if (listDirty || needsRedraw) {
            // The background is copied back under the clip before the list text is redrawn over
            // it.
            screenGraphics.setClip(0, getEntryY1(panelBounds, 2) * cellHeight, 240, getEntryHeight(panelBounds, 2) * cellHeight);
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            drawScrollList(screenGraphics, textData, labelWidths, listScroll, toRect(panelBounds, 2), 0, false);
            listDirty = false;
            if (detailMode == 1) {
                detailDirty = true;
            }
        }

        if (detailDirty || needsRedraw) {
            byte top = getEntryY1(panelBounds, 3);
            byte height = getEntryHeight(panelBounds, 3);
            if (detailMode != 0 && altLabelWidths != null) {
                detailDirty = false;
                // The clip starts above the pane so the tab strip drawn at top*8-11 is repainted
                // too.
                screenGraphics.setClip(0, (top - 1) * cellHeight - 4, 240, (height + 1) * cellHeight);
                screenGraphics.drawImage(backBuffer, 0, 0, 0);
                detailScroll = drawScrollList(screenGraphics, textData, altLabelWidths, detailScroll, toRect(panelBounds, 3), 5, true);
                // The key is consumed only when the detail pane is redrawn.
                pendingKey = 0;
                if (tabTextIds.length > 1) {
                    int tabLeft = 10;
                    int tabY = top * 8 - 12 + 1;
                    // Tabs share 228 px from x 10, e.g. three tabs are 76 px wide each.
                    int tabWidth = 228 / tabTextIds.length;

                    for (int tab = 0; tab < tabTextIds.length; tab++) {
                        screenGraphics.setClip(10 + CODE_NULL_OFFSET(119) + tab * tabWidth, tabY, tabWidth - CODE_NULL_OFFSET(121) - CODE_NULL_OFFSET(119), 13);
                        if (tab == tabIndex) {
                            screenGraphics.setColor(793687);
                            screenGraphics.fillRect(10 + CODE_NULL_OFFSET(119) + tab * tabWidth, tabY + 1, tabWidth - 2 * CODE_NULL_OFFSET(121), getCharHeight(119));
                            screenGraphics.setClip(10 + CODE_NULL_OFFSET(119) + tab * tabWidth, tabY + 1, tabWidth - CODE_NULL_OFFSET(121) - CODE_NULL_OFFSET(119), 1);
                            screenGraphics.setColor(7632133);
                            screenGraphics.drawLine(0, tabY + 1, 240, tabY + 1);
                            drawFrame(screenGraphics, 119, 10 + tab * tabWidth, tabY, 0, screenRect);
                            drawFrame(screenGraphics, 121, 10 + tab * tabWidth + tabWidth - CODE_NULL_OFFSET(121), tabY, 0, screenRect);
                        } else {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(10 + CODE_NULL_OFFSET(118) + tab * tabWidth, tabY, tabWidth - 2 * CODE_NULL_OFFSET(120), getCharHeight(118));
                            screenGraphics.setClip(10 + CODE_NULL_OFFSET(119) + tab * tabWidth, tabY, tabWidth - CODE_NULL_OFFSET(120) - CODE_NULL_OFFSET(118), 1);
                            screenGraphics.setColor(7632133);
                            screenGraphics.drawLine(0, tabY, 240, tabY);
                            drawFrame(screenGraphics, 118, 10 + tab * tabWidth, tabY, 0, screenRect);
                            drawFrame(screenGraphics, 120, 10 + tab * tabWidth + tabWidth - CODE_NULL_OFFSET(120), tabY, 0, screenRect);
                        }
                    }
                }
            } else {
                drawLabel(screenGraphics, 394, panelBounds, 3, 0);
            }

            // Parks the cursor two columns from the right edge, 28 with 8 px cells.
            cursorCol = 240 / cellWidth - 2;
            cursorRow = top + 4;
            drawCursor();
            needsRedraw = false;
        }
    }

    public static void drawPanel(Graphics panelGraphics, byte[] leftItems, byte[] rightItems, short mode) {
        int leftCount = leftItems.length / 2;
        int rightCount = rightItems.length / 2;
        if (needsRedraw) {
            drawHud(backGraphics, 340, 0, 0);
            labelsDirty = true;
            // This is ceiling division into rows of four, e.g. 9 items give 3 rows.
            pageCountLeft = leftCount / 4 + (leftCount % 4 > 0 ? 1 : 0);
            pageCountRight = rightCount / 4 + (rightCount % 4 > 0 ? 1 : 0);
            needsRedraw = false;
        }
        switch (pendingKey) {
            case -4:
            case 54:
                if (slotColumn < 7) {
                    // Crossing from column 3 to column 4 switches the panel to the right-hand
                    // list.
                    if (slotColumn < 4 && slotColumn + 1 >= 4) {
                        sideFlag = 1;
                        labelsDirty = true;
                    }
                    slotColumn++;
                }
                break;
            case -3:
            case 52:
                if (slotColumn > 0) {
                    if (slotColumn >= 4 && slotColumn - 1 < 4) {
                        sideFlag = 0;
                        labelsDirty = true;
                    }
                    slotColumn--;
                }
                break;
            case -2:
            case 56:
                // At the bottom row a further down press becomes a scroll request, and likewise up
                // at the top row.
                if (slotRow < 1) {
                    slotRow++;
                    break;
                }
                scrollDownRequested = true;
                break;
            case -1:
            case 50:
                if (slotRow > 0) {
                    slotRow--;
                    break;
                }
                scrollUpRequested = true;
                break;
            default:
                break;
        }
        // The grid is 8 columns by 2 rows: columns 0 to 3 are the left list and 4 to 7 the right.
        int slot = slotColumn + 8 * slotRow;
        cursorCol = getEntryX2(keyList, slot);
        cursorRow = getEntryY(keyList, slot);
        pendingKey = 0;
        if (labelsDirty) {
            labelsDirty = false;
            updateViewport(new short[] {0, (short) (mapRows2 - 2), (short) (mapCols / 2), (short) (mapRows2 - 1)});
            if (sideFlag == 0) {
                drawStatusBar(backGraphics, 341, 338);
            } else {
                drawStatusBar(backGraphics, 342, 338);
            }
        }

        // The cursor's half of the screen decides which list's offset consumes a pending scroll
        // request.
        if (cursorCol < mapCols / 2) {
            frameCounter = updateOffset(frameCounter, leftItems, mode, 0);
        } else {
            rightOffset = updateOffset(rightOffset, rightItems, mode, 1);
        }

        // The animState index is the position within a side (col%4 + row*4), plus 20 for the right
        // side, plus 4 per scrolled row. An entry is reset to 1 only when its low three bits are
        // not already 1.
        if ((animState[slotColumn % 4 + slotRow * 4 + (slotColumn / 4 > 0 ? 20 : 0) + (cursorCol < mapCols / 2 ? frameCounter : rightOffset) * 4] & 7) != 1) {
            animState[slotColumn % 4 + slotRow * 4 + (slotColumn / 4 > 0 ? 20 : 0) + (cursorCol < mapCols / 2 ? frameCounter : rightOffset) * 4] = 1;
        }

        drawSlots(0, leftItems, mode, frameCounter);
        drawSlots(1, rightItems, mode, rightOffset);
        if (pageCountLeft > 2) {
            // The scrollbar is 2 rows long because two rows of four are visible at once.
            drawScrollBar(panelGraphics, (boundsData[1] + 1) * cellHeight + frameCounter * ((boundsData[3] - boundsData[1] - 1) * cellHeight) / pageCountLeft,
                    (boundsData[3] - boundsData[1] - 1) * cellHeight * 2 / pageCountLeft + 1, boundsData[0] * cellWidth);
        }

        if (pageCountRight > 2) {
            drawScrollBar(panelGraphics, (boundsData[5] + 1) * cellHeight + rightOffset * ((boundsData[7] - boundsData[5] - 1) * cellHeight) / pageCountRight,
                    (boundsData[7] - boundsData[5] - 1) * cellHeight * 2 / pageCountRight + 1, boundsData[4] * cellWidth);
        }

        int offset = 0;
        short descriptionId;
        if (cursorCol < mapCols / 2) {
            if (selectedStats == null || selectedStats.length == 0) {
                return;
            }

            // Four items per row, so the index is the column within the side plus four per visible
            // and scrolled row.
            selectedIndex = (byte) (slotColumn + (slotRow + frameCounter) * 4);
            // A slot past the end of the list leaves the description unchanged.
            if (selectedIndex * 2 > selectedStats.length - 1) {
                return;
            }

            statDisplay = toUnsigned(regionData[selectedStats[selectedIndex * 2] * 4 + 1]);
            descriptionId = toUnsigned(regionData[selectedStats[selectedIndex * 2] * 4 + 2]);
        } else {
            if (selectedStatsAlt == null || selectedStatsAlt.length == 0) {
                return;
            }

            selectedIndex = (byte) (slotColumn - 4 + (slotRow + rightOffset) * 4);
            if (selectedIndex * 2 > selectedStatsAlt.length - 1) {
                return;
            }

            statDisplay = toUnsigned(regionData[selectedStatsAlt[selectedIndex * 2] * 4 + 1]);
            descriptionId = toUnsigned(regionData[selectedStatsAlt[selectedIndex * 2] * 4 + 2]);
        }

        drawLabel(panelGraphics, statDisplay, panelBounds, 2, 1);
        labelWidths = wrapTextById(descriptionId, 216);
        drawScrollList(screenGraphics, textData, labelWidths, textScroll, toRect(panelBounds, 3), 0, false);
    }

    public static final int updateOffset(int offset, byte[] items, short mode, int side) {
        if (scrollUpRequested) {
            if (offset - 1 >= 0) {
                --offset;
            }

            scrollUpRequested = false;
        } else if (scrollDownRequested) {
            // Scrolling down is allowed while (offset+1)*4+8 < count+4. For example, with 10 items
            // offset stops at 1, showing items 4 to 9.
            if ((offset + 1) * 4 + 8 < items.length / 2 + 4) {
                ++offset;
            }

            scrollDownRequested = false;
        }

        return offset;
    }

    public static final void drawSlots(int side, byte[] slotData, short mode, int scrollOffset) {
        if (slotData == null) {
            return;
        }
        int itemCount = slotData.length / 2;
        int baseLeft = side > 0 ? 4 : 0;
        int baseTop = 16 - (side > 0 ? 0 : 4) - 1;
        byte[] dataArray = mode == 0 ? levelData : regionData;
        short stride = mode == 0 ? (short) recordStride : (short) 4;

        if (8 >= itemCount) {
            for (int slot = 0; slot <= itemCount - 1; ++slot) {
                // Maps the item to an 8-wide grid cell, with the right side starting at column 4.
                // The last argument adds 20 for the right side, matching the animState layout.
                drawScoreLine(screenGraphics, (short) dataArray[slotData[slot * 2] * stride], (short) slotData[slot * 2 + 1],
                        slot / 4 * 8 + slot % 4 + (side > 0 ? 4 : 0), slot + (side == 0 ? 0 : 20));
            }
        } else {
            // Shows at most 8 items, two rows of four starting at row scrollOffset, clipped to the
            // last item.
            for (int slot = 4 * scrollOffset; slot <= (8 + 4 * scrollOffset > itemCount - 1 ? itemCount - 1 : 8 + 4 * scrollOffset - 1); ++slot) {
                drawScoreLine(screenGraphics, (short) dataArray[slotData[slot * 2] * stride], (short) slotData[slot * 2 + 1],
                        (slot - 4 * scrollOffset) / 4 * 8 + (slot - 4 * scrollOffset) % 4 + (side > 0 ? 4 : 0), slot + (side == 0 ? 0 : 20));
            }
        }

    }

    public static final void drawList(Graphics canvasGraphics, int headerCode, byte[] facingArray, byte[] speedArray, byte typeCount) {
        if (needsRedraw) {
            drawHud(backGraphics, headerCode, 343, 345);
            if (screenState == 17) {
                // Screen 17 shows 5 entries, one per row. Other screens show 18 entries, 9 per row
                // in 2 rows.
                cellCountDiv = 5;
                cellRowsMax = 1;
            } else {
                cellCountDiv = 18;
                cellRowsMax = 9;
            }
        }

        // Clamps the cursor when the layout just shrank, e.g. switching to screen 17.
        if (cellCol >= cellRowsMax) {
            cellCol = (byte) (cellRowsMax - 1);
        }

        if (cellRow >= cellCountDiv / cellRowsMax) {
            cellRow = (byte) (cellCountDiv / cellRowsMax - 1);
        }

        if (facingArray.length <= 0) {
            return;
        }

        int slotSize = facingArray.length / 2;
        int pageCountVal = cellCountDiv / cellRowsMax;
        int pageTotal = slotSize / cellRowsMax + (slotSize % cellRowsMax > 0 ? 1 : 0);
        if ((pendingKey == -3 || pendingKey == 52) && cellCol > 0) {
            --cellCol;
        }

        if ((pendingKey == -4 || pendingKey == 54) && cellCol < cellRowsMax - 1) {
            ++cellCol;
        }

        if (pendingKey == -1 || pendingKey == 50) {
            if (cellRow > 0) {
                --cellRow;
            } else if (frameCounter - 1 >= 0) {
                --frameCounter;
            }
        }

        if (pendingKey == 56 || pendingKey == -2) {
            if (cellRow < pageCountVal - 1) {
                ++cellRow;
            } else if ((frameCounter + 1) * cellRowsMax + cellCountDiv < slotSize + cellRowsMax) {
                ++frameCounter;
            }
        }

        if ((animState[cellCol + cellRowsMax * (cellRow + frameCounter)] & 7) != 1) {
            animState[cellCol + cellRowsMax * (cellRow + frameCounter)] = 1;
        }

        if (pendingKey != 0 || needsRedraw) {
            pendingKey = 0;
            drawBackground();
            if (cellCountDiv < slotSize) {
                int boundsHeight = boundsData[3] - boundsData[1];
                drawScrollBar(canvasGraphics, (boundsData[1] + 1) * cellHeight + frameCounter * (boundsHeight * cellHeight / pageTotal),
                        (boundsHeight - 1) * cellHeight * pageCountVal / pageTotal + 1, boundsData[0] * cellWidth);
            }

            for (int idxFacing = cellRowsMax * frameCounter; idxFacing <= (cellCountDiv + cellRowsMax * frameCounter > slotSize - 1 ? slotSize - 1 : cellCountDiv + cellRowsMax * frameCounter - 1); ++idxFacing) {
                drawScoreLine(canvasGraphics, (short) speedArray[facingArray[idxFacing * 2] * typeCount], (short) facingArray[idxFacing * 2 + 1], idxFacing - cellRowsMax * frameCounter, idxFacing);
            }

            cursorCol = getEntryX2(keyList, cellRowsMax * cellRow + cellCol);
            cursorRow = getEntryY(keyList, cellRowsMax * cellRow + cellCol);
            drawCursor();
        }

        // Screen 2 uses table 1 and screen 18 table 2 for unitLimit and charIndex; all other
        // screens use table 0.
        int tableIndex = screenState == 2 ? 1 : screenState == 18 ? 2 : 0;
        byte keyCode = (byte) (cellRowsMax * (cellRow + frameCounter) + cellCol);
        // Only cells that hold an entry update the description panels.
        if (keyCode <= unitLimit(0 + tableIndex) - 1) {
            keyIndex = (short) (keyCode * 2 + charIndex(0 + tableIndex));
            byte entryType = entryData[keyIndex];
            if (screenState == 17) {
                showInfo((short) entryData[keyIndex], (short) entryData[keyIndex + 1], flagB, getFrameTop());
                drawScrollList(screenGraphics, altLabel, altLabelWidths, textScroll, toRect(panelBounds, 3), 2, false);
            } else {
                statDisplay = toUnsigned(regionData[entryType * 4 + 1]);
                altTag = toUnsigned(regionData[entryType * 4 + 2]);
                labelWidths = wrapTextById(altTag, 216);
            }

            drawLabel(screenGraphics, statDisplay, panelBounds, 2, 0);
            drawScrollList(screenGraphics, textData, labelWidths, textScroll, toRect(panelBounds, 3), 0, false);
        }
    }

    public static final void showInfo(short entryA, short entryB, byte bonusA, byte bonusB) {
        iconX = (short) levelData[entryA * recordStride];
        iconY = entryB;
        statDisplay = (short) levelData[entryA * recordStride + 1];
        altTag = 411;
        // Byte 3 packs two values: bits 1 to 3 and bits 4 and up. For example 0x5A yields 5 and 5.
        // The shift keeps the sign, so a negative byte gives a negative upper value.
        byte[] fields = new byte[] {(byte) iconY, levelData[entryA * recordStride + 2], (byte) (levelData[entryA * recordStride + 3] >> 1 & 7),
                (byte) (levelData[entryA * recordStride + 3] >> 4), (byte) (levelData[entryA * recordStride + 4] >> 1),
                (byte) (isWide(entryA) ? -1 : -2), (byte) (isLocked(entryA) ? -1 : -2)};
        int length = 0;
        altLabel = "";

        int field = 0;
        while (field < fields.length) {
            String part;
            if (fields[field] >= 0) {
                // Only fields 2 and 3 get the bonus added to their second value.
                part = formatCount(fields[field], fields[field] + (field == 2 ? bonusA : field == 3 ? bonusB : (byte) 0));
            } else {
                // Negative values select one of two fixed text entries
                int textIndex = fields[field] == -1 ? 353 : 354;
                part = substringRange(textData, textOffsets[textIndex], 1, textOffsets[textIndex + 1] - textOffsets[textIndex]);
            }

            altLabel = altLabel + part;
            length += part.length();
            field++;
            altLabel = altLabel + (field < fields.length ? "\n" : " ");
            length++;
            // Fields 0, 1 and 4 are followed by an extra blank line.
            if (field != 1 && field != 2 && field != 5) {
                continue;
            }
            altLabel = altLabel + "\n";
            length++;
        }

        altLabel = truncateString(altLabel, length);
        altLabelWidths = wrapLines(altLabel, 0, 216);
    }
}
