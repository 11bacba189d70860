package app.core.views;

import app.utils.JavaFXUtils;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * A number field between "-" and "+" buttons. The value is an integer kept within min and max;
 * it is shown divided by the scale, so with scale 10 the value 15 shows as 1.5. A typed number is
 * taken on Enter or when the field loses focus.
 */
public class ValueSpinner extends HBox {

    public interface OnValueChangedListener {
        void onValueChanged(int value, int oldValue);
    }

    private final TextField field = new TextField();
    private final Button btnDown = new Button("-");
    private final Button btnUp = new Button("+");

    private int min;
    private int max;
    private int step;
    private int value;
    private final int scale;
    private OnValueChangedListener listener;

    public ValueSpinner() {
        this(0, 100, 1, 0, 1);
    }

    public ValueSpinner(int min, int max, int step, int value, int scale) {
        this.min = min;
        this.max = max;
        // A step below 1 would leave the buttons doing nothing, so it is raised to 1. The scale is
        // raised to at least 1 so that showing and typing never divide or multiply by zero.
        this.step = Math.max(1, step);
        this.scale = Math.max(1, scale);
        // clamp reads min and max, so both must be set before this line.
        this.value = clamp(value);
        setAlignment(Pos.CENTER_LEFT);
        // The lambdas read value and step when clicked, so a later setStepValue takes effect on
        // the next click.
        btnDown.setOnAction(e -> setValue(this.value - this.step));
        btnUp.setOnAction(e -> setValue(this.value + this.step));
        field.setOnAction(e -> takeTypedValue());
        field.focusedProperty().addListener((o, was, focused) -> {
            if (!focused) takeTypedValue();
        });
        getChildren().addAll(btnDown, field, btnUp);
        showValue();
        setColor("#aa4466", "#aa6688");
    }

    /** Keeps the value within the limits; a changed value is reported to the listener. */
    public void setValue(int newValue) {
        // The listener fires only on a real change, so a click at a limit or a typed number
        // clamped to the old value reports nothing.
        int old = value;
        value = clamp(newValue);
        showValue();
        if (value != old && listener != null) {
            listener.onValueChanged(value, old);
        }
    }

    /**
     * The value is clamped and shown here, but the listener is not called.
     */
    public void setMinValue(int min) {
        this.min = min;
        value = clamp(value);
        showValue();
    }

    public void setMaxValue(int max) {
        this.max = max;
        value = clamp(value);
        showValue();
    }

    public void setStepValue(int step) {
        this.step = Math.max(1, step);
    }

    public void setFieldWidth(int width) {
        JavaFXUtils.setNodeExactWidth(field, width);
    }

    public void setListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setColor(String hexColor, String hexColor2) {
        btnDown.setStyle(TextFieldWithTag.buttonCss(hexColor, hexColor2, "10 0 0 10"));
        field.setStyle(TextFieldWithTag.fieldCss(hexColor, "0") + "-fx-alignment: center;");
        btnUp.setStyle(TextFieldWithTag.buttonCss(hexColor, hexColor2, "0 10 10 0"));
        JavaFXUtils.setNodeExactHeight(btnDown, 26);
        JavaFXUtils.setNodeExactHeight(field, 26);
        JavaFXUtils.setNodeExactHeight(btnUp, 26);
    }

    /**
     * If min is above max, the result is always min.
     */
    private int clamp(int v) {
        return Math.max(min, Math.min(max, v));
    }

    private void takeTypedValue() {
        try {
            // A comma counts as the decimal point. With scale 10, typing "1,25" gives 12.5, which
            // rounds to the value 13.
            setValue((int) Math.round(Double.parseDouble(field.getText().trim().replace(',', '.')) * scale));
        } catch (NumberFormatException e) {
            // not a number: the field shows the kept value again
        }
        // This also covers a rejected text, and it reformats accepted input. For example, "1.50"
        // with scale 10 shows again as "1.5".
        showValue();
    }

    private void showValue() {
        // With scale 10, the value 15 shows "1.5" and the value 20 shows "2.0".
        field.setText(scale == 1 ? String.valueOf(value) : String.valueOf(value / (double) scale));
    }
}
