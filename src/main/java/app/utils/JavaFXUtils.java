/*
 * Pins a region's width or height by setting min, preferred and max to one value, so layout panes
 * can neither stretch nor shrink it.
 */
package app.utils;

import javafx.scene.layout.Region;

public class JavaFXUtils {

    public static void setNodeExactWidth(Region node, int width) {
        node.setMinWidth(width);
        node.setPrefWidth(width);
        node.setMaxWidth(width);
    }

    public static void setNodeExactHeight(Region node, int height) {
        node.setMinHeight(height);
        node.setPrefHeight(height);
        node.setMaxHeight(height);
    }
}
