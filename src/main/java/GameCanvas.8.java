import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas that draws the game screens, the node map, the option menus and the text labels,
// and handles player selection.
public final class GameCanvas extends Canvas implements Runnable {

	private static final int CODE_NEW = 33;
	private static final int CODE_DO = 121;
	private static final int CODE_A = 123;
	private static final int CODE_C = 158;
	private static final int FRAME_BATTLE = 226;
	private static final int FRAME_RESULT = 227;

	public static final int CODE_INT = 225;
	public static final int CODE_FOR = 226;

	public static final int frameLimit = 355;

	public static boolean needsRedraw = true;
	public static boolean canMove = true;
	public static boolean autoSolve = false;
	public static byte difficulty = 1;
	public static byte sfxVolume = 1;
	public static byte langFlag = 0;
	public static short screenState = -2;
	public static short nextState = -100;
	static short[] labelWidths = null;
	public static int frameCounter = 0;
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
	private static boolean wrapped = false;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int cellWidth = 8;
	public static int cellHeight = 8;
	public static int marginX = 8;
	public static int marginY = 176;
	public static byte baseValue = 12;
	public static byte[][] baseGrid = new byte[17][17];
	public static byte[][] gridState = new byte[17][17];
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static Graphics screenGraphics;
	private static byte[] optionData = new byte[0];
	private static byte[] menuData = new byte[0];
	private static byte[] optionCursors = new byte[0];
	private static int pendingKey = 0;
	public static boolean flagLoaded = false;
	public static boolean pathDone = false;
	public static boolean pathDirty = false;
	public static int maxHealth = 1000;
	public static int bonus = 0;
	public static int brightness = 0;
	public static short mode = 1;
	public static short[] ownedNodes;
	public static short[] nodeOrder;
	public static short[] nodeInfo;
	public static byte recordStride = 6;
	public static byte[] levelData;
	public static short[] enemyTypes;
	public static short[] nodeCounts;
	public static byte[] unitPositions;
	public static int mainMenuSelection = 0;
	public static int menuIndex = 2;
	public static int cursorCol = 0;
	public static int cursorRow = 0;
	public static final int[] SCREEN_RECT = {0, 0, 240, 320};
	public static int[] screenRect = SCREEN_RECT;
	private static short[] textOffsets;
	private static String textData;
	public static short startNode = 0;
	public static boolean showOverlay = true;
	static int pathIndex = 0;
	static int bonus2 = 0;
	public static byte[] listData;
	static boolean pendingAction = false;
	static int menuRows = 5;
	static int menuSelection = 0;
	static final short[][] iconRanges = {
		{332, 339},
		{340, 350},
		{351, 362},
		{363, 374},
		{380, 393},
		{396, 410},
		{0, 10},
		{375, 378}
	};
	static Image[] iconImages = new Image[iconRanges.length];
	public static final int layoutX = 46;
	public static short[] animState = new short[100];
	public static int skipNode = -1;
	public static int holdNode = -1;
	static short bossKind;
	private static String altLabel;
	public static boolean dirty2 = true;

	/**
	 * Draws one node at its grid cell, or at the moving cursor position when it is the node at
	 * currentLevel. Nodes with image id -1 or lying outside the 240x320 screen are skipped.
	 */
	public static final void drawItem(Graphics graphics, short nodeIndex, int variant) {
		int originX = -scrollX + cellWidth / 2;
		int originY = -scrollY + cellHeight + marginX;
		short imageId = nodeInfo[nodeIndex * 4 + 3];
		if (nodeIndex == nodeOrder[currentLevel]) {
			moveUnit(nodeIndex);
		}
		int flip = 0;
		int x;
		int y;
		if (nodeIndex == nodeOrder[currentLevel]) {
			x = originX + cursorX;
			y = originY + cursorY;
			if (currentLevel != 0 && flagLoaded) {
				// Faces toward the next (col, row) pair of the path when one exists, else toward
				// the current pair; path columns are scaled by 16 here. Equal x keeps flip at 0.
				if (pathIndex + 2 < pathBuffer.length) {
					if (cursorX > pathBuffer[pathIndex + 2] * 16) {
						flip = 1;
					} else if (cursorX < pathBuffer[pathIndex + 2] * 16) {
						flip = 0;
					}
				} else if (pathIndex < pathBuffer.length) {
					if (cursorX > pathBuffer[pathIndex] * 16) {
						flip = 1;
					} else if (cursorX < pathBuffer[pathIndex] * 16) {
						flip = 0;
					}
				}
			}
		} else {
			x = originX + columnOf(nodeIndex) * cellWidth;
			y = originY + rowOf(nodeIndex) * cellHeight;
		}
		if (imageId != -1 && x > -cellWidth && y > -cellHeight && x < 240 && y < 320) {
			drawNodeImage(graphics, imageId, x, y, variant, flip, screenRect);
		}
	}

