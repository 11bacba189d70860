package app.upgrades.model;

import app.frames.Messages;

/**
 * The options that need the paid upgrade, and the warning shown when one is used without it.
 */
public class ProUpgradeModel {

    /** Upgrade id of the global states, as the device reports it. */
    public static final int OPTION_GLOBAL_STATES = 2;

    public static int getOptionIdForGlobalStates() {
        return OPTION_GLOBAL_STATES;
    }

    /**
     * The detailed message stays empty until the caller sets one on the returned info.
     */
    public static ProUpgradeWarningInfo getProUpgradeWarningInfo(int optionId) {
        return new ProUpgradeWarningInfo(optionId, Messages.getString("ProUpgrade.title_needs_upgrade"));
    }
}
