import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Main game canvas. The handlers in this part dispatch the player's commands on
 * the current screen ({@link #screenState}) and choose the next screen
 * ({@link #nextState}).
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static final GameCanvas instance = new GameCanvas();
	static Navigator navigator;
	private static final int LEVEL_LIMIT = 6;
	private static final int CODE_33 = 33;
	private static final int CODE_123 = 123;
	private static final int CODE_158 = 158;
	private static final int FRAME_RESULT = 227;
	private static final int CODE_232 = 232;
	private static final int TILE_GRASS = 233;
	private static final int FRAME_OPTIONS = 234;
	public static final int maxSteps = 5;
	public static final int maxSlots = 15;
	public static final int labelLimit = 75;
	public static final int CODE_110 = 110;
	public static final int CODE_111 = 111;
	public static final int CODE_225 = 225;
	public static final int CODE_226 = 226;
	public static final int frameLimit = 355;
	public static boolean needsRedraw = true;
	public static boolean canMove = true;
	public static boolean flagSoundOn = false;
	public static byte difficulty = 1;
	public static byte langFlag = 0;
	// current screen id
	public static short screenState = -2;
	// screen to switch to; -100 = none
	public static short nextState = -100;
	public static byte facingDelta = -100;
	static short[] labelWidths = null;
	static short[] altLabelWidths = null;
	public static int frameCounter = 0;
	public static int rightScroll = 0;
	// 0 = none
	private static short currentLevel = 0;
	// path as (column, row) byte pairs
	private static byte[] pathBuffer = null;
	private static byte lastSelectedRow = -1;
	private static byte lastSelectedCol = -1;
	private static short selectedIndex2 = 0;
	private static short hoverNode = 100;
	private static boolean actionTaken = false;
	private static boolean moveQueued = false;
	private static boolean effectDone = false;
	private static boolean hasFlagged = false;
	private static boolean armed = false;
	private static short pendingAction2 = 0;
	public static int scrollX = 0;
	public static int scrollY = 0;
	private static int stepIndex;
	private static int stepCount = 0;
	public static int cellWidth = 8;
	public static int cellHeight = 8;
	// visible tile columns plus a margin
	private static int mapCols = 239 / ((GameCanvas) null).cellWidth + 3;
	public static byte baseValue = 12;
	public static byte[][] baseGrid = new byte[17][17];
	public static byte[][] gridState = new byte[17][17];
	public static byte[][][] gridCache = new byte[21][][];
	private static byte[] exitList = new byte[0];
	private static int pendingKey = 0;
	public static long lastActionTime = 0L;
	public static boolean flagLoaded = false;
	public static boolean unitActed = false;
	public static boolean pathDone = false;
	public static boolean pathDirty = false;
	public static int maxHealth = 1000;
	public static int bonus = 0;
	public static byte level = 1;
	public static int brightness = 0;
	public static int experience = 100;
	// upgrade levels chosen on screen 23, one per menu entry (0-5 each)
	public static byte bonusBase = 0;
	public static byte upgradeSecond = 0;
	public static byte upgradeThird = 0;
	public static byte controlScheme = 0;
	public static short mode = 1;
	public static short lastSelection = -1;
	public static short[] nodeInfo;
	public static byte[] regionData;
	public static byte recordStride = 6;
	public static byte[] levelData;
	public static final byte MAX_UNIT_TYPES = 7;
	// (kind, count) byte pairs
	public static byte[] entryData;
	public static short[] entryIndex;
	public static byte[] itemCounts = new byte[8];
	public static byte[] bitmapFlags = new byte[21];
	public static short[] nodeCounts;
	public static byte[] unitPositions;
	public static int cursorBlink = 0;
	public static int menuIndex = 2;
	public static int cursorCol = 0;
	public static int cursorRow = 0;
	public static short startNode = 0;
	public static int scrollX2 = 0;
	public static int scrollY2 = 0;
	public static int cursorIndex = 0;
	static int bonus2 = 0;
	public static byte[] menuIconsA;
	public static byte[] menuIconsB;
	public static short[] animState = new short[100];
	static boolean animating = false;
	static int turnEnded = 0;
	static int animIndex = 0;
	static int actionTicks = 0;
	public static boolean blocked = false;
	static short[] selectionList = null;
	static short listOffset = 0;
	static int listWrapped = 0;
	static boolean listChanged = false;
	public static int listIndex = 0;
	static int leftBase = 0;
	static int slotRow = 0;
	static byte[] leftSlots;
	static byte[] rightSlots;
	static short selectedCount;
	static short selectedIndexRight;
	// 0 = left panel, 1 = right panel
	static byte selectedPage = 0;
	static byte selectedIndex = 0;
	static byte blinkState = 0;
	static byte cursorStep = 0;
	static short unitCost = 0;
	static short scoreDisplay = 0;
	static byte gridWidth = 0;
	static byte colOffset = 0;
	static byte rowOffset = 0;
	static byte variantKind = 0;
	static short targetIndex;
	static short iconX;
	static short iconY;
	static short statDisplay;
	// screen to return to
	static short bossKind;
	private static String altLabel;
	private static short statDisplay2;
	public static boolean dirty2 = true;

	/**
	 * Returns {@code from} as text, followed by the difference when {@code to} is larger.
	 */
	public static String formatCount(int from, int to) {
		String text = String.valueOf(from);
		// For example, formatCount(3, 5) returns "3 2".
		if (to > from) text = new StringBuffer().append(text).append(" ").append(to - from).toString();
		return text;
	}

	protected static final void updateOnTick() {
		switch (screenState) {
		case 0: {
			if (flagLoaded || pathDone || flagSoundOn) break;
			nextState = 15;
			// The last pair of the path is its end cell, kept before the path is dropped.
			if (pathBuffer != null) {
				lastSelectedRow = pathBuffer[pathBuffer.length - 2];
				lastSelectedCol = pathBuffer[pathBuffer.length - 1];
				pathBuffer = null;
			}
			break;
		}
		case 1: {
			// menuIndex offsets the row, so with menuIndex 2 the first row runs case 2. Cases 0
			// and 1 are reached only with a smaller offset.
			switch (cursorBlink + menuIndex) {
			case 0: {
				loadGame(true);
				baseValue = (byte) (nodeInfo[1] >> 10);
				nextState = 0;
				break;
			}
			case 1: {
				currentLevel = 0;
				menuIndex = 0;
				loadGame(false);
				baseValue = (byte) (nodeInfo[1] >> 10);
				nextState = 0;
				break;
			}
			case 2: {
				flagLoaded = false;
				menuIndex = 0;
				loadLevelData();
				loadStateData();
				bonus2 = 0;
				baseValue = (byte) (nodeInfo[1] >> 10);
				itemCounts = new byte[8];
				bitmapFlags = new byte[21];
				gridCache = new byte[21][][];
				scrollX2 = 0;
				scrollY2 = 0;
				cursorIndex = 0;
				// Difficulty 0 starts with 1000, difficulty 1 with 500, and any other value with
				// 0.
				maxHealth = (difficulty == 0) ? 1000 : ((difficulty == 1) ? 500 : 0);
				brightness = 0;
				bonus = 0;
				level = 1;
				experience = 100;
				bonusBase = 0;
				upgradeSecond = 0;
				upgradeThird = 0;
				controlScheme = 0;
				collectPlayerUnits();
				currentLevel = 1;
				// Saved after currentLevel is set to 1, so the stored game starts at level 1.
				saveGame();
				nextState = 12;
				MenuScreen menu;
				menu = new MenuScreen(GameMidlet.app, instance);
				Display.getDisplay(GameMidlet.app).setCurrent(menu);
				break;
			}
			case 3: {
				loadSettings();
				loadGame(true);
				nextState = 10;
				break;
			}
			case 4: {
				nextState = 9;
				break;
			}
			case 5: {
				nextState = 8;
				break;
			}
			case 6: {
				GameMidlet.app.destroyApp(true);
				break;
			}
			}
			break;
		}
		case 2:
		case 17:
		case 18: {
			handleAction(false);
			if (nextState == -100) break;
			// Screen 19 returns here through bossKind.
			bossKind = screenState;
			nextState = 19;
			break;
		}
		case 3: {
			if (cursorCol < mapCols / 2) {
				selectedPage = 0;
				// Each row holds 4 slots. For example, leftBase 1, slotRow 2 and frameCounter 0
				// give slot 9.
				selectedIndex = (byte) (leftBase + (slotRow + frameCounter) * 4);
				// Slot arrays hold (kind, count) pairs, so the number of slots is half the length.
				if (selectedIndex >= (leftSlots.length >> 1)) break;
			} else {
				selectedPage = 1;
				// The right panel's columns are counted from leftBase minus 4.
				selectedIndex = (byte) (leftBase - 4 + (slotRow + rightScroll) * 4);
				if (selectedIndex >= (rightSlots.length >> 1)) break;
			}
			nextState = 5;
			break;
		}
		case 5: {
			nextState = 3;
			break;
		}
		case 6: {
			if (moveQueued || actionTaken || flagLoaded || !armed || hasFlagged) break;
			nextState = 18;
			variantKind = 6;
			break;
		}
		case 10: {
			pendingKey = -6;
			break;
		}
		case 13: {
			nextState = 6;
			break;
		}
		case 15:
		case 20: {
			nextState = 0;
			break;
		}
		case 19: {
			nextState = bossKind;
			break;
		}
		case 23: {
			// Only one upgrade is applied while lastActionTime is non-zero. Each upgrade is capped
			// at 5.
			if (lastActionTime != 0) break;
			switch (cursorBlink) {
			case 0: {
				if (bonusBase < 5) {
					bonusBase += 1;
					lastActionTime = System.currentTimeMillis();
				}
				break;
			}
			case 1: {
				if (upgradeSecond < 5) {
					upgradeSecond += 1;
					lastActionTime = System.currentTimeMillis();
				}
				break;
			}
			case 2: {
				if (upgradeThird < 5) {
					upgradeThird += 1;
					lastActionTime = System.currentTimeMillis();
				}
				break;
			}
			case 3: {
				if (controlScheme < 5) {
					controlScheme += 1;
					lastActionTime = System.currentTimeMillis();
				}
				break;
			}
			}
			if (lastActionTime != 0) {
				level += 1;
				// Integer arithmetic gives 100, then 150, then 225, then 337.
				experience = 3 * experience / 2;
				if (nodeInfo[97] >> 10 > 0) {
					setLayerFlags(24, (short) 108);
				}
			} else {
				// Reached when the chosen upgrade is already at 5, or the row is not 0 to 3.
				requestScreen(315, (short) 23, (byte) 2);
			}
			break;
		}
		}
	}

	protected static final void handleTransition() {
		switch (screenState) {
		case 0: {
			if (flagLoaded || pathDone || flagSoundOn) break;
			nextState = 20;
			break;
		}
		case 2:
		case 4:
		case 15:
		case 17:
		case 20:
		case 21: {
			altLabel = null;
			altLabelWidths = null;
			nextState = 0;
			navigator.goTo(2, 0);
			break;
		}
		case 3: {
			short leftPos = entryIndex[(0 + selectedCount) * 2];
			short leftLen = entryIndex[(0 + selectedCount) * 2 + 1];
			// This is the change in pair count. For example, 3 pairs before and 5 in the panel
			// give a shift of 2.
			int leftShift = leftSlots.length / 2 - leftLen;
			entryData = insertBytes(entryData, leftSlots, leftPos, leftLen, 2);
			// The right panel's position is read only after this shift. Any change it makes to
			// entryIndex is therefore already included.
			shiftIndices(0 + selectedCount, leftShift, 2);
			// stored as a signed short, read back as an unsigned byte position
			int rightPos = entryIndex[selectedIndexRight * 2]
					+ ((entryIndex[selectedIndexRight * 2] < 0) ? 256 : 0);
			short rightLen = entryIndex[selectedIndexRight * 2 + 1];
			int rightShift = rightSlots.length / 2 - rightLen;
			entryData = insertBytes(entryData, rightSlots, rightPos, rightLen, 2);
			shiftIndices(selectedIndexRight, rightShift, 2);
			nextState = 0;
			break;
		}
		case 5: {
			if (cursorStep == 0) break;
			if (selectedPage == 0) {
				int found = 0;
				for (int idx = 0; idx < (rightSlots.length / 2); idx++) {
					if (rightSlots[idx * 2] == leftSlots[selectedIndex * 2]) {
						found = 1;
						rightSlots[idx * 2 + 1] += cursorStep;
						break;
					}
				}
				if (found == 0) {
					rightSlots = resizeBytes(rightSlots, (rightSlots.length + 2));
					rightSlots[rightSlots.length - 2] = leftSlots[selectedIndex * 2];
					rightSlots[rightSlots.length - 1] = cursorStep;
				}
				// Taking the whole stack removes its pair and resets that panel's scroll row.
				if (cursorStep >= leftSlots[selectedIndex * 2 + 1]) {
					leftSlots = removeElement(leftSlots, selectedIndex, 2);
					frameCounter = 0;
				} else {
					leftSlots[selectedIndex * 2 + 1] -= cursorStep;
				}
				// Moving units right adds their cost to maxHealth, and moving them left subtracts
				// it.
				maxHealth += scoreDisplay;
			} else {
				int found = 0;
				for (int idx = 0; idx < (leftSlots.length / 2); idx++) {
					// Moving into an existing left stack is allowed only while it stays at or
					// below 120. Otherwise the units form a new pair. Moving to the right panel
					// has no such limit.
					if (leftSlots[idx * 2] == rightSlots[selectedIndex * 2] &&
							leftSlots[idx * 2 + 1] + cursorStep <= 0x78) {
						found = 1;
						leftSlots[idx * 2 + 1] += cursorStep;
						break;
					}
				}
				if (found == 0) {
					leftSlots = resizeBytes(leftSlots, (leftSlots.length + 2));
					leftSlots[leftSlots.length - 2] = rightSlots[selectedIndex * 2];
					leftSlots[leftSlots.length - 1] = cursorStep;
				}
				if (cursorStep >= rightSlots[selectedIndex * 2 + 1]) {
					rightSlots = removeElement(rightSlots, selectedIndex, 2);
					rightScroll = 0;
				} else {
					rightSlots[selectedIndex * 2 + 1] -= cursorStep;
				}
				maxHealth -= scoreDisplay;
			}
			nextState = 3;
			break;
		}
		case 6: {
			if (hasFlagged || moveQueued || actionTaken || flagLoaded) break;
			if (selectedIndex2 >= entryCount(0)) break;
			highlightReachable();
			targetIndex = findUnitAt((-1), cursorCol, cursorRow);
			nextState = 13;
			break;
		}
		case 8:
		case 9: {
			nextState = 1;
			break;
		}
		case 10: {
			saveSettings();
			nextState = 1;
			break;
		}
		case 12: {
			saveSettings();
			nextState = 0;
			break;
		}
		case 13: {
			nextState = 6;
			break;
		}
		case 16: {
			altLabel = null;
			altLabelWidths = null;
			nextState = bossKind;
			break;
		}
		case 18: {
			nextState = variantKind;
			break;
		}
		case 19: {
			nextState = bossKind;
			break;
		}
		case 24:
		case 25: {
			if (currentLevel != 0) {
				selectNext();
			}
			nextState = bossKind;
			break;
		}
		}
	}

	protected static final void handleAction(boolean skipMerge) {
		switch (screenState) {
		case 0: {
			if (pathDone || flagLoaded) break;
			// a second press on the path's end starts the walk
			if (pathBuffer != null &&
					cursorCol == (pathBuffer[pathBuffer.length - 2] - scrollX / cellWidth) &&
					cursorRow == (pathBuffer[pathBuffer.length - 1] - scrollY / cellHeight)) {
				flagLoaded = true;
				pathDone = true;
			}
			if (!flagLoaded) {
				pathDirty = true;
				// Screen cursor positions are turned into map cells. For example, scrollX 64 with
				// 8-pixel cells adds 8 columns.
				pathBuffer = findPath(baseGrid, gridState,
						levelWidth(currentLevel), levelHeight(currentLevel),
						(byte) (cursorCol + scrollX / cellWidth),
						(byte) (cursorRow + scrollY / cellHeight));
				if (pathBuffer != null) {
					animating = true;
				}
			}
			break;
		}
		case 1:
		case 10:
		case 23: {
			updateOnTick();
			break;
		}
		case 2:
		case 17:
		case 18: {
			// For example, gridWidth 4, row 1 and column 2 give cell 6.
			byte cell = (byte) (gridWidth * (rowOffset + frameCounter) + colOffset);
			altLabel = null;
			if (screenState == 2 || screenState == 18) {
				// Screen 2 reads entry group 1, and screen 18 reads group 2.
				int side = (screenState == 2) ? 1 : 2;
				if (cell > entryCount(0 + side) - 1) {
					break;
				}
				targetIndex = (short) (cell * 2 + entryBase(0 + side));
				byte kind = entryData[targetIndex];
				iconY = entryData[targetIndex + 1];
				iconX = regionData[kind * 4];
				statDisplay = toUnsigned(regionData[kind * 4 + 1]);
				statDisplay2 = toUnsigned(regionData[kind * 4 + 2]);
			} else {
				if (cell > entryCount(0) - 1) break;
				// merge the marked stack into this one, up to the stack cap
				if (!skipMerge && pendingAction2 != -1) {
					// While a stack is marked, a press never opens the detail screen. A press on
					// the marked stack itself, or on a different kind, leaves the mark set.
					if (pendingAction2 != cell &&
							entryData[(cell * 2)] == entryData[(pendingAction2 * 2)]) {
						// The stack cap is 25 per countBonus() step, and 125 once it exceeds 4.
						// For example, countBonus() 2 gives 75. Every cap fits in a byte.
						byte cap = (byte) ((countBonus() > 4) ? 125 : 25 * (countBonus() + 1));
						// If the sum exceeds the cap, the marked stack is filled to the cap and
						// the remainder stays in this cell. For example, 60 + 40 with cap 75
						// leaves 75 and 25. Otherwise this cell is emptied into the marked stack.
						if (entryData[(pendingAction2 * 2) + 1] + entryData[(cell * 2) + 1] > cap) {
							entryData[(cell * 2) + 1] =
									(byte) (entryData[(pendingAction2 * 2) + 1] + entryData[(cell * 2) + 1] - cap);
							entryData[(pendingAction2 * 2) + 1] = cap;
						} else {
							entryData[(pendingAction2 * 2) + 1] +=
									entryData[(cell * 2) + 1];
							clearEntries(0, cell * 2, 2);
							frameCounter = 0;
						}
						pendingAction2 = -1;
						needsRedraw = true;
					}
					break;
				}
				targetIndex = (short) (cell * 2 + entryBase(0));
				resolveCombat((short) entryData[targetIndex], (short) entryData[targetIndex + 1], upgradeSecond, countKeys());
			}
			bossKind = screenState;
			nextState = 16;
			break;
		}
		case 7:
		case 11: {
			if (!needsRedraw) {
				nextState = bossKind;
			}
			break;
		}
		case 3: {
			byte kind;
			if (cursorCol < (mapCols / 2)) {
				if ((leftSlots == null) || (leftSlots.length == 0)) {
					break;
				}
				selectedIndex = (byte) (leftBase + (slotRow + frameCounter) * 4);
				if ((selectedIndex * 2) > (leftSlots.length - 1)) {
					break;
				}
				kind = leftSlots[selectedIndex * 2];
				iconY = leftSlots[selectedIndex * 2 + 1];
			} else {
				if ((rightSlots == null) || (rightSlots.length == 0)) {
					break;
				}
				selectedIndex = (byte) (leftBase - 4 + (slotRow + rightScroll) * 4);
				if ((selectedIndex * 2) > (rightSlots.length - 1)) {
					break;
				}
				kind = rightSlots[selectedIndex * 2];
				iconY = rightSlots[selectedIndex * 2 + 1];
			}
			iconX = regionData[kind * 4];
			statDisplay = toUnsigned(regionData[kind * 4 + 1]);
			statDisplay2 = toUnsigned(regionData[kind * 4 + 2]);
			bossKind = 3;
			nextState = 16;
			break;
		}
		case 5: {
			if (blinkState == 1) {
				if (cursorStep > 0) {
					cursorStep -= 1;
				}
			} else if ((selectedPage == 0 && (cursorStep < leftSlots[selectedIndex * 2 + 1])) ||
					(selectedPage == 1 &&
							(cursorStep < rightSlots[selectedIndex * 2 + 1]) &&
							(unitCost * (cursorStep + 1) <= maxHealth))) {
				cursorStep += 1;
			}
			// For example, 3 units at cost 40 show 120.
			scoreDisplay = (short) (cursorStep * unitCost);
			break;
		}
		case 6: {
			if (nextState != -100) break;
			if (hasFlagged) {
				short unitAt = findUnitAt(currentLevel, cursorCol, cursorRow);
				// Effect 0 needs an empty cell, and every other effect needs a unit. findUnitAt
				// returns 100 for no unit.
				if (unitAt != 100 && pendingAction2 != 0 ||
						unitAt == 100 && pendingAction2 == 0) {
					if (pendingAction2 == 4 && unitAt > 100 || pendingAction2 == 3 && unitAt < 100) {
						break;
					}
					hasFlagged = false;
					armed = false;
					moveQueued = true;
				}
				break;
			}
			if (flagLoaded || actionTaken || !dirty2) break;
			short typeId = nodeCounts[selectedIndex2 * 2];
			short unitAt = findUnitAt(currentLevel, cursorCol, cursorRow);
			if ((gridState[cursorCol][cursorRow] > 0) || (unitAt < 100)) {
				gridState = buildLocalGrid();
				pathBuffer = findPath((byte[][]) null, gridState, unitPositions[selectedIndex2 * 2],
						unitPositions[selectedIndex2 * 2 + 1], (byte) cursorCol, (byte) cursorRow);
				// The path holds one (column, row) pair per cell. It must not be longer than half
				// the range byte, so a byte of 10 allows 5 cells.
				if ((pathBuffer != null) && (pathBuffer.length / 2 <= (levelData[typeId * recordStride + 4] >> 1))) {
					flagLoaded = true;
					unitActed = true;
					canMove = false;
					dirty2 = false;
					break;
				} else if (canUpgrade(typeId)) {
					computePaths();
					if (unitAt < 100) {
						if ((pathBuffer == null) || (pathBuffer.length > 2)) {
							hoverNode = unitAt;
							actionTaken = true;
							animState[selectedIndex2] = 2;
							unitActed = true;
							canMove = false;
							dirty2 = false;
						}
					}
				}
				pathBuffer = null;
				highlightReachable();
			} else {
				highlightReachable();
			}
			break;
		}
		case 13: {
			if (cursorBlink == 0) {
				if (targetIndex != 100) {
					byte divisor = levelData[nodeCounts[targetIndex * 2] * recordStride + 2];
					// This is the count divided by the divisor, rounded up. For example, 7 with
					// divisor 3 gives 3.
					resolveCombat(nodeCounts[(targetIndex * 2)],
							(short) ((nodeCounts[(targetIndex * 2) + 1] + divisor - 1) / divisor),
							menuIconsA[nodeCounts[(targetIndex * 2)]],
							menuIconsB[nodeCounts[(targetIndex * 2)]]);
					bossKind = 6;
					nextState = 16;
				}
				break;
			} else if (cursorBlink == 1) {
				if (mode > 44) {
					drainSlots(2);
					currentLevel = startNode;
					if (currentLevel != 0) {
						selectNext();
					}
					pendingAction2 = -1;
					nextState = 0;
				} else {
					requestScreen(303, (short) 6, (byte) 2);
				}
			} else if (cursorBlink == 2) {
				nextState = 6;
				advanceCursor();
				stepIndex = unitPositions[(selectedIndex2 * 2)];
				stepCount = unitPositions[(selectedIndex2 * 2) + 1];
			}
			break;
		}
		case 14: {
			int[] bounds = toRect(exitList, 2);
			// The page step is the number of lines that fit in the box, minus one. For example, a
			// height of 100 with 12-pixel lines gives 7. Once the end is passed, the next press
			// picks the entry instead of paging.
			int step = ((bounds[3] - bounds[1]) / getLineHeight()) - 1;
			if (listWrapped == 0) {
				if (listOffset + step < labelWidths.length - step - 1) {
					listOffset += step;
				} else {
					listOffset += step;
					listWrapped += 1;
				}
				listChanged = true;
			} else {
				lastSelection = selectionList[listIndex];
			}
			break;
		}
		case 15: {
			if (cursorBlink == 0) {
				nextState = 4;
			} else if (cursorBlink == 1) {
				frameCounter = 0;
				nextState = 2;
			} else if (cursorBlink == 2) {
				frameCounter = 0;
				nextState = 18;
				variantKind = 0;
			} else if (cursorBlink == 3) {
				pendingAction2 = -1;
				frameCounter = 0;
				nextState = 17;
			} else if (cursorBlink == 4) {
				nextState = 21;
			} else if (cursorBlink == 5) {
				flagSoundOn = true;
				animIndex = 0;
				animating = true;
				setPanelSlots(0);
				setPanelSlots(1);
				nextState = 0;
			} else if (cursorBlink == 6) {
				turnEnded = 1;
				nextState = 0;
			}
			break;
		}
		case 19: {
			if (cursorBlink == 0) {
				if (bossKind == 17) {
					// mark this stack for merging when another stack of its kind exists
					for (int i = 0; i < entryCount(0); i++) {
						if ((entryData[i * 2] == entryData[targetIndex]) &&
								(i != (targetIndex / 2))) {
							// The stored value is the byte offset halved. nextState changes only
							// if another stack of the same kind exists.
							pendingAction2 = (byte) (targetIndex / 2);
							nextState = 17;
						}
					}
				} else {
					nextState = 16;
				}
			} else if (cursorBlink == 1) {
				if (bossKind == 17) {
					// split the stack in two halves
					if (entryCount(0) < 5) {
						// The new pair goes after the last pair of group 0, and the count is
						// raised before it is written. The new stack takes the larger half: 7
						// splits into 4 new and 3 kept.
						if (entryData[targetIndex + 1] > 1) {
							entryData = insertBytes(entryData,
									subByteArray(entryData, targetIndex, 1, 2), entryIndex[0] +
											entryIndex[1] * 2, 0, 2);
							shiftIndices(0, 1, 2);
							entryData[(((entryCount(0) - 1) * 2) + 1)] =
									(byte) ((entryData[targetIndex + 1] / 2) +
											((entryData[targetIndex + 1] % 2) == 1 ? 1 : 0));
							entryData[targetIndex + 1] = (byte) (entryData[targetIndex + 1] / 2);
							frameCounter = 0;
							nextState = 17;
						}
					} else {
						requestScreen(313, (short) 17, (byte) 2);
					}
				} else if (bossKind == 18 && variantKind == 6) {
					pendingAction2 = entryData[targetIndex];
					if (blocked && pendingAction2 == 4) {
						return;
					}
					int tier = 0;
					if ((pendingAction2 == 0) || (pendingAction2 == 1) ||
							(pendingAction2 == 5) || (pendingAction2 == 8) ||
							(pendingAction2 == 27)) {
						tier = 0;
					}
					if ((pendingAction2 == 2) || (pendingAction2 == 6) ||
							(pendingAction2 == 9) || (pendingAction2 == 17)) {
						tier = 1;
					}
					if ((pendingAction2 == 3) || (pendingAction2 == 4) ||
							(pendingAction2 == 7) || (pendingAction2 == 10)) {
						tier = 2;
					}
					if ((level / 5) < tier) {
						requestScreen(320, bossKind, (byte) 2);
						return;
					} else if (bonus < (10 * (tier + 1 + tier * 2))) {
						requestScreen(319, bossKind, (byte) 2);
						return;
					}
					bonus -= (10 * (tier + 1 + tier * 2));
					// iconY still holds the count shown on the detail screen. A count of 1 removes
					// the pair.
					if (iconY == 1) {
						clearEntries(2, targetIndex, 2);
					} else {
						entryData[targetIndex + 1] -= 1;
					}
					hasFlagged = true;
					effectDone = false;
					actionTicks = 0;
					nextState = variantKind;
				} else {
					nextState = 16;
				}
			} else if (cursorBlink == 2) {
				labelWidths = wrapTextById(312, 216);
				nextState = 22;
			}
			break;
		}
		case 20: {
			setPanelSlots(0);
			if (cursorBlink == 2) {
				// The low 10 bits of nodeInfo[1] are kept and baseValue goes in the bits above
				// them, to be read back with >> 10. Only values 0 to 31 come back unchanged,
				// because bit 15 is the sign of the short. For example, 12 is stored as 12288 plus
				// the low bits.
				nodeInfo[1] = (short) ((nodeInfo[1] & 0x03ff) | (baseValue << 10));
				// Returns to the main menu with the row offset for the current langFlag.
				menuIndex = 2 - langFlag;
				nextState = 1;
			}
			if (cursorBlink == 0) {
				nodeInfo[1] = (short) ((nodeInfo[1] & 0x03ff) | (baseValue << 10));
				saveGame();
				requestScreen(314, (short) 0, (byte) 2);
			}
			if (cursorBlink == 1) {
				loadGame(false);
				facingDelta = (byte) (nodeInfo[1] >> 10);
			}
			break;
		}
		case 22: {
			if (cursorBlink == 0) {
				// The originating screen chooses the group the pair is removed from: 2 uses group
				// 1, 18 uses group 2, and 17 uses group 0.
				if (bossKind == 2) {
					clearEntries(1, targetIndex, 2);
				} else if (bossKind == 18) {
					clearEntries(2, targetIndex, 2);
				} else if (bossKind == 17) {
					frameCounter = 0;
					clearEntries(0, targetIndex, 2);
				}
			}
			nextState = bossKind;
			break;
		}
		}
	}

}
