/*
 * Base for each game scene: holds the area size, the state GameMenu reads, a dirty flag that asks
 * for a repaint and a paused flag.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A game that GameCanvas plays: GameCanvas.setScene creates it, update runs every frame, and paint
 * draws it while it is dirty. MenuScene is Solitaire, HelpScene Sudoku and OptionScene Mahjong.
 */
public abstract class GameScene {
    protected int width;
    protected int height;
    /** GameMenu's gameState: stateAnimating while dealing or generating, stateDone when over. */
    protected int state;
    /**
     * Starts true so the first frame is always painted.
     */
    protected boolean dirty = true;
    protected boolean paused;

    /**
     * Level 0 means Continue for each scene; the other values are up to each subclass.
     */
    public abstract void init(int width, int height, int level);

    /** Called every frame with the pending key, 0 for none; a paused scene takes no keys. */
    public abstract void update(int key);

    public abstract void paint(Graphics g);

    /** False while the pause menu must not open. */
    public abstract boolean isReady();

    /** True swaps the soft keys: GameCanvas swaps their codes and GameMenu their labels. */
    public abstract boolean isDone();

    /** Stores an unfinished game for Continue. */
    public abstract void dispose();

    /** While paused the menu draws over the scene, so every frame is painted. */
    public boolean isDirty() {
        return dirty || paused;
    }

    public void clearDirty() {
        dirty = false;
    }

    /**
     * The clip getters default to the whole width by height, so a scene that does not override
     * them is repainted whole.
     */
    public int getClipX() {
        return 0;
    }

    public int getClipY() {
        return 0;
    }

    public int getClipWidth() {
        return width;
    }

    public int getClipHeight() {
        return height;
    }

    public int getGameState() {
        return state;
    }

    public void pause() {
        paused = true;
    }

    /** Scenes put their soft keys back after calling this. */
    public void resume() {
        // Setting dirty makes the first frame after the pause menu paint the scene again.
        paused = false;
        dirty = true;
    }
}
