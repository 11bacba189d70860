package app.upgrades;

import app.core.api.Api;
import app.mainscreen.MainStage;
import app.upgrades.model.ProUpgradeWarningInfo;

import javafx.scene.control.Alert;
import javafx.stage.Modality;

/**
 * The purchase check in front of paid options. An owned upgrade lets the action continue without
 * a dialog; otherwise the user is told that the upgrade is needed and the action stops.
 */
public class UpgradePopup {

    public static final int RESULT_CONTINUE = 1;
    public static final int RESULT_NEEDS_UPGRADE = 2;

    /**
     * @param upgradeId the upgrade to check on the connected device
     * @param info      the title and detailed message of the warning
     * @param modal     true waits until the warning is closed
     * @param silent    true returns the result without showing the warning
     */
    public static int showWarning(int upgradeId, ProUpgradeWarningInfo info, boolean modal, boolean silent) {
        // With no device connected the upgrade counts as not owned, so the warning path runs.
        if (Api.deviceConnected != null && Api.deviceConnected.getUpgradeState(upgradeId).hasBeenUsed()) {
            return RESULT_CONTINUE;
        }
        // Silent calls still return RESULT_NEEDS_UPGRADE; only the dialog is skipped.
        if (!silent) {
            Alert alert = new Alert(Alert.AlertType.WARNING, info.getDetailedMessage());
            alert.setTitle(info.getTitle());
            alert.setHeaderText(info.getTitle());
            if (MainStage.ref != null) {
                alert.initOwner(MainStage.ref);
            }
            if (modal) {
                alert.showAndWait();
            } else {
                // initModality works only before show(); a non-modal warning returns at once,
                // before the user has read it.
                alert.initModality(Modality.NONE);
                alert.show();
            }
        }
        return RESULT_NEEDS_UPGRADE;
    }
}
