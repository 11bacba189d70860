/*
 * Small helpers: a sleep that ignores interrupts, a null-or-empty check, and sizing a text field
 * to fit its current text.
 */
package app.utils;

import javafx.scene.control.TextField;
import javafx.scene.text.Text;

public class Tools {

    public static void sleep(int ms) {
        // An interrupt ends the wait early and the method then returns normally.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Blocks the calling thread for the given time.
     */
    public static void waitBlockingFor(int ms) {
        sleep(ms);
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static void autoResizeTextField(TextField field) {
        autoResizeTextField(field, 20);
    }

    /**
     * Sizes the field to its text plus the given room.
     */
    public static void autoResizeTextField(TextField field, int size) {
        // The text is measured in a detached Text node with the field's font; text 80 pixels wide
        // with the default room of 20 gives a fixed width of 100, which stays until the method is
        // called again.
        Text text = new Text(field.getText());
        text.setFont(field.getFont());
        double width = text.getLayoutBounds().getWidth() + size;
        field.setMinWidth(width);
        field.setPrefWidth(width);
        field.setMaxWidth(width);
    }
}
