/*
 * Caches images by path, so repeated loadImage calls for one path return the same Image. init must
 * run before loadImage, because the table exists only after it; release drops the table.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the splash images once each and lets them go when the game loop ends.
 */
public final class ResourceLoader {
    private static Hashtable images;

    public static void init() {
        images = new Hashtable();
    }

    public static Image loadImage(String path) throws java.io.IOException {
        Image image = (Image) images.get(path);
        if (null == image) {
            image = Image.createImage(path);
            images.put(path, image);
        }
        return image;
    }

    public static void release() {
        // Dropping the table lets the cached images be collected; loadImage needs init again after
        // this.
        images = null;
    }
}
