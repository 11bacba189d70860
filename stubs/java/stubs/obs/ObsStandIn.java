/*
 * Serves the studio's remote-control websocket protocol, v4 or v5, on localhost from a JSON model
 * read at start. It answers requests, applies the few that change the model and broadcasts the
 * matching events to authenticated clients. A daemon scheduler sends v4 heartbeats every second
 * and asks again every 20 ms for writes of queued answers. Console commands change the model as a
 * studio user would.
 */
package stubs.obs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the streaming studio's websocket plug-in, protocol v4 or v5, answering from a small
 * model (scenes with items, sources with volume, mute and filters, profiles, collections,
 * transitions) read from a JSON file. Requests that change the model change it and send the
 * matching event; what a studio user does by hand is typed on the console (see COMMANDS).
 * Start: --port 4455 --password secret --protocol 4|5 --model stubs/obs/model.json
 */
public class ObsStandIn extends WebSocketServer {

    public static final String COMMANDS = "scene <name> | preview <name> | mute <source> | unmute <source> | "
            + "volume <source> <db> | studiomode on|off | stream on|off | record on|off | model | quit";

    private final String password;
    private final int protocol;
    private final JSONObject model;
    private final String salt = random();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "obs-stand-in-heartbeat");
        t.setDaemon(true);
        return t;
    });

    /** per connection: what the client has done so far */
    private static class Client {
        final String challenge = random();
        boolean authenticated;
        boolean heartbeat;
        boolean pulse;
    }

    /** a request the studio refuses; v5 sends the code with it */
    private static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public ObsStandIn(int port, String password, int protocol, Path modelFile) throws Exception {
        super(new InetSocketAddress("localhost", port));
        this.password = password == null ? "" : password;
        this.protocol = protocol;
        this.model = new JSONObject(Files.readString(modelFile));
        setReuseAddr(true);
    }

    public void startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        heartbeat.scheduleAtFixedRate(this::sendHeartbeats, 1, 1, TimeUnit.SECONDS);
        heartbeat.scheduleWithFixedDelay(this::flush, 20, 20, TimeUnit.MILLISECONDS);
        System.out.println("[stand-in] studio v" + protocol + " on ws://localhost:" + getPort()
                + (password.isEmpty() ? " without password" : " with password"));
    }

    public void shutdown() throws InterruptedException {
        heartbeat.shutdownNow();
        stop(1000);
    }

    /** the model as it is now (a copy) */
    public synchronized JSONObject getModel() {
        return new JSONObject(model.toString());
    }

    /** the request types received so far, in order */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    static String hash(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private String expectedAuth(Client client) {
        return hash(hash(password + salt) + client.challenge);
    }

    // ---- websocket ----

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Client client = new Client();
        client.authenticated = password.isEmpty();
        conn.setAttachment(client);
        if (protocol == 5) {
            JSONObject hello = new JSONObject().put("obsWebSocketVersion", model.getString("websocketV5Version")).put("rpcVersion", 1);
            if (!password.isEmpty()) {
                hello.put("authentication", new JSONObject().put("challenge", client.challenge).put("salt", salt));
            }
            conn.send(new JSONObject().put("op", 0).put("d", hello).toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[stand-in] error: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Client client = conn.getAttachment();
        JSONObject msg = new JSONObject(text);
        if (protocol == 5) {
            onMessageV5(conn, client, msg);
            return;
        }
        conn.send(answerV4(client, msg).toString());
    }

    // ---- v4 ----

    private JSONObject answerV4(Client client, JSONObject req) {
        String type = req.optString("request-type");
        requests.add(type);
        JSONObject res;
        try {
            if (!client.authenticated && !type.equals("GetAuthRequired") && !type.equals("Authenticate") && !type.equals("GetVersion")) {
                throw new Refused(0, "Not Authenticated");
            }
            res = requestV4(client, type, req).put("status", "ok");
        } catch (Refused e) {
            res = new JSONObject().put("status", "error").put("error", e.getMessage());
        }
        if (req.has("message-id")) res.put("message-id", req.getString("message-id"));
        return res;
    }

    private synchronized JSONObject requestV4(Client client, String type, JSONObject req) {
        JSONObject res = new JSONObject();
        switch (type) {
            case "GetAuthRequired":
                res.put("authRequired", !password.isEmpty());
                if (!password.isEmpty()) res.put("challenge", client.challenge).put("salt", salt);
                return res;
            case "Authenticate":
                if (!password.isEmpty() && !expectedAuth(client).equals(req.optString("auth"))) throw new Refused(0, "Authentication Failed.");
                client.authenticated = true;
                return res;
            case "GetVersion":
                // The real v4 GetVersion also lists available-requests and supported image export
                // formats; this stub sends only the version fields.
                return res.put("version", 1.1).put("obs-websocket-version", model.getString("websocketV4Version"))
                        .put("obs-studio-version", model.getString("obsVersion"));
            case "GetSceneList":
                JSONArray scenes = new JSONArray();
                for (JSONObject scene : list("scenes")) scenes.put(sceneV4(scene));
                return res.put("current-scene", model.getString("currentScene")).put("scenes", scenes);
            case "GetSourcesList":
                JSONArray sources = new JSONArray();
                for (JSONObject s : list("sources")) sources.put(new JSONObject().put("name", s.getString("name")).put("typeId", s.getString("kind")).put("type", "input"));
                return res.put("sources", sources);
            case "GetSpecialSources":
                JSONObject special = model.getJSONObject("specialSources");
                for (String key : special.keySet()) res.put(key, special.get(key));
                return res;
            case "ListProfiles":
                return res.put("current-profile", model.getString("currentProfile")).put("profiles", named("profiles", "profile-name"));
            case "ListSceneCollections":
                return res.put("scene-collections", named("sceneCollections", "sc-name"));
            case "GetTransitionList":
                return res.put("current-transition", model.getString("currentTransition")).put("transitions", named("transitions", "name"));
            case "GetCurrentTransition":
                // The duration is a fixed 300 here, where the real plug-in reports the
                // transition's configured duration.
                return res.put("name", model.getString("currentTransition")).put("duration", 300);
            case "SetCurrentTransition":
                setTransition(req.optString("transition-name"));
                return res;
            case "GetStreamingStatus":
                // recording-paused and preview-only are always false in this stub, whatever the
                // studio is doing.
                return res.put("streaming", model.getBoolean("streaming")).put("recording", model.getBoolean("recording"))
                        .put("recording-paused", false).put("preview-only", false);
            case "GetStudioModeStatus":
                return res.put("studio-mode", model.getBoolean("studioMode"));
            case "GetPreviewScene":
                if (!model.getBoolean("studioMode")) throw new Refused(0, "studio mode not enabled");
                return sceneV4(scene(model.getString("previewScene")));
            case "SetHeartbeat":
                client.heartbeat = req.optBoolean("enable");
                return res;
            case "ExecuteBatch":
                JSONArray results = new JSONArray();
                for (Object sub : req.optJSONArray("requests") == null ? new JSONArray() : req.getJSONArray("requests")) {
                    results.put(answerV4(client, (JSONObject) sub));
                }
                return res.put("results", results);
            case "GetSourceFilters":
                JSONArray filters = new JSONArray();
                for (Object f : sourceOrScene(req.optString("sourceName")).getJSONArray("filters")) {
                    JSONObject filter = (JSONObject) f;
                    // Filter settings always come back empty here; the real plug-in returns each
                    // filter's own settings.
                    filters.put(new JSONObject().put("name", filter.getString("name")).put("type", filter.getString("kind"))
                            .put("enabled", filter.getBoolean("enabled")).put("settings", new JSONObject()));
                }
                return res.put("filters", filters);
            case "GetVolume":
                JSONObject source = source(req.optString("source"));
                double db = source.getDouble("volumeDb");
                return res.put("name", source.getString("name")).put("muted", source.getBoolean("muted"))
                        .put("volume", req.optBoolean("useDecibel") ? db : Math.pow(10, db / 20));
            case "GetMute":
                JSONObject muteSource = source(req.optString("source"));
                return res.put("name", muteSource.getString("name")).put("muted", muteSource.getBoolean("muted"));
            case "SetCurrentScene":
                setScene(req.optString("scene-name"));
                return res;
            case "TransitionToProgram":
                if (!model.getBoolean("studioMode")) throw new Refused(0, "studio mode not enabled");
                JSONObject with = req.optJSONObject("with-transition");
                if (with != null && with.has("name")) transition(with.getString("name"));
                String program = model.getString("currentScene");
                setScene(model.getString("previewScene"));
                setPreview(program);
                return res;
            case "GetSceneItemProperties":
                JSONObject item = item(req.optString("scene-name"), req.opt("item"));
                return res.put("name", item.getString("source")).put("itemId", item.getInt("id")).put("visible", item.getBoolean("visible"))
                        .put("position", new JSONObject().put("x", item.getDouble("x")).put("y", item.getDouble("y")));
            case "SetSceneItemProperties":
                String sceneName = req.optString("scene-name");
                JSONObject changed = item(sceneName, req.opt("item"));
                JSONObject position = req.optJSONObject("position");
                if (position != null) {
                    changed.put("x", position.optDouble("x", changed.getDouble("x"))).put("y", position.optDouble("y", changed.getDouble("y")));
                }
                if (req.has("visible")) setItemVisible(sceneName, changed, req.getBoolean("visible"));
                return res;
            default:
                // Any request type not in this switch is refused, including many that the real v4
                // plug-in supports.
                throw new Refused(204, "invalid request type");
        }
    }

    private JSONObject sceneV4(JSONObject scene) {
        JSONArray items = new JSONArray();
        for (Object i : scene.getJSONArray("items")) {
            JSONObject item = (JSONObject) i;
            items.put(new JSONObject().put("name", item.getString("source")).put("id", item.getInt("id"))
                    .put("type", source(item.getString("source")).getString("kind")).put("render", item.getBoolean("visible")));
        }
        return new JSONObject().put("name", scene.getString("name")).put("sources", items);
    }

    private JSONArray named(String key, String nameKey) {
        JSONArray array = new JSONArray();
        for (Object name : model.getJSONArray(key)) array.put(new JSONObject().put(nameKey, name));
        return array;
    }

    // ---- v5 ----

    private void onMessageV5(WebSocket conn, Client client, JSONObject msg) {
        if (!msg.has("op")) {
            conn.close(4003, "Your payload is missing an `op`.");
            return;
        }
        JSONObject d = msg.optJSONObject("d") == null ? new JSONObject() : msg.getJSONObject("d");
        int op = msg.getInt("op");
        // Identify is accepted again after it has succeeded, and eventSubscriptions are ignored.
        // The real v5 plug-in closes a second Identify with 4008 and sends only the event
        // categories a client subscribed to.
        if (op == 1) {
            if (d.optInt("rpcVersion") != 1) {
                conn.close(4010, "Unsupported rpcVersion");
            } else if (!password.isEmpty() && !expectedAuth(client).equals(d.optString("authentication"))) {
                conn.close(4009, "Authentication failed.");
            } else {
                client.authenticated = true;
                conn.send(new JSONObject().put("op", 2).put("d", new JSONObject().put("negotiatedRpcVersion", 1)).toString());
            }
        } else if (op == 6) {
            if (!client.authenticated) {
                conn.close(4007, "You must finish identification first.");
                return;
            }
            String type = d.optString("requestType");
            requests.add(type);
            JSONObject result = new JSONObject().put("requestType", type).put("requestId", d.optString("requestId"));
            try {
                JSONObject data = d.optJSONObject("requestData") == null ? new JSONObject() : d.getJSONObject("requestData");
                result.put("responseData", requestV5(type, data)).put("requestStatus", new JSONObject().put("result", true).put("code", 100));
            } catch (Refused e) {
                result.put("requestStatus", new JSONObject().put("result", false).put("code", e.code == 0 ? 600 : e.code).put("comment", e.getMessage()));
            }
            conn.send(new JSONObject().put("op", 7).put("d", result).toString());
        } else {
            conn.close(4006, "Unknown op code");
        }
    }

    private synchronized JSONObject requestV5(String type, JSONObject data) {
        JSONObject res = new JSONObject();
        switch (type) {
            case "GetVersion":
                // The real v5 GetVersion also returns availableRequests, supportedImageFormats and
                // platform fields, which this stub leaves out.
                return res.put("obsVersion", model.getString("obsVersion")).put("obsWebSocketVersion", model.getString("websocketV5Version")).put("rpcVersion", 1);
            case "GetSceneList":
                JSONArray scenes = new JSONArray();
                List<JSONObject> all = list("scenes");
                for (int i = 0; i < all.size(); i++) scenes.put(new JSONObject().put("sceneName", all.get(i).getString("name")).put("sceneIndex", i));
                return res.put("currentProgramSceneName", model.getString("currentScene")).put("scenes", scenes)
                        .put("currentPreviewSceneName", model.getBoolean("studioMode") ? model.getString("previewScene") : JSONObject.NULL);
            case "GetSceneItemList":
                JSONArray items = new JSONArray();
                JSONArray sceneItems = scene(data.optString("sceneName")).getJSONArray("items");
                for (int i = 0; i < sceneItems.length(); i++) {
                    JSONObject item = sceneItems.getJSONObject(i);
                    items.put(new JSONObject().put("sourceName", item.getString("source")).put("sceneItemId", item.getInt("id")).put("sceneItemIndex", i)
                            .put("inputKind", source(item.getString("source")).getString("kind")).put("sceneItemEnabled", item.getBoolean("visible")));
                }
                return res.put("sceneItems", items);
            case "GetSourceFilterList":
                JSONArray filters = new JSONArray();
                JSONArray list = sourceOrScene(data.optString("sourceName")).getJSONArray("filters");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject f = list.getJSONObject(i);
                    // As in v4, filterSettings is always an empty object here.
                    filters.put(new JSONObject().put("filterName", f.getString("name")).put("filterKind", f.getString("kind"))
                            .put("filterIndex", i).put("filterEnabled", f.getBoolean("enabled")).put("filterSettings", new JSONObject()));
                }
                return res.put("filters", filters);
            case "GetInputList":
                JSONArray inputs = new JSONArray();
                for (JSONObject s : list("sources")) {
                    inputs.put(new JSONObject().put("inputName", s.getString("name")).put("inputKind", s.getString("kind")).put("unversionedInputKind", s.getString("kind")));
                }
                return res.put("inputs", inputs);
            case "GetInputVolume":
                double db = source(data.optString("inputName")).getDouble("volumeDb");
                return res.put("inputVolumeDb", db).put("inputVolumeMul", Math.pow(10, db / 20));
            case "GetInputMute":
                return res.put("inputMuted", source(data.optString("inputName")).getBoolean("muted"));
            case "GetSceneCollectionList":
                return res.put("currentSceneCollectionName", model.getString("currentSceneCollection")).put("sceneCollections", model.getJSONArray("sceneCollections"));
            case "GetProfileList":
                return res.put("currentProfileName", model.getString("currentProfile")).put("profiles", model.getJSONArray("profiles"));
            case "GetTransitionList":
            case "GetSceneTransitionList":
                JSONArray transitions = new JSONArray();
                // Every transition gets an empty kind and transitionFixed false; the real plug-in
                // reports each transition's actual kind and whether it is fixed.
                for (Object t : model.getJSONArray("transitions")) transitions.put(new JSONObject().put("transitionName", t).put("transitionKind", "").put("transitionFixed", false));
                return res.put("currentSceneTransitionName", model.getString("currentTransition")).put("transitions", transitions);
            case "GetStreamStatus":
                // Only outputActive is sent; the real plug-in also reports timecode, duration,
                // bytes and reconnecting state, and its record status likewise carries timecode,
                // duration and bytes.
                return res.put("outputActive", model.getBoolean("streaming"));
            case "GetRecordStatus":
                // outputPaused is always false here.
                return res.put("outputActive", model.getBoolean("recording")).put("outputPaused", false);
            case "GetStudioModeEnabled":
                return res.put("studioModeEnabled", model.getBoolean("studioMode"));
            case "SetCurrentProgramScene":
                setScene(data.optString("sceneName"));
                return res;
            case "GetSceneItemEnabled":
                return res.put("sceneItemEnabled", itemById(data.optString("sceneName"), data.optInt("sceneItemId")).getBoolean("visible"));
            case "SetSceneItemEnabled":
                String sceneName = data.optString("sceneName");
                setItemVisible(sceneName, itemById(sceneName, data.optInt("sceneItemId")), data.optBoolean("sceneItemEnabled"));
                return res;
            default:
                // Request types outside this short list get 204, even where the real v5 plug-in
                // supports them.
                throw new Refused(204, "Your request type is not valid.");
        }
    }

    // ---- model ----

    private List<JSONObject> list(String key) {
        List<JSONObject> result = new ArrayList<>();
        for (Object o : model.getJSONArray(key)) result.add((JSONObject) o);
        return result;
    }

    private JSONObject find(String key, String name) {
        for (JSONObject o : list(key)) {
            if (o.getString("name").equals(name)) return o;
        }
        return null;
    }

    private JSONObject scene(String name) {
        JSONObject scene = find("scenes", name);
        if (scene == null) throw new Refused(600, "requested scene does not exist");
        return scene;
    }

    private JSONObject source(String name) {
        JSONObject source = find("sources", name);
        if (source == null) throw new Refused(600, "specified source doesn't exist");
        return source;
    }

    private JSONObject sourceOrScene(String name) {
        JSONObject scene = find("scenes", name);
        return scene != null ? scene : source(name);
    }

    /** the item named by source name, by {"name": ...} or by {"id": ...} */
    private JSONObject item(String sceneName, Object ref) {
        JSONObject byRef = ref instanceof JSONObject ? (JSONObject) ref : new JSONObject().put("name", String.valueOf(ref));
        for (Object i : scene(sceneName).getJSONArray("items")) {
            JSONObject item = (JSONObject) i;
            if (item.getString("source").equals(byRef.optString("name")) || item.getInt("id") == byRef.optInt("id", -1)) return item;
        }
        throw new Refused(600, "specified scene item doesn't exist");
    }

    private JSONObject itemById(String sceneName, int id) {
        return item(sceneName, new JSONObject().put("id", id));
    }

    private void setScene(String name) {
        scene(name);
        model.put("currentScene", name);
        if (protocol == 5) {
            broadcastV5("CurrentSceneChanged", new JSONObject().put("sceneName", name));
        } else {
            broadcastV4("SwitchScenes", new JSONObject().put("scene-name", name).put("sources", sceneV4(scene(name)).get("sources")));
        }
    }

    private void setPreview(String name) {
        scene(name);
        model.put("previewScene", name);
        if (protocol == 5) {
            broadcastV5("CurrentPreviewSceneChanged", new JSONObject().put("sceneName", name));
        } else {
            broadcastV4("PreviewSceneChanged", new JSONObject().put("scene-name", name).put("sources", sceneV4(scene(name)).get("sources")));
        }
    }

    private void transition(String name) {
        if (!model.getJSONArray("transitions").toList().contains(name)) throw new Refused(600, "requested transition does not exist");
        model.put("currentTransition", name);
    }

    private void setTransition(String name) {
        transition(name);
        broadcastV4("SwitchTransition", new JSONObject().put("transition-name", name));
    }

    private void setItemVisible(String sceneName, JSONObject item, boolean visible) {
        item.put("visible", visible);
        if (protocol == 5) {
            broadcastV5("SceneItemEnableStateChanged", new JSONObject().put("sceneName", sceneName)
                    .put("sceneItemId", item.getInt("id")).put("sceneItemEnabled", visible));
        } else {
            broadcastV4("SceneItemVisibilityChanged", new JSONObject().put("scene-name", sceneName)
                    .put("item-name", item.getString("source")).put("item-id", item.getInt("id")).put("item-visible", visible));
        }
    }

    private void broadcastV4(String updateType, JSONObject event) {
        if (protocol != 4) return;
        event.put("update-type", updateType);
        for (WebSocket conn : getConnections()) {
            Client client = conn.getAttachment();
            if (client != null && client.authenticated && conn.isOpen()) conn.send(event.toString());
        }
    }

    private void broadcastV5(String eventType, JSONObject data) {
        if (protocol != 5) return;
        // Every event goes out with eventIntent 1 to every authenticated client. The real plug-in
        // sets the intent from the event's category and sends the event only to clients subscribed
        // to that category.
        String event = new JSONObject().put("op", 5).put("d", new JSONObject().put("eventType", eventType).put("eventIntent", 1).put("eventData", data)).toString();
        for (WebSocket conn : getConnections()) {
            Client client = conn.getAttachment();
            if (client != null && client.authenticated && conn.isOpen()) conn.send(event);
        }
    }

    /**
     * The server library can lose the write demand of an answer queued while its selector ends a
     * write on the same connection, and the answer then waits unsent; asking again sends it.
     */
    private void flush() {
        for (WebSocket conn : getConnections()) {
            if (!((WebSocketImpl) conn).outQueue.isEmpty()) onWriteDemand(conn);
        }
    }

    private synchronized void sendHeartbeats() {
        for (WebSocket conn : getConnections()) {
            Client client = conn.getAttachment();
            if (protocol != 4 || client == null || !client.heartbeat || !client.authenticated || !conn.isOpen()) continue;
            client.pulse = !client.pulse;
            conn.send(new JSONObject().put("update-type", "Heartbeat").put("pulse", client.pulse)
                    .put("current-profile", model.getString("currentProfile")).put("current-scene", model.getString("currentScene"))
                    .put("streaming", model.getBoolean("streaming")).put("recording", model.getBoolean("recording"))
                    .put("stats", model.getJSONObject("stats")).toString());
        }
    }

    // ---- console ----

    /**
     * Runs one console command as a studio user would, sending the matching events; answers what
     * happened.
     */
    public synchronized String command(String line) {
        String[] parts = line.trim().split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        try {
            switch (parts[0]) {
                case "scene":
                    setScene(arg);
                    return "current scene: " + arg;
                case "preview":
                    setPreview(arg);
                    return "preview scene: " + arg;
                case "mute":
                case "unmute":
                    boolean muted = parts[0].equals("mute");
                    source(arg).put("muted", muted);
                    broadcastV4("SourceMuteStateChanged", new JSONObject().put("sourceName", arg).put("muted", muted));
                    broadcastV5("InputMuteStateChanged", new JSONObject().put("inputName", arg).put("inputMuted", muted));
                    return arg + (muted ? " muted" : " unmuted");
                case "volume":
                    int split = arg.lastIndexOf(' ');
                    String name = arg.substring(0, Math.max(0, split)).trim();
                    double db = Double.parseDouble(arg.substring(split + 1));
                    source(name).put("volumeDb", db);
                    broadcastV4("SourceVolumeChanged", new JSONObject().put("sourceName", name).put("volume", db).put("volumeDb", db));
                    broadcastV5("InputVolumeChanged", new JSONObject().put("inputName", name).put("inputVolumeDb", db).put("inputVolumeMul", Math.pow(10, db / 20)));
                    return name + " at " + db + " dB";
                case "studiomode":
                    boolean on = arg.equals("on");
                    model.put("studioMode", on);
                    broadcastV4("StudioModeSwitched", new JSONObject().put("new-state", on));
                    broadcastV5("StudioModeStateChanged", new JSONObject().put("studioModeEnabled", on));
                    if (on) setPreview(model.getString("previewScene"));
                    return "studio mode " + (on ? "on" : "off");
                case "stream":
                case "record":
                    boolean active = arg.equals("on");
                    boolean stream = parts[0].equals("stream");
                    model.put(stream ? "streaming" : "recording", active);
                    broadcastV4((stream ? "Stream" : "Recording") + (active ? "Started" : "Stopped"), new JSONObject());
                    broadcastV5(stream ? "StreamStateChanged" : "RecordStateChanged", new JSONObject().put("outputActive", active));
                    return parts[0] + (active ? " on" : " off");
                case "model":
                    return model.toString(2);
                case "quit":
                    broadcastV4("Exiting", new JSONObject());
                    broadcastV5("ExitStarted", new JSONObject());
                    return "bye";
                default:
                    return "commands: " + COMMANDS;
            }
        } catch (RuntimeException e) {
            return "refused: " + e.getMessage();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 4444;
        String password = "";
        int protocol = 4;
        String modelFile = "stubs/obs/model.json";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--password": password = args[i + 1]; break;
                case "--protocol": protocol = Integer.parseInt(args[i + 1]); break;
                case "--model": modelFile = args[i + 1]; break;
                default: System.out.println("unknown option " + args[i]);
            }
        }
        ObsStandIn standIn = new ObsStandIn(port, password, protocol, Path.of(modelFile));
        standIn.startAndWait();
        System.out.println("[stand-in] commands: " + COMMANDS);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("[stand-in] " + standIn.command(line));
            if (line.trim().equals("quit")) {
                standIn.shutdown();
                return;
            }
        }
        // no console (e.g. started in the background): keep serving
        Thread.currentThread().join();
    }
}
