package app.integrations.obs.pluginv4;

import app.integrations.obs.v2.ObsMessage;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A v4 "ExecuteBatch" request holding several requests; each result carries the message-id of its
 * original request.
 */
public class ObsBatch extends ObsMessage {

    /**
     * Responses carrying this type are batch results. findOriginal maps each result back to the
     * request it answers.
     */
    public static final int TYPE_BATCH = 999;
    private final ArrayList<ObsMessage> messages = new ArrayList<>();

    public ObsBatch() {
        super("ExecuteBatch", TYPE_BATCH);
    }

    public void add(ObsMessage msg) {
        messages.add(msg);
    }

    public ObsMessage findOriginal(String messageId) {
        for (ObsMessage msg : messages) {
            if (msg.getMessageId().equals(messageId)) return msg;
        }
        // null when no added request has that message-id.
        return null;
    }

    /**
     * Writes the added requests into the batch; call it once all are added.
     */
    @Override
    public void finalize() {
        // Each call rebuilds and replaces "requests", so requests added after the last call are
        // not sent.
        JSONArray requests = new JSONArray();
        for (ObsMessage msg : messages) {
            requests.put(msg.toJson());
        }
        json.put("requests", requests);
    }
}
