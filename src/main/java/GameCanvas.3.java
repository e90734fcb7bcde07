import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Canvas for this game
 */
public final class GameCanvas extends Canvas implements Runnable
{
	
	// ================================ FIELDS ===========================
	


	//----------- CONST VALUE --------------------------
	public static final int paintFlagByte = 364;
	public static final int stateTitle = 9;
	public static final int frameLimit= 355;
	public static final int keyNumOne = 109;
	public static final int CODE_ELSE = 110;

	private static final int CODE_A = 123;
	private static final int codeF = 157;
	private static final int keyBack = 263;
	private static final int CODE_C = 158;
	private static final int CODE_NEW = 33;
	private static final int CODE_NULL = 160;

	private static final int	FLAG_HIDDEN_D = 228;
	private static final int	TILE_MARSH = 229;
	private static final int	FLAG_HIDDEN_E = 230;
	private static final int	codeH = 232;
	
	public static boolean 	autoSolve = false;
	
	public static boolean 	flagSoundOn = false;
	
	/** States And Keys */
	public static short 	screenState = -2;
	public static short		nextState = -100;
	private static short	hoverNode = 100;

	public static int				cellWidth		= 8;
	public static int				cellHeight		= 8;
	public static int				marginX			= 8;
	/**
	 * This is computed once at class load, as 8 * 22 = 176; later changes to cellHeight do not
	 * affect it.
	 */
	public static int				marginY			= cellHeight * 22;		
	public static byte 	baseValue = 12;	
	public static byte		currentFrame = 0;
	
	public static byte[]	frameBuffer = new byte[21];
	
	public static boolean	flagLoaded = false;
	public static boolean	pathDone = false;
	
	
	public static int		brightness = 0;
	public static int		experience = 100;
	public static short		lastSelection = -1;

	
	public static short[][]				frames	= null;
	public static short[][]				frameSet	= null;
	public static short[][]				altFrames	= null;
	/**
	 * This copies the reference during class initialisation, when frames is still null; assigning
	 * frames later does not change it.
	 */
	public static short[][]				shadowFrames	= frames;
	private static byte[] boundsData = new byte[0];
	
	private static int 	pendingKey = 0;
	public static short[] spriteXs, spriteYs, nodeInfo;
	public static byte[] regionData, levelData;
	public static final byte DEFAULT_FLAG = 1;
	public static byte[] entryData;
	public static short[] entryIndex;
	
	public static byte[] bitmapFlags = new byte[21];

	public static int[] screenRect = SCREEN_RECT;
	private static byte[] rowData = null;
	private static byte[] rowFlags = null;
	private static byte[] rowExtra = null;
	protected static Image[] imageCache = new Image[33];
	
	
	public static byte[] imageIndex;
	


	public static short[] frameRects, regionLinks, frameFlips;

	public static short[] regionExtras;
	
	//=============================================================
	private static final int[] alignShifts = new int[]{31, 1, 0};
	private static byte[] iconOffsetX;
	private static byte[] iconOffsetY;
	private static byte[] lineGaps;
	private static byte lineHeight;
	private static byte defaultGap;
	private static byte charSpacing;
	private static short[] textOffsets;
	private static String textData;
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	/**Scroll Bar help data*/
	public static byte[] scrollIconIds;

	
	public static int scrollY2 = 0;

	public static final int layoutX = 46;

	public static final int KEY_NONE = -7;

	
	public static final void setPanelSlots(int panelType) {
		for (int i = 9; i < 33; i++) {
			updateImageSlot(i);
		}
		if (panelType == 0) {
			updateImageSlot(5);
			updateImageSlot(7);
			updateImageSlot(8);
			updateImageSlot(9);
			updateImageSlot(6);
		} else {
			updateImageSlot(2);
			updateImageSlot(4);
			updateImageSlot(8);
			updateImageSlot(9);
		}
	}

	
	
	public static final Image loadImage(int imageId) {
		if (imageCache[imageId] == null) {
			try {
				// A failed load leaves the slot null and is retried on the next call.
				imageCache[imageId] = Image.createImage("/" + imageId + ".png");
			} catch (IOException e) {
			}
		}
		return imageCache[imageId];
	}

