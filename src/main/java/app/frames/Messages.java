/*
 * Looks up the program's texts by key in the app.frames.messages bundle.
 */
package app.frames;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's texts, from app/frames/messages.properties.
 */
public class Messages {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("app.frames.messages");

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back as "!key!", so it shows up in the text instead of throwing.
            return '!' + key + '!';
        }
    }
}
