/*
 * Holds the single link between the program and the studio: start() creates the communication
 * thread once, and that thread reports back through the EventListener methods of this same
 * instance. List callbacks replace the scene, source, transition, profile and collection lists
 * whole, while add and remove events copy a list, change the copy and swap it in, so readers of
 * the volatile fields see either the old list or the new one. State callbacks write text values
 * into the state store under the STATE_ID constants, and loadDynamicVars registers most of those
 * ids once as states and dynamic variables. Commands from elsewhere go through here to the
 * thread's queue and are not kept while no thread exists. The static helpers hash passwords,
 * compare plug-in versions and log each kind of user notice once until it is cleared.
 */
package app.integrations.obs.v2;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.states.States;
import app.frames.Messages;
import app.integrations.obs.pluginv5.ObsSceneItem;
import app.utils.StateStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's link to the streaming studio. It owns the communication thread (started by
 * start()), is that thread's only event listener, keeps the studio's lists (scenes, sources,
 * profiles, ...) and puts the studio's values into states.
 */
public class Obs implements ObsCommunicationThread.EventListener {

    /**
     * State ids under which the callbacks below store the studio's current values as text;
     * loadDynamicVars registers most of them, but the replay buffer and stream time ids are not in
     * its table.
     */
    public static final String STATE_ID_SCENE = "STATE_ID_ON_OBS_SCENE_CHANGED";
    public static final String STATE_ID_PREVIEW_SCENE = "STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED";
    public static final String STATE_ID_STREAMING = "STATE_OBS_STREAMING";
    public static final String STATE_ID_RECORDING = "STATE_OBS_RECORDING";
    public static final String STATE_ID_REPLAY_BUFFER = "STATE_OBS_REPLAY_BUFFER";
    public static final String STATE_ID_TRANSITION = "STATE_OBS_TRANSITION";
    public static final String STATE_ID_PROFILE = "STATE_OBS_PROFILE";
    public static final String STATE_ID_STREAM_TIME = "STATE_OBS_STREAM_TIME";
    public static final String STATE_ID_CPU = "STATE_OBS_CPU";
    public static final String STATE_ID_FPS = "STATE_OBS_FPS";
    public static final String STATE_ID_MEMORY = "STATE_OBS_MEMORY_USAGE";
    public static final String STATE_ID_FREE_DISC = "STATE_OBS_FREE_DISC";
    /** per source or scene item, followed by its name */
    public static final String STATE_ID_SOURCE_VOLUME = "STATE_OBS_SOURCE_VOLUME - ";
    public static final String STATE_ID_SOURCE_MUTE = "STATE_OBS_SOURCE_MUTE - ";
    /**
     * The full id is this prefix plus the source name, as in onSourceVisibilityChange: source
     * "Camera" gives "STATE_OBS_ITEM_VISIBLE - Camera".
     */
    public static final String STATE_ID_ITEM_VISIBLE = "STATE_OBS_ITEM_VISIBLE - ";
    public static final String CONNECTOR_ID_SOURCE_VOLUME = "connectorObsSourceVolume";

    /** notifications shown to the user, by kind */
    public static final String NOTIFY_OLD_PLUGIN = "oldPlugin";
    /**
     * Keys in the notifications set; a key that is present means that notice was already given.
     */
    public static final String NOTIFY_UNSUPPORTED_PLUGIN = "unsupportedPlugin";
    public static final String NOTIFY_AUTHENTICATION = "authentication";
    public static final String NOTIFY_RESTART = "restart";

    /**
     * Lowest plug-in version accepted, compared part by part by the version check below.
     */
    private static final String MIN_PLUGIN_VERSION = "4.9.0";
    /**
     * Created when the class loads; get() always returns this same object.
     */
    private static final Obs instance = new Obs();
    /**
     * A concurrent set, so kinds can be added and removed from several threads without a lock.
     */
    private static final Set<String> notifications = ConcurrentHashMap.newKeySet();
    /**
     * Read and set under the class lock that loadDynamicVars holds.
     */
    private static boolean dynamicVarsLoaded = false;

    /**
     * Null until start() runs; each pass-through method checks it, so calls made before start do
     * nothing.
     */
    private ObsCommunicationThread thread;
    /**
     * Volatile so a list swapped in by a callback is seen by other threads; the getters hand out
     * the live list itself, not a copy.
     */
    private volatile ArrayList<ObsScene> scenes = new ArrayList<>();
    private volatile ArrayList<ObsSource> sources = new ArrayList<>();
    private volatile ArrayList<String> specialSources = new ArrayList<>();
    private volatile ArrayList<String> transitions = new ArrayList<>();
    private volatile ArrayList<ObsProfile> profiles = new ArrayList<>();
    private volatile ArrayList<ObsSceneCollection> sceneCollections = new ArrayList<>();