	/**
	 * Cycles currentLevel, wrapping to 0, until it reaches an owned node whose state is nonzero.
	 * The recursion only stops if at least one such node exists.
	 */
	public static void selectNext() {
		currentLevel++;
		if (currentLevel >= ownedNodes.length) {
			currentLevel = 0;
		}
		short nodeIndex = nodeOrder[currentLevel];
		if (nodeState(nodeIndex) != 0 && indexOfShort(nodeIndex, ownedNodes) != -1) {
			cursorX = (short) (columnOf(nodeIndex) * cellWidth);
			cursorY = (short) (rowOf(nodeIndex) * cellHeight);
			bonus2 = 0;
			flagLoaded = false;
			pathDone = false;
			// Node 0 rebuilds the reachability grid and, if a cell was picked before, recomputes
			// the path from node 0's cell to that cell.
			if (nodeIndex == 0) {
				gridState = buildReachabilityGrid(baseGrid);
				sortByKeys();
				pathDone = true;
				needsRedraw = true;
				if (lastSelectedRow != -1 && lastSelectedCol != -1) {
					pathDirty = true;
					pathBuffer = findPath(baseGrid, gridState, columnOf((short) 0), rowOf((short) 0), lastSelectedRow, lastSelectedCol);
				}
			}
		} else {
			selectNext();
		}
	}

	/**
	 * Steps to the next unit with a positive count, skipping skipNode once. Needs at least one
	 * unit with a positive count, or the recursion never ends.
	 */
	public static final void advanceCursor() {
		selectedIndex2++;
		if (selectedIndex2 >= enemyTypes.length) {
			// Wrapping past the last unit starts a fresh round: a new zeroed listData drops every
			// mark made in the previous round.
			listData = new byte[enemyTypes.length + 1];
			wrapped = true;
			selectedIndex2 = 0;
		}
		if (nodeCounts[selectedIndex2 * 2 + 1] <= 0) {
			advanceCursor();
			return;
		}
		if (skipNode == selectedIndex2) {
			skipNode = -1;
			advanceCursor();
			return;
		}
		currentLevel = selectedIndex2 < levelLimit(0) ? (short) 0 : mode;
		cursorCol = unitPositions[selectedIndex2 * 2];
		cursorRow = unitPositions[selectedIndex2 * 2 + 1];
		scrollX3 = (short) cellX(cursorCol, cursorRow);
		scrollY3 = (short) cellY(cursorRow);
		sortByLookup();
		dirty2 = true;
	}

