/*
 * An action keeps its type description in info and its user settings in data. toJson writes
 * KEY_TYPE followed by each data key, and fromJsonString reads back only keys already present in
 * data, so a subclass adds its keys with default values before loading. The row and error label
 * are transient, so they are rebuilt after deserialization.
 */
package app.core.api.actions;

import app.core.api.InlineActionContainer;
import app.core.themes.ThemeUtil;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Base of every button action: an info map describing the action type and a data map holding the
 * user's settings, saved as JSON. The visual row is built on demand and kept until clearVisuals.
 */
public abstract class BaseAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> info = new HashMap<>();
    /**
     * Insertion order is kept, so toJson's loop and getUserDataString list settings in the order
     * they were added.
     */
    private LinkedHashMap<String, Object> data = new LinkedHashMap<>();

    /**
     * Transient fields are not serialized and are null after deserializing until getActionLayout
     * builds the row again.
     */
    protected transient HBox line;
    protected transient InlineActionContainer container;
    protected transient Label errorLabel;

    public BaseAction() {
    }

    public abstract void doAction();

    public void setInfo(String key, Object value) {
        info.put(key, value);
    }

    public Object getInfo(String key) {
        return info.get(key);
    }

    public void addData(String key, Object value) {
        data.put(key, value);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    /**
     * This does the same put as addData; both overwrite an existing key.
     */
    public void updateData(String key, Object value) {
        data.put(key, value);
    }

    public String getActionType() {
        return (String) getInfo("kActionType");
    }

    /**
     * The base ignores the variant and returns kName.
     */
    public String getDescription(int variant) {
        return (String) getInfo("kName");
    }

    public boolean isEvent() {
        // A missing or non-Boolean kIsEvent counts as false.
        return Boolean.TRUE.equals(getInfo("kIsEvent"));
    }

    public boolean isEditable() {
        return Boolean.TRUE.equals(getInfo("kIsEdit"));
    }

    public boolean isValid() {
        return true;
    }

    public String getInvalidMessage() {
        return "";
    }

    /**
     * Shows the invalid message in the label, or hides the label while the action is valid.
     */
    protected void reEvaluateErrorLabel(Label label) {
        if (label == null) return;
        boolean valid = isValid();
        label.setText(valid ? "" : getInvalidMessage());
        label.setVisible(!valid);
        // Unmanaging the label also takes it out of layout, so a hidden label leaves no gap.
        label.setManaged(!valid);
    }

    public void clearVisuals() {
        // The container is cleared before it is dropped, and the next getActionLayout builds a
        // fresh row.
        if (container != null) {
            container.clear();
        }
        container = null;
        line = null;
    }

    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // The base ignores the size arguments; the row is built once and reused until
        // clearVisuals.
        if (line == null) {
            line = new HBox(new Label(getDescription(0)));
        }
        return line;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A data key named KEY_TYPE would overwrite the type written here.
        json.put("KEY_TYPE", getActionType());
        for (String key : data.keySet()) {
            json.put(key, data.get(key));
        }
        return json;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Reads back every data key that this action knows, keeping its type (int or text).
     */
    public void fromJsonString(String jsonString) {
        JSONObject json = new JSONObject(jsonString);
        // JSON keys unknown to data are ignored. With data {count=0, name=""} and JSON
        // {"count":"5","name":7}, the result is count=5 (int) and name="7". A non-numeric value
        // for an int key throws JSONException.
        for (String key : data.keySet()) {
            if (json.has(key)) {
                data.put(key, data.get(key) instanceof Integer ? (Object) json.getInt(key) : json.get(key).toString());
            }
        }
    }

    public String getTypeString() {
        return getDescription(0);
    }

    public String getUserDataString() {
        return data.toString();
    }

    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    public String writeLogLine() {
        return toDetailedString();
    }

    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(colorIndex());
    }

    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(colorIndex());
    }

    private int colorIndex() {
        // A missing or non-Integer kColorIndex falls back to palette index 0.
        Object index = getInfo("kColorIndex");
        return index instanceof Integer ? (Integer) index : 0;
    }
}
