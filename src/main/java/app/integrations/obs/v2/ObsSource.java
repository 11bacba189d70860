/*
 * Keeps one named input source's volume in decibels, its mute flag and its filter list, and builds
 * v4 request messages for it. Every request passes through queue, which drops it with a logged
 * error when the name is empty and otherwise picks the init queue or the normal queue.
 * updateVolumeWithDbValue and updateMuted store a value and publish it as a state keyed by an Obs
 * prefix plus the source name. requestAudioState and requestFilters take their message from
 * overridable getters, so a subclass that replaces a getter changes what is queued.
 */
package app.integrations.obs.v2;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.States;

import java.util.ArrayList;

/**
 * An input source of the studio with its volume, mute state and filters (v4 protocol; ObsSourceV5
 * overrides the requests for v5). Volume and mute go to the source's states.
 */
public class ObsSource {

    /**
     * Never null: the constructor maps null to "", which makes isValid false and makes queue
     * refuse every request.
     */
    private final String name;
    private final String type;
    private final String typeId;
    private String temporaryRequestId = "";
    private double volumeDb = 0;
    private boolean muted = false;
    /**
     * setFilters swaps the list reference, and addFilter and removeFilter then change whichever
     * list is current.
     */
    private ArrayList<ObsSourceFilter> filters = new ArrayList<>();

    public ObsSource(String name) {
        // type and typeId become "" here.
        this(name, "", "");
    }

    public ObsSource(String name, String type, String typeId) {
        this.name = name == null ? "" : name;
        // Unlike name, type and typeId are kept as given and may be null.
        this.type = type;
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTypeId() {
        return typeId;
    }

    public boolean isValid() {
        return !name.isEmpty();
    }

    public String getTemporaryRequestId() {
        return temporaryRequestId;
    }

    public void setTemporaryRequestId(String temporaryRequestId) {
        this.temporaryRequestId = temporaryRequestId == null ? "" : temporaryRequestId;
    }

    public double getVolumeDb() {
        return volumeDb;
    }

    public boolean isMuted() {
        return muted;
    }

    public ArrayList<ObsSourceFilter> getFilters() {
        return filters;
    }

    public void setFilters(ArrayList<ObsSourceFilter> filters) {
        this.filters = filters;
    }

    /**
     * Stores the level and sets the volume state and connector to its share of full level in
     * percent (0 dB = 100, -6 dB = 50).
     */
    public void updateVolumeWithDbValue(double db) {
        this.volumeDb = db;
        // Converts the level to an amplitude share and clamps it to 0..100: -20 dB gives 10, -6 dB
        // gives about 50.1, and +6 dB gives about 199.5, which is clamped to 100.
        double percent = Math.max(0, Math.min(100, Math.pow(10, db / 20) * 100));
        // The state holds the rounded text, so -6 dB gives "50", while the connector gets the
        // unrounded value.
        StateAwarenessManager.getInstance().updateState(Obs.STATE_ID_SOURCE_VOLUME + name, "" + Math.round(percent));
        StateAwarenessManager.getInstance().setConnectorState(Obs.CONNECTOR_ID_SOURCE_VOLUME + name, percent, true);
    }

    public void updateMuted(boolean muted) {
        this.muted = muted;
        StateAwarenessManager.getInstance().updateState(Obs.STATE_ID_SOURCE_MUTE + name, muted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
    }

    protected ObsMessage getRequestAudioState() {
        ObsMessage msg = new ObsMessage("GetVolume", 117);
        msg.addData("source", name);
        // Asks for the level in decibels, the unit that updateVolumeWithDbValue takes.
        msg.addData("useDecibel", true);
        return msg;
    }

    protected void requestAudioState(boolean isDuringInit) {
        // Goes through the getter so an override applies, while requestMuteState builds its
        // message inline.
        queue(getRequestAudioState(), isDuringInit);
    }

    protected void requestMuteState(boolean isDuringInit) {
        ObsMessage msg = new ObsMessage("GetMute", 116);
        msg.addData("source", name);
        queue(msg, isDuringInit);
    }

    protected ObsMessage getRequestFilters() {
        ObsMessage msg = new ObsMessage("GetSourceFilters", 108);
        msg.addData("sourceName", name);
        return msg;
    }

    public void requestFilters() {
        queue(getRequestFilters(), false);
    }

    /**
     * Asks for the item's properties; the answer sends the opposite visibility.
     */
    public void toggleVisibility(String sceneName) {
        ObsMessage msg = new ObsMessage("GetSceneItemProperties", 110);
        msg.addData("scene-name", sceneName);
        msg.addData("item", name);
        queue(msg, false);
    }

    public void setVisible(String sceneName, boolean isVisible) {
        ObsMessage msg = new ObsMessage("SetSceneItemProperties");
        msg.addData("scene-name", sceneName);
        msg.addData("item", name);
        msg.addData("visible", isVisible);
        queue(msg, false);
    }

    protected void addFilter(String filterName) {
        // Names are not checked, so adding a name twice gives two entries, each with an empty type
        // and enabled.
        filters.add(new ObsSourceFilter(filterName, "", true));
    }

    protected void removeFilter(String filterName) {
        // Matches the name exactly and case-sensitively, and removes every entry with that name.
        filters.removeIf(f -> f.getName().equals(filterName));
    }

    private void queue(ObsMessage msg, boolean isDuringInit) {
        // The name is checked first, so an unnamed source sends nothing on either queue.
        if (!isValid()) {
            Logger.get().logError("OBS", "Cannot send '" + msg.getCommand() + "' for a source without a name.");
        } else if (isDuringInit) {
            Obs.get().addMessageToQueueDuringInit(msg);
        } else {
            Obs.get().addMessageToQueue(msg);
        }
    }
}
