import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The hero's name entry that New game shows: the 7-column grid of the characters of text 413,
 * drawn by GameCanvas.drawMenu. Arrows move over the grid, fire adds the character under the
 * cursor (up to 6), soft right deletes the last one, and soft left takes the name and goes back
 * to the game canvas.
 */
final class MenuScreen extends Canvas {
    private final GameMidlet midlet;
    private final GameCanvas canvas;

    MenuScreen(GameMidlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        setFullScreenMode(true);
        GameCanvas.playerLabel = "";
    }

    protected void paint(Graphics g) {
        // The game's own frame first: it enters state 12 and the layout the grid is drawn on.
        canvas.paint(g);
        GameCanvas.needsRedraw = true;
        GameCanvas.drawMenu(g);
        GameCanvas.drawMenu(g);
    }

    protected void keyPressed(int keyCode) {
        String name = GameCanvas.playerLabel;
        if (keyCode == -6) {
            GameCanvas.setPlayerLabel(name.length() == 0 ? null : name);
            Display.getDisplay(midlet).setCurrent(canvas);
            return;
        }
        if (keyCode == -7) {
            if (name.length() > 0) {
                GameCanvas.playerLabel = name.substring(0, name.length() - 1);
            }
        } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
            int at = GameCanvas.textOffsets[413] + GameCanvas.menuY * 7 + GameCanvas.menuX;
            if (name.length() < 6 && at < GameCanvas.textOffsets[414]) {
                GameCanvas.playerLabel = name + GameCanvas.textData.charAt(at);
            }
        } else {
            GameCanvas.pendingKey = keyCode;
        }
        repaint();
    }
}
