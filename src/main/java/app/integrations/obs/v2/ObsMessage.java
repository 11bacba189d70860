package app.integrations.obs.v2;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * A v4 request: {"request-type": ..., "message-id": ..., fields...}. The type is the program's own
 * number for the request; the response is handled by that number. A dotted key such as
 * "with-transition.name" is stored as a nested object.
 */
public class ObsMessage {

    public static final int TYPE_NONE = 0;
    /**
     * Shared by all messages, so ids "m1", "m2", ... are unique within a run; responses are
     * matched by them.
     */
    private static final AtomicLong counter = new AtomicLong();

    protected final JSONObject json = new JSONObject();
    private final String command;
    private final int type;
    private final String messageId;

    public ObsMessage(String requestType) {
        this(requestType, TYPE_NONE);
    }

    public ObsMessage(String requestType, int type) {
        this.command = requestType;
        this.type = type;
        // The id is set before the JSON so that any request, including one inside a batch, can be
        // matched.
        this.messageId = "m" + counter.incrementAndGet();
        json.put("request-type", requestType);
        json.put("message-id", messageId);
    }

    public void addData(String key, String value) {
        put(key, value);
    }

    public void addData(String key, boolean value) {
        put(key, value);
    }

    /**
     * "with-transition.name" becomes {"with-transition": {"name": value}}. An existing inner
     * object is reused, so two dotted keys can share it. If the key already holds a non-object,
     * getJSONObject throws.
     */
    private void put(String key, Object value) {
        JSONObject target = json;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!target.has(parts[i])) target.put(parts[i], new JSONObject());
            target = target.getJSONObject(parts[i]);
        }
        target.put(parts[parts.length - 1], value);
    }

    /**
     * The value sent under the key as text ("" if none).
     */
    public String getDataString(String key) {
        JSONObject target = json;
        String[] parts = key.split("\\.");
        // A missing level stops the walk, and the result is "".
        for (int i = 0; i < parts.length - 1 && target != null; i++) {
            target = target.optJSONObject(parts[i]);
        }
        return target == null ? "" : target.optString(parts[parts.length - 1]);
    }

    public String getCommand() {
        return command;
    }

    public int getType() {
        return type;
    }

    public String getMessageId() {
        return messageId;
    }

    public JSONObject toJson() {
        // Returns the live object rather than a copy; ObsBatch puts it into its "requests".
        return json;
    }

    public String toJsonString() {
        return json.toString();
    }
}
