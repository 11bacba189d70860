package app.core.themes;

import app.core.states.customstates.CustomStateManager;

import java.awt.Color;
import java.util.LinkedHashMap;

/**
 * A named set of colours by key, handed to JavaFX as looked-up colours; actions take their colours
 * from the palette by index.
 */
public class AppTheme {

    private final int id;
    private final String name;
    /**
     * Keeps insertion order for the CSS. Adding a key again replaces its value and keeps its
     * place.
     */
    private final LinkedHashMap<String, String> colors = new LinkedHashMap<>();

    public AppTheme(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public void addColor(String key, String hex) {
        colors.put(key, hex);
    }

    /**
     * Null when the key is unknown.
     */
    public String getColor(String key) {
        return colors.get(key);
    }

    public String getPanelColor() {
        return getColor("panelBg");
    }

    /**
     * Inline CSS defining each colour, e.g. "panelBg: #313131;".
     */
    public String getCssString() {
        StringBuilder css = new StringBuilder();
        for (String key : colors.keySet()) {
            css.append(key).append(": ").append(colors.get(key)).append("; ");
        }
        return css.toString();
    }

    public Color getPrimaryColor(int index) {
        String[] palette = CustomStateManager.colorValues;
        // floorMod keeps any index in range, even a negative one: with 8 colours, 9 gives 1 and -1
        // gives 7. An empty palette throws. Entries must be accepted by Color.decode.
        return Color.decode(palette[Math.floorMod(index, palette.length)]);
    }

    public Color getDarkColor(int index) {
        return getPrimaryColor(index).darker();
    }
}
