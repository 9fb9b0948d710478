import javax.microedition.lcdui.Graphics;

// Placeholder until the game lands: lets the build compile.
public final class OptionScene extends GameScene {
    public void init(int width, int height, int level) {
        state = GameMenu.stateDone;
    }

    public void update(int key) {
    }

    public void paint(Graphics g) {
    }

    public boolean isReady() {
        return false;
    }

    public boolean isDone() {
        return false;
    }

    public void dispose() {
    }
}
