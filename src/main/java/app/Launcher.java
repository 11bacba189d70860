package app;

import app.core.dynamictext.AutoTextUpdaterThread;
import app.integrations.obs.v2.Obs;
import app.mainscreen.MainStage;

import javafx.application.Platform;
import javafx.stage.WindowEvent;

/**
 * Starts the program: the main window with the global states screen, the dynamic text updater and
 * the connection to the streaming studio. Closing the window ends the program.
 */
public class Launcher {

    public static void main(String[] args) {
        Platform.startup(() -> {
            MainStage stage = new MainStage();
            // Hiding the main window ends the program; System.exit also stops any thread that the
            // FX exit leaves running.
            stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
                Platform.exit();
                System.exit(0);
            });
            stage.show();

            AutoTextUpdaterThread updater = new AutoTextUpdaterThread();
            // Daemon, so the updater never keeps the JVM alive after the window closes.
            updater.setDaemon(true);
            updater.start();
            Obs.get().start();
        });
    }
}
