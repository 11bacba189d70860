package app.core.alert;

import app.mainscreen.MainStage;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Modal questions to the user. Call on the FX thread; the call waits for the answer.
 */
public class MessageUtil {

    /** Asks a yes/no question; true only when the user picks Yes. */
    public static boolean showYesNoMessage(String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        alert.setHeaderText(null);
        // The dialog has no owner when it is shown before the main window exists.
        if (MainStage.ref != null) {
            alert.initOwner(MainStage.ref);
        }
        // An empty answer, such as a dialog closed without a choice, counts as no.
        Optional<ButtonType> answer = alert.showAndWait();
        return answer.isPresent() && answer.get() == ButtonType.YES;
    }
}
