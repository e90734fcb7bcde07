import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static final int LEVEL_LIMIT = 6;
	private static final int RES_123 = 123;
	private static final int RES_158 = 158;
	private static final int RES_160 = 160;
	private static final int FRAME_BATTLE = 226;
	private static final int FRAME_RESULT = 227;
	private static final int FRAME_TITLE = 231;
	private static final int FRAME_OPTIONS = 234;
	public static final int ANIM_DELAY = 62;
	public static final int RES_111 = 111;

	public static boolean needsRedraw = true;
	public static boolean canMove = true;
	public static boolean autoSolve = false;
	public static byte difficulty = 1; // 难度
	public static byte langFlag = 0;

	public static short screenState = -2; // 屏幕状态
	public static short nextState = -100; // 下一屏幕状态

	static short[] labelWidths = null;
	static short[] altLabelWidths = null;
	private static byte lastSelectedRow = -1;
	private static byte lastSelectedCol = -1;
	private static short selectedIndex2 = 0;
	private static short percentScale = 100;
	private static boolean hasFlagged = false;
	private static short pendingAction2 = 0;

	public static int scrollX = 0; // 左右滚动值
	public static int scrollY = 0; // 上下滚动值
	public static int borderSize = 8;
	private static int columnCursor;
	private static int mapTileY;

	public static int cellWidth = 8; // 地图块单元宽度
	public static int cellHeight = 8; // 地图块单元高度
	public static int marginY = 8; // 地图范围上Y坐标
	public static int marginX = 176; // 地图范围左X坐标
	public static byte[][] gridState = new byte[17][17];
	public static short mapColumns = 0;
	public static short mapRows = 0;

	public static Image backBuffer; // 背景图片
	public static Graphics backGraphics; // 背景画笔
	public static Graphics g; // 屏幕画笔
	private static byte[] exitList = new byte[0];
	private static byte[] listData2 = new byte[0];
	private static byte[] optionData = new byte[0];
	private static int pendingKey = 0;

	public static long lastActionTime = 0L; // 上一动作开始时间

	public static boolean flagLoaded = false;
	public static boolean pathDone = false;

	public static byte level = 1; // 等级
	public static int brightness = 0;
	public static int experience = 100;
	public static byte bonusBase = 0;
	public static byte flagB = 0;
	public static byte flagC = 0;
	public static byte controlScheme = 0;

	public static short mode = 1; // 模式
	public static short[] nodeInfo;
	public static byte[] regionData;

	/**
	 * levelData records are this many bytes long; bytes 2 and 4 are read by initLevel and
	 * highlightReachable.
	 */
	public static byte recordStride = 6; // 角色字节大小
	public static byte[] levelData;
	public static final byte DEFAULT_FLAG = 1;
	public static byte[] entryData;
	public static short[] unitOrder;
	public static short[] nodeCounts;
	public static byte[] unitPositions;
	public static byte[] markerPositions;

	public static int cursorBlink = 0;
	public static int menuIndex = 2; // 焦点（光标）索引号
	public static int cursorCol = 0; // 列
	public static int cursorRow = 0; // 行
	public static final int[] SCREEN_RECT = { 0, 0, 240, 320 };
	/**
	 * screenRect starts as the same array object as SCREEN_RECT, so writing elements through
	 * either one changes both.
	 */
	public static int[] screenRect = SCREEN_RECT; // 屏幕范围矩形
	private static String textData;
	public static boolean useAltLabel = false; // 使用第二标签
	static int counter = 0;

	public static byte[] menuIconsA;
	public static byte[] menuIconsB;
	static short splashStage = 0;
	static Image logoImage; // LOGO图片
	static boolean showLogo = true;
	public static byte[] unitFlags;
	static short textScroll = 0;

	public static short[] animState = new short[100];
	public static String playerLabel = "abc";

	static byte[] selectedStats;
	static byte[] selectedStatsAlt;
	static short selectedCount;
	static byte selectedPage = 0;
	static byte selectedIndex = 0; // 当前索引号
	static byte blinkState = 0;
	static byte cursorStep = 0;

	static short hpDisplay = 0;
	static short scoreDisplay = 0;
	static byte variantKind = 0;
	static short iconX;
	static short iconY;
	static short statDisplay;
	static short bossKind;

	private static String altLabel;

	public static final int MIN_OFFSET = -6;
	static int loadProgress = -1;

	public static final void initLevel(int kind, int value, int width, int height) {
		int n = 1 + (mode == 341 ? 4 : rand(4));
		byte[] kinds = new byte[n];
		short[] values = new short[n];
		kinds[0] = (byte) value;
		int matches = 1;
		for (int j = 1; j < kinds.length; j++) {
			kinds[j] = (byte) (value - (rand(value % LEVEL_LIMIT)));
			if (kinds[j] == value) {
				matches++;
			}
		}
		// Scales the pool by difficulty: 0 halves height, 1 keeps it, any other value takes one
		// and a half times. With height 20 and difficulty 2 the total is 10 * 30 = 300.
		int total = 10 * (difficulty == 0 ? height / 2 : difficulty == 1 ? height : height * 3 / 2);
		for (int k = 0; k < n; k++) {
			if (kinds[k] == value) {
				values[k] = (short) (total / matches);
			} else {
				// Only reached when some kind differs from value, so n - matches is at least 1
				// here. Matching units share the whole total and the others share 40 percent of
				// it: n 4, matches 2 and total 300 give 150 each and 60 each.
				values[k] = (short) (total * 40 / 100 / (n - matches));
			}
		}
		// This mode forces n to 5 above, so the fixed five-entry arrays still match the unitOrder
		// length computed below.
		if (mode == 341) {
			kinds = new byte[] { (byte) 5, (byte) 5, (byte) 4, (byte) 3, (byte) 2 };
			values = new short[] { 1000, 1000, 1500, 1000, 1050 };
		}
		menuIconsA = new byte[11];
		menuIconsB = new byte[11];
		// The first LEVEL_LIMIT icons are random, or fixed in mode 341; the rest take flagB and
		// randomFlag().
		for (int k = 0; k < menuIconsA.length; k++) {
			if (k < LEVEL_LIMIT) {
				menuIconsA[k] = (byte) (mode == 341 ? 6 : rand(width / 2));
				menuIconsB[k] = (byte) (mode == 341 ? 10 : rand(width));
			} else {
				menuIconsA[k] = flagB;
				menuIconsB[k] = randomFlag();
			}
		}
		// One slot per entry-0 unit plus the n generated ones; positions and nodeCounts hold two
		// values per unit.
		unitOrder = new short[entryCount(0) + n];
		unitFlags = new byte[unitOrder.length + 1];
		unitPositions = new byte[unitOrder.length * 2];
		nodeCounts = new short[unitOrder.length * 2];
		// Only three pairs are written below, and a pair whose cell has zero cost is skipped, so
		// unwritten pairs stay at 0, 0.
		markerPositions = new byte[8];
		for (int k = 0; k <= unitOrder.length - 1; k++) {
			unitOrder[k] = (short) (byte) k;
			if (k < entryCount(0)) {
				if (kind == 0) {
					unitPositions[k * 2] = 0;
					unitPositions[k * 2 + 1] = (byte) k;
				} else {
					// These units fill two columns starting at (2, 2): unit 3 goes to column 3,
					// row 3.
					unitPositions[k * 2] = (byte) (2 + k % 2);
					unitPositions[k * 2 + 1] = (byte) (2 + k / 2);
				}
				short type = (short) entryData[k * 2 + entryOffset(0)];
				nodeCounts[k * 2] = type;
				// The second slot is the entry's count times byte 2 of the unit type's record in
				// levelData.
				nodeCounts[k * 2 + 1] = (short) (entryData[k * 2 + 1 + entryOffset(0)] * levelData[type * recordStride + 2]);
			} else {
				if (kind == 0) {
					unitPositions[k * 2] = 6;
					unitPositions[k * 2 + 1] = (byte) (k - entryCount(0));
				} else {
					short px;
					short py;
					// 随机选取一个可放置的位置
					do {
						px = (short) rand(6);
						py = (short) (1 + rand(4));
					} while (occupancyCost(px, py) == 0);
					unitPositions[k * 2] = (byte) px;
					unitPositions[k * 2 + 1] = (byte) py;
				}
				nodeCounts[k * 2] = (short) kinds[k - entryCount(0)];
				nodeCounts[k * 2 + 1] = values[k - entryCount(0)];
			}
		}
		for (int k = 0; k < 3; k++) {
			int px = 1 + rand(4);
			int py = 1 + rand(5);
			if (occupancyCost(px, py) != 0) {
				markerPositions[k * 2] = (byte) px;
				markerPositions[k * 2 + 1] = (byte) py;
			}
		}
	}

	public static void highlightReachable() {
		canMove = true;
		gridState = buildLocalGrid();
		byte ux = unitPositions[selectedIndex2 * 2];
		byte uy = unitPositions[selectedIndex2 * 2 + 1];
		searchPath(gridState, ux, uy, ux, uy, true);
		// Reach is half of byte 4 of the unit type's record; a value of 7 gives limit 3, so path
		// values 1 to 4 count as reachable.
		int limit = levelData[nodeCounts[selectedIndex2 * 2] * recordStride + 4] >> 1;
		// 标记可到达范围
		for (byte col = 0; col < gridState[0].length; col++) {
			for (byte row = 0; row < gridState.length; row++) {
				// Positive values within reach take the cell's occupancy cost, negative ones
				// within reach become 100, -100 is kept and everything else is cleared to 0.
				if (gridState[row][col] > 0 && gridState[row][col] <= (limit + 1)) {
					gridState[row][col] = occupancyCost(row, col);
				} else if (gridState[row][col] < 0 && gridState[row][col] >= -(limit + 1)) {
					gridState[row][col] = 100;
				} else if (gridState[row][col] != -100) {
					gridState[row][col] = 0;
				}
			}
		}
	}

	public static short approach(short current, short target) {
		// Moves current toward target by at most borderSize per call and snaps once within one
		// step; with borderSize 8, 0 toward 20 gives 8, 16, 20.
		if (Math.abs(current - target) > borderSize) {
			return (short) (current + (current > target ? -borderSize : borderSize));
		}
		return target;
	}

	public static void renderScreen() {
		// States -2 and -1 skip the shared background copy; some cases copy it again themselves.
		if (screenState >= 0 && needsRedraw) {
			drawBackground();
		}
		switch (screenState) {
		case -2:
			drawSplash();
			break;
		case -1:
			resetScreen();
			break;
		case 0: {
			paintGame(g);
			break;
		}
		case 1: {
			drawMenu();
			drawCursor();
			break;
		}
		case 2:
			drawGroup(g, 393, subByteArray(entryData, entryOffset(1), entryCount(1), 2), regionData, (byte) 4);
			break;
		case 3: {
			drawBackground();
			drawSelectedStats(g, selectedStats, selectedStatsAlt, selectedCount);
			drawCursor();
			break;
		}
		case 4: {
			if (!needsRedraw)
				return;
			drawBackground();
			if ((animState[0] & 7) != 0) {
				animState[0] = 0;
			}
			drawScoreLine(g, (short) 0, (short) -1, 0, 0);
			drawHud(g, 369, 0, 345);
			drawLabel(g, 367, exitList, 2, 0);
			if (playerLabel != null) {
				drawText(g, playerLabel, exitList, 3, 0);
			}
			drawLabel(g, 398, exitList, 4, 0);
			// Picks one of three labels: level 0 to 4 uses 400, 5 to 9 uses 401, 10 and above 402.
			drawLabel(g, 400 + (level / 5 < 3 ? level / 5 : 2), exitList, 5, 0);
			drawLabel(g, 403, exitList, 6, 0);
			drawNumberCentered(g, brightness, exitList, 7, 0);
			drawLabel(g, 397, exitList, 8, 0);
			drawNumberCentered(g, experience, exitList, 9, 0);
			drawLabel(g, 391, exitList, 10, 0);
			drawNumberCentered(g, level, exitList, 11, 0);
			drawLabel(g, 404, exitList, 12, 0);
			// Only the low five bits are shown, giving 0 to 31.
			drawNumberCentered(g, nodeInfo[2] & 0x1f, exitList, 13, 0);
			drawLabel(g, 405, exitList, 14, 0);
			drawNumberCentered(g, bonusBase, exitList, 15, 0);
			drawLabel(g, 406, exitList, 16, 0);
			drawNumberCentered(g, flagB, exitList, 17, 0);
			drawLabel(g, 407, exitList, 18, 0);
			drawNumberCentered(g, flagC, exitList, 19, 0);
			drawLabel(g, 371, exitList, 20, 0);
			drawNumberCentered(g, controlScheme, exitList, 21, 0);
			needsRedraw = false;
			break;
		}
		case 5: {
			switch (pendingKey) {
			case -2:
			case -1:
			case 50:
			case 56:
				// 在两个选项之间切换
				blinkState = blinkState > 0 ? (byte) 0 : (byte) 1;
				break;
			default:
			}
			pendingKey = 0;
			if (needsRedraw) {
				if (selectedPage == 0) {
					// The panel is drawn into the back buffer only on a redraw request;
					// drawBackground copies it to the screen every frame.
					drawHud(backGraphics, 341, 345, 341);
				} else {
					drawHud(backGraphics, 342, 345, 342);
				}
				drawLabel(backGraphics, 364, exitList, 4, 0);
				drawLabel(backGraphics, 365, exitList, 2, 4);
				drawLabel(backGraphics, 366, exitList, 3, 4);
				if (selectedPage == 0) {
					// regionData holds four bytes per record and byte 3 is read here. Page 0
					// scales by 8 * 4 / 5, evaluated left to right, so 10 gives 64; page 1
					// multiplies by 8, giving 80.
					hpDisplay = (short) (regionData[selectedStats[selectedIndex * 2] << 2 | 3] * 8 * 4 / 5);
				} else {
					hpDisplay = (short) (regionData[selectedStatsAlt[selectedIndex * 2] << 2 | 3] * 8);
				}
				needsRedraw = false;
			}
			drawBackground();
			if ((animState[0] & 7) != 1) {
				animState[0] = 1;
			}
			if (selectedPage == 0) {
				drawScoreLine(g, (short) regionData[selectedStats[selectedIndex * 2] << 2],
						(short) selectedStats[selectedIndex * 2 + 1], 0, 0);
			} else {
				drawScoreLine(g, (short) regionData[selectedStatsAlt[selectedIndex * 2] << 2],
						(short) selectedStatsAlt[selectedIndex * 2 + 1], 0, 0);
			}
			drawNumberCentered(g, hpDisplay, exitList, 2, 6);
			drawNumberCentered(g, scoreDisplay, exitList, 3, 6);
			drawNumberCentered(g, cursorStep, exitList, 5, 0);
			drawLabel(g, statDisplay, exitList, 6, 0);
			drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 7), 0, false);
			cursorCol = getEntryX2(optionData, blinkState);
			cursorRow = getEntryY2(optionData, blinkState);
			// Cleared so drawCursor does not return early on this screen.
			autoSolve = false;
			drawCursor();
			break;
		}
		case 6:
			drawInfo(g);
			break;
		case 7:
		case 11: {
			if (!needsRedraw && pendingKey == 0) {
				break;
			}
			drawBackground();
			drawHud(g, 396, 0, 0);
			drawLabel(g, 348, listData2, 0, 0);
			// The rounded-up average of the two entry coordinates plus 2: 4 and 9 give 7 + 2 = 9.
			cursorCol = (getEntryY1(listData2, 0) + getEntryX2(listData2, 0) + 1) / 2 + 2;
			cursorRow = getEntryY2(listData2, 0);
			drawCursor();
			if (useAltLabel) {
				textScroll = drawScrollList(g, altLabel, labelWidths, textScroll, toRect(exitList, 1), 5, true);
			} else {
				textScroll = drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 1), 5, true);
			}
			needsRedraw = false;
			pendingKey = 0;
			break;
		}
		case 8: {
			drawHud(g, 337, 0, 343);
			short[] tabs = { 0, 4, 9, 15 };
			drawScrollList(g, "星河乐园更多游戏：g.example", tabs, (short) 0, toRect(exitList, 1), 5, false);
			break;
		}
		case 9:
			if (needsRedraw) {
				// Refreshes the back buffer before the early exit below, so it is current whenever
				// it is next copied.
				drawHud(backGraphics, 336, 0, 343);
			}
			if (!needsRedraw && pendingKey == 0) {
				break;
			}
			drawBackground();
			textScroll = drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 1), 0, true);
			needsRedraw = false;
			pendingKey = 0;
			break;
		case 10:
			updateOptions();
			drawBackground();
			drawCursor();
			break;
		case 13: {
			cycleSelection(listData2.length / 4, listData2);
			drawLabel(g, 380, listData2, 0, 0);
			drawLabel(g, 372, listData2, 1, 0);
			drawLabel(g, 373, listData2, 2, 0);
			doNothing();
			drawStatusBar(g, 0, 343);
			drawCursor();
			break;
		}
		case 14:
			drawResultScreen();
			break;
		case 15: {
			cycleSelection(listData2.length / 4, listData2);
			drawLabel(g, 385, listData2, 0, 0);
			drawLabel(g, 386, listData2, 1, 0);
			drawLabel(g, 371, listData2, 2, 0);
			drawLabel(g, 392, listData2, 3, 0);
			drawLabel(g, 388, listData2, 4, 0);
			drawLabel(g, 387, listData2, 5, 0);
			drawLabel(g, 346, listData2, 6, 0);
			doNothing();
			drawCursor();
			break;
		}
		case 16: {
			if (needsRedraw) {
				drawHud(backGraphics, 380, 0, 345);
				drawLabel(backGraphics, statDisplay, exitList, 2, 0);
			}
			drawBackground();
			if (needsRedraw) {
				needsRedraw = false;
			}
			drawScoreLine(g, iconX, iconY, 0, 0);
			int[] rect = toRect(exitList, 3);
			textScroll = drawScrollList(g, textData, labelWidths, textScroll, rect, 0, true);
			// Uses the same rect and scroll value as the first list, so both texts move together.
			drawScrollList(g, altLabel, altLabelWidths, textScroll, rect, 2, false);
			break;
		}
		case 17:
			drawGroup(g, 392, subByteArray(entryData, entryOffset(0), entryCount(0), 2), levelData, recordStride);
			break;
		case 18:
			drawGroup(g, 371, subByteArray(entryData, entryOffset(2), entryCount(2), 2), regionData, (byte) 4);
			break;
		case 19: {
			cycleSelection(listData2.length / 4, listData2);
			drawLabel(g, bossKind == 17 ? 384 : 380, listData2, 0, 0);
			drawLabel(g, bossKind == 18 && variantKind == 6 ? 395 : bossKind == 17 ? 383 : 381, listData2, 1, 0);
			drawLabel(g, 382, listData2, 2, 0);
			doNothing();
			drawCursor();
			break;
		}
		case 20: {
			cycleSelection(listData2.length / 4, listData2);
			drawLabel(g, 389, listData2, 0, 0);
			drawLabel(g, 333, listData2, 1, 0);
			drawLabel(g, 390, listData2, 2, 0);
			doNothing();
			drawStatusBar(g, 0, 338);
			drawCursor();
			break;
		}
		case 21:
			drawHud(g, 388, 0, 345);
			textScroll = drawScrollList(g, altLabel, altLabelWidths, textScroll, toRect(exitList, 1), 0, true);
			break;
		case 22: {
			if (needsRedraw) {
				setClipRect(g, SCREEN_RECT);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				drawBackground();
				drawHud(g, 396, 0, 0);
				drawLabel(g, 353, listData2, 0, 0);
				drawLabel(g, 354, listData2, 1, 0);
			}
			if (needsRedraw || pendingKey != 0) {
				switch (pendingKey) {
				case -4:
				case -3:
				case 52:
				case 54:
					// Codes 52 and 54 are the characters 4 and 6; any of these keys flips between
					// the two entries.
					cursorBlink = cursorBlink == 0 ? 1 : 0;
					break;
				default:
				}
			}
			cursorCol = (getEntryY1(listData2, cursorBlink) + getEntryX2(listData2, cursorBlink) + 1) / 2 + 1;
			cursorRow = getEntryY2(listData2, cursorBlink);
			drawCursor();
			textScroll = drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 1), 5, true);
			pendingKey = 0;
			break;
		}
		case 23: {
			cycleSelection(listData2.length / 4, listData2);
			if (needsRedraw) {
				drawClippedImage(g, 2, 120, 40, 1, SCREEN_RECT);
				drawHud(g, 350, 350, 0);
				drawLabel(g, 399, exitList, 2, 0);
				drawLabel(g, 405, exitList, 3, 0);
				drawLabel(g, 406, exitList, 4, 0);
				drawLabel(g, 407, exitList, 5, 0);
				drawLabel(g, 371, exitList, 6, 0);
				drawNumberCentered(g, bonusBase, listData2, 0, 0);
				drawNumberCentered(g, flagB, listData2, 1, 0);
				drawNumberCentered(g, flagC, listData2, 2, 0);
				drawNumberCentered(g, controlScheme, listData2, 3, 0);
			}
			// A lastActionTime of 0 disarms this; otherwise the screen moves to state 0 half a
			// second after it was set.
			if (lastActionTime != 0L && System.currentTimeMillis() - lastActionTime > 500L) {
				nextState = 0;
			}
			drawCursor();
			break;
		}
		case 24: {
			drawSprite(g, 272, 120, (getEntryBottom(exitList, 0) - 2) * 8, 0, screenRect);
			drawStatusBar(g, 0, 394);
			// When set, altLabel is shown instead of textData.
			if (altLabel != null) {
				textScroll = drawScrollList(g, altLabel, labelWidths, textScroll, toRect(exitList, 0), 1, true);
				break;
			}
			textScroll = drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 0), 1, true);
			break;
		}
		case 25: {
			drawSprite(g, 273, 120, (getEntryBottom(exitList, 0) - 2) * 8, 0, screenRect);
			drawStatusBar(g, 0, 394);
			textScroll = drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 0), 1, true);
			break;
		}
		default:
			break;
		}
	}

	public static final void doNothing() {
	}

	// 按位拆分整数，高位在前
	public static byte[] toDigits(int value) {
		byte[] digits = new byte[7];
		int count = 0;
		// Negative input skips the loop and returns an empty array, while 0 returns a single 0
		// digit. The buffer holds seven digits, so value must stay below 10,000,000.
		for (int place = 1; place <= value; place *= 10) {
			digits[count++] = (byte) ((value % (place * 10)) / place);
		}
		byte[] result = new byte[(value == 0 ? 1 : count)];
		// Reverses the collected digits: 305 is gathered as 5, 0, 3 and returned as 3, 0, 5.
		for (int place = 0; place < count; place++) {
			result[place] = digits[count - place - 1];
		}
		return result;
	}

	public static void drawSplash() {
		if (loadProgress >= 0) {
			g.setColor(0x252525);
			g.fillRect(0, 0, 240, 320);
		}
		if (logoImage == null) {
			try {
				logoImage = Image.createImage("/logo.png");
			} catch (IOException ioe) {
			}
			lastActionTime = System.currentTimeMillis();
		}
		if ((System.currentTimeMillis() - lastActionTime) <= 2000L && showLogo) {
			g.setColor(-1);
			g.fillRect(0, 0, 240, 320);
			// The shift binds looser than the subtraction, so this is (240 - width) / 2 and (320 -
			// height) / 2, which centres the logo on the screen.
			g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, 0);
		} else {
			showLogo = false;
			drawClippedImage(g, splashStage, 120, 160 - loadImage(splashStage).getHeight() / 2, 1, screenRect);
		}

		// 加载进度条
		if (loadProgress >= 0) {
			g.setClip(9, 304, 223, 7);
			g.setColor(-1);
			g.drawRect(9, 304, 221, 6);
			g.setColor(0x636DBC);
			// Each step is 18 pixels; at 12 the fill is 216 pixels, inside the 221-pixel frame.
			g.fillRect(10, 305, 18 * loadProgress, 5);
		}
		// Four seconds after the logo request, phase 0 runs and the logo is released; three
		// seconds after that, phase 1 runs and the progress bar starts at 0.
		if ((System.currentTimeMillis() - lastActionTime) >= 4000L && splashStage == 0) {
			setPhase(0);
			logoImage = null;
			splashStage = 1;
			lastActionTime = System.currentTimeMillis();
		}
		if ((System.currentTimeMillis() - lastActionTime) >= 3000L && splashStage == 1) {
			setPhase(1);
			splashStage = 2;
			loadProgress = 0;
		}
		if (loadProgress >= 12) {
			lastActionTime = 0L;
			langFlag = (byte) (recordExists("G") ? 1 : 0);
			// The cursor starts on entry 1 when a "G" record exists and on entry 2 otherwise.
			menuIndex = 2 - langFlag;
			nextState = 1;
			SoundPlayer.playEffect(0);
		}
	}

	private static void resetScreen() {
		setClipRect(g, screenRect);
		g.setColor(0xFFFFFF);
		// The smaller second fill leaves a 2-pixel white border around a black panel.
		g.fillRect(8, 16, 224, 288);
		g.setColor(0x00);
		g.fillRect(10, 18, 220, 284);
		drawTextById(g, 304, 120, 160, 5, SCREEN_RECT);
		nextState = 0;
		// Reset to -1 so the next selection is not compared with a stale one.
		lastSelectedRow = -1;
		lastSelectedCol = -1;
	}

	private static final void drawBackground() {
		drawMap(0, 0);
	}

	static void setTitle(String title) {
		playerLabel = title;
		// A null title is replaced before saving, so playerLabel is never null after this call.
		if (playerLabel == null) {
			playerLabel = "空";
		}
		saveSettings();
		nextState = 0;
	}

	private static final void drawMap(int offsetX, int offsetY) {
		setClipRect(g, screenRect);
		// The sub-cell part of the scroll plus whole cells from columnCursor or mapTileY; the
		// vertical offset also removes marginY.
		int drawX = offsetX + scrollX % cellWidth + columnCursor * cellWidth;
		int drawY = offsetY + scrollY % cellHeight + mapTileY * cellHeight - marginY;
		switch (screenState) {
		case 0:
			g.drawImage(backBuffer, -drawX, -drawY, 0);
			// A map that fits the 240 by 320 screen needs one copy; larger maps draw the buffer
			// again shifted by its width, its height and both, so the area past its edge is
			// covered from its start.
			if (mapColumns * cellWidth <= 240 && mapRows * cellHeight <= 320) {
				break;
			}
			g.drawImage(backBuffer, backBuffer.getWidth() - drawX, -drawY, 0);
			g.drawImage(backBuffer, -drawX, backBuffer.getHeight() - drawY, 0);
			g.drawImage(backBuffer, backBuffer.getWidth() - drawX, backBuffer.getHeight() - drawY, 0);
			break;
		case 6:
			g.clipRect(0, 8, 240, 304);
			g.drawImage(backBuffer, -drawX, -drawY, 0);
			break;
		default:
			// Other screens show the buffer unscrolled, clipped to the map area at marginX,
			// marginY.
			g.clipRect(marginX, marginY, mapColumns * cellWidth, mapRows * cellHeight);
			g.drawImage(backBuffer, marginX, marginY, 0);
			break;
		}
	}

	public static void drawCursor() {
		if (autoSolve) {
			return;
		}
		int col = cursorCol;
		int row = cursorRow;
		int x;
		int y;
		if (screenState != 10 && screenState != 5 && screenState != 0) {
			if (screenState == 6) {
				x = cellX(col, row) + 14;
				y = cellY(row) + 15;
			} else {
				x = col * cellWidth + cellWidth / 2 - getFrameWidth(117) + 3;
				y = row * cellHeight - cellHeight / 2 + 2;
			}
		} else {
			x = col * cellWidth + cellWidth / 2;
			y = row * cellHeight + cellHeight / 2;
			// The position is worked out first, but nothing is drawn while flagLoaded or pathDone
			// is set.
			if (flagLoaded || pathDone) {
				return;
			}
		}
		// && binds tighter than ||, so either condition alone selects frame 115, drawn 7 pixels
		// higher.
		if (screenState == 17 && pendingAction2 != -1 || screenState == 6 && hasFlagged) {
			drawFrame(g, 115, x + marginX, y - 7 + marginY, 1, screenRect);
		} else if (screenState == 6 && isSpecial(nodeCounts[selectedIndex2 * 2])) {
			drawFrame(g, 302, x + marginX, y + marginY - getFrameHeight(302) / 2, 1, screenRect);
		} else {
			drawFrame(g, 117, x + marginX, y + marginY, 0, screenRect);
		}
	}

}