	public static final void drawClippedImage(Graphics g, int imageId, int x, int y, 
			int anchor, int[] clip) {
		Image image = loadImage(imageId);
		setClipRect(g, clip);
		x += alignOffsetX(image.getWidth(), anchor);
		y += alignOffsetY(image.getHeight(), anchor);
		g.clipRect(x, y, image.getWidth(), image.getHeight());
		if ((g.getClipWidth() | g.getClipWidth()) > 0) {
			g.drawImage(image, x, y, 0);
		}
	}

	public static final short getFrameWidth(int frameId) {
		// frameRects holds 4 shorts per frame: source x, source y, width, height.
		return frameRects[(frameId << 2) + 2];
	}

	public static final short getFrameHeight(int frameId) {
		return frameRects[(frameId << 2) + 3];
	}

	public static final void drawFrame(Graphics g, int frameId, int x, int y, int anchor, int[] clip) {
		if (frameId != -1) {
			Image image = loadImage(imageIndex[frameId]);
			int base = frameId << 2;
			drawImageRegion(g, image, frameRects[base + 0], frameRects[base + 1], frameRects[base + 2],
					frameRects[base + 3], x, y, anchor, frameFlips[frameId], clip);
		}
	}

	public static final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
			int x, int y, int anchor, int flip, int[] clip) {
		setClipRect(g, clip);
		x += alignOffsetX(width, anchor);
		y += alignOffsetY(height, anchor);
		g.clipRect(x, y, width, height);
		if ((g.getClipWidth() | g.getClipWidth()) > 0) {
			// The whole image is shifted by the source origin, so only the source region shows
			// through the clip set just above.
			g.drawImage(image, x - srcX, y - srcY, 0);
		}
	}

	public static final void drawSprite(Graphics g, int spriteId, int x, int y, int facing, int[] clip) {
		if (spriteId == -1) {
			return;
		}
		int count = 0;
		short frameId;
		// each part is 4 shorts: frame id, x offset, y offset, unused; a negative frame id ends the list
		for (int part = regionLinks[spriteId]; (frameId = regionExtras[(part << 2) + 0]) >= 0; ++part) {
			// The clip is reset for each part because drawRegion calls do not restore it.
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
			int base = frameId << 2;
			short flip = frameFlips[frameId];
			// The sprite is mirrored when the facing and the frame's own flip flag disagree. The
			// part's x offset is then negated and the anchor becomes TOP|RIGHT (24) instead of
			// TOP|LEFT (20), so the parts mirror around x.
			boolean mirrored = facing == 1 && flip == 0 || facing == 0 && flip != 0;
			g.drawRegion(loadImage(imageIndex[frameId]), frameRects[base + 0], frameRects[base + 1],
					frameRects[base + 2], frameRects[base + 3], mirrored ? 2 : 0,
					x + regionExtras[(part << 2) + 1] * (mirrored ? -1 : 1), y + regionExtras[(part << 2) + 2],
					mirrored ? 24 : 20);
		}
	}

	public static final int alignOffsetX(int width, int anchor) {
		// Bit 1 is HCENTER and bit 8 is RIGHT. For width 31, centring gives -15.
		if ((anchor & 1) == 1) {
			return -(width >>> 1);
		} else if ((anchor & 8) == 8) {
			return -width;
		} else {
			return 0;
		}
	}

	public static final int alignOffsetY(int height, int anchor) {
		// Bit 2 is VCENTER and bit 32 is BOTTOM.
		if ((anchor & 2) == 2) {
			return -(height >>> 1);
		} else if ((anchor & 32) == 32) {
			return -height;
		} else {
			return 0;
		}
	}

	public static final byte[][] loadSpriteSheet(String name, byte index, boolean withState) {
		try {
			int skipBytes = 0;
			DataInputStream in = openResource(name + ".bin");
			byte entryCount = in.readByte();

			int i;
			for (i = 0; i < index; ++i) {
				// The header is an entry count byte followed by one int size per entry. Sizes of
				// the entries before index are summed here, plus one per entry for its state byte
				// when withState is set.
				skipBytes += in.readInt() + (withState ? 1 : 0);
			}

			// skip the remaining size table entries and the data of the preceding entries
			in.skip((entryCount - index) * 4 + skipBytes);
			if (withState) {
				// The state byte is always consumed to keep the stream aligned; while sound is on,
				// currentFrame keeps its previous value.
				if(!flagSoundOn)
					currentFrame = in.readByte();
				else 
					in.readByte();
				
				frameBuffer[baseValue] = currentFrame;
			}

			// Dimension expressions are evaluated left to right, so the first short is the row
			// count and the second is the row length.
			byte[][] rows = ((byte[][]) (new byte[in.readShort()][in.readShort()]));

			for (i = 0; i < rows.length; ++i) {
				rows[i] = readBytes(in, rows[0].length);
			}

			// Node records are appended only the first time a given baseValue is loaded;
			// bitmapFlags marks that this has happened.
			if (withState && bitmapFlags[baseValue] == 0) {
				bitmapFlags[baseValue] = 1;
				short nodeCount = in.readShort();

				for (int n = 0; n < nodeCount; ++n) {
					nodeInfo = insertShorts(nodeInfo, readShorts(in, 4), nodeInfo.length, 0, 4);
				}
			}

			in.close();
			return rows;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final void loadFrameData() throws Exception {
		short[][] table = (short[][]) null;
		DataInputStream in = openResource("t.bin");

		for (int set = 0; set < 3; ++set) {
			// Each of the 3 sets stores an unsigned byte count, then that many first shorts, that
			// many second shorts, and that many bytes.
			short[][] coords = new short[2][toUnsigned(in.readByte())];
			coords[0] = readShorts(in, coords[0].length);
			coords[1] = readShorts(in, coords[1].length);
			if (set == 0) {
				rowData = readBytes(in, coords[0].length);
				scrollIconIds = new byte[3];

				for (int i = 0; i < rowData.length; ++i) {
					// Values 14, 16 and 15 mark the scroll bar top, middle and bottom pieces. The
					// last match wins, and a missing piece stays at index 0.
					if (rowData[i] == 14) {
						scrollIconIds[0] = (byte) i;
					}

					if (rowData[i] == 15) {
						scrollIconIds[2] = (byte) i;
					}

					if (rowData[i] == 16) {
						scrollIconIds[1] = (byte) i;
					}
				}
			} else if (set == 1) {
				rowFlags = readBytes(in, coords[0].length);
			} else {
				rowExtra = readBytes(in, coords[0].length);
			}

			switch (set) {
			case 0:
				frames = coords;
				break;
			case 1:
				frameSet = coords;
				break;
			case 2:
				altFrames = coords;
			}
		}

	}

	public static final DataInputStream openResource(String name) {
		return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/" + name));
	}

	public static final byte[] readBytes(DataInputStream in, int length) throws Exception {
		byte[] data = new byte[length];
		in.read(data);
		return data;
	}

	public static final short[] readShorts(DataInputStream in, int length) throws Exception {
		short[] data = new short[length];

		for (int i = 0; i < length; ++i) {
			data[i] = in.readShort();
		}

		return data;
	}

	/** Offset for alignment mode 0 (none), 1 (center) or 2 (end) of the given size. */
	public static final int alignShift(int mode, int size) {
		// A shift of 31 turns any non-negative size into 0, so mode 0 needs no branch. For size
		// 20, modes 0, 1 and 2 give 0, -10 and -20. A mode above 2 is out of range.
		return -(size >>> alignShifts[mode]);
	}

	public static final boolean rectOutside(int[] clip, int x, int y, int width, int height) {
		// Clip arrays are {left, top, right, bottom} with right and bottom exclusive, so a
		// rectangle that only touches an edge counts as outside.
		return clip[0] >= x + width || clip[1] >= y + height || clip[2] <= x || clip[3] <= y;
	}

	protected static final boolean clipFits(int[] clip) {
		int[] bounds = new int[] { Math.max(clip[0], screenRect[0]), Math.max(clip[1], screenRect[1]),
				Math.min(clip[2], screenRect[2]), Math.min(clip[3], screenRect[3]) };
		return bounds[2] > bounds[0] && bounds[3] > bounds[1];
	}

	protected static final void setClipRect(Graphics g, int[] clip) {
		// When the clip does not overlap screenRect, the Graphics clip is left unchanged.
		if (clipFits(clip)) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}

	}

	protected static final void clipRect(Graphics g, int[] clip) {
		if (clipFits(clip)) {
			g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}

	}

	public static final boolean clipRectPartial(Graphics g, int[] clip, int x, int y, int width, int height) {
		if (rectOutside(clip, x, y, width, height)) {
			return false;
		} else {
			// Only the left and top edges are trimmed. For example, x = 5, clip[0] = 8 and width
			// 10 give left 8 and width 7. Right and bottom keep the full size.
			int left = x > clip[0] ? x : clip[0];
			int top = y > clip[1] ? y : clip[1];
			int clippedWidth = width;
			if (x < clip[0]) {
				if (width > clip[0] - x) {
					clippedWidth = width - (clip[0] - x);
				} else {
					clippedWidth = 0;
				}
			}

			int clippedHeight = height;
			if (y < clip[1]) {
				if (height > clip[1] - y) {
					clippedHeight = height - (clip[1] - y);
				} else {
					clippedHeight = 0;
				}
			}

			g.setClip(left, top, clippedWidth, clippedHeight);
			return true;
		}
	}

	public static final int drawText(Graphics g, String text, int x, int y, int align, int[] clip) {
		int width = font.stringWidth(text);
		// A trailing newline draws nothing and returns width 0, so the caller advances only by the
		// spacing term.
		if (text.endsWith("\n")) {
			return 0;
		} else {
			byte height = lineHeight;
			g.drawString(text, x + alignShift(align & 3, width), y + alignShift(align >>> 2, height), 0);
			return width;
		}
	}

	public static final int drawIcon(Graphics g, int iconId, int x, int y, int align, int[] clip) {
		int width = getLineGap(iconId);
		if (iconId >= 0) {
			byte height = lineHeight;
			int left = x + alignShift(align & 3, width);
			int top = y + alignShift(align >>> 2, height);
			if (clipRectPartial(g, clip, left, top, width, height)) {
				// The icon is cut out of imageCache[3] directly, which must already be loaded;
				// loadImage is not called here.
				g.drawImage(imageCache[3], left - iconOffsetX[iconId], top - iconOffsetY[iconId], 20);
			}
		}

		return width;
	}

	public static final void loadLevelData() {
		try {
			DataInputStream in = openResource("d.bin");
			// Each array is preceded by its short length. Errors are swallowed, so fields read
			// before a failure keep their new values.
			levelData = readBytes(in, in.readShort());
			regionData = readBytes(in, in.readShort());
			entryData = readBytes(in, in.readShort());
			entryIndex = readShorts(in, in.readShort());
			in.close();
		} catch (Exception e) {
		}

	}

	public static final void loadStateData() {
		try {
			DataInputStream in = openResource("q.bin");
			spriteYs = readShorts(in, in.readShort());
			spriteXs = readShorts(in, in.readShort());
			nodeInfo = readShorts(in, in.readShort());
			in.close();
		} catch (Exception e) {
		}

	}

	public static final int getLineGap(int index) {
		return index < 0 ? defaultGap : lineGaps[index];
	}

	
	public static final int getTextWidthAt(int textId) {
		// textOffsets has one more entry than there are texts, giving each text's end.
		return measureText(textData, textOffsets[textId], textOffsets[textId + 1]);
	}

	public static final int measureText(String text, int start, int end) {
		int width = 0;
		// An empty or reversed range measures 0.
		if (start < end) {
			width = font.stringWidth(text.substring(start, end));
		}

		return width;
	}

	public static final int getLineHeight() {
		return lineHeight;
	}

	public static final void drawTextById(Graphics g, int textId, int x, int y, int align, int[] clip) {
		if (textId != -1) {
			drawStyledText(g, textData, textOffsets[textId], textOffsets[textId + 1], x, y, align, clip);
		}

	}

	public static final void drawStyledText(Graphics g, String text, int start, int end, int x, int y, int align, int[] clip) {
		setClipRect(g, clip);
		g.setColor(0xFFFFFFFF);
		if ((align & 3) != 0) {
			x += alignShift(align & 3, measureText(text, start, end));
		}

		if (align >>> 2 != 0) {
			y += alignShift(align >>> 2, lineHeight);
		}

		// characters are drawn one by one so the spacing between them can be tightened
		for (int i = start; i < end; ++i) {
			// Each character advances by its width plus 1 - charSpacing.
			x += 1 - charSpacing + drawText(g, text.substring(i, i + 1), x, y, 0, clip);
		}

	}

	public static final short drawScrollList(Graphics g, String text, short[] lineStarts, short scroll, int[] rect, int align, boolean showBar) {
		if (lineStarts == null || text == null) {
			return scroll;
		}

		// lineStarts ends with the text end position, so it holds one more entry than there are
		// lines.
		int visibleLines = (rect[3] - rect[1]) / getLineHeight() - 1;
		int topPadding = 2;
		if (visibleLines >= lineStarts.length - 1) {
			// When every line fits, the block is centred vertically and scrolling is reset below.
			topPadding = (rect[3] - rect[1] - (lineStarts.length - 1) * getLineHeight()) / 2;
		}

		short step;
		// 50 and 56 are the '2' and '8' number keys; -1 and -2 are the directional codes.
		// Scrolling moves one line, or a whole page on the title screen.
		if (pendingKey != 50 && pendingKey != -1) {
			if ((pendingKey == -2 || pendingKey == 56) && scroll <= lineStarts.length - 2 - visibleLines) {
				step = (short) (screenState == stateTitle ? visibleLines : 1);
				scroll += step;
			}
		} else if (scroll - 1 >= 0) {
			step = (short) (screenState == stateTitle ? visibleLines : 1);
			scroll -= step;
		}

		if (scroll < 0) {
			scroll = 0;
		}

		if (visibleLines >= lineStarts.length - 1) {
			scroll = 0;
			visibleLines = lineStarts.length - 1;
		} else if (showBar) {
			// Example: cellHeight 8, boundsData[1] 2, boundsData[3] 12 and 20 lines give a 72
			// pixel track. Scroll 5 then puts barY at 24 + 18 = 42, and 6 visible lines give
			// barHeight 72 * 6 / 20 + 1 = 22.
			int barY = (boundsData[1] + 1) * cellHeight + scroll
					* ((boundsData[3] - boundsData[1] - 1) * cellHeight) / (lineStarts.length - 1);
			int barHeight = (boundsData[3] - boundsData[1] - 1) * cellHeight * visibleLines
					/ (lineStarts.length - 1) + 1;
			if (barY > boundsData[3] * cellHeight - barHeight) {
				barY = boundsData[3] * cellHeight - barHeight;
			}

			drawScrollBar(g, marginX + barY, barHeight, marginY + boundsData[0] * cellWidth);
		}

		for (int line = scroll; line <= scroll + visibleLines - 1; ++line) {
			if (line + 1 < lineStarts.length) {
				if (align == 0) {
					drawStyledText(g, text, lineStarts[line], lineStarts[line + 1], rect[0] + cellWidth,
							rect[1] + cellHeight + getLineHeight() * (line - scroll), align, rect);
				} else if (align != 2) {
					drawStyledText(g, text, lineStarts[line], lineStarts[line + 1], (rect[2] + cellWidth + rect[0]) / 2,
							topPadding + rect[1] + cellHeight + getLineHeight() * (line - scroll), align, rect);
				} else {
					drawStyledText(g, text, lineStarts[line], lineStarts[line + 1], rect[2],
							rect[1] + cellHeight + getLineHeight() * (line - scroll), align, rect);
				}
			}
		}

		return scroll;
	}

	public static void drawScrollBar(Graphics g, int y, int height, int x) {
		if (height > cellHeight << 1) {
			drawTileFrame(g, (short) scrollIconIds[0], (short) 4, x, y);

			int startY = y;
			// Middle pieces are added one cell at a time while room for the bottom cap remains.
			while (y + (cellHeight << 1) < startY + height) {
				y += cellHeight;
				drawTileFrame(g, (short) scrollIconIds[1], (short) 4, x, y);
			}

			drawTileFrame(g, (short) scrollIconIds[2], (short) 4, x, startY + height - cellHeight - 1);
		} else {
			// too short for a middle part: draw the upper half of the top cap and the lower half of the bottom cap
			g.setClip(x, y, cellWidth, height / 2);
			g.drawImage(loadImage(4), x - getFirstCoord(scrollIconIds[0], shadowFrames),
					y - getSecondCoord(scrollIconIds[0], shadowFrames), 0);
			g.setClip(x, y + height / 2, cellWidth, height / 2);
			g.drawImage(loadImage(4), x - getFirstCoord(scrollIconIds[2], shadowFrames),
					y + height - cellHeight - getSecondCoord(scrollIconIds[2], shadowFrames), 0);
		}

	}

	public static final short[] wrapTextById(int textId, int maxWidth) {
		if (textId == -1) {
			return null;
		} else {
			short start = textOffsets[textId];
			return wrapLines(substringRange(textData, start, 1, textOffsets[textId + 1] - start), start, maxWidth);
		}
	}

	/**
	 * Splits the text into lines no wider than maxWidth - 48 and returns the
	 * line start positions shifted by offset, followed by the end position.
	 */
	public static final short[] wrapLines(String text, int offset, int maxWidth) {
		// A fixed margin of 48 is reserved; maxWidth of exactly 48 returns null.
		maxWidth -= 48;
		short[] result = null;
		short[] breaks;
		short count = 0;
		if (text != null && maxWidth != 0) {
			// The capacity is 100 breaks; longer text throws an index error.
			breaks = new short[100];
			short lineStart = 0;
			short lastBreak = 0;

			short pos;
			for (pos = 0; pos < text.length(); ++pos) {
				if (text.substring(pos, pos + 1).equals("\n")) {
					if (measureText(text, lineStart, pos) > maxWidth) {
						breaks[count++] = lineStart;
						// A newline-ended line that is too wide is split once at its last space.
						breaks[count++] = (short) (lastBreak + 1);
					} else {
						breaks[count++] = lineStart;
					}

					lineStart = (short) (pos + 1);
					lastBreak = (short) (pos + 1);
				} else if (text.substring(pos, pos + 1).equals(" ")) {
					if (measureText(text, lineStart, pos) > maxWidth) {
						breaks[count++] = lineStart;
						lineStart = (short) (lastBreak + 1);
					}

					lastBreak = pos;
				} else if (measureText(text, lineStart, pos) > maxWidth) {
					breaks[count++] = lineStart;
					lineStart = (short) (pos + 1);
					lastBreak = pos;
				}
			}

			if (measureText(text, lineStart, pos) > maxWidth) {
				breaks[count++] = lineStart;
				breaks[count++] = (short) (lastBreak + 1);
			} else {
				breaks[count++] = lineStart;
			}

			result = new short[count + 1];

			for (byte i = 0; i < count; ++i) {
				result[i] = (short) (breaks[i] + offset);
			}

			// Offsets are added so the result indexes textData directly; the last entry is the end
			// position.
			result[count] = (short) (text.length() + offset);
		}

		return result;
	}



	public static int indexOfShort(short value, short[] values) {
		for (int i = 0; i <= values.length - 1; ++i) {
			// Returns the first match, or -1 when there is none.
			if (value == values[i]) {
				return i;
			}
		}

		return -1;
	}

	public static final void tick() {
				
				
				if ((screenState == 0 
						||screenState == 14 ) 
						&& nextState !=7) {
					runScript();
				}
				
				if (screenState == 0 && brightness >= experience && scrollY2 == 0 && nextState == -100 && lastSelection == -1) {
						requestScreen(318,(short) 23,(byte) 2);
					}
				
				// This runs after both possible requests above, so they take effect in the same
				// tick.
				applyState();
		
			// Input handling is skipped entirely while autoSolve is on.
			if (! autoSolve) {
								
				if (screenState == 0) {
					
					if (! flagLoaded && ! pathDone) {
						handleKeyRepeat();
					}
		
					applyScroll();
					updateViewport();
				}
				
				if (screenState == 6) {
					handleKeyRepeat();
					advanceTurn();
					handleSelection();
				}
			}
	}
}
