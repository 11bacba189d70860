package app.mainscreen.views;

import javafx.scene.layout.VBox;

/**
 * Base of a screen shown in the main window. The window calls updateVisuals() when its size
 * changes and cleanup() before the screen is dropped.
 */
public class BaseMainScreenView extends VBox {

    /**
     * Empty by default; subclasses override only the hooks they need.
     */
    public void updateVisuals() {
    }

    public void cleanup() {
    }
}
