package app.core.views;

import javafx.scene.control.ContextMenu;
import javafx.scene.layout.Region;

/**
 * A context menu whose height is capped by setMaxHeight: a longer list scrolls (with the menu's
 * scroll arrows) instead of growing past the cap.
 */
public class MaxSizedContextMenu extends ContextMenu {

    public MaxSizedContextMenu() {
        // The menu content ignores the popup's max height, so the cap is passed on to it.
        skinProperty().addListener((o, oldSkin, skin) -> {
            // A skin may be replaced or removed; each new skin node is bound again, and a null
            // skin is skipped.
            if (skin != null && skin.getNode() instanceof Region) {
                ((Region) skin.getNode()).maxHeightProperty().bind(maxHeightProperty());
            }
        });
    }
}
