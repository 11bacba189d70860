/*
 * Caches images read from the /images classpath folder, keyed by file name and requested size, so
 * repeated requests get one shared Image.
 */
package app.utils;

import java.io.InputStream;
import java.util.HashMap;

import javafx.scene.image.Image;

/**
 * Loads the program's images from the /images resources once and hands out the same instance.
 */
public class ImagePool {

    private static final ImagePool instance = new ImagePool();
    private final HashMap<String, Image> images = new HashMap<>();

    public static ImagePool get() {
        return instance;
    }

    public synchronized Image getImage(String file, int w, int h) {
        // Size is part of the key, so the same file asked for at 16x16 and at 32x32 is loaded and
        // cached twice.
        String key = file + "@" + w + "x" + h;
        Image image = images.get(key);
        if (image == null) {
            InputStream in = ImagePool.class.getResourceAsStream("/images/" + file);
            // A missing resource gives null and is not cached, so it is looked up again on the
            // next call.
            if (in == null) return null;
            image = new Image(in, w, h, true, true);
            images.put(key, image);
        }
        return image;
    }
}
