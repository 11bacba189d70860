/*
 * Mirrors Windows audio devices into the app's state system. The parse methods take a JSON array
 * of output or input devices, rebuild the matching source list, and register per-device volume and
 * mute states plus connector values keyed by device name. The update methods then find a device by
 * id in those lists and push new volume or mute values to the same keys. The default-device
 * methods use keys ending in 0 for output and 1 for input. loadDynamicVars turns the current lists
 * into dynamic variables bound to those state ids, so it has nothing to register until a parse
 * call has filled a list.
 */
package app.core.audio;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.states.States;
import app.frames.Messages;
import app.utils.PubSub;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsAudioApi {

    /**
     * Connector id prefixes; the device name, or the digit 0 or 1 for the default device, is
     * appended to form the full id, for example connectorWinSourceVolume plus a name such as
     * Speakers.
     */
    public static final String CONNECTOR_ID_SOURCE_VOLUME = "connectorWinSourceVolume";
    public static final String CONNECTOR_ID_DEFAULT_VOLUME = "connectorWinDefaultVolume";

    /**
     * Per-device state id prefixes, completed by the device name. The dynamic variables built in
     * loadDynamicVars use the same full strings as their ids. Two devices with the same name
     * therefore map to one state.
     */
    public static final String STATE_ID_AUDIO_OUT = "(Windows Audio Source OUT) - ";
    public static final String STATE_ID_AUDIO_IN = "(Windows Audio Source IN) - ";
    public static final String STATE_ID_AUDIO_OUT_MUTE_STATE = "(Windows Audio Source OUT isMuted) - ";
    public static final String STATE_ID_AUDIO_IN_MUTE_STATE = "(Windows Audio Source IN isMuted) - ";
    /**
     * Fixed ids for the default device's mute state, with no name appended, so there is one of
     * each per direction.
     */
    public static final String STATE_ID_AUDIO_OUT_MUTE_STATE_DEF = "(Windows Audio Current OUT Mute State)";
    public static final String STATE_ID_AUDIO_IN_MUTE_STATE_DEF = "(Windows Audio Current IN Mute State)";

    /**
     * Set by get; the constructor is private, so get is the only way to obtain an instance.
     */
    private static WindowsAudioApi instance;

    /**
     * Rebuilt by the matching parse method. The update methods search these lists by device id,
     * and loadDynamicVars reads their names.
     */
    private ArrayList<WindowsAudioSource> sourcesOut = new ArrayList<>();
    private ArrayList<WindowsAudioSource> sourcesIn = new ArrayList<>();

    /**
     * Only stored and returned here; loadDynamicVars neither reads nor clears it, so callers must
     * set and reset it themselves.
     */
    private boolean needsToLazyLoadDynamicVars = false;

    /**
     * Creates the instance on first use; the class lock and the second null check stop two racing
     * threads from each building one.
     */
    public static WindowsAudioApi get() {
        if (instance == null) {
            synchronized (WindowsAudioApi.class) {
                if (instance == null) {
                    instance = new WindowsAudioApi();
                }
            }
        }
        return instance;
    }

    /**
     * Subscribes the new instance to PubSub; since only get constructs it, this happens once.
     */
    private WindowsAudioApi() {
        PubSub.get().register(this);
    }

    /**
     * Expects a JSON array of device objects; new JSONArray throws on text that is not an array.
     * Entries lacking deviceName or deviceId are skipped and add no source. This method registers
     * and updates states but removes none, so a device that leaves the list keeps its last states.
     */
    public void parseWindowsAudioSourcesOut(String jsonString) {
        // Cleared before parsing, so if parsing throws part-way, the list holds only the devices
        // read before the failure.
        sourcesOut.clear();
        JSONArray devices = new JSONArray(jsonString);
        for (int i = 0; i < devices.length(); i++) {
            JSONObject data = devices.getJSONObject(i);
            if (data != null && data.has("deviceName") && data.has("deviceId")) {
                String id = data.getString("deviceId");
                String name = data.getString("deviceName");
                WindowsAudioSource source = new WindowsAudioSource(id, name);
                sourcesOut.add(source);
                // Fallback state value when the entry has no vol, so such a device shows 30.
                int defValue = 30;
                if (data.has("vol")) {
                    // "vol" is a fraction scaled to a percentage. For example, 0.42 becomes 42.0
                    // for the connector, and the cast to int gives 42 for the state. The cast
                    // truncates, so 0.999 gives 99; the scaling is decimal, so 0.57 gives 57.
                    double vol = percentOf(data.getDouble("vol"));
                    StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), vol, true);
                    defValue = (int) vol;
                    // Only the default output device also feeds the default-volume connector,
                    // suffixed 0 for output.
                    if(data.optBoolean("isDefaultDevice", false)) {
                        StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_DEFAULT_VOLUME + "0", vol, true);
                    }
                }
                // Only the volume states set type to 1; the mute states below keep StateInfo's own
                // type.
                StateInfo stateInfo = new StateInfo(STATE_ID_AUDIO_OUT + source.getName(), source.getName());
                stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));
                stateInfo.type = 1;

                // Registered with initial value 0, then set at once to the scaled volume or the 30
                // fallback.
                StateAwarenessManager.getInstance().registerState(stateInfo, "0");
                StateAwarenessManager.getInstance().updateState(stateInfo.id, String.valueOf(defValue));

                // Mute states exist only for entries that carry ismuted; without it, neither the
                // per-device nor the default mute state is registered here.
                if (data.has("ismuted")) {
                    boolean isMuted = data.getBoolean("ismuted");
                    String strState = isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED;
                    // Sent before this state is registered below with initial value 0, then sent
                    // again after registering.
                    StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName(), strState);
                    if(data.optBoolean("isDefaultDevice", false)) {
                        StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE_DEF, strState);

                        // Registered under a fixed id, so if an array marks several devices as
                        // default, the last one processed sets the value.
                        stateInfo = new StateInfo(STATE_ID_AUDIO_OUT_MUTE_STATE_DEF, Messages.getString("WindowsAudio.label_default_audio_out_mute_state"));
                        stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));

                        stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
                        StateAwarenessManager.getInstance().registerState(stateInfo, "0");
                        StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
                    }

                    stateInfo = new StateInfo(STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName(), source.getName() + " " + Messages.getString("WindowsAudio.postfix_mute_state"));
                    stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));

                    stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
                    StateAwarenessManager.getInstance().registerState(stateInfo, "0");
                    StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
                }
            }
        }
    }

    /**
     * Same flow as parseWindowsAudioSourcesOut, but for input devices. It fills sourcesIn, uses
     * the IN state prefixes, and writes the default-volume connector suffixed 1.
     */
    public void parseWindowsAudioSourcesIn(String jsonString) {
        sourcesIn.clear();
        JSONArray devices = new JSONArray(jsonString);
        for (int i = 0; i < devices.length(); i++) {
            JSONObject data = devices.getJSONObject(i);
            if (data != null && data.has("deviceName") && data.has("deviceId")) {
                String id = data.getString("deviceId");
                String name = data.getString("deviceName");
                WindowsAudioSource source = new WindowsAudioSource(id, name);
                sourcesIn.add(source);
                int defValue = 30;
                if (data.has("vol")) {
                    double vol = percentOf(data.getDouble("vol"));
                    StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), vol, true);
                    defValue = (int) vol;
                    if(data.optBoolean("isDefaultDevice", false)) {
                        StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_DEFAULT_VOLUME + "1", vol, true);
                    }
                }
                StateInfo stateInfo = new StateInfo(STATE_ID_AUDIO_IN + source.getName(), source.getName());
                stateInfo.type = 1;
                stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));

                StateAwarenessManager.getInstance().registerState(stateInfo, "0");
                StateAwarenessManager.getInstance().updateState(stateInfo.id, String.valueOf(defValue));

                if (data.has("ismuted")) {
                    boolean isMuted = data.getBoolean("ismuted");
                    String strState = isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED;
                    StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE + source.getName(), strState);
                    if(data.optBoolean("isDefaultDevice", false)) {
                        StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE_DEF, strState);

                        stateInfo = new StateInfo(STATE_ID_AUDIO_IN_MUTE_STATE_DEF, Messages.getString("WindowsAudio.label_default_audio_in_mute_state"));
                        stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));

                        stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
                        StateAwarenessManager.getInstance().registerState(stateInfo, "0");
                        StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
                    }

                    stateInfo = new StateInfo(STATE_ID_AUDIO_IN_MUTE_STATE + source.getName(), source.getName() + " " + Messages.getString("WindowsAudio.postfix_mute_state"));
                    stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));

                    stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
                    StateAwarenessManager.getInstance().registerState(stateInfo, "0");
                    StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
                }
            }
        }
    }

    /**
     * Searches output devices first, then input, comparing ids case-insensitively. The first match
     * is updated and the search stops; an unknown id changes nothing. val is a fraction, like vol
     * in the parse methods.
     */
    public void updateAudioVolumeBySourceId(String sourceId, double val) {
        for (WindowsAudioSource source : sourcesOut) {
            if (source.getId().equalsIgnoreCase(sourceId)) {
                StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), val * 100, true);
                // The state text goes through percentOf before the int cast, so 0.57 gives 57,
                // while the connector above receives the plain product val * 100.
                StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT + source.getName(), String.valueOf((int) percentOf(val)));
                return;
            }
        }
        for (WindowsAudioSource source : sourcesIn) {
            if (source.getId().equalsIgnoreCase(sourceId)) {
                StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), val * 100, true);
                StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN + source.getName(), String.valueOf((int) percentOf(val)));
                return;
            }
        }
    }

    /**
     * A volume fraction as a percentage, scaled in decimal so that 0.57 gives exactly 57.
     */
    private static double percentOf(double fraction) {
        // BigDecimal.valueOf starts from the double's shortest decimal string, so shifting the
        // point two places adds no binary rounding; 0.125 becomes 12.5.
        return BigDecimal.valueOf(fraction).movePointRight(2).doubleValue();
    }

    /**
     * type is appended unchanged to the connector id, and the parse methods use 0 for output and 1
     * for input. For type 1 and val 0.5, connectorWinDefaultVolume1 gets 50.0.
     */
    public void updateDefaultAudioVolume(int type, double val) {
        StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_DEFAULT_VOLUME + type, val * 100, true);
    }

    /**
     * Returns the live list itself, which the next parse call clears and refills.
     */
    public ArrayList<WindowsAudioSource> getSourcesOut() {
        return sourcesOut;
    }

    /**
     * Returns the live input list, which parseWindowsAudioSourcesIn clears and refills.
     */
    public ArrayList<WindowsAudioSource> getSourcesIn() {
        return sourcesIn;
    }

    public boolean isNeedToLoadDynamicVars() {
        return needsToLazyLoadDynamicVars;
    }

    public void setNeedsToLoadDynamicVars(boolean status) {
        needsToLazyLoadDynamicVars = status;
    }

    /**
     * Builds one main group holding an output and an input subgroup, with a volume variable and a
     * mute-state variable per source. Each variable's id equals a state id the parse methods
     * register, and its formatter reads that state. Both subgroups are added even when one is
     * empty.
     */
    public void loadDynamicVars() {
        boolean isLoaded = false;

        DynamicGroup group = new DynamicGroup(Messages.getString("WindowsAudio.cat_main"));

        DynamicGroup outGroup = new DynamicGroup(Messages.getString("WindowsAudio.source_type_output"));
        for (WindowsAudioSource source : sourcesOut) {
            // Output volume variables are named by the device name alone, while input ones add the
            // volume postfix. The code tokens are $wasout- or $wasin- followed by the name.
            outGroup.add(new DynamicVar.Builder()
                    .id(STATE_ID_AUDIO_OUT + source.getName())
                    .name(source.getName())
                    .code("$wasout-" + source.getName())
                    .setFormatter(new SimpleDynamicVarStringStateFormatter("$wasout-" + source.getName(), STATE_ID_AUDIO_OUT + source.getName()))
                    .excludeFromEvents()
                    .excludeFromIfStatements()
                    .build());
            // A mute-state variable is added for every source, even one whose entry had no ismuted
            // and so got no mute state from the parse method.
            outGroup.add(new DynamicVar.Builder()
                    .id(STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName())
                    .name(source.getName() + " " + Messages.getString("WindowsAudio.postfix_mute_state"))
                    .code("$wasout-mutestate-" + source.getName())
                    .setFormatter(new SimpleDynamicVarStringStateFormatter("$wasout-mutestate-" + source.getName(), STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName()))
                    .excludeFromEvents()
                    .excludeFromIfStatements()
                    .build());
            isLoaded = true;
        }
        group.add(outGroup);


        DynamicGroup inGroup = new DynamicGroup(Messages.getString("WindowsAudio.source_type_input"));
        for (WindowsAudioSource source : sourcesIn) {
            inGroup.add(new DynamicVar.Builder()
                    .id(STATE_ID_AUDIO_IN + source.getName())
                    .name(source.getName() + " " + Messages.getString("WindowsAudio.postfix_volume"))
                    .code("$wasin-" + source.getName())
                    .setFormatter(new SimpleDynamicVarStringStateFormatter("$wasin-" + source.getName(), STATE_ID_AUDIO_IN + source.getName()))
                    .excludeFromEvents()
                    .excludeFromIfStatements()
                    .build());
            inGroup.add(new DynamicVar.Builder()
                    .id(STATE_ID_AUDIO_IN_MUTE_STATE + source.getName())
                    .name(source.getName() + " " + Messages.getString("WindowsAudio.postfix_mute_state"))
                    .code("$wasin-mutestate-" + source.getName())
                    .setFormatter(new SimpleDynamicVarStringStateFormatter("$wasin-mutestate-" + source.getName(), STATE_ID_AUDIO_IN_MUTE_STATE + source.getName()))
                    .excludeFromEvents()
                    .excludeFromIfStatements()
                    .build());
            isLoaded = true;
        }
        group.add(inGroup);

        // isLoaded is true if either list had a source. With both lists empty, nothing is
        // registered and the state list is not reloaded. Each call builds and registers a fresh
        // group.
        if (isLoaded) {
            // Loading only if there are audio sources
            DynamicVarManager.get().register(group);
            StateAwarenessManager.getInstance().reloadOtherStatesList();
        }
    }

    /**
     * Uses the same lookup as updateAudioVolumeBySourceId: the output list first, ids compared
     * case-insensitively, only the first match updated, and an unknown id ignored.
     */
    public void updateAudioMuteStateBySourceId(String sourceId, boolean isMuted) {
        for (WindowsAudioSource source : sourcesOut) {
            if (source.getId().equalsIgnoreCase(sourceId)) {
                StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName(), isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
                return;
            }
        }
        for (WindowsAudioSource source : sourcesIn) {
            if (source.getId().equalsIgnoreCase(sourceId)) {
                StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE + source.getName(), isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
                return;
            }
        }
    }

    /**
     * Only 0 selects the output default; any other type, not just 1, updates the input default
     * mute state.
     */
    public void updateDefaultAudioMuteState(int type, boolean isMuted) {
        if(type == 0) {
            StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE_DEF, isMuted?States.VALUE_MUTED:States.VALUE_UNMUTED);
        } else {
            StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE_DEF, isMuted?States.VALUE_MUTED:States.VALUE_UNMUTED);
        }
    }
}
