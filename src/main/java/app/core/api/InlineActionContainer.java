/*
 * Builds one horizontal row of themed editing controls for a BaseAction. The constructor reads the
 * action's colour index and event flag, then each add method wraps a label, list, text field,
 * spinner, picker or path chooser in a coloured holder, appends it to this HBox and returns the
 * control so the caller can keep it. Each holder's rounded corners come from createCssCorners,
 * which combines the section style passed by the caller with the row's line type and event flag,
 * so consecutive pieces form one shape. Edits are reported through UserActionListener, text areas
 * also report height through MultiControlListener, and clear empties the row for rebuilding.
 */
package app.core.api;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.DropDownMultiLevel;
import app.core.views.IntFieldWithTag;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * Pieces appear left to right in the order the add methods are called, so a caller builds a row by
 * passing SECTION_START to the first piece, SECTION_MIDDLE to inner ones and SECTION_END to the
 * last, or SECTION_FULL for a single piece.
 */
public class InlineActionContainer extends HBox {


    /**
     * Vertical position of this row inside a stacked group of rows; picks the padding in the
     * two-argument constructor and which outer corners createCssCorners rounds.
     */
    public static final int LINE_TYPE_NORMAL = 0;
    public static final int LINE_TYPE_TOP = 1;
    public static final int LINE_TYPE_BOTTOM = 2;
    public static final int LINE_TYPE_MIDDLE = 3;
    /**
     * Horizontal position of a piece inside the row, separate from the line types even though the
     * numbers overlap. SECTION_MIDDLE has no case of its own in the switches, so it gets the
     * default padding and square corners.
     */
    public static final int SECTION_START = 1;
    public static final int SECTION_MIDDLE = 2;
    public static final int SECTION_END = 3;
    public static final int SECTION_FULL = 4;
    public static final int SECTION_FULL_ROUNDED = 5;
    /**
     * Hex string of the theme's primary colour for the action's colour index; it is the background
     * of every holder, label and spacer.
     */
    private String color;
    /**
     * Hex string of the theme's dark colour for the same index; used for dark labels, for the
     * inner controls and for list cells so they stand out from the holder.
     */
    private String colorSecond;
    /**
     * Copied from the action in init; in a normal row it keeps the bottom corners square and the
     * bottom padding off.
     */
    private boolean isEvent = false;
    /**
     * Left at LINE_TYPE_NORMAL by the one-argument constructor; read by createCssCorners each time
     * a piece is added, not only at construction.
     */
    private int lineType = LINE_TYPE_NORMAL;

    //Interface
    public interface UserActionListener {
        /**
         * The object type depends on the control: the text for text fields and paths, the selected
         * item for lists, the spinner value for integer pickers, that value times 0.1 for double
         * pickers, and an int RGB value for colours.
         */
        void onValueChanged(Object value);
    }


    //Interface
    public interface MultiControlListener {
        /**
         * Called only by addTextArea, after each text change, with the height the text area
         * calculated for itself so the caller can resize the row.
         */
        void onHeightChanged(int height);
    }

    /**
     * A normal row: an event row gets only 1px top padding, others get 1px above and below.
     */
    public InlineActionContainer(BaseAction item) {
        this.init(item);
        // isEvent is only known after init, so the padding choice has to follow it.
        if(this.isEvent) {
            this.setStyle("-fx-padding: 1 0 0 0");
        }else{
            this.setStyle("-fx-padding: 1 0 1 0");
        }
    }

    /**
     * Builds a row that is part of a stacked group. init runs first so the colours exist before
     * any add call; lineType is stored so later pieces round only the group's outer corners.
     */
    public InlineActionContainer(BaseAction item, int lineType) {
        this.init(item);
        this.lineType = lineType;
        // Padding order is top, right, bottom, left, so only the group's outer edges get 1px: TOP
        // keeps its top, BOTTOM its bottom, MIDDLE none. Any other value sets no padding style.
        switch (lineType) {
            case LINE_TYPE_NORMAL:
                this.setStyle("-fx-padding: 1 0 1 0");
                break;
            case LINE_TYPE_TOP:
                this.setStyle("-fx-padding: 1 0 0 0");
                break;
            case LINE_TYPE_BOTTOM:
                this.setStyle("-fx-padding: 0 0 1 0");
                break;
            case LINE_TYPE_MIDDLE:
                this.setStyle("-fx-padding: 0 0 0 0");
                break;
        }
    }

