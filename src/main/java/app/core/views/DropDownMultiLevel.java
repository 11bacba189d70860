package app.core.views;

/**
 * A read-only field with an arrow button; a click on either tells the listener, which opens its
 * own (multi-level) menu. It shows the text of the current choice.
 */
public class DropDownMultiLevel extends TextFieldWithButton {

    public interface OnDropDownClickedListener {
        void onClicked(DropDownMultiLevel source);
    }

    public DropDownMultiLevel(OnDropDownClickedListener listener) {
        super("\u25BC");
        // Read-only. A click on the field or on the arrow calls the same listener with this
        // drop-down.
        text.setEditable(false);
        text.setOnMouseClicked(e -> listener.onClicked(this));
        setButtonHandler(e -> listener.onClicked(this));
    }
}
