package app.core.dynamictext;

import java.awt.Point;

/**
 * One button whose text template is kept up to date on the device.
 */
public class DynamicTextTracker {

    /**
     * This same Point is handed out by getBtnLocation, so a caller that changes it moves the
     * tracker.
     */
    private final Point btnLocation = new Point();
    private String text = "";
    /**
     * Null until the first generated text is stored.
     */
    private String lastGeneratedText = null;
    private long lastUpdated = 0;

    public void setButtonIndex(int x, int y) {
        btnLocation.setLocation(x, y);
    }

    public Point getBtnLocation() {
        return btnLocation;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLastGeneratedText() {
        return lastGeneratedText;
    }

    public void setLastGeneratedText(String lastGeneratedText) {
        this.lastGeneratedText = lastGeneratedText;
    }

    /**
     * A tracker that has never pushed its text needs an update.
     */
    public boolean needsUpdate() {
        // Zero means the text was never pushed; any non-zero time passed to lastUpdated ends the
        // need.
        return lastUpdated == 0;
    }

    public void lastUpdated(long time) {
        this.lastUpdated = time;
    }
}
