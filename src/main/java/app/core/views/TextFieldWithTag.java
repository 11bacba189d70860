package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

/**
 * A text field joined with its buttons into one rounded pill. The "+" tag button opens the menu of
 * dynamic variables and inserts the picked code where the caret last was. The subclasses add one
 * more button after it.
 */
public class TextFieldWithTag extends HBox {

    protected final TextField text = new TextField();
    /**
     * Null when built without the tag.
     */
    private Button tagButton;

    private String color = "#aa4466";
    private String color2 = "#aa6688";

    public TextFieldWithTag() {
        this(true);
    }

    protected TextFieldWithTag(boolean withTag) {
        setAlignment(Pos.CENTER_LEFT);
        // Consuming the request blocks the field's default context menu.
        text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);
        getChildren().add(text);
        if (withTag) {
            tagButton = new Button("+");
            attachTagMenu(text, tagButton, this::fit);
            getChildren().add(tagButton);
        }
        // Styles the field even when no button follows.
        update();
    }

    protected void addButton(Button button) {
        getChildren().add(button);
        // Restyled after each added button, so only the newest one is rounded on the right.
        update();
    }

    /**
     * Makes the button open the menu of dynamic variables below it; the picked code goes in where
     * the field's caret last was while it had the focus (pressing the button takes the focus from
     * the field, which moves the caret), then afterInsert runs.
     */
    static void attachTagMenu(TextInputControl field, Button tagButton, Runnable afterInsert) {
        // A one-element array lets the listener and the handler share a changeable caret; each
        // attached field gets its own.
        int[] caret = {0};
        field.caretPositionProperty().addListener((o, oldPos, newPos) -> {
            // Changes made while unfocused, such as when the button takes the focus, are ignored.
            if (field.isFocused()) caret[0] = newPos.intValue();
        });
        tagButton.setOnAction(e -> {
            // A new menu is built on each press, so it lists the variables registered at that
            // moment.
            ContextMenu menu = DynamicTextCollection.createStateContextMenu(var -> {
                // The saved caret is clamped to the length, because the text may have shrunk since
                // it was saved.
                field.insertText(Math.min(caret[0], field.getLength()), var.getCode());
                afterInsert.run();
            });
            menu.show(tagButton, Side.BOTTOM, 0, 0);
        });
    }

    public TextField getTextFieldPart() {
        return text;
    }

    /** Sets the inner field, so listeners on its text fire; null counts as empty. */
    public void setText(String value) {
        text.setText(value == null ? "" : value);
        fit();
    }

    public void fit() {
        Tools.autoResizeTextField(text, 40);
    }

    public void setColor(String hexColor, String hexColor2) {
        this.color = hexColor;
        this.color2 = hexColor2;
        update();
    }

    /**
     * The field rounds on the left and the last button on the right; each button is split from
     * what is before it by a one pixel line in the second colour.
     */
    private void update() {
        text.setStyle(fieldCss(color, "10 0 0 10"));
        JavaFXUtils.setNodeExactHeight(text, 26);
        // Index 0 is the field; every later child is cast to Button, so adding any other node type
        // would fail here.
        for (int i = 1; i < getChildren().size(); i++) {
            Node n = getChildren().get(i);
            boolean last = i == getChildren().size() - 1;
            // Only the last child gets the right-hand rounding; the others stay square.
            n.setStyle(buttonCss(color, color2, last ? "0 10 10 0" : "0"));
            JavaFXUtils.setNodeExactHeight((Button) n, 26);
        }
    }

    /**
     * The inner background is coloured too, so the field's inner area matches; "#ffffff88" is
     * white at about half opacity.
     */
    static String fieldCss(String color, String radius) {
        return "-fx-background-color: " + color + ";" +
                "-fx-control-inner-background: " + color + ";" +
                "-fx-background-radius: " + radius + ";" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-prompt-text-fill: #ffffff88;";
    }

    static String buttonCss(String color, String color2, String radius) {
        // The 1 px left border in the second colour splits the button from what is before it. The
        // 26 px minimum width matches the 26 px height.
        return "-fx-background-color: " + color + ";" +
                "-fx-min-width: 26px;" +
                "-fx-font-size: 14;" +
                "-fx-padding: 0 6 0 6;" +
                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: " + color2 + ";" +
                "-fx-background-radius: " + radius + ";" +
                "-fx-text-fill: #ffffff;";
    }
}
