/*
 * Parses one frame from the studio into a JSON object and answers questions about it: whether it
 * is a response, which request it answers, which event it carries, or whether a v5 hello came
 * instead. For the v4 password handshake, processAuth computes and keeps the answer that
 * getValidAuthRequestMessage then wraps in an Authenticate request, so the two must be called in
 * that order. The list getters turn the frame's arrays into the program's scene, source, profile,
 * collection, transition and filter objects, skipping entries that are not objects.
 */
package app.integrations.obs.v2;

import app.core.utilities.Pref;
import app.integrations.obs.pluginv5.ObsSceneItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A v4 frame from the studio: a response (has "message-id" and "status") or an event (has
 * "update-type"). A v5 server greets with {"op": 0, "d": {...}} instead.
 */
public class ObsResultMessage extends JSONObject {

    /**
     * Set only when processAuth returns 90100; null until then.
     */
    private String authResponse;

    public ObsResultMessage(String json) {
        // org.json parses the text here and throws JSONException for text that is not a JSON
        // object.
        super(json);
    }

    public boolean isResponse() {
        return has("message-id") && has("status");
    }

    public boolean isMatching(ObsMessage msg) {
        // Message ids are compared as text; a null request never matches.
        return msg != null && optString("message-id").equals(msg.getMessageId());
    }

    public boolean isAuthorisationResponse() {
        return has("authRequired");
    }

    public boolean isError() {
        // A missing status reads as "", so such a frame is neither an error nor a success.
        return "error".equals(optString("status"));
    }

    public boolean isSuccess() {
        return "ok".equals(optString("status"));
    }

    public String getErrorMessage() {
        return optString("error");
    }

    private boolean isUpdate(String... types) {
        // The frame's "update-type" must equal one of the names exactly; a frame without one reads
        // as "" and matches none.
        return List.of(types).contains(optString("update-type"));
    }

    public boolean isHeartBeat() { return isUpdate("Heartbeat"); }
    public boolean isStreamStatsUpdate() { return isUpdate("StreamStatus"); }
    public boolean isChangingSceneUpdate() { return isUpdate("SwitchScenes"); }
    public boolean isScenesChangedUpdate() { return isUpdate("ScenesChanged"); }
    public boolean isSourceVolumeUpdate() { return isUpdate("SourceVolumeChanged"); }
    public boolean isSourceVisibilityChanged() { return isUpdate("SceneItemVisibilityChanged"); }
    public boolean isSourceMuteStateChanged() { return isUpdate("SourceMuteStateChanged"); }
    public boolean isRecordingStateUpdate() { return isUpdate("RecordingStarting", "RecordingStarted", "RecordingStopping", "RecordingStopped", "RecordingPaused", "RecordingResumed"); }
    public boolean isStreamingStateUpdate() { return isUpdate("StreamStarting", "StreamStarted", "StreamStopping", "StreamStopped"); }
    public boolean isReplayBufferStateUpdate() { return isUpdate("ReplayStarting", "ReplayStarted", "ReplayStopping", "ReplayStopped"); }
    /**
     * SourceRenamed also comes for sources that are not scenes; only a sourceType of "scene"
     * counts.
     */
    public boolean isSceneRenamed() { return isUpdate("SourceRenamed") && "scene".equals(optString("sourceType")); }
    public boolean isPreviewSceneChanged() { return isUpdate("PreviewSceneChanged"); }
    public boolean isProfileListChanged() { return isUpdate("ProfileListChanged"); }
    public boolean isProfileChanged() { return isUpdate("ProfileChanged"); }
    public boolean isTransitionSwitched() { return isUpdate("SwitchTransition"); }
    public boolean isStudioModeChanged() { return isUpdate("StudioModeSwitched"); }
    public boolean isSceneCollectionChanged() { return isUpdate("SceneCollectionChanged"); }
    public boolean isSourceCreated() { return isUpdate("SourceCreated"); }
    public boolean isSourceDestroyed() { return isUpdate("SourceDestroyed"); }
    public boolean isSceneItemAdded() { return isUpdate("SceneItemAdded"); }
    public boolean isSceneItemRemoved() { return isUpdate("SceneItemRemoved"); }
    public boolean isSourceFilterAdded() { return isUpdate("SourceFilterAdded"); }
    public boolean isSourceFilterRemoved() { return isUpdate("SourceFilterRemoved"); }
    public boolean isSourceFilterVisibilityChanged() { return isUpdate("SourceFilterVisibilityChanged"); }
    public boolean isExiting() { return isUpdate("Exiting"); }

