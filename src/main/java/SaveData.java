import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The guide: an overlay dialog that shows each hint page once, the first time the game asks for
 * it, over whatever screen is up. While it is open it takes the soft keys and fire. Which pages
 * were already shown is kept with the settings record "S".
 */
final class SaveData {
    /** Page n shows text HINT_TEXT + n. */
    static final int HINT_TEXT = 300;
    private static final int[] BOX = {16, 96, 224, 224};

    private final GameCanvas canvas;
    /** 0 while closed, otherwise 1 + the page on screen. */
    int openState;
    /** The first text line shown. */
    private short line;
    /** One bit per page already shown. */
    private int shown;

    SaveData(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Opens the page at the given line, unless it was shown before. */
    void goTo(int page, int line) {
        if ((shown & 1 << page) == 0) {
            shown |= 1 << page;
            openState = page + 1;
            this.line = (short) line;
            canvas.repaint();
        }
    }

    /** Either soft key closes the page, and the settings record then remembers it. */
    void onSoftKey(boolean accept) {
        openState = 0;
        GameCanvas.needsRedraw = true;
        GameCanvas.saveSettings();
    }

    void draw(Graphics g) {
        if (openState != 0) {
            g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
            g.setColor(0xFFFFFF);
            g.fillRect(BOX[0], BOX[1], BOX[2] - BOX[0], BOX[3] - BOX[1]);
            g.setColor(0);
            g.fillRect(BOX[0] + 2, BOX[1] + 2, BOX[2] - BOX[0] - 4, BOX[3] - BOX[1] - 4);
            GameCanvas.drawScrollList(g, GameCanvas.textData, GameCanvas.wrapTextById(HINT_TEXT + openState - 1, 216),
                    line, BOX, 1, false);
        }
    }

    void saveState(DataOutputStream out) throws IOException {
        out.writeInt(shown);
    }

    void loadState(DataInputStream in) throws IOException {
        shown = in.readInt();
    }
}
