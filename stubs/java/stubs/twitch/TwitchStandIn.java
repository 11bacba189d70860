/*
 * Serves channel data loaded from a JSON file over a Helix-style HTTP API and runs an IRC-style
 * chat over websocket, storing chat messages per channel so callers can read them back through
 * getMessages. The start method blocks until the chat server reports that it is running.
 */
package stubs.twitch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the streaming channel service: a Helix-style HTTP API (streams, games, channel
 * update) and an IRC-over-websocket chat. Both accept only the one token given at start.
 * Start: --api-port 8091 --chat-port 8092 --token stub-token --data stubs/twitch/data.json
 */
public class TwitchStandIn {
    private final String token;
    private final JSONArray games;
    /** channels by login; each holds id, login, name, live, title, game_id */
    private final Map<String, JSONObject> channels = new ConcurrentHashMap<>();
    /** chat messages by channel (no '#') */
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final HttpServer api;
    private final Chat chat;

    public TwitchStandIn(int apiPort, int chatPort, String token, Path data) throws IOException {
        this.token = token;
        JSONObject json = new JSONObject(Files.readString(data));
        games = json.getJSONArray("games");
        for (Object c : json.getJSONArray("channels")) {
            channels.put(((JSONObject) c).getString("login"), (JSONObject) c);
        }
        api = HttpServer.create(new InetSocketAddress("localhost", apiPort), 0);
        api.createContext("/", this::handle);
        chat = new Chat(new InetSocketAddress("localhost", chatPort));
        chat.setReuseAddr(true);
    }

    public void start() throws InterruptedException {
        api.start();
        chat.start();
        chat.started.await();
        System.out.println("[stand-in] API on http://localhost:" + getApiPort() + "/helix, chat on ws://localhost:" + getChatPort());
    }

    public void stop() throws InterruptedException {
        api.stop(0);
        chat.stop(1000);
    }

    public int getApiPort() {
        return api.getAddress().getPort();
    }

    public int getChatPort() {
        return chat.getPort();
    }

    public List<String> getMessages(String channel) {
        return new ArrayList<>(messages.getOrDefault(channel, List.of()));
    }

    /** the channel as the service keeps it (id, login, name, live, title, game_id) */
    public JSONObject getChannel(String login) {
        return channels.get(login);
    }

    public void setLive(String login, boolean live) {
        channels.get(login).put("live", live);
    }

