/*
 * Holds one user-defined state: its id, display name, default value and display color. getJson
 * writes these four fields to a JSON object under fixed keys, and fromJsonString rebuilds a state
 * from such a string. Instances sort by display name, ignoring case.
 */
package app.core.states.customstates;

import app.sdk.Plugin;

import org.json.JSONObject;

public class CustomState implements Comparable<CustomState> {
    // Keys to get/set JSON values
    private static final String KEY_ID = "STATE_ID";
    private static final String KEY_PRETTY = "STATE_PRETTY_NAME";
    private static final String KEY_DEFAULT = "STATE_DEFAULT_VALUE";
    private static final String KEY_COLOR = "STATE_COLOR";

    private String id;
    private String prettyName;
    private String defaultValue;
    /**
     * Kept when a state is built with the constructor, or when the JSON it is read from has no
     * color key.
     */
    private String color = "#4682d4";

    public CustomState(String id, String prettyName, String defaultValue) {
        this.id = id;
        this.prettyName = prettyName;
        this.defaultValue = defaultValue;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrettyName() {
        return prettyName;
    }

    public void setPrettyName(String prettyName) {
        this.prettyName = prettyName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        json.put(KEY_ID, id);
        json.put(KEY_PRETTY, prettyName);
        json.put(KEY_DEFAULT, defaultValue);
        json.put(KEY_COLOR, color);
        return json;
    }

    /**
     * The id, pretty name and default value must all be present, or getString throws. The color
     * key is optional and leaves the default color when absent.
     */
    public static CustomState fromJsonString(String jsonString) {
        JSONObject json = new JSONObject(jsonString);
        CustomState state = new CustomState(json.getString(KEY_ID), json.getString(KEY_PRETTY), json.getString(KEY_DEFAULT));
        if (json.has(KEY_COLOR)) state.setColor(json.getString(KEY_COLOR));
        return state;
    }

    @Override
    public String toString() {
        return prettyName;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public String getCode() {
        // For an id "score" this yields CODE_PREFIX followed by "score}".
        return Plugin.CODE_PREFIX + id + "}";
    }

    @Override
    public int compareTo(CustomState o) {
        // Two states whose names differ only in letter case compare as equal.
        return prettyName.compareToIgnoreCase(o.getPrettyName());
    }

}