    public static Obs get() {
        return instance;
    }

    /**
     * Creates and starts the communication thread once; it connects with the port and password
     * of the settings and keeps reconnecting.
     */
    public synchronized void start() {
        // The method lock together with this null check allows at most one thread, even if start
        // is called twice or from two threads.
        if (thread == null) {
            thread = new ObsCommunicationThread(this);
            thread.setName("obs-communication");
            // As a daemon thread it does not keep the JVM running once the other threads have
            // ended.
            thread.setDaemon(true);
            thread.start();
        }
    }

    public boolean isV5() {
        // False before start, since no thread exists yet to report the protocol.
        return thread != null && thread.isV5();
    }

    /**
     * Queues a command (ObsMessage or ObsV5Message); it is dropped while the first load runs.
     */
    public void addMessageToQueue(Object message) {
        // Without a thread the command is not kept for later; it is logged as an error and lost.
        if (thread != null) {
            thread.addToQueue(message);
        } else {
            Logger.get().logError("OBS", "Not connected, the command is dropped.");
        }
    }

    /**
     * Queues a request of the first load; it goes out after the response being handled.
     */
    public void addMessageToQueueDuringInit(Object message) {
        // Unlike addMessageToQueue, nothing is logged when there is no thread.
        if (thread != null) thread.addInitToQueue(message);
    }

    public void startTransitionPreviewToLive() {
        if (thread != null) thread.startTransitionPreviewToLive();
    }

    public void setTransition(String transitionName) {
        if (thread != null) thread.setTransition(transitionName);
    }

    public void requestSceneItemProperties(String sceneName, String itemName) {
        if (thread != null) thread.requestSceneItemProperties(sceneName, itemName);
    }

    public ArrayList<ObsScene> getScenes() {
        return scenes;
    }

    public ArrayList<ObsSource> getSources() {
        return sources;
    }

    public ArrayList<String> getSpecialSources() {
        return specialSources;
    }

    public ArrayList<String> getTransitions() {
        return transitions;
    }

    public ArrayList<ObsProfile> getProfiles() {
        return profiles;
    }

    public ArrayList<ObsSceneCollection> getSceneCollections() {
        return sceneCollections;
    }

    public ObsScene getSceneByName(String name) {
        // Case-insensitive match where the first hit wins, so two scenes differing only in case
        // resolve to the earlier one; null when none matches, which the callbacks below check.
        for (ObsScene scene : scenes) {
            if (scene.getName().equalsIgnoreCase(name)) return scene;
        }
        return null;
    }

    public ObsSource getSourceByName(String name) {
        for (ObsSource source : sources) {
            if (source.getName().equalsIgnoreCase(name)) return source;
        }
        return null;
    }

    /**
     * The v5 answer on a scene item's enabled state names no item, so it is only logged.
     */
    public void updateSceneItemVisibility(boolean visible) {
        Logger.get().log("OBS", "Scene item enabled: " + visible, true);
    }

    // ---- static helpers ----

