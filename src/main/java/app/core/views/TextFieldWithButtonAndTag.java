package app.core.views;

/**
 * A text field with the "+" tag button of TextFieldWithTag followed by one more button.
 */
public class TextFieldWithButtonAndTag extends TextFieldWithButton {

    public TextFieldWithButtonAndTag(String buttonText) {
        // true keeps the tag button, placed before the extra button.
        super(buttonText, true);
    }
}
