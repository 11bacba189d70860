package app.upgrades.model;

/**
 * What the upgrade warning shows: the option that needs the upgrade, a title and a detailed
 * message.
 */
public class ProUpgradeWarningInfo {

    private final int optionId;
    private final String title;
    /**
     * Starts empty rather than null, so the alert always gets text.
     */
    private String detailedMessage = "";

    public ProUpgradeWarningInfo(int optionId, String title) {
        this.optionId = optionId;
        this.title = title;
    }

    /**
     * Returns this so the message can be set in the same expression.
     */
    public ProUpgradeWarningInfo setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
        return this;
    }

    public int getOptionId() {
        return optionId;
    }

    public String getTitle() {
        return title;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }
}
