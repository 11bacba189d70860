package app.integrations.photoshop;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A tool of the image editor, the choices of its current tool variable.
 */
public class PhotoshopTool {

    public static ArrayList<PhotoshopTool> toolsList = new ArrayList<>();

    static {
        // The order of this list is the order in which the choices are offered.
        for (String name : Arrays.asList("Move", "Marquee", "Lasso", "Crop", "Eyedropper", "Brush", "Eraser", "Text", "Hand", "Zoom")) {
            toolsList.add(new PhotoshopTool(name));
        }
    }

    private final String name;

    public PhotoshopTool(String name) {
        this.name = name;
    }

    /**
     * Returns null when no tool has this name.
     */
    public static PhotoshopTool getToolByName(String name) {
        for (PhotoshopTool tool : toolsList) {
            // Case is ignored, so "brush" finds Brush. A null name finds nothing and gives null.
            if (tool.name.equalsIgnoreCase(name)) return tool;
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
