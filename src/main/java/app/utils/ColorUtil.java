/*
 * Converts colours between AWT and JavaFX and formats an AWT colour as lower-case #rrggbb text
 * without alpha; for example red 255, green 128 and blue 0 give #ff8000.
 */
package app.utils;

import java.awt.Color;

public class ColorUtil {

    public static String getHexStringFromColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    public static javafx.scene.paint.Color convertAwtColorToJavaFXColor(Color color) {
        // AWT alpha runs from 0 to 255 and JavaFX opacity from 0.0 to 1.0, hence the division by
        // 255.0.
        return javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
    }

    public static Color convertFromJavaFXColor(javafx.scene.paint.Color color) {
        return new Color((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue(), (float) color.getOpacity());
    }
}
