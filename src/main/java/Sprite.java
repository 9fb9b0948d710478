/*
 * Reads a sprite description through GMIDlet.readLines, loads its image and parses each sequence
 * line into frame numbers. setSequence and setFrame set the position, nextFrame advances it, and
 * draw cuts the current frame out of the image grid. The static pack prefix is shared by
 * loadPackedImage between calls to beginLoading and endLoading.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated image. A sprite description (.spr) is text: the image's path, the frame width and
 * height, then one line per sequence with its frame numbers. Frames run left to right, row by row.
 */
public final class Sprite {
    /** Images of a pack lie in the resource folder named after it. */
    private static String pack;

    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int[][] sequences;
    /**
     * The frame numbers of the running sequence, one of sequences.
     */
    private int[] sequence;
    private int position;
    private boolean loop;
    private boolean playing;
    /** The frame shown now. */
    public int animFrame;

    public Sprite(String path) throws IOException {
        Vector lines = GMIDlet.readLines(path);
        image = loadImage((String) lines.elementAt(0));
        int[] size = numbers((String) lines.elementAt(1));
        frameWidth = size[0];
        frameHeight = size[1];
        sequences = new int[lines.size() - 2][];
        for (int i = 0; i < sequences.length; i++) {
            sequences[i] = numbers((String) lines.elementAt(i + 2));
        }
        // Sequence 0 starts looping, so a new sprite always has a frame to draw.
        setSequence(0, true);
    }

    private static int[] numbers(String line) {
        Vector found = GMIDlet.split(line, ' ');
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            // A token that is not a number makes Integer.parseInt throw NumberFormatException.
            result[i] = Integer.parseInt((String) found.elementAt(i));
        }
        return result;
    }

    /** Plays sequence index from its start; without loop it stays on its last frame. */
    public void setSequence(int index, boolean loop) {
        sequence = sequences[index];
        this.loop = loop;
        setFrame(0, true);
    }

    /** Shows position index of the sequence; play says whether nextFrame goes on from there. */
    public void setFrame(int index, boolean play) {
        position = index;
        playing = play;
        animFrame = sequence[position];
    }

    public void nextFrame() {
        if (!playing) {
            return;
        }
        // At the last position, a looping sequence wraps to 0; a sequence that does not loop stays
        // on its last frame.
        if (position + 1 < sequence.length) {
            position++;
        } else if (loop) {
            position = 0;
        }
        animFrame = sequence[position];
    }

    /** Draws the frame shown now, centred on x, y. */
    public void draw(Graphics g, int x, int y) {
        int columns = image.getWidth() / frameWidth;
        // Frame 7 in a 3-column image sits at column 1 and row 2, so the source is x = frameWidth
        // and y = 2 * frameHeight.
        g.drawRegion(image, animFrame % columns * frameWidth, animFrame / columns * frameHeight,
                frameWidth, frameHeight, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static Image loadImage(String path) throws IOException {
        // Each call creates a new Image; nothing is cached here.
        return Image.createImage(path);
    }

    public static void beginLoading(String name) {
        // beginLoading must come before loadPackedImage, which puts this prefix in front of its
        // path.
        pack = "/" + name;
    }

    public static Image loadPackedImage(String path) throws IOException {
        return loadImage(pack + path);
    }

    public static void endLoading() {
        pack = null;
    }
}
