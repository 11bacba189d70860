package app.core.views;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

/**
 * A text field with one button at its end, for example "..." that opens a file chooser.
 */
public class TextFieldWithButton extends TextFieldWithTag {

    private final Button button;

    public TextFieldWithButton(String buttonText) {
        this(buttonText, false);
    }

    protected TextFieldWithButton(String buttonText, boolean withTag) {
        // false leaves out the "+" tag button, so this button is the only one.
        super(withTag);
        button = new Button(buttonText);
        // addButton restyles, so this button, as the last child, gets the rounded right end.
        addButton(button);
    }

    public void setButtonHandler(EventHandler<ActionEvent> handler) {
        button.setOnAction(handler);
    }
}