	public static final void drawNodes(Graphics graphics, int originX, int originY, boolean selected, boolean hideBase, int[] clip) {
		for (int idx = 0; idx <= enemyTypes.length - 1; idx++) {
			short nodeIndex = enemyTypes[idx];
			// Units with no count left are still drawn while their low three animState bits are
			// nonzero, so a dying animation can finish.
			if (nodeCounts[nodeIndex * 2 + 1] > 0 || (animState[nodeIndex] & 7) != 0) {
				byte scale = levelData[nodeCounts[nodeIndex * 2] * recordStride + 2];
				byte imageId = levelData[nodeCounts[nodeIndex * 2] * recordStride];
				// Default facing: units below levelLimit(0) face 0, the rest face 1. Equal x
				// positions leave the current facing.
				int facing = nodeIndex < levelLimit(0) ? 0 : 1;
				if (nodeIndex == selectedIndex2) {
					if (selected) {
						if (flagLoaded) {
							if (pathIndex + 2 < pathBuffer.length) {
								if (scrollX3 > cellX(pathBuffer[pathIndex + 2], pathBuffer[pathIndex + 2 + 1])) {
									facing = 1;
								} else if (scrollX3 < cellX(pathBuffer[pathIndex + 2], pathBuffer[pathIndex + 2 + 1])) {
									facing = 0;
								}
							} else if (pathIndex < pathBuffer.length) {
								if (scrollX3 > cellX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1])) {
									facing = 1;
								} else if (scrollX3 < cellX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1])) {
									facing = 0;
								}
							}
						}
						if (actionTaken && hoverNode != 100) {
							if (scrollX3 > cellX(unitPositions[hoverNode * 2], unitPositions[hoverNode * 2 + 1])) {
								facing = 1;
							} else if (scrollX3 < cellX(unitPositions[hoverNode * 2], unitPositions[hoverNode * 2 + 1])) {
								facing = 0;
							}
						}
						if ((animState[nodeIndex] & 7) == 0 && flagLoaded) {
							animState[nodeIndex] = 1;
						}
						// The label is the count divided by the record's scale, rounded up. For
						// example, count 25 and scale 10 shows 3.
						drawNodeIcon(graphics, imageId, scrollX3 + 14, scrollY3 + 30, (nodeCounts[nodeIndex * 2 + 1] + scale - 1) / scale, facing, true, nodeIndex, hideBase, clip);
					}
				} else {
					drawNodeIcon(graphics, imageId, cellX(unitPositions[nodeIndex * 2], unitPositions[nodeIndex * 2 + 1]) + 14, cellY((int) unitPositions[nodeIndex * 2 + 1]) + 30, (nodeCounts[nodeIndex * 2 + 1] + scale - 1) / scale, facing, false, nodeIndex, hideBase, clip);
				}
			}
		}
	}

	public static void drawNodeIcon(Graphics graphics, int imageId, int x, int y, int cells, int facing, boolean selected, int nodeIndex, boolean hideBase, int[] clip) {
		if (!hideBase) {
			drawNodeBase(graphics, imageId, x, y - 6 + marginX, nodeIndex, facing, clip);
			if (selected) {
				setClipRect(graphics, clip);
				graphics.setColor(130816);
				graphics.drawArc(x - 10, y - 6 - 6 + marginX, 21, 6, 120, 300);
			}
		}
		if (!flagLoaded && cells > 0) {
			byte[] digits = toDigits(cells);
			String text = String.valueOf(cells);
			setClipRect(graphics, clip);
			int labelX = x - (facing == 0 ? 5 : -4);
			y -= 17;
			int labelWidth = 1 + (digits[0] == 1 ? 6 : 6) * text.length();
			// Shifts the label left so it stays inside the 240-pixel width. For example, labelX
			// 230 with width 13 gives 230 + 13 + 1 = 244, so the shift is -4.
			int shift = labelX + labelWidth + 1 > 240 ? 240 - labelX - labelWidth - 1 : 0;
			graphics.clipRect(labelX - 1 + shift, y - (1 + getLineHeight()), labelWidth + 2, 1 + getLineHeight());
			graphics.setColor(selected ? 8261648 : facing == 1 ? 0 : 1317518);
			graphics.fillRect(labelX - 1 + shift, y - (1 + getLineHeight()), labelWidth + 2, 1 + getLineHeight());
			drawTextSized(graphics, text, 0, text.length(), labelX + shift, y, 8, clip);
		}
	}

	/**
	 * Checks whether either side has been cleared and switches to the matching end screen.
	 * Otherwise it resolves the pending hover and moves to the next unit.
	 */
	public static void handleSelection() {
		if (pendingAction) {
			pendingAction = false;
			if (mode == 341) {
				langFlag = (byte) (recordExists("G") ? 1 : 0);
				requestScreen(309, (short) 1, (byte) 1);
			} else {
				for (int idx = 0; idx < ownedNodes.length; idx++) {
					if (ownedNodes[idx] == mode) {
						ownedNodes[idx] = -1;
					}
				}
				drainSlots(1);
				refreshObject(mode);
				brightness += 15 * ((nodeInfo[mode * 4] >> 5 & 7) + 1);
				maxHealth += 100 * ((nodeInfo[mode * 4] >> 5 & 7) + 1);
				currentLevel = startNode;
				if (currentLevel != 0) {
					selectNext();
				}
				requestScreen(310, (short) 0, (byte) 1);
			}
			return;
		}
		short count = levelLimit(0);
		// With no units below levelLimit(0), state 25 is chosen at once.
		if (count == 0) {
			langFlag = (byte) (recordExists("G") ? 1 : 0);
			menuIndex = 2 - langFlag;
			nextState = 25;
			bossKind = 1;
			SoundPlayer.playEffect(2);
			labelWidths = wrapLines(substringRange(textData, textOffsets[311], 1, textOffsets[312] - textOffsets[311]), textOffsets[311], 184);
			return;
		}
		// Units below count form one side and the rest the other. A side is only cleared when none
		// of its units has a count left and none is still animating.
		for (int idx = 0; idx < enemyTypes.length; idx++) {
			if (nodeCounts[idx * 2 + 1] <= 0) {
				int allClear = 1;
				if (idx < count) {
					for (int j = 0; j < count; j++) {
						if (nodeCounts[j * 2 + 1] > 0 || (animState[j] & 7) != 0) {
							allClear = 0;
						}
					}
					if (allClear != 0) {
						langFlag = (byte) (recordExists("G") ? 1 : 0);
						menuIndex = 2 - langFlag;
						canMove = true;
						nextState = 25;
						bossKind = 1;
						SoundPlayer.playEffect(2);
						labelWidths = wrapLines(substringRange(textData, textOffsets[311], 1, textOffsets[312] - textOffsets[311]), textOffsets[311], 184);
						return;
					}
				} else {
					for (int j = count; j <= enemyTypes.length - 1; j++) {
						if (nodeCounts[j * 2 + 1] > 0 || (animState[j] & 7) != 0) {
							allClear = 0;
						}
					}
					if (allClear != 0) {
						for (int j = 0; j < ownedNodes.length; j++) {
							if (ownedNodes[j] == mode) {
								ownedNodes[j] = -1;
							}
						}
						short[] merged = drainSlots(1);
						refreshObject(mode);
						// Reward grows with bits 5..7 of the node's first info entry. For example,
						// a value of 0x40 gives tier 2, so brightness rises by 45 and maxHealth by
						// 300.
						brightness += 15 * ((nodeInfo[mode * 4] >> 5 & 7) + 1);
						maxHealth += 100 * ((nodeInfo[mode * 4] >> 5 & 7) + 1);
						currentLevel = startNode;
						autoSolve = true;
						// Sum the counts of equal kinds into (kind, count) pairs
						short[] unique = new short[0];
						// merged holds (kind, count) pairs. Equal kinds are folded into the first
						// pair seen with that kind, so unique lists each kind once.
						for (int j = 0; j < merged.length / 2; j++) {
							int found = 0;
							if (j > 0) {
								for (int k = 0; k < unique.length / 2; k++) {
									if (unique[k * 2] == merged[j * 2]) {
										found = 1;
										unique[k * 2 + 1] += merged[j * 2 + 1];
										break;
									}
								}
							}
							if (found == 0) {
								unique = insertShorts(unique, new short[] {merged[j * 2], merged[j * 2 + 1]}, unique.length, 1, 0);
							}
						}
						altLabel = substringRange(textData, textOffsets[310], 1, textOffsets[311] - textOffsets[310]);
						// The label is text 310 followed by one "name count" line per kind. With
						// no kinds it only gains a trailing space.
						if (unique.length == 0) {
							altLabel = new StringBuffer().append(altLabel).append(" ").toString();
						} else {
							for (int j = 0; j < unique.length / 2; j++) {
								altLabel = new StringBuffer().append(altLabel).append("\n").toString();
								byte kind = levelData[unique[j * 2] * recordStride + 1];
								altLabel = concatStrings(altLabel, substringRange(textData, textOffsets[kind], 1, textOffsets[kind + 1] - textOffsets[kind]), altLabel.length(), 1, 0);
								altLabel = new StringBuffer().append(altLabel).append(" ").toString();
								altLabel = new StringBuffer().append(altLabel).append(String.valueOf(unique[j * 2 + 1])).toString();
							}
						}
						// Mode 341 drops the kind summary and shows text 309 instead.
						if (mode == 341) {
							langFlag = (byte) (recordExists("G") ? 1 : 0);
							menuIndex = 2 - langFlag;
							currentLevel = 0;
							nextState = 24;
							bossKind = 1;
							SoundPlayer.playEffect(1);
							altLabel = null;
							labelWidths = wrapLines(substringRange(textData, textOffsets[309], 1, textOffsets[310] - textOffsets[309]), textOffsets[309], 184);
						} else {
							nextState = 24;
							bossKind = 0;
							SoundPlayer.playEffect(1);
							labelWidths = wrapLines(altLabel, 0, 160);
						}
						return;
					}
				}
			}
		}
		// hoverNode 100 means no target. A target still holding a count is resolved at most once
		// per round, because listData marks it with 2.
		if (hoverNode != 100 && !actionTaken && holdNode == -1 && ((animState[hoverNode] & 7) == 0 && (animState[selectedIndex2] & 7) == 0 || nodeCounts[hoverNode * 2 + 1] <= 0)) {
			if (nodeCounts[hoverNode * 2 + 1] > 0 && listData[hoverNode] == 0) {
				listData[hoverNode] = 2;
				resolveCombat(hoverNode, selectedIndex2, 2);
			}
			hoverNode = 100;
			advanceCursor();
			highlightReachable();
		}
	}

	public static void drawMarker(Graphics graphics, byte col, byte row, int offsetX, int offsetY, int kind) {
		// Marker sprites start at 249 when baseValue exceeds 1 and kind is not 2, and at 246
		// otherwise; the kind is then added.
		drawSprite(graphics, (baseValue > 1 && kind != 2 ? 249 : 246) + kind, cellX(col, row) + offsetX, 30 + cellY((int) row) + offsetY, 0, SCREEN_RECT);
	}

	public static void drawGrid(Graphics graphics) {
		for (byte col = 0; col < gridState.length; col++) {
			for (byte row = 0; row < gridState[0].length; row++) {
				if (gridState[col][row] > 0) {
					drawMarker(graphics, col, row, 0, 0, 1);
				}
			}
		}
	}

	/**
	 * Path steps are only drawn when nothing is loaded, the path is not done and the level is 0. A
	 * dirty path rebuilds the grid once after drawing.
	 */
	private static final void drawPath(Graphics graphics) {
		if (!flagLoaded && !pathDone && currentLevel == 0) {
			if (pathBuffer != null) {
				for (int idx = 0; idx <= pathBuffer.length / 2 - 1; idx++) {
					drawPathNode(graphics, pathBuffer, idx, nodeState(currentLevel) - bonus2, nodeState(currentLevel));
				}
			}
			if (pathDirty) {
				pathDirty = false;
				gridState = buildReachabilityGrid(baseGrid);
			}
			return;
		}
	}

	public static void drawPathNode(Graphics graphics, byte[] path, int idx, int startIdx, int total) {
		int x = pathBuffer[idx * 2] * cellWidth - scrollX + cellWidth / 2;
		int y = pathBuffer[idx * 2 + 1] * cellHeight - scrollY + marginX + (cellHeight - 10) / 2;
		if (x < -cellWidth || y < -cellHeight || x > 240 || y > 320) {
			return;
		}
		// Steps before startIdx use the first frame set; later steps use the set 5 frames higher.
		int offset = idx < startIdx ? 0 : 5;
		if (path.length / 2 - 1 == idx) {
			drawFrame(graphics, 229 + offset, x, y, 5, screenRect);
			graphics.setColor(0);
			setClipRect(graphics, screenRect);
			if (y < 298 - 2 * cellHeight + getLineHeight()) {
				graphics.clipRect(x - 1, y + 6 + cellHeight - getLineHeight(), 13, getLineHeight());
				graphics.fillRect(x - 1, y + 6 + cellHeight - getLineHeight(), 13, getLineHeight());
				drawTextById(graphics, 379, x, y + 6 + cellHeight, 8, screenRect);
				// Number of turns rounded up, that is (steps + bonus2) / total. For example, 7
				// steps, bonus2 0 and total 3 give (7 + 0 + 2) / 3 = 3.
				String text = String.valueOf((pathBuffer.length / 2 + bonus2 + total - 1) / total);
				drawTextSized(graphics, text, 0, text.length(), x + cellWidth / 2, y + 6 + cellHeight, 8, screenRect);
			}
		} else {
			int tint = 0;
			int nextX = pathBuffer[idx * 2 + 2] * cellWidth - scrollX + cellWidth / 2;
			int nextY = pathBuffer[idx * 2 + 3] * cellHeight - scrollY + marginX + (cellHeight - 10) / 2;
			// Arrow frame follows the direction to the next step. A step that moves on both axes
			// or not at all gets tint 0.
			if (nextX == x && nextY < y) {
				tint = 226 + offset;
			} else if (nextX == x && nextY > y) {
				tint = 225 + offset;
			} else if (nextX < x && nextY == y) {
				tint = 228 + offset;
			} else if (nextX > x && nextY == y) {
				tint = 227 + offset;
			}
			drawFrame(graphics, tint, x, y, 5, screenRect);
		}
	}

	public static final void drawHud(Graphics graphics, int labelId, int x, int y) {
		if (labelId != -1) {
			drawLabel(graphics, labelId, optionData, 0, 0);
		}
		// Screen 18 shows bonus instead of maxHealth. The listed screens show no number.
		if (screenState == 18) {
			drawNumberCentered(graphics, bonus, optionData, 1, 0);
		} else if (screenState != 21 && screenState != 8 && screenState != 12 && screenState != 10 && screenState != 9 && screenState != 7 && screenState != 11 && screenState != 22) {
			drawNumberCentered(graphics, maxHealth, optionData, 1, 0);
		}
		drawStatusBar(graphics, x, y);
	}

	public static void drawStatusBar(Graphics graphics, int left, int right) {
		// The status bar covers the bottom 16 pixels, from y 304 to 320.
		graphics.setClip(0, 304, 240, 16);
		graphics.setColor(3544320);
		graphics.fillRect(0, 304, 240, 16);
		if (left != 0) {
			drawGlyph(graphics, left, 2, 306);
		}
		if (right != 0) {
			drawGlyph(graphics, right, 216, 307);
		}
	}

	static void drawGlyph(Graphics graphics, int id, int x, int y) {
		// Each iconRanges entry maps a range of ids to one strip image named after its first id,
		// loaded on first use. Ids outside every range draw nothing.
		for (int idx = 0; idx < iconRanges.length; idx++) {
			if (id >= iconRanges[idx][0] && id <= iconRanges[idx][1]) {
				if (iconImages[idx] == null) {
					try {
						iconImages[idx] = Image.createImage(new StringBuffer().append("/").append(iconRanges[idx][0]).append(".png").toString());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Glyphs are 12-pixel cells within the strip. The clip shows only this id's cells,
				// and the image is shifted left past the cells of earlier ids.
				graphics.setClip(x, y, (textOffsets[id + 1] - textOffsets[id]) * 12, 12);
				graphics.drawImage(iconImages[idx], x - (textOffsets[id] - textOffsets[iconRanges[idx][0]]) * 12, y, 0);
				return;
			}
		}
	}

	private static final void updateMenu() {
		// The language flag adds a sixth entry. Keys -1/50 move up and -2/56 move down, clamped at
		// both ends. A pendingKey of 0 changes nothing.
		menuRows = 5 + langFlag;
		if (pendingKey != -1 && pendingKey != 50) {
			if ((pendingKey == -2 || pendingKey == 56) && mainMenuSelection < menuRows - 1) {
				mainMenuSelection++;
			}
		} else if (mainMenuSelection > 0) {
			mainMenuSelection--;
		}
		pendingKey = 0;
		cursorRow = getEntryY2(menuData, mainMenuSelection);
		if (needsRedraw) {
			drawClippedImage(backGraphics, 2, 120, (getEntryY1(menuData, 0) * cellWidth - loadImage(2).getHeight()) / 2, 1, SCREEN_RECT);
			drawAllTiles(new short[] {(short) getEntryX1(menuData, 0), (short) (getEntryY1(menuData, 0) - 1), (short) (getEntryX2(menuData, 4) + 1), (short) (getEntryY2(menuData, 4) + 3)});
			for (int row = 0; row <= menuRows - 1; row++) {
				drawLabel(backGraphics, 332 + menuIndex + row, menuData, row, 0);
			}
			needsRedraw = false;
		}
		setClipRect(screenGraphics, screenRect);
		screenGraphics.drawImage(backBuffer, 0, 0, 0);
	}

	public static void updateOptions() {
		if (pendingKey == -6 || needsRedraw) {
			if (pendingKey == -6) {
				// Each setting owns two adjacent selections. For difficulty and volume, the even
				// one steps down and the odd one steps up, wrapping within 0..2.
				if (menuSelection == 0 || menuSelection == 1) {
					SoundPlayer.setSoundEnabled(!SoundPlayer.isSoundEnabled());
				}
				if (menuSelection == 2 || menuSelection == 3) {
					SoundPlayer.setVibrationEnabled(!SoundPlayer.isVibrationEnabled());
				}
				if (menuSelection == 4) {
					if (difficulty > 0) {
						difficulty--;
					} else {
						difficulty = 2;
					}
				}
				if (menuSelection == 5) {
					if (difficulty < 2) {
						difficulty++;
					} else {
						difficulty = 0;
					}
				}
				if (menuSelection == 6) {
					if (sfxVolume > 0) {
						sfxVolume--;
					} else {
						sfxVolume = 2;
					}
				}
				if (menuSelection == 7) {
					if (sfxVolume < 2) {
						sfxVolume++;
					} else {
						sfxVolume = 0;
					}
				}
				if (menuSelection == 8 || menuSelection == 9) {
					showOverlay = !showOverlay;
				}
			}
			drawAllTiles(new short[] {(short) getEntryX1(optionData, 2), (short) (getEntryY1(optionData, 2) - 1), (short) getEntryX2(optionData, 10), (short) getEntryY2(optionData, 10)});
			drawLabel(backGraphics, SoundPlayer.isSoundEnabled() ? 353 : 354, optionData, 2, 0);
			drawLabel(backGraphics, SoundPlayer.isVibrationEnabled() ? 353 : 354, optionData, 4, 0);
			drawLabel(backGraphics, 356 + difficulty, optionData, 6, 0);
			drawLabel(backGraphics, 360 + sfxVolume, optionData, 8, 0);
			drawLabel(backGraphics, showOverlay ? 353 : 354, optionData, 10, 0);
		}
		if (needsRedraw) {
			drawHud(backGraphics, 335, 344, 343);
			drawLabel(backGraphics, 351, optionData, 1, 0);
			drawLabel(backGraphics, 352, optionData, 3, 0);
			drawLabel(backGraphics, 355, optionData, 5, 0);
			drawLabel(backGraphics, 359, optionData, 7, 0);
			drawLabel(backGraphics, 363, optionData, 9, 0);
			drawClippedImage(backGraphics, 2, 120, 50, 1, SCREEN_RECT);
			needsRedraw = false;
		}
		if (pendingKey != 0) {
			switch (pendingKey) {
				case -2:
				case 56:
					// optionCursors holds 4 bytes per entry. Unlike the main menu, the option
					// cursor wraps at both ends.
					if (menuSelection < optionCursors.length / 4 - 1) {
						menuSelection++;
					} else {
						menuSelection = 0;
					}
					break;
				case -1:
				case 50:
					if (menuSelection > 0) {
						menuSelection--;
					} else {
						menuSelection = optionCursors.length / 4 - 1;
					}
					break;
			}
			pendingKey = 0;
			cursorCol = getEntryX2(optionCursors, menuSelection);
			cursorRow = getEntryY2(optionCursors, menuSelection);
		}
	}

	/**
	 * Converts an entry from cells to pixels, with x offset by marginY and y by marginX. For
	 * example, with cellWidth 8, x1 = 2 gives 16 + 176 = 192.
	 */
	public static int[] toRect(byte[] data, int index) {
		return new int[] {
			getEntryX1(data, index) * cellWidth + marginY,
			getEntryY1(data, index) * cellHeight + marginX,
			getEntryX2(data, index) * cellWidth + marginY,
			getEntryY2(data, index) * cellHeight + marginX
		};
	}

	public static short[] toShortRect(byte[] data, int index) {
		return new short[] {
			(short) getEntryX1(data, index),
			(short) getEntryY1(data, index),
			(short) getEntryX2(data, index),
			(short) getEntryY2(data, index)
		};
	}
}