    // ---------------- HTTP API

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/helix", "");
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String method = ex.getRequestMethod();
        System.out.println("[api] " + method + " " + ex.getRequestURI());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String clientId = ex.getRequestHeaders().getFirst("Client-Id");
        // Any non-empty Client-Id is accepted here. The real Helix API also rejects a Client-Id
        // that does not match the token.
        if (!("Bearer " + token).equals(auth) || clientId == null || clientId.isEmpty()) {
            reply(ex, 401, error(401, "Unauthorized", "Invalid OAuth token"));
            return;
        }
        if (method.equals("GET") && path.equals("/streams")) {
            JSONArray data = new JSONArray();
            // Only one user_login value is read, and a repeated parameter keeps the last one.
            // Helix accepts several user_login values in one request.
            JSONObject c = channels.get(query.getOrDefault("user_login", "").toLowerCase());
            if (c != null && c.optBoolean("live")) {
                // The stream id prefix and the viewer_count of 3 are fixed values, where the real
                // API reports actual ones.
                data.put(new JSONObject().put("id", "4000" + c.getString("id")).put("user_id", c.getString("id"))
                        .put("user_login", c.getString("login")).put("user_name", c.getString("name"))
                        .put("game_id", c.getString("game_id")).put("game_name", gameName(c.getString("game_id")))
                        .put("type", "live").put("title", c.getString("title")).put("viewer_count", 3));
            }
            reply(ex, 200, new JSONObject().put("data", data).put("pagination", new JSONObject()).toString());
        } else if (method.equals("GET") && path.equals("/games")) {
            JSONArray data = new JSONArray();
            for (Object g : games) {
                if (((JSONObject) g).getString("name").equalsIgnoreCase(query.getOrDefault("name", ""))) data.put(g);
            }
            reply(ex, 200, new JSONObject().put("data", data).toString());
        } else if (method.equals("PATCH") && path.equals("/channels")) {
            JSONObject c = null;
            for (JSONObject ch : channels.values()) {
                if (ch.getString("id").equals(query.get("broadcaster_id"))) c = ch;
            }
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (c == null) {
                reply(ex, 400, error(400, "Bad Request", "unknown broadcaster_id"));
            } else if (body.has("game_id") && gameName(body.getString("game_id")) == null) {
                reply(ex, 400, error(400, "Bad Request", "The game_id is not valid"));
            } else {
                if (body.has("title")) c.put("title", body.getString("title"));
                if (body.has("game_id")) c.put("game_id", body.getString("game_id"));
                System.out.println("[api] channel " + c.getString("login") + " now: " + c.getString("title") + " / " + gameName(c.getString("game_id")));
                reply(ex, 204, null);
            }
        } else {
            reply(ex, 404, error(404, "Not Found", "no such endpoint"));
        }
    }

    private String gameName(String id) {
        for (Object g : games) {
            if (((JSONObject) g).getString("id").equals(id)) return ((JSONObject) g).getString("name");
        }
        return null;
    }

    private static String error(int status, String error, String message) {
        return new JSONObject().put("error", error).put("status", status).put("message", message).toString();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------- chat

    /** per connection: [pass, nick, logged-in flag] and joined channels */
    private static class Client {
        String pass = "", nick = "";
        boolean loggedIn;
        final List<String> joined = new CopyOnWriteArrayList<>();
    }

    private class Chat extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Chat(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(new Client());
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            Client c = conn.getAttachment();
            for (String line : text.split("\r?\n")) {
                if (line.startsWith("PASS ")) {
                    c.pass = line.substring(5).trim();
                } else if (line.startsWith("NICK ")) {
                    c.nick = line.substring(5).trim().toLowerCase();
                    if (c.pass.equals("oauth:" + token)) {
                        c.loggedIn = true;
                        // After login only the 001 line is sent. The real chat service also sends
                        // the 002 to 004 and message-of-the-day lines. Lines sent here lack the
                        // CRLF ending that the real service puts on each line.
                        conn.send(":tmi.twitch.tv 001 " + c.nick + " :Welcome, GLHF!");
                    } else {
                        System.out.println("[chat] login refused for " + c.nick);
                        conn.send(":tmi.twitch.tv NOTICE * :Login authentication failed");
                        conn.close();
                        return;
                    }
                } else if (line.startsWith("PING")) {
                    conn.send("PONG" + line.substring(4));
                } else if (!c.loggedIn) {
                    conn.send(":tmi.twitch.tv NOTICE * :Improperly formatted auth");
                    conn.close();
                    return;
                } else if (line.startsWith("JOIN #")) {
                    String channel = line.substring(6).trim();
                    c.joined.add(channel);
                    conn.send(":" + c.nick + "!" + c.nick + "@" + c.nick + ".tmi.twitch.tv JOIN #" + channel);
                    conn.send(":" + c.nick + ".tmi.twitch.tv 366 " + c.nick + " #" + channel + " :End of /NAMES list");
                } else if (line.startsWith("PRIVMSG #") && line.contains(" :")) {
                    String channel = line.substring(9, line.indexOf(' ', 9));
                    String message = line.substring(line.indexOf(" :") + 2);
                    if (c.joined.contains(channel)) {
                        messages.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(message);
                        System.out.println("[chat] #" + channel + " <" + c.nick + "> " + message);
                    } else {
                        System.out.println("[chat] dropped, " + c.nick + " has not joined #" + channel);
                    }
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.out.println("[chat] error: " + ex);
            started.countDown();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>(Map.of("--api-port", "8091", "--chat-port", "8092",
                "--token", "stub-token", "--data", "stubs/twitch/data.json"));
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        new TwitchStandIn(Integer.parseInt(opts.get("--api-port")), Integer.parseInt(opts.get("--chat-port")),
                opts.get("--token"), Path.of(opts.get("--data"))).start();
    }
}