    private void init(BaseAction item) {
        this.isEvent = item.isEvent();
        // Both colours come from the same integer info entry of the action, so every piece of a
        // row shares one palette; every add method reads these fields, which is why init has to
        // run before any of them.
        this.color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((Integer)item.getInfo("kColorIndex")));
        this.colorSecond = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((Integer)item.getInfo("kColorIndex")));
    }

    /**
     * Removes every piece from the row. Only direct children are inspected, and for each combo box
     * found its items and cell factory are dropped before the children list is emptied.
     */
    public void clear() {
        Iterator<Node> i = this.getChildren().iterator();
        while(i.hasNext()){
            Node n = i.next();
            if(n instanceof ComboBox){
                ((ComboBox)n).getItems().clear();
                ((ComboBox)n).setCellFactory(null);
            }
        }
        this.getChildren().clear();
    }


    /**
     * Same as addLabel but filled with the dark colour.
     */
    public Label addLabelDark(int style, String text) {
        return addColoredLabel(style, text, this.colorSecond, false);
    }

    public Label addLabel(int style, String text) {
        return addColoredLabel(style, text, this.color, false);
    }


    /**
     * removeSideMargins drops the 10px inner side padding of start, end and middle labels so text
     * can sit flush against the neighbouring piece.
     */
    public Label addLabel(int style, String text, boolean removeSideMargins) {
        return addColoredLabel(style, text, this.color, removeSideMargins);
    }

    /**
     * Shared by the label methods. Padding is chosen from the section style: with margins a start
     * label gets 20px on the left and 10px on the right, an end or middle label 10px each side,
     * and a full label 20px each side with or without margins. Background, 36px height, white text
     * and corner rounding are appended, then the label is added with 2px top and bottom margin
     * like every other piece.
     */
    private Label addColoredLabel(int style, String text, String c, boolean removeSideMargins) {
        String css = "";
        switch (style) {
            case SECTION_START:
                if(removeSideMargins) {
                    css += "-fx-padding: 0 0 0 20;";
                }else{
                    css += "-fx-padding: 0 10 0 20;";
                }
                break;
            case SECTION_END:
                if(removeSideMargins) {
                    css += "-fx-padding: 0 20 0 0;";
                }else{
                    css += "-fx-padding: 0 10 0 10;";
                }
                break;
            case SECTION_FULL:
            case SECTION_FULL_ROUNDED:
                if(removeSideMargins) {
                    css += "-fx-padding: 0 20 0 20;";
                }else{
                    css += "-fx-padding: 0 20 0 20;";
                }
                break;
            default:
                if(removeSideMargins) {
                    css += "-fx-padding: 0 0 0 0;";
                }else{
                    css += "-fx-padding: 0 10 0 10;";
                }
                break;
        }
        Label l = new Label(text);
        css += "-fx-background-color: " + c + ";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        l.setStyle(css);
        this.getChildren().add(l);
        HBox.setMargin(l, new Insets(2, 0, 2, 0));
        return l;
    }


    /**
     * Adds an empty coloured block of exactly width pixels, used to extend the row's shape where
     * no control is needed; its corners follow the same section rules as the other pieces.
     */
    public void addSpace(int style, int width) {
        HBox hb = new HBox();
        String css = "";
        css +=
                "-fx-background-color: " + this.color + ";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        hb.setStyle(css);
        JavaFXUtils.setNodeExactWidth(hb, width);
        this.getChildren().add(hb);
        HBox.setMargin(hb, new Insets(2, 0, 2, 0));
    }


    /**
     * Returns a -fx-background-radius rule whose four values are top-left, top-right, bottom-right
     * and bottom-left. A piece only rounds corners on the outside of the row or group, so inner
     * joins stay square.
     */
    private String createCssCorners(int style) {
        switch (style) {
            case SECTION_START:
                // Inside a stacked group only the group's outer corners round: for example a START
                // piece in a TOP row gives "10 0 0 0", in a BOTTOM row "0 0 0 10", and in a MIDDLE
                // row all zeros.
                if (this.lineType != LINE_TYPE_NORMAL) {
                    int tl = 0; //top left
                    int tr = 0; //top right
                    int br = 0; //bottom right
                    int bl = 0; //bottom left
                    if (this.lineType == LINE_TYPE_TOP) {
                        tl = 10;
                    }
                    if (this.lineType == LINE_TYPE_BOTTOM) {
                        bl = 10;
                    }
                    return "-fx-background-radius: " + tl + " " + tr + " " + br + " " + bl + ";";
                }else {
                    // In a normal row a start piece rounds its left side; an event row keeps the
                    // bottom-left square, giving "10 0 0 0".
                    if (this.isEvent) {
                        return "-fx-background-radius: 10 0 0 0;";
                    } else {
                        return "-fx-background-radius: 10 0 0 10;";
                    }
                }
            case SECTION_END:
                // Mirror of the start case on the right side: a TOP row rounds top-right, a BOTTOM
                // row bottom-right, and a normal event row "0 10 0 0".
                if (this.lineType != LINE_TYPE_NORMAL) {
                    int tl = 0; //top left
                    int tr = 0; //top right
                    int br = 0; //bottom right
                    int bl = 0; //bottom left
                    if (this.lineType == LINE_TYPE_TOP) {
                        tr = 10;
                    }
                    if (this.lineType == LINE_TYPE_BOTTOM) {
                        br = 10;
                    }
                    return "-fx-background-radius: " + tl + " " + tr + " " + br + " " + bl + ";";
                }else {
                    if (this.isEvent) {
                        return "-fx-background-radius: 0 10 0 0;";
                    } else {
                        return "-fx-background-radius: 0 10 10 0;";
                    }
                }
            // For SECTION_FULL, an event row rounds only its top corners, like its start and end
            // sections, while a normal row rounds all four; SECTION_FULL_ROUNDED always rounds all
            // four.
            case SECTION_FULL:
                if (this.isEvent) {
                    return "-fx-background-radius: 10 10 0 0;";
                } else {
                    return "-fx-background-radius: 10 10 10 10;";
                }
            case SECTION_FULL_ROUNDED:
                return "-fx-background-radius: 10 10 10 10;";
            default:
                // SECTION_MIDDLE and any unknown style give square corners so the piece joins both
                // neighbours.
                return "-fx-background-radius: 0 0 0 0;";
        }
    }


    /**
     * Adds a themed combo box showing choices and starting at currentId. The holder supplies the
     * row colour and corners while the combo box itself is a dark rounded pill; its value is
     * reported whenever the selection changes.
     */
    public <T> ComboBox<T> addList(int style, Class<?> aClass, T currentId, ArrayList<T> choices, final UserActionListener onDataChangedListener) {
        StackPane listHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        listHolder.setStyle(css);

        final ComboBox<T> comboBox;
        comboBox = new ComboBox<T>();
        comboBox.setStyle(
                "-fx-background-color: " + this.colorSecond + ";" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "-fx-border-width: 0px;" +
                        // The shown cell and the popup's cells take their text colour from these.
                        "-fx-text-base-color: #ffffff; -fx-text-background-color: #ffffff;" +
                        "-fx-text-fill: #ffffff;");

        // Each filled cell shows the item's toString on the dark background; an empty or reused
        // cell clears both text and style so a recycled cell does not keep an old item's look.
        comboBox.setCellFactory(p -> new ListCell() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item!=null) {
                    setText(item.toString());
                    setStyle("-fx-background-color: " + colorSecond +";");
                }
                else {
                    setText(null);
                    setStyle(null);
                }
            }
        });

        // A combo box fires its action whenever its value changes, so with the handler attached
        // before setValue, setting a non-null currentId below already reports it once while the
        // row is built.
        comboBox.setOnAction(event ->
                onDataChangedListener.onValueChanged(comboBox.getValue())
        );
        comboBox.setValue(currentId);
        // Items are added after the value is set; currentId is shown even when it is absent from
        // choices.
        comboBox.getItems().addAll(choices);
        listHolder.getChildren().add(comboBox);
        this.getChildren().add(listHolder);
        HBox.setMargin(listHolder,new Insets(2,0,2,0));
        return comboBox;
    }

    /**
     * Adds a text field with tag, coloured dark on the row colour; every edit is reported and the
     * field is refitted to its content.
     */
    public TextFieldWithTag addText(int style, String value, final UserActionListener onDataChangedListener) {
        StackPane textFieldHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        textFieldHolder.setStyle(css);

        TextFieldWithTag dataTextfield;
        dataTextfield = new TextFieldWithTag();
        dataTextfield.setColor(this.colorSecond, this.color);


        // Every change, a change in letter case too, is reported and refitted; a null old or new
        // text would throw here.
        dataTextfield.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
            if(!oldValue.equals(newValue)) {
                onDataChangedListener.onValueChanged(dataTextfield.getTextFieldPart().getText());
                dataTextfield.fit();
            }
        });
        // The listener is attached before the initial text is set, so setting value passes through
        // it and can report the initial value; fit is called again afterwards for the case where
        // the text did not change.
        dataTextfield.setText(value);
        dataTextfield.fit();
        textFieldHolder.getChildren().add(dataTextfield);
        this.getChildren().add(textFieldHolder);
        HBox.setMargin(textFieldHolder,new Insets(2,0,2,0));
        return dataTextfield;

    }


    /**
     * Same layout and reporting as addText, but with IntFieldWithTag; the value is reported as the
     * field's text, not as a number.
     */
    public IntFieldWithTag addIntAndTag(int style, String value, final UserActionListener onDataChangedListener) {
        StackPane textFieldHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        textFieldHolder.setStyle(css);

        IntFieldWithTag dataTextfield;
        dataTextfield = new IntFieldWithTag();
        dataTextfield.setColor(this.colorSecond, this.color);

        dataTextfield.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
            if(!oldValue.equals(newValue)) {
                onDataChangedListener.onValueChanged(dataTextfield.getTextFieldPart().getText());
                dataTextfield.fit();
            }
        });
        dataTextfield.setText(value);
        dataTextfield.fit();
        textFieldHolder.getChildren().add(dataTextfield);
        this.getChildren().add(textFieldHolder);
        HBox.setMargin(textFieldHolder,new Insets(2,0,2,0));
        return dataTextfield;

    }


    /**
     * Adds a spinner limited to min..max in steps of step, with a 50px field; each change reports
     * the spinner's value. The listener is set before setValue, so the initial value goes through
     * the spinner with the listener already attached.
     */
    public ValueSpinner addIntegerPicker(int style, int currentValue, int min, int max, int step, final UserActionListener onDataChangedListener) {
        StackPane valHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        "	-fx-pref-height: 36px;" +
                        "-fx-padding: 0 5 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        valHolder.setStyle(css);

        ValueSpinner spinner = new ValueSpinner();
        spinner.setMinValue(min);
        spinner.setMaxValue(max);
        spinner.setStepValue(step);
        spinner.setFieldWidth(50);
        spinner.setListener((value, oldValue) -> {
            onDataChangedListener.onValueChanged(value);
        });
        spinner.setColor(this.colorSecond, this.color);
        spinner.setValue(currentValue);
        valHolder.getChildren().add(spinner);
        this.getChildren().add(valHolder);
        HBox.setMargin(valHolder, new Insets(2, 0, 2, 0));
        return spinner;

    }


    /**
     * Adds a decimal spinner built on ValueSpinner's integer values; the holder has a 5px right
     * padding instead of 10, like the other picker holders.
     */
    public ValueSpinner addDoublePicker(int style, double currentValue, double min, double max, double step, final UserActionListener onDataChangedListener) {
        StackPane valHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        "	-fx-pref-height: 36px;" +
                        "-fx-padding: 0 5 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        valHolder.setStyle(css);

        // the spinner works on integers scaled by 10
        ValueSpinner spinner = new ValueSpinner((int) Math.round(min * 10), (int) Math.round(max * 10), (int) Math.round(step * 10), (int) Math.round(currentValue * 10), 10);
        spinner.setFieldWidth(50);
        // Scales back on the way out: a spinner value of 24 is reported as about 2.4, with the
        // usual binary rounding of 0.1.
        spinner.setListener((value, oldValue) -> {
            onDataChangedListener.onValueChanged(value *0.1);
        });
        spinner.setColor(this.colorSecond, this.color);
        valHolder.getChildren().add(spinner);
        this.getChildren().add(valHolder);
        HBox.setMargin(valHolder, new Insets(2, 0, 2, 0));
        return spinner;
    }

    /**
     * Adds a colour picker for a packed RGB int and reports the picked colour as a packed int.
     */
    public ColorPicker addColorPicker(
            int style,
            final int currentValue,
            final UserActionListener onDataChangedListener) {

        StackPane colorHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        "	-fx-pref-height: 36px;" +
                        "-fx-padding: 0 5 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        colorHolder.setStyle(css);

        final ColorPicker colorPicker = new ColorPicker();
        // The AWT Color(int) constructor reads red from bits 16-23, green from 8-15 and blue from
        // 0-7 and makes the colour opaque, so 0x00FF0000 shows as solid red.
        Color currentColor = new Color(currentValue);
        javafx.scene.paint.Color javaFXColor = ColorUtil.convertAwtColorToJavaFXColor(currentColor);
        // The value is set before the action handler exists, so showing the starting colour is not
        // reported.
        colorPicker.setValue(javaFXColor);
        colorPicker.setOnAction(event -> {
            javafx.scene.paint.Color c = colorPicker.getValue();
            Color newColor = ColorUtil.convertFromJavaFXColor(c);
            // getRGB packs alpha into the top byte, so picking opaque red reports 0xFFFF0000 (the
            // int -65536), not the 0x00FF0000 that was passed in.
            onDataChangedListener.onValueChanged(newColor.getRGB());
        });
        colorPicker.setStyle(
                "-fx-background-color: " + this.colorSecond + ";" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "-fx-border-width: 0;" +
                        "-fx-pref-height: 26px;");
        colorHolder.getChildren().add(colorPicker);
        this.getChildren().add(colorHolder);
        HBox.setMargin(colorHolder,new Insets(2,0,2,0));
        return colorPicker;
    }

    /**
     * Adds a multi-level drop-down showing currentValue; selections go straight to the given
     * listener, since the container attaches no UserActionListener of its own here.
     */
    public DropDownMultiLevel addMultiLevelSelector(
            int style,
            final String currentValue,
            final DropDownMultiLevel.OnDropDownClickedListener listener
    ) {
        StackPane textFieldHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        "	-fx-pref-height: 36px;" +
                        "-fx-padding: 0 5 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        textFieldHolder.setStyle(css);

        DropDownMultiLevel dropDownField = new DropDownMultiLevel(listener);
        dropDownField.setColor(this.colorSecond, this.color);
        dropDownField.setText(currentValue);
        dropDownField.fit();
        textFieldHolder.getChildren().add(dropDownField);
        this.getChildren().add(textFieldHolder);
        HBox.setMargin(textFieldHolder,new Insets(2,0,2,0));
        return dropDownField;
    }


    /**
     * Adds a plain TextField with no tag that resizes itself to its text after every change.
     */
    public TextField addSimpleText(int style, String currentValue, final UserActionListener onDataChangedListener) {
        StackPane textFieldHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        textFieldHolder.setStyle(css);

        TextField textField;
        textField = new TextField();
        // Consuming the request suppresses the field's built-in context menu.
        textField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
        textField.setStyle(
                "-fx-background-color: " + this.colorSecond + ";" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "-fx-border-width: 0px;" +
                        "-fx-text-fill: #ffffff;");
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    if(!oldValue.equals(newValue)) {
                        onDataChangedListener.onValueChanged(textField.getText());
                        Tools.autoResizeTextField(textField);
                    }
                });
        // A new TextField starts with empty text and the listener is already attached, so a
        // non-empty currentValue is reported once here; an empty one causes no change and no
        // report.
        textField.setText(currentValue);
        Tools.autoResizeTextField(textField);
        textFieldHolder.getChildren().add(textField);
        this.getChildren().add(textFieldHolder);
        HBox.setMargin(textFieldHolder,new Insets(2,0,2,0));
        return textField;
    }



    /**
     * Here the initial text is set before the text listener exists; a picked path is written into
     * the field, whose listener reports it.
     */
    public TextFieldWithButton addFile(int style, String value, final UserActionListener onDataChangedListener) {
        StackPane appPathHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        appPathHolder.setStyle(css);

        final TextFieldWithButton appPathController;
        // The button labelled "..." opens a chooser for any file; the handler is installed after
        // the listener.
        appPathController = new TextFieldWithButton("...");
        appPathController.setColor(this.colorSecond, this.color);
        appPathController.setText(value);
        appPathController.fit();
        // A typed path and a picked one (written into the field) are both reported from here.
        appPathController.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
            onDataChangedListener.onValueChanged(newValue);
            appPathController.fit();
        });

        appPathController.setButtonHandler(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open file");
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("All files", "*.*"));
                // The chooser opens in the last folder used for file input when that path is set
                // and still exists; otherwise it uses its default folder.
                String lastUsedPath = Pref.get().getLastPathFileIo();
                if(!lastUsedPath.isEmpty()) {
                    File f = new File(lastUsedPath);
                    if(f.exists()) {
                        fileChooser.setInitialDirectory(
                                new File(lastUsedPath)
                        );
                    }
                }
                // No owner window is passed, so the dialog is not tied to the window holding this
                // row.
                File file = fileChooser.showOpenDialog(null);
                if (file != null) {
                    String path = file.getAbsolutePath();
                    // Writing into the text part fires the listener above, which reports the
                    // picked path and refits the control.
                    appPathController.getTextFieldPart().setText(path);
                    if(file.getParent()!=null) {
                        // The folder of the picked file becomes the start folder for the next file
                        // chooser.
                        Pref.get().setLastPathFileIo(file.getParent());
                    }
                }
            }
        });
        appPathHolder.getChildren().add(appPathController);
        this.getChildren().add(appPathHolder);
        HBox.setMargin(appPathHolder,new Insets(2,0,2,0));
        return appPathController;
    }


    /**
     * Adds a path field with tag and a "..." button that picks a file matching the given extension
     * patterns; showType 1 shows an open dialog and 0 or any other value a save dialog.
     */
    public TextFieldWithButtonAndTag addFileValueEnabled(int style, String value, final ArrayList<String> extensions,
                                                         final UserActionListener onDataChangedListener, int showType) {
        StackPane appPathHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        appPathHolder.setStyle(css);

        final TextFieldWithButtonAndTag appPathController;
        appPathController = new TextFieldWithButtonAndTag("...");

        appPathController.setButtonHandler(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open file");
                // extensions holds the glob patterns for one filter labelled "Files", so the
                // chooser shows only files that match one of them.
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("Files", extensions));
                String lastUsedPath = Pref.get().getLastPathFileIo();
                if(!lastUsedPath.isEmpty()) {
                    File f = new File(lastUsedPath);
                    if(f.exists()) {
                        fileChooser.setInitialDirectory(
                                f
                        );
                    }
                }
                File file = null;
                switch(showType) {
                    case 1:
                        file = fileChooser.showOpenDialog(null);
                        break;
                    case 0:
                    default:
                        file = fileChooser.showSaveDialog(null);
                        break;
                }
                // A cancelled dialog returns null and leaves the text and the stored folder
                // unchanged.
                if (file != null) {
                    appPathController.setText(file.getAbsolutePath());
                    if(file.getParent()!=null) {
                        Pref.get().setLastPathFileIo(file.getParent());
                    }
                }
            }
        });

        appPathController.setColor(this.colorSecond, this.color);
        // The initial text is set before the listener is attached, so building the row does not
        // report value.
        appPathController.setText(value);
        appPathController.fit();

        appPathController.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
            if(!oldValue.equals(newValue)) {
                onDataChangedListener.onValueChanged(newValue);
                appPathController.fit();
            }
        });

        appPathHolder.getChildren().add(appPathController);
        this.getChildren().add(appPathHolder);
        HBox.setMargin(appPathHolder,new Insets(2,0,2,0));
        return appPathController;
    }



    /**
     * Adds a path field with tag and a "..." button that picks a folder; typed or picked paths are
     * reported through the text listener.
     */
    public TextFieldWithButtonAndTag addFolderValueEnabled(int style, String value,
                                                           final UserActionListener onDataChangedListener) {
        StackPane appPathHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        appPathHolder.setStyle(css);

        final TextFieldWithButtonAndTag appPathController;
        appPathController = new TextFieldWithButtonAndTag("...");

        appPathController.setButtonHandler(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                DirectoryChooser directoryChooser = new DirectoryChooser();
                // The chooser starts in the folder given when the row was built, when it exists,
                // not in whatever is typed in the field at click time.
                File startFilePath = new File(value);
                if(startFilePath.exists()) {
                    directoryChooser.setInitialDirectory(startFilePath);
                }
                directoryChooser.setTitle(Messages.getString("AddOpenFolderAction.open_folder_directory_title"));
                File selectedDirectory = directoryChooser.showDialog(null);
                if(selectedDirectory != null) {
                    appPathController.setText(selectedDirectory.getAbsolutePath());
                    if(selectedDirectory.getParent()!=null) {
                        // The parent of the chosen folder is stored as the last folder used.
                        Pref.get().setLastPathFolder(selectedDirectory.getParent());
                    }
                }
            }
        });

        appPathController.setColor(this.colorSecond, this.color);
        // Set before the listener exists, so the starting path is not reported.
        appPathController.setText(value);
        appPathController.fit();

        appPathController.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
            if(!oldValue.equals(newValue)) {
                onDataChangedListener.onValueChanged(newValue);
                appPathController.fit();
            }
        });

        appPathHolder.getChildren().add(appPathController);
        this.getChildren().add(appPathHolder);
        HBox.setMargin(appPathHolder,new Insets(2,0,2,0));
        return appPathController;
    }


    /**
     * Adds a multi-line text area with tag, optionally in a fixed-width font. Each edit reports
     * the new text, refits the area and then reports its new height, so the caller can grow or
     * shrink the row.
     */
    public TextAreaWithTag addTextArea(int style, String value, final UserActionListener onDataChangedListener, final MultiControlListener onHeightChangedListener, boolean useFixedWidthFont) {

        // Space kept above and below the text area inside its holder; applied as the StackPane
        // margin below.
        final int HEIGHT_MARGIN = 6;
        StackPane textAreaHolder = new StackPane();
        String css =
                "-fx-background-color: " + this.color +";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-text-fill: #ffffff;";
        css += createCssCorners(style);
        textAreaHolder.setStyle(css);

        TextAreaWithTag textArea;
        textArea = new TextAreaWithTag();
        if(useFixedWidthFont) {
            textArea.setFixedSizedFont();
        }
        textArea.setColor(this.colorSecond, this.color);

        textArea.getTextAreaPart().textProperty().addListener((observable, oldValue, newValue) -> {
            if(!oldValue.equals(newValue)) {
                onDataChangedListener.onValueChanged(newValue);
                textArea.fit();
                // Height is read only after fit, so it reflects the text just entered.
                int rowHeight = textArea.getCalculatedHeight();
                onHeightChangedListener.onHeightChanged(rowHeight);
            }
        });
        // The listener is already attached, so setting the initial text can fire both callbacks
        // during construction; no separate fit is made if the text does not change.
        textArea.setText(value);
        textAreaHolder.getChildren().add(textArea);
        StackPane.setMargin(textArea, new Insets(HEIGHT_MARGIN, 0, HEIGHT_MARGIN, 0));
        this.getChildren().add(textAreaHolder);
        HBox.setMargin(textAreaHolder,new Insets(2,0,2,0));
        return textArea;
    }


}