    /**
     * Base64 of the SHA-256 of the UTF-8 text, as the studio's authentication uses it.
     */
    public static String hashEncode(String text) {
        try {
            // UTF-8 fixes the bytes so the hash is the same on every platform; every Java platform
            // must provide SHA-256, so the catch is not expected to run.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the websocket plug-in's version (e.g. "4.8.0") is below 4.9.0 or unreadable.
     */
    public static boolean needsPalakisPluginUpdate(String version) {
        // A null version yields no parts, and each missing part counts as 0, so 0 against 4
        // reports that an update is needed.
        String[] have = version == null ? new String[0] : version.trim().split("\\.");
        String[] need = MIN_PLUGIN_VERSION.split("\\.");
        try {
            // Example: "4.8.0" gives 4 equal to 4, then 8 against 9, so the result is 8 < 9, true;
            // "4.10" returns false at 10 against 9; "4.9" runs out of parts, the missing third
            // counts as 0, equals 0, and ends false.
            for (int i = 0; i < need.length; i++) {
                int part = i < have.length ? Integer.parseInt(have[i]) : 0;
                int wanted = Integer.parseInt(need[i]);
                if (part != wanted) return part < wanted;
            }
            // All three parts equal, as for "4.9.0" itself: no update needed.
            return false;
        } catch (NumberFormatException e) {
            // Only reached when the parts checked so far were equal: "4.9.0-beta" fails to parse
            // its third part and counts as outdated, while "4.8.x" already returned at 8.
            return true;
        }
    }

    /**
     * The live set is returned, so callers see the current notices and can change them.
     */
    public static Set<String> getNotifications() {
        return notifications;
    }

    private static void notifyUser(String kind, String text) {
        // Set.add returns false for a kind that is already present, so each kind is logged once
        // until it is removed again.
        if (notifications.add(kind)) Logger.get().logError("OBS", text);
    }

    public static void notifyUsingOldPluginVersion() {
        notifyUser(NOTIFY_OLD_PLUGIN, "The studio's websocket plug-in is older than " + MIN_PLUGIN_VERSION + "; please update it.");
    }

    /**
     * Logged as plain information rather than as an error, yet still only once per kind.
     */
    public static void notifyUsingUnsupportedPluginVersion() {
        // the connection switches to v5 by itself, so this is only noted
        if (notifications.add(NOTIFY_UNSUPPORTED_PLUGIN)) Logger.get().log("OBS", "The studio's websocket plug-in speaks protocol v5; switching to v5.");
    }

    public static void notifyAuthenticationIsRequired() {
        notifyUser(NOTIFY_AUTHENTICATION, "The studio asks for a password: set the same password in the settings and in the studio's websocket settings.");
    }

    public static void notifyObsFullRestartTouchPortal() {
        notifyUser(NOTIFY_RESTART, "The studio connection lost its authentication; restart the program and the studio.");
    }

    /**
     * Only the two password notices are cleared, so they can be logged again on the next failure;
     * the plug-in notices stay.
     */
    public static void removeAuthenticationFailedNotifications() {
        notifications.remove(NOTIFY_AUTHENTICATION);
        notifications.remove(NOTIFY_RESTART);
    }

    /**
     * Registers the studio's values as states and as a group of dynamic variables, once.
     */
    public static synchronized void loadDynamicVars() {
        // The flag is set first, so any later call returns at once.
        if (dynamicVarsLoaded) return;
        dynamicVarsLoaded = true;
        String groupName = Messages.getString("Obs.cat_main");
        DynamicGroup group = new DynamicGroup(groupName);
        // Each row holds the state id, the variable code and the message key of the display name;
        // the same key names both the state and the variable.
        String[][] vars = {
                {STATE_ID_SCENE, "$obs-current-scene", "Obs.var_current_scene"},
                {STATE_ID_PREVIEW_SCENE, "$obs-preview-scene", "Obs.var_preview_scene"},
                {States.STATE_OBS_STUDIO_MODE.id, "$obs-studio-mode", "Obs.var_studio_mode"},
                {STATE_ID_STREAMING, "$obs-streaming", "Obs.var_streaming"},
                {STATE_ID_RECORDING, "$obs-recording", "Obs.var_recording"},
                {STATE_ID_TRANSITION, "$obs-transition", "Obs.var_transition"},
                {STATE_ID_PROFILE, "$obs-profile", "Obs.var_profile"},
                {STATE_ID_CPU, "$obs-cpu", "Obs.var_cpu"},
                {STATE_ID_FPS, "$obs-fps", "Obs.var_fps"},
                {STATE_ID_MEMORY, "$obs-memory", "Obs.var_memory"},
                {STATE_ID_FREE_DISC, "$obs-free-disk", "Obs.var_free_disk"}};
        StateAwarenessManager states = StateAwarenessManager.getInstance();
        for (String[] var : vars) {
            // The studio mode row reuses the predefined StateInfo from States with its own code;
            // every other row gets a new StateInfo built from its id, its name text and its code.
            StateInfo info = States.STATE_OBS_STUDIO_MODE;
            if (!var[0].equals(info.id)) {
                info = new StateInfo(var[0], Messages.getString(var[2]));
                info.code = var[1];
            }
            // Every state, the reused one included, goes into the group named above.
            info.setGroup(groupName);
            // a value that arrived before is kept
            states.registerState(info, states.getValue(info.id, ""));
            // The variable's formatter is built from the same code and state id as the state
            // registered just above.
            group.add(new DynamicVar.Builder().id(var[0]).name(Messages.getString(var[2])).code(var[1])
                    .setFormatter(new SimpleDynamicVarStringStateFormatter(var[1], var[0])).excludeFromEvents().build());
        }
        // The group is registered once, after all rows have been added.
        DynamicVarManager.get().register(group);
        // Runs once, after every state is registered.
        states.reloadOtherStatesList();
    }

    private static void setState(String id, String value) {
        // Always writes text; callers turn booleans into On/Off and numbers into strings first.
        StateStore.getInstance().setStringState(id, value);
    }

    /**
     * "StreamStarted"/"RecordingResumed" become On, "...Stopped" Off, other steps stay as sent.
     */
    private static String onOff(String updateType) {
        // Examples: "StreamStarted", "RecordingResumed" and "ReplayStarted" give On,
        // "RecordingStopped" gives Off, while "RecordingPaused" or "StreamStarting" are stored as
        // they are.
        if (updateType.endsWith("Started") || updateType.endsWith("Resumed")) return States.VALUE_ON;
        if (updateType.endsWith("Stopped")) return States.VALUE_OFF;
        return updateType;
    }

    // ---- ObsCommunicationThread.EventListener ----

    @Override
    public void onScenesList(ArrayList<ObsScene> scenes) {
        // Only the reference is replaced; any reader still iterating the previous list is not
        // affected.
        this.scenes = scenes;
    }

    @Override
    public void onSourcesList(ArrayList<ObsSource> sources) {
        this.sources = sources;
        // v5 asks for the audio state itself; v4 asks here, inside the list's response
        if (!isV5()) {
            for (ObsSource source : sources) {
                source.requestAudioState(true);
                source.requestMuteState(true);
            }
        }
    }

    @Override
    public void onSpecialSourcesList(ArrayList<String> specialSources) {
        this.specialSources = specialSources;
    }

    @Override
    public void onTransitionsList(ArrayList<String> transitions) {
        this.transitions = transitions;
    }

    @Override
    public void onProfilesList(ArrayList<ObsProfile> profiles) {
        this.profiles = profiles;
    }

    @Override
    public void onSceneCollectionsList(ArrayList<ObsSceneCollection> sceneCollections) {
        this.sceneCollections = sceneCollections;
    }

    @Override
    public void onFiltersListForScene(ArrayList<ObsSourceFilter> filters, String sceneName) {
        // Unknown names are ignored here and in each lookup-based callback below.
        ObsScene scene = getSceneByName(sceneName);
        if (scene != null) scene.setFilters(filters);
    }

    @Override
    public void onFiltersListForSource(ArrayList<ObsSourceFilter> filters, String sourceName) {
        ObsSource source = getSourceByName(sourceName);
        if (source != null) source.setFilters(filters);
    }

    @Override
    public void onSourceFilterAdded(String sourceName, String filterName) {
        ObsSource source = getSourceByName(sourceName);
        if (source != null) source.addFilter(filterName);
    }

    @Override
    public void onSourceFilterRemoved(String sourceName, String filterName) {
        ObsSource source = getSourceByName(sourceName);
        if (source != null) source.removeFilter(filterName);
    }

    @Override
    public void onSourceVisibilityChanged(String sourceName, String filterName, boolean visible) {
        ObsSource source = getSourceByName(sourceName);
        if (source == null) return;
        // Filter names match case-sensitively, unlike the source lookup, and every filter with
        // that name is updated.
        for (ObsSourceFilter filter : source.getFilters()) {
            if (filter.getName().equals(filterName)) filter.setEnabled(visible);
        }
    }

    @Override
    public void onSceneItemAdded(String sceneName, String itemName, int id) {
        ObsScene scene = getSceneByName(sceneName);
        // The new item's index is the item count before adding, so with 3 items it gets index 3,
        // the last position; its type is left empty.
        if (scene != null) scene.getSceneItems().add(new ObsSceneItem(itemName, "", id, scene.getSceneItems().size()));
    }

    @Override
    public void onSceneItemRemoved(String sceneName, String sourceName, int sceneNumber) {
        ObsScene scene = getSceneByName(sceneName);
        if (scene != null) scene.getSceneItems().removeIf(item -> item.getName().equals(sourceName));
    }

    @Override
    public void onNewSceneAdded(String sceneName) {
        ObsScene scene = new ObsScene();
        scene.setName(sceneName);
        // Copy, change, swap: a reader iterating the old list never sees it change, and the
        // volatile write publishes the new one.
        ArrayList<ObsScene> list = new ArrayList<>(scenes);
        list.add(scene);
        scenes = list;
    }

    @Override
    public void onNewSceneRemoved(String sceneName) {
        ArrayList<ObsScene> list = new ArrayList<>(scenes);
        // Removes every scene with exactly this name, case included.
        list.removeIf(scene -> scene.getName().equals(sceneName));
        scenes = list;
    }

    @Override
    public void onSceneNameChange(String previousName, String newName) {
        ObsScene scene = getSceneByName(previousName);
        // Renamed in place, so the lookup by old name follows the case-insensitive rule above.
        if (scene != null) scene.setName(newName);
    }

    @Override
    public void onNewSourceAdded(String sourceKindName, String sourceName) {
        // The kind name is passed for both the type and the type id.
        ObsSource source = new ObsSource(sourceName, sourceKindName, sourceKindName);
        ArrayList<ObsSource> list = new ArrayList<>(sources);
        list.add(source);
        sources = list;
        // Here the audio state is requested with false, whereas the v4 list path above passes
        // true.
        source.requestAudioState(false);
    }

    @Override
    public void onNewSourceRemoved(String sourceKind, String sourceName) {
        ArrayList<ObsSource> list = new ArrayList<>(sources);
        // Every source with exactly this name is removed from the copy.
        list.removeIf(source -> source.getName().equals(sourceName));
        sources = list;
    }

    @Override
    public void onSourceVolumeChange(String sourceName, double volumeDb) {
        ObsSource source = getSourceByName(sourceName);
        // The decibel value is handed to the source as it arrived.
        if (source != null) source.updateVolumeWithDbValue(volumeDb);
    }

    @Override
    public void onSourceMuteStateChange(String sourceName, boolean muted) {
        ObsSource source = getSourceByName(sourceName);
        if (source != null) source.updateMuted(muted);
    }

    @Override
    public void onSourceInfo(String name, boolean rendered, double volume) {
        // Handled as a volume change for that source.
        onSourceVolumeChange(name, volume);
    }

    @Override
    public void onSourceVisibilityChange(String sourceName, boolean visible) {
        // Stored per source: "Camera" shown gives "STATE_OBS_ITEM_VISIBLE - Camera" set to On.
        setState(STATE_ID_ITEM_VISIBLE + sourceName, visible ? States.VALUE_ON : States.VALUE_OFF);
    }

    @Override
    public void onSceneChange(String name) {
        setState(STATE_ID_SCENE, name);
    }

    @Override
    public void onPreviewSceneChange(String sceneName) {
        setState(STATE_ID_PREVIEW_SCENE, sceneName);
    }

    @Override
    public void onStudioModeSwitch(boolean enabled) {
        // Studio mode uses the id of the predefined state from States, the same one
        // loadDynamicVars registers.
        setState(States.STATE_OBS_STUDIO_MODE.id, enabled ? States.VALUE_ON : States.VALUE_OFF);
    }

    @Override
    public void onStreamingStateChange(String state) {
        // The step name goes through onOff, so "StreamStopping" is stored as is and
        // "StreamStopped" as Off.
        setState(STATE_ID_STREAMING, onOff(state));
    }

    @Override
    public void onRecordingStateChange(String state) {
        setState(STATE_ID_RECORDING, onOff(state));
    }

    @Override
    public void onReplayBufferStateChange(String status) {
        setState(STATE_ID_REPLAY_BUFFER, onOff(status));
    }

    @Override
    public void onStreamStatsUpdate(long totalStreamTime, long kbits_per_sec, long strain) {
        // Stored as decimal text, so 125 becomes "125".
        setState(STATE_ID_STREAM_TIME, "" + totalStreamTime);
    }

    @Override
    public void onTransitionSwitched(String name) {
        setState(STATE_ID_TRANSITION, name);
    }

    @Override
    public void onProfileChanged(String name) {
        setState(STATE_ID_PROFILE, name);
    }

    @Override
    public void onSetupChanged(boolean changed) {
        Logger.get().log("OBS", "Studio setup changed: " + changed, true);
    }

    @Override
    public void onConnectionClose() {
        Logger.get().log("OBS", "The studio closed the connection.");
    }

    @Override
    public void onVideoUpdate(String sourceName, String img) {
        Logger.get().log("OBS", "Image of " + sourceName + " received.", true);
    }

    @Override
    public void onWarning(int code) {
        // Code 10001 gets an explanation appended; any other code is logged as the bare number.
        Logger.get().logError("OBS", "Warning " + code + (code == 10001 ? ": only local connections are possible." : ""));
    }
}
