package app.integrations.twitch;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.utilities.Pref;
import app.frames.Messages;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static client for the channel service's HTTP API. The signed-in user (token, login, user id,
 * client id) and the API address come from the settings.
 */
public class TwitchApi {
    public static final String STATE_ID_STREAM_TITLE = "STATE_TWITCH_STREAM_TITLE";
    public static final String STATE_ID_STREAM_CATEGORY = "STATE_TWITCH_STREAM_CATEGORY";

    /**
     * One client serves all requests. Its 5 s limit covers connecting only; each request sets its
     * own 10 s limit.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private static boolean dynamicVarsLoaded = false;

    public static String getLoginName() {
        return Pref.get().getTwitchLogin();
    }

    /**
     * The token without an "oauth:" prefix, as the API wants it after "Bearer ".
     */
    static String getToken() {
        String token = Pref.get().getTwitchToken();
        // "oauth:xyz" becomes "xyz"; a token without the prefix is used as is.
        return token.startsWith("oauth:") ? token.substring(6) : token;
    }

    /**
     * Registers the stream title and category as states and as variables of one group, once.
     */
    public static synchronized void loadDynamicVars() {
        if (dynamicVarsLoaded) return;
        // The flag is set before the work, so every later call returns at once.
        dynamicVarsLoaded = true;
        DynamicGroup group = new DynamicGroup(Messages.getString("Twitch.cat_main"));
        addVar(group, STATE_ID_STREAM_TITLE, Messages.getString("Twitch.var_stream_title"), "$twitch-title");
        addVar(group, STATE_ID_STREAM_CATEGORY, Messages.getString("Twitch.var_stream_category"), "$twitch-category");
        DynamicVarManager.get().register(group);
        // Reloaded after registering, so the list includes the two states added above.
        StateAwarenessManager.getInstance().reloadOtherStatesList();
    }

    private static void addVar(DynamicGroup group, String stateId, String name, String code) {
        StateInfo info = new StateInfo(stateId, name);
        info.setGroup(group.getName());
        // a value that arrived before is kept
        StateAwarenessManager.getInstance().registerState(info, StateAwarenessManager.getInstance().getValue(stateId, ""));
        group.add(new DynamicVar.Builder()
                .id(stateId)
                .name(name)
                .code(code)
                .setFormatter(new SimpleDynamicVarStringStateFormatter(code, stateId))
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build());
    }

    /**
     * JSON text of the logged-in channel's stream; its "data" array is empty when not live. The
     * title and category states follow what was read ("" when not live).
     */
    public static String getStreamInfo() {
        // The login is URL-encoded; a null login becomes an empty query value.
        String result = request("GET", "/streams?user_login=" + encode(getLoginName()), null);
        try {
            JSONArray data = new JSONObject(result).optJSONArray("data");
            // Without a "data" array the states keep their values; with an empty one they are
            // cleared. This covers a refusal without "data", and also the "" of an unreachable
            // service, which is not JSON and lands in the catch.
            if (data != null) {
                // Only the first stream is read.
                JSONObject stream = data.length() > 0 ? data.getJSONObject(0) : new JSONObject();
                StateAwarenessManager.getInstance().updateState(STATE_ID_STREAM_TITLE, stream.optString("title", ""));
                StateAwarenessManager.getInstance().updateState(STATE_ID_STREAM_CATEGORY, stream.optString("game_name", ""));
            }
        } catch (JSONException e) {
            // the caller reports text that is not JSON
        }
        return result;
    }

    /**
     * Looks the game up by its name and makes it the channel's category.
     */
    public static void changeChannelGameName(String gameName) {
        String result = request("GET", "/games?name=" + encode(gameName), null);
        try {
            // getJSONArray throws when "data" is missing. That case lands in the catch below, as
            // does text that is not JSON, such as the "" returned when the service cannot be
            // reached.
            JSONArray data = new JSONObject(result).getJSONArray("data");
            if (data.length() == 0) {
                Logger.get().logError("Twitch", "Cannot set the category, no game named '" + gameName + "'");
                return;
            }
            // Only the first match is used, and the channel is updated with its id.
            updateChannel(new JSONObject().put("game_id", data.getJSONObject(0).getString("id")));
        } catch (JSONException e) {
            Logger.get().logError("Twitch", "Cannot set the category, unexpected answer: " + result);
        }
    }

    public static void changeChannelStatus(String title) {
        updateChannel(new JSONObject().put("title", title));
    }

    private static void updateChannel(JSONObject body) {
        // Changes are addressed by the configured user id, not by the login name.
        request("PATCH", "/channels?broadcaster_id=" + encode(Pref.get().getTwitchUserId()), body.toString());
    }

    private static String encode(String s) {
        // Null becomes "", so the key stays in the query with an empty value. Spaces become '+':
        // "Just Chatting" gives "Just+Chatting".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * Sends one signed request; answers with the response text, or "" when the service cannot be
     * reached. Refusals are logged.
     */
    private static String request(String method, String pathAndQuery, String body) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(Pref.get().getTwitchApiUrl() + pathAndQuery))
                    .timeout(Duration.ofSeconds(10))
                    .header("Authorization", "Bearer " + getToken())
                    .header("Client-Id", Pref.get().getTwitchClientId());
            // The content type is set only when there is a body, so GET requests go without one.
            if (body != null) builder.header("Content-Type", "application/json");
            builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            HttpResponse<String> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            // A refusal is logged, but its body is still returned, so callers parse error answers
            // too.
            if (response.statusCode() >= 400) {
                Logger.get().logError("Twitch", method + " " + pathAndQuery + " refused (" + response.statusCode() + "): " + response.body());
            }
            return response.body();
        } catch (Exception e) {
            // Restores the interrupt flag, which was cleared when send() threw.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            Logger.get().logError("Twitch", "Cannot reach the Twitch API: " + e);
            return "";
        }
    }
}
