import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

    public static final GameCanvas instance = new GameCanvas();

    static SaveData navigator;

    private static final int CODE_A = 123, codeF = 157, CODE_C = 158, codeH = 232,
            TILE_GRASS = 233, FRAME_OPTIONS = 234;

    public static final int maxSlots = 15,
            CODE_CHAR = 111,
            frameLimit = 355;

    public static boolean needsRedraw = true;

    public static boolean flagSoundOn = false;

    public static byte difficulty = 1,
            sfxVolume = 1;

    public static short screenState = -2,
            nextState = -100;

    public static int cellWidth = 8,
            cellHeight = 8;

    private static int mapCols = 239 / cellWidth + 3,
            mapRows2 = 303 / cellHeight + 3;

    public static short rowStep = 2;
    public static byte baseValue = 12;

    public static byte[][][] levelLayers;

    public static Image backBuffer;
    public static Graphics backGraphics;

    public static int maxHealth = 1000,
            bonus = 0;

    public static byte bossKind = 1;

    public static int brightness = 0,
            experience = 100;

    public static byte bonusBase = 0,
            flagB = 0,
            flagC = 0,
            controlScheme = 0;

    public static short[] nodeInfo;

    public static byte recordStride = 6;

    public static byte[] levelData,
            entryData;

    public static short[] entryIndex,
            nodeCounts;

    public static byte[] itemCounts = new byte[8];

    public static byte[] bitmapFlags = new byte[21];

    protected static Image[] imageCache = new Image[33];

    public static byte[] imageIndex;

    public static short[] frameRects,
            regionLinks,
            regionExtras,
            frameFlips;

    private static byte[] iconOffsetX,
            iconOffsetY,
            lineGaps;

    private static byte lineHeight,
            defaultGap,
            charSpacing;

    private static short[] textOffsets;

    private static String textData;

    /**
     * Face, style and size 0, 1 and 8 are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
     */
    static Font font = Font.getFont(0, 1, 8);

    public static int scrollX2 = 0,
            scrollY2 = 0,
            cursorIndex = 0;

    public static boolean showOverlay = true;

    static int bonus2 = 0;

    public static String playerLabel = "wxl";

    public static boolean dirty = false;

    static short bossKindState;

    public static boolean wasShown = false;

    // Starts a worker thread in the given mode and waits until it has taken the mode over.
    public static final void startTask(int mode) {
        pendingMode = mode;
        new Thread(instance).start();
        // Spins until run has copied the mode, so the next call cannot overwrite it first. A mode
        // of 0 returns at once and the thread then runs no case until M.quit.
        while (pendingMode != 0) {
            Thread.yield();
        }
    }

    private static int pendingMode = 0;

    public final void run() {
        int mode = pendingMode;
        // Clearing the mode releases the caller waiting in startTask.
        pendingMode = 0;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (!M.quit) {
            switch (mode) {
                case -2:
                    synchronized (this) {
                        // Stays idle until loadProgress is set to 0, then does one step per pass;
                        // numbers without a step still advance the counter.
                        if (loadProgress >= 0) {
                            try {
                                if (loadProgress == 0) {
                                    loadMusic();
                                }

                                if (loadProgress == 1) {
                                    loadRegions();
                                }

                                if (loadProgress == 4) {
                                    loadFrameData();
                                }

                                if (loadProgress == 5) {
                                    DataInputStream stream = openResource("i0.bin");
                                    byte layerCount = stream.readByte();
                                    levelLayers = new byte[layerCount][][];
                                    for (int i = 0; i < layerCount; i++) {
                                        // Each layer is stored as a rows and columns short
                                        // followed by rows times columns bytes, row after row.
                                        levelLayers[i] = new byte[stream.readShort()][stream.readShort()];
                                        for (int j = 0; j < levelLayers[i].length; j++) {
                                            levelLayers[i][j] = readBytes(stream, levelLayers[i][0].length);
                                        }
                                    }
                                    stream.close();
                                }

                                if (loadProgress == 7) {
                                    loadSettings();
                                }

                                if (loadProgress == 8) {
                                    loadImage(3);
                                }

                                if (loadProgress == 9) {
                                    // mapCols and mapRows2 were fixed from the 8-pixel cells at
                                    // class load: 32 by 40 cells, a 256 by 320 image. Changing
                                    // cellWidth later does not resize them.
                                    backBuffer = Image.createImage(mapCols * cellWidth, mapRows2 * cellHeight);
                                    backGraphics = backBuffer.getGraphics();
                                    backGraphics.setFont(font);
                                    needsRedraw = true;
                                }

                                // Only reached when the step succeeded; a failure ends the app
                                // without advancing.
                                loadProgress++;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                M.midlet.destroyApp(true);
                            }
                        }
                    }
                    break;
                case -1:
                    synchronized (this) {
                        // Holds the lock across the sleep so repaint requests never overlap a
                        // loading step.
                        repaint();
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }
                    }
                    break;
            }
            Thread.yield();
        }
    }

    protected final void showNotify() {
        try {
            if (screenState == 19) {
                nextState = bossKindState;
            }
            if (screenState == 13) {
                nextState = 6;
            }
            if (screenState == 15 || screenState == 20) {
                nextState = 0;
            }

            // Runs after the state mapping above, so it overrides whatever nextState was chosen
            // there.
            if (flagSoundOn) {
                rowStep = 2;
                nextState = 0;
                GameCanvas.setStateTitle(nextState);
                flagSoundOn = false;
            }
            wasShown = true;

            needsRedraw = true;

            // Settings are read back every time the canvas is shown.
            loadSettings();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected final void hideNotify() {
        SoundPlayer.stopCurrent();
    }

    private static final byte[] codeTable = {-3, 2, -4, 5, -1, 1, -2, 6, -6, -6, -7, -7, -5, 8, 52, 2, 54, 5, 50, 1, 56, 6, 53, 8};

    public static final int mapCode(int code) {
        // The table holds key and value pairs; the first match wins and an unknown code gives 0.
        for (int i = 0; i < codeTable.length / 2; i++) {
            if (codeTable[i * 2] == code) {
                return codeTable[i * 2 + 1];
            }
        }
        return 0;
    }

    // Shrinks the entries of list 0 and returns the (id, amount) pairs that were taken away.
    public static final short[] drainSlots(int divisor) {
        dirty = false;
        byte[] sizes = new byte[10];
        short[] rest = new short[0];
        int usedCount = 0, emptyCount = 0;
        for (int i = 0; i < listCount(0); i++) {
            if (nodeCounts[i * 2 + 1] > 0) {
                // Subtracting emptyCount closes the gaps left by empty entries, so kept pairs stay
                // contiguous.
                sizes[(i - emptyCount) * 2] = (byte) nodeCounts[i * 2];
                byte stride = levelData[nodeCounts[i * 2] * recordStride + 2];
                // Rounds the amount up to whole strides, e.g. amount 7 with stride 3 gives 3
                // units; with divisor 2 that keeps 1, and a single unit is always kept whole. A
                // divisor of 0 throws once units exceed 1.
                int units = (nodeCounts[i * 2 + 1] + stride - 1) / stride;
                sizes[(i - emptyCount) * 2 + 1] = (byte) (units > 1 ? units / divisor : units);
                if (entryData[i * 2 + 1] > sizes[(i - emptyCount) * 2 + 1]) {
                    rest = insertShorts(rest, new short[]{(short) entryData[i * 2], (short) (entryData[i * 2 + 1] - sizes[(i - emptyCount) * 2 + 1])}, rest.length, 1, 0);
                }
                usedCount++;
            } else {
                // Entries with no amount are handed back whole and dropped from the packed list.
                rest = insertShorts(rest, new short[]{(short) entryData[i * 2], (short) entryData[i * 2 + 1]}, rest.length, 1, 0);
                emptyCount++;
            }
        }
        // sizes holds at most 5 pairs, so more than 5 non-empty entries in list 0 throws before
        // this point; the packed list keeps only the usedCount non-empty pairs.
        byte[] packed = resizeBytes(sizes, usedCount * 2);
        entryData = insertBytes(entryData, packed, listOffset(0), listCount(0), 2);
        // The change in count (new minus old) is taken from listCount(0) before the indices are
        // shifted.
        shiftIndices(0, usedCount - listCount(0), 2);
        return rest;
    }

    static int loadProgress = -1;

    public static SoundPlayer[] musicTracks = null;

    public static final void saveRecord(ByteArrayOutputStream stream, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Always uses record 1; on a fresh store setRecord throws and addRecord creates
                // the first record, which gets ID 1. Every failure is ignored without notice.
                store.setRecord(1, stream.toByteArray(), 0, stream.size());
            } catch (RecordStoreException rme) {
                store.addRecord(stream.toByteArray(), 0, stream.size());
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    public static final void saveSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBoolean(SoundPlayer.soundEnabled);
            out.writeBoolean(SoundPlayer.vibrationEnabled);
            out.writeByte(GameCanvas.difficulty);
            out.writeByte(GameCanvas.sfxVolume);
            out.writeBoolean(showOverlay);
            // navigator must be set before this; a null here is not an IOException and escapes
            // this method.
            navigator.saveState(out);
            saveRecord(buffer, "S");
        } catch (IOException ex) {
        }
    }

    public static final void loadSettings() {
        if (recordExists("S")) {
            try {
                RecordStore store = null;
                store = RecordStore.openRecordStore("S", false);
                // Fields are read in the order saveSettings writes them; a short or broken record
                // leaves the fields read so far applied and silently drops the rest.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                SoundPlayer.setSoundEnabled(stream.readBoolean());
                SoundPlayer.setVibrationEnabled(stream.readBoolean());
                difficulty = stream.readByte();
                sfxVolume = stream.readByte();
                showOverlay = stream.readBoolean();
                navigator.loadState(stream);
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    public static final void saveGame() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(difficulty);
            // loadGame reads and discards this length byte before readUTF, so the two must stay in
            // step; every field here must keep the order loadGame reads it in.
            out.writeByte(playerLabel.length());
            out.writeUTF(playerLabel);
            // Ints are written as shorts, so values outside -32768..32767 wrap on reload.
            out.writeShort(maxHealth);
            out.writeShort(bonus);
            out.writeShort(brightness);
            out.writeByte(bossKind);
            out.writeShort(experience);
            out.writeByte(bonusBase);
            out.writeByte(flagB);
            out.writeByte(flagC);
            out.writeByte(controlScheme);
            out.writeShort(bonus2);
            out.writeByte(bitmapFlags.length);
            out.write(bitmapFlags);
            out.writeByte(itemCounts.length);
            out.write(itemCounts);
            // Packs baseValue into bits 10 to 15 of nodeInfo[1] and keeps its low 10 bits, so only
            // 0..63 fits; e.g. 0x0123 with baseValue 12 becomes 0x3123.
            nodeInfo[1] = (short) ((nodeInfo[1] & 0x3FF) | (baseValue << 10));
            out.writeShort(nodeInfo.length);
            for (int i = 0; i < nodeInfo.length; i++) {
                out.writeShort(nodeInfo[i]);
            }
            out.writeShort(entryData.length);
            out.write(entryData);
            out.writeShort(entryIndex.length);
            for (int i = 0; i < entryIndex.length; i++) {
                out.writeShort(entryIndex[i]);
            }
            saveRecord(buffer, "G");
        } catch (IOException ex) {
        }
    }

    public static final void loadGame(boolean partial) {
        if (recordExists("G")) {
            // A full load first rebuilds level and state data, then overwrites the saved parts
            // from the record.
            if (!partial) {
                loadLevelData();
                loadStateData();
            }
            try {
                RecordStore store = null;
                store = RecordStore.openRecordStore("G", false);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                difficulty = stream.readByte();
                // A partial load restores only difficulty and leaves the rest of the game state as
                // it is.
                if (!partial) {
                    // Skips the label length byte written ahead of the UTF string.
                    stream.readByte();
                    playerLabel = DataInputStream.readUTF(stream);
                    maxHealth = stream.readShort();
                    bonus = stream.readShort();
                    brightness = stream.readShort();
                    bossKind = stream.readByte();
                    experience = stream.readShort();
                    bonusBase = stream.readByte();
                    flagB = stream.readByte();
                    flagC = stream.readByte();
                    controlScheme = stream.readByte();
                    bonus2 = stream.readShort();
                    bitmapFlags = readBytes(stream, stream.readByte());
                    itemCounts = readBytes(stream, stream.readByte());
                    nodeInfo = readShorts(stream, stream.readShort());
                    entryData = readBytes(stream, stream.readShort());
                    entryIndex = readShorts(stream, stream.readShort());
                    store.closeRecordStore();

                    scrollX2 = 0;
                    scrollY2 = 0;
                    cursorIndex = 0;
                } else {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static final boolean recordExists(String name) {
        try {
            // Opening with create set to false throws when the store is missing, which is the only
            // way this returns false.
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    public static final void loadRegions() {
        try {
            DataInputStream stream = openResource("r_0.bin");
            textOffsets = readShorts(stream, stream.readUnsignedShort());
            textData = stream.readUTF();

            int count = stream.readUnsignedByte();
            iconOffsetX = readBytes(stream, count);
            iconOffsetY = readBytes(stream, count);
            lineGaps = readBytes(stream, count);
            // The line height is fixed, and the byte stored for it in the file is skipped.
            lineHeight = 18;
            stream.readByte();
            defaultGap = stream.readByte();
            charSpacing = stream.readByte();
            imageCache[0] = loadImage(0);

            short nodes = (short) stream.readShort();
            int maxType = 0;
            imageIndex = new byte[nodes];
            // Four shorts per node, found at index node times 4.
            frameRects = new short[nodes << 2];
            frameFlips = new short[nodes];
            System.out.println("n=" + nodes);
            for (int i = 0; i < nodes; i++) {
                imageIndex[i] = (byte) stream.readByte();
                maxType = Math.max(maxType, imageIndex[i]);
                frameRects[(i << 2) + 0] = (short) stream.readShort();
                frameRects[(i << 2) + 1] = (short) stream.readShort();
                frameRects[(i << 2) + 2] = (short) stream.readShort();
                frameRects[(i << 2) + 3] = (short) stream.readShort();
                frameFlips[i] = (short) stream.readShort();
            }

            short links = stream.readShort();
            System.out.println("n=" + links);
            regionLinks = new short[links];
            for (int i = 0; i < links; i++) {
                regionLinks[i] = (short) stream.readShort();
            }

            short extras = stream.readShort();
            System.out.println("n=" + extras);
            // Room for four shorts per entry, but only three are read, so every fourth slot stays
            // 0.
            regionExtras = new short[extras << 2];
            for (int i = 0; i < extras; i++) {
                regionExtras[(i << 2) + 0] = (short) stream.readShort();
                regionExtras[(i << 2) + 1] = (short) stream.readShort();
                regionExtras[(i << 2) + 2] = (short) stream.readShort();
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void loadMusic() {
        try {
            musicTracks = new SoundPlayer[7];
            // Tracks are named 0.mid to 6.mid; a failure leaves the later slots null.
            for (int i = 0; i < 7; i++) {
                musicTracks[i] = new SoundPlayer(i + ".mid");
            }
        } catch (Exception ex) {
        }
    }
}
