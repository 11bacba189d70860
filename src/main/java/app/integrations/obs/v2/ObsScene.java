package app.integrations.obs.v2;

import app.core.logging.Logger;
import app.integrations.obs.pluginv5.ObsSceneItem;

import java.util.ArrayList;

/**
 * A scene of the studio (v4 protocol; ObsSceneV5 overrides the requests for v5).
 */
public class ObsScene {

    private String name = "";
    private String temporaryRequestId = "";
    private final ArrayList<ObsSceneItem> sceneItems = new ArrayList<>();
    private ArrayList<ObsSourceFilter> filters = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // A null name is stored as "", so the validity check and the requests never meet null.
        this.name = name == null ? "" : name;
    }

    public boolean isValid() {
        // A scene without a name is invalid, and both setActive and the filter request refuse it.
        return !name.isEmpty();
    }

    public String getTemporaryRequestId() {
        return temporaryRequestId;
    }

    public void setTemporaryRequestId(String temporaryRequestId) {
        this.temporaryRequestId = temporaryRequestId == null ? "" : temporaryRequestId;
    }

    /**
     * The scene's items as the v4 scene list gave them.
     */
    public ArrayList<ObsSceneItem> getSceneItems() {
        // The field itself is returned, not a copy, so callers fill and read the scene's list in
        // place.
        return sceneItems;
    }

    public ArrayList<ObsSourceFilter> getFilters() {
        return filters;
    }

    public void setFilters(ArrayList<ObsSourceFilter> filters) {
        this.filters = filters;
    }

    /**
     * Makes this scene the program (live) scene.
     */
    public void setActive() {
        if (isValid()) {
            ObsMessage msg = new ObsMessage("SetCurrentScene", 124);
            msg.addData("scene-name", name);
            Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Cannot set an unnamed scene active.");
        }
    }

    public void requestFilters() {
        ObsMessage msg = getRequestFilters();
        if (msg != null) Obs.get().addMessageToQueue(msg);
    }

    /**
     * The filter request for this scene, or null when the scene has no name.
     */
    public ObsMessage getRequestFilters() {
        if (!isValid()) return null;
        ObsMessage msg = new ObsMessage("GetSourceFilters", 109);
        msg.addData("sourceName", name);
        return msg;
    }

    /**
     * The item with that name (ignoring case), or null.
     */
    public ObsSceneItem getSceneItemByName(String itemName) {
        for (ObsSceneItem item : sceneItems) {
            // Case is ignored, so when two items differ only in case the first in list order wins;
            // a null name matches nothing.
            if (item.getName().equalsIgnoreCase(itemName)) return item;
        }
        return null;
    }
}
