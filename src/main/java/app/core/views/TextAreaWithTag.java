/*
 * A multi-line area sized to its text, with the shared "+" menu of TextFieldWithTag inserting
 * dynamic codes and then refitting. setText, setFixedSizedFont and menu inserts each call fit(),
 * so the exact size follows those changes.
 */
package app.core.views;

import app.utils.JavaFXUtils;

import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A multi-line text area with the "+" tag button. fit() sizes the area to its lines, so it never
 * scrolls; getCalculatedHeight() gives that height.
 */
public class TextAreaWithTag extends HBox {

    private static final int MIN_WIDTH = 200;
    private static final int MAX_WIDTH = 700;

    private final TextArea area = new TextArea();
    private final Button tagButton = new Button("+");
    private int calculatedHeight = 26;

    public TextAreaWithTag() {
        setAlignment(Pos.TOP_LEFT);
        area.setWrapText(false);
        // Consuming the request stops the area's default context menu from opening.
        area.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);
        TextFieldWithTag.attachTagMenu(area, tagButton, this::fit);
        getChildren().addAll(area, tagButton);
        setColor("#aa4466", "#aa6688");
        fit();
    }

    public void setFixedSizedFont() {
        area.setFont(Font.font("Monospaced", area.getFont().getSize()));
        fit();
    }

    public TextArea getTextAreaPart() {
        return area;
    }

    public void setText(String value) {
        area.setText(value == null ? "" : value);
        fit();
    }

    /** Sizes the area to its longest line and its line count. */
    public void fit() {
        Text probe = new Text();
        probe.setFont(area.getFont());
        // Limit -1 keeps trailing empty lines, so "a\n" counts as two lines and empty text as one.
        String[] lines = area.getText().split("\n", -1);
        double width = 0;
        for (String line : lines) {
            probe.setText(line);
            width = Math.max(width, probe.getLayoutBounds().getWidth());
        }
        // The height is measured on "Xg", which has a tall letter and a descender, so it does not
        // depend on the line's content.
        probe.setText("Xg");
        double lineHeight = probe.getLayoutBounds().getHeight();
        // Three lines of 16 px give ceil(3 * 16 + 12) = 60.
        calculatedHeight = (int) Math.ceil(lines.length * lineHeight + 12);
        JavaFXUtils.setNodeExactHeight(area, calculatedHeight);
        // The widest line plus 30 is clamped to 200..700: 100 px gives 200, 400 gives 430, 900
        // gives 700.
        JavaFXUtils.setNodeExactWidth(area, (int) Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width + 30)));
    }

    public int getCalculatedHeight() {
        return calculatedHeight;
    }

    public void setColor(String hexColor, String hexColor2) {
        area.setStyle(TextFieldWithTag.fieldCss(hexColor, "10 0 0 10") + "-fx-background-insets: 0;");
        tagButton.setStyle(TextFieldWithTag.buttonCss(hexColor, hexColor2, "0 10 10 0"));
        // The button stays 26 px tall while the area grows with its line count.
        JavaFXUtils.setNodeExactHeight(tagButton, 26);
    }
}