    /**
     * A v5 server sends its hello (op 0) as soon as the socket opens.
     */
    public boolean isProtocolV5() {
        // Only checks that both keys exist, not the op value.
        return has("op") && has("d");
    }

    /**
     * Answers the GetAuthRequired response: 90099 no auth needed, 90100 challenge answered (see
     * getValidAuthRequestMessage), 90101 no challenge, 90102 no salt.
     */
    public int processAuth() {
        // A missing authRequired reads as false and gives 90099.
        if (!optBoolean("authRequired")) return 90099;
        String challenge = optString("challenge");
        String salt = optString("salt");
        if (challenge.isEmpty()) return 90101;
        if (salt.isEmpty()) return 90102;
        // Two rounds: secret is the hash of password plus salt, and the answer is the hash of
        // secret plus challenge, each hash being Base64 of SHA-256; the order of the joined texts
        // must match the studio's.
        String secret = Obs.hashEncode(Pref.get().getObsPassword() + salt);
        authResponse = Obs.hashEncode(secret + challenge);
        return 90100;
    }

    /**
     * Call only after processAuth returned 90100, since the auth field is filled there.
     */
    public ObsMessage getValidAuthRequestMessage() {
        ObsMessage msg = new ObsMessage("Authenticate");
        msg.addData("auth", authResponse);
        return msg;
    }

    public ArrayList<ObsScene> getScenes() {
        ArrayList<ObsScene> scenes = new ArrayList<>();
        for (JSONObject s : objects(optJSONArray("scenes"))) {
            ObsScene scene = new ObsScene();
            scene.setName(s.optString("name"));
            // Item positions count from 0 within each scene, in array order, counting only object
            // entries.
            int index = 0;
            for (JSONObject item : objects(s.optJSONArray("sources"))) {
                scene.getSceneItems().add(new ObsSceneItem(item.optString("name"), item.optString("type"), item.optInt("id"), index++));
            }
            scenes.add(scene);
        }
        return scenes;
    }

    public String getCurrentScene() {
        return optString("current-scene");
    }

    public ArrayList<ObsSource> getSources() {
        ArrayList<ObsSource> sources = new ArrayList<>();
        for (JSONObject s : objects(optJSONArray("sources"))) {
            sources.add(new ObsSource(s.optString("name"), s.optString("type"), s.optString("typeId")));
        }
        return sources;
    }

    /**
     * The caller names the key that holds each profile's name.
     */
    public ArrayList<ObsProfile> getProfiles(String nameKey) {
        ArrayList<ObsProfile> profiles = new ArrayList<>();
        for (JSONObject p : objects(optJSONArray("profiles"))) {
            profiles.add(new ObsProfile(p.optString(nameKey)));
        }
        return profiles;
    }

    public ArrayList<ObsSceneCollection> getSceneCollections() {
        ArrayList<ObsSceneCollection> collections = new ArrayList<>();
        for (JSONObject c : objects(optJSONArray("scene-collections"))) {
            collections.add(new ObsSceneCollection(c.optString("sc-name")));
        }
        return collections;
    }

    public ArrayList<String> getTransitions() {
        ArrayList<String> transitions = new ArrayList<>();
        for (JSONObject t : objects(optJSONArray("transitions"))) {
            transitions.add(t.optString("name"));
        }
        return transitions;
    }

    public ArrayList<ObsSourceFilter> getFilters(String sourceName) {
        ArrayList<ObsSourceFilter> filters = new ArrayList<>();
        for (JSONObject f : objects(optJSONArray("filters"))) {
            // A filter without an "enabled" field counts as enabled.
            filters.add(new ObsSourceFilter(f.optString("name"), f.optString("type"), f.optBoolean("enabled", true)));
        }
        return filters;
    }

    /**
     * The names of the global audio sources ("desktop-1", "mic-1", ... in the response).
     */
    public ArrayList<String> getSpecialSources() {
        ArrayList<String> names = new ArrayList<>();
        // The order follows the object's key set, which need not match the order in the frame's
        // text.
        for (String key : keySet()) {
            if (key.startsWith("desktop-") || key.startsWith("mic-")) names.add(optString(key));
        }
        return names;
    }

    /**
     * A null array or non-object entries give nothing, so the getters return empty lists instead
     * of failing.
     */
    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) list.add(o);
            }
        }
        return list;
    }
}
