package app.core.dynamictext.msg;

/**
 * Posted for each button of the current page whose text holds dynamic codes.
 */
public class PageHasUpdaterEvent {

    private final int x;
    private final int y;
    private final String text;

    /**
     * x and y locate the button on the current page; text still holds the dynamic codes.
     */
    public PageHasUpdaterEvent(int x, int y, String text) {
        this.x = x;
        this.y = y;
        this.text = text;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getText() {
        return text;
    }
}
