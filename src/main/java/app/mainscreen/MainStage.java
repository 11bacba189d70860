package app.mainscreen;

import app.frames.Messages;
import app.mainscreen.views.customstates.CustomStatesScreen;

import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.stage.Screen;

/**
 * The main window, holding the global states screen. It is reachable as MainStage.ref, which is
 * set before the screen is built, because the screen reads the window width.
 */
public class MainStage extends javafx.stage.Stage {

    /**
     * Resolved once, when the class loads; a missing stylesheet makes class initialisation fail.
     */
    public static final String STYLESHEET = MainStage.class.getResource("/css/style.css").toExternalForm();

    public static MainStage ref;

    private final CustomStatesScreen screen;

    public MainStage() {
        // Each new window replaces the reference, so only the latest one is reachable.
        ref = this;
        setTitle(Messages.getString("MainStage.title_global_states"));
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // The window is at most 1400x800, and never larger than the screen's usable area.
        setWidth(Math.min(1400, bounds.getWidth()));
        setHeight(Math.min(800, bounds.getHeight()));

        screen = new CustomStatesScreen();
        Scene scene = new Scene(screen);
        scene.getStylesheets().add(STYLESHEET);
        setScene(scene);

        // Every card is built for the width it got, so a new width rebuilds the list.
        widthProperty().addListener((o, oldWidth, newWidth) -> screen.updateVisuals());
        // Hiding the window ends the screen's use, so its cleanup runs then.
        setOnHidden(e -> screen.cleanup());
    }
}
