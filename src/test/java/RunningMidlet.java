/*
 * The base of every test class. Once per class it starts MicroEmulator headless on GMIDlet and
 * waits for the GameCanvas to become current. It then reads the canvas's private gameView as the
 * menu. press feeds keys through keyPressed and waits for the game loop to take each one. scene
 * and waitUntilLoaded wait out dealing and loading. canvas and menu are static and set by
 * startMidlet, and every helper expects that to have run.
 */
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet once per test class, as MicroEmulator runs it: headless, in memory RMS, with
 * the built JAD's attributes. Keys go through GameCanvas.keyPressed, one per game-loop frame.
 */
public abstract class RunningMidlet {
    /**
     * Negative key codes as passed to keyPressed. Tests also send the characters '*' and '#'
     * directly.
     */
    protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    protected static GameCanvas canvas;
    protected static GameMenu menu;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The "jad" system property must name the built JAD, whose attributes the MIDlet reads.
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                "--propertiesjad", System.getProperty("jad"), "GMIDlet" });
        // Polls every 50 ms, up to 200 times (about 10 s). If the canvas never shows, menu stays
        // null.
        for (int i = 0; null == menu && i < 200; i++) {
            Thread.sleep(50);
            if (null != GMIDlet.midlet && Display.getDisplay(GMIDlet.midlet).getCurrent() instanceof GameCanvas) {
                canvas = (GameCanvas) Display.getDisplay(GMIDlet.midlet).getCurrent();
                java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("gameView");
                field.setAccessible(true);
                menu = (GameMenu) field.get(canvas);
            }
        }
        waitUntilLoaded();
    }

    /** Waits while the menu loads (and shows its spinner). */
    protected static void waitUntilLoaded() throws InterruptedException {
        // Waits at most about 10 s and then returns without failing, so a timeout shows only in
        // the asserts that follow.
        for (int i = 0; (null == menu || !menu.active || menu.loading) && i < 200; i++) {
            Thread.sleep(50);
        }
    }

    /** Presses each key in turn, once the game loop has taken the one before and ended its frame. */
    protected static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            // Waits until the canvas has taken the key (pendingKey back to 0) and the loop is
            // between frames, up to 200 × 10 ms. The 60 ms after that gives the next frame time to
            // run.
            for (int wait = 0; (0 != ((Integer) field(GameCanvas.class, canvas, "pendingKey")).intValue() || !betweenFrames()) && wait < 200; wait++) {
                Thread.sleep(10);
            }
            Thread.sleep(60);
        }
        waitUntilLoaded();
    }

    /** Whether the game loop is in its pause between two frames. */
    private static boolean betweenFrames() {
        // Searches every thread's stack for GameCanvas.run. If the frame above it (index i - 1)
        // belongs to java.lang.Thread, run is inside a Thread call such as sleep. If no thread is
        // in run, the answer is false.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 1; i < stack.length; i++) {
                if ("GameCanvas".equals(stack[i].getClassName()) && "run".equals(stack[i].getMethodName())) {
                    return "java.lang.Thread".equals(stack[i - 1].getClassName());
                }
            }
        }
        return false;
    }

    /** The first start's language chooser and the sound chooser: English, sound as it is. */
    protected static void toMainMenu() throws Exception {
        // The language chooser shows only on a first start. Later starts go straight to the sound
        // chooser, which FIRE confirms.
        if (menu.languageMenuOpen) {
            press(FIRE);
        }
        press(FIRE);
        Thread.sleep(500);
    }

    /** The current scene, once it is set and past its dealing or generating. */
    protected static GameScene scene() throws InterruptedException {
        // Waits while no scene is set or it is still in the animating state, up to about 10 s. It
        // can therefore return null or a scene that is still animating.
        for (int i = 0; (null == canvas.scene || GameMenu.stateAnimating == canvas.scene.getGameState()) && i < 200; i++) {
            Thread.sleep(50);
        }
        return canvas.scene;
    }

    /** A private field of the menu or the canvas, as the screen shows it. */
    protected static Object field(Class type, Object target, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
