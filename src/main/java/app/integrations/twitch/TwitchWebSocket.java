/*
 * Does the whole chat exchange inside the constructor, which blocks until the exchange ends. The
 * constructor returns normally on success and throws DeploymentException on failure, and the
 * finally block closes the session in both cases. Incoming frames are split into lines on the
 * socket's handler thread, and waitFor reads those lines on the constructing thread.
 */
package app.integrations.twitch;

import app.core.logging.Logger;
import app.core.utilities.Pref;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * One short chat connection: logs in with the user's token and login, joins the user's own
 * channel, sends the given IRC line, waits until the server has taken it and closes.
 */
public class TwitchWebSocket {
    /**
     * Applies to each waitFor call, so the constructor can block for about twice this, plus the
     * connect time.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Shared by every instance and created lazily under the class lock in getContainer.
     */
    private static WebSocketContainer container;

    /**
     * The handler thread fills this queue and waitFor drains it, and the blocking queue hands
     * lines across the two threads.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private Session session;

    public TwitchWebSocket(String ircCommand) throws DeploymentException {
        this(TwitchApi.getLoginName(), ircCommand);
    }

    protected TwitchWebSocket(String channel, String ircCommand) throws DeploymentException {
        try {
            session = getContainer().connectToServer(new Endpoint() {
                @Override
                public void onOpen(Session s, EndpointConfig config) {
                    // One frame can carry several lines ending in CRLF or LF, and the empty pieces
                    // are dropped.
                    s.addMessageHandler(String.class, (MessageHandler.Whole<String>) text -> {
                        for (String line : text.split("\r?\n")) {
                            if (!line.isEmpty()) lines.add(line);
                        }
                    });
                }
            }, ClientEndpointConfig.Builder.create().build(), URI.create(Pref.get().getTwitchChatUrl()));

            // getToken strips any "oauth:" prefix, so it is added back here.
            send("PASS oauth:" + TwitchApi.getToken());
            send("NICK " + TwitchApi.getLoginName());
            // A NOTICE also ends the wait, so a refused login fails at once and carries the
            // server's text, while a timeout gives "no answer to the login".
            String answer = waitFor(" 001 ", "NOTICE");
            if (answer == null || !answer.contains(" 001 ")) {
                throw new DeploymentException(answer == null ? "no answer to the login" : answer);
            }
            send("JOIN #" + channel);
            send(ircCommand);
            // lines are handled in order, so the answer to this ping means the command was taken
            send("PING :done");
            // A missing PONG is only logged, and the constructor still returns normally.
            if (waitFor("PONG") == null) {
                Logger.get().logError("Twitch", "The chat did not confirm the message in time");
            }
        } catch (IOException | IllegalArgumentException e) {
            // An IllegalArgumentException from URI.create on a malformed chat address is wrapped
            // too.
            throw new DeploymentException(e.getMessage(), e);
        } finally {
            // Runs on every path, and close tolerates a session that was never opened.
            close();
        }
    }

    private static synchronized WebSocketContainer getContainer() {
        if (container == null) container = ContainerProvider.getWebSocketContainer();
        return container;
    }

    private void send(String line) throws IOException {
        session.getBasicRemote().sendText(line + "\r\n");
    }

    /**
     * The first line containing one of the marks, answering pings meanwhile; null on timeout.
     */
    private String waitFor(String... marks) throws IOException {
        // The deadline is absolute, so time spent on unrelated lines counts against the same 5 s.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            String line;
            // Math.max keeps the poll wait at least 1 ms after the deadline, and poll returns null
            // on timeout, which ends the loop.
            while ((line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                // Answers the ping before checking the marks, so "PING :x" is answered with "PONG
                // :x".
                if (line.startsWith("PING")) send("PONG" + line.substring(4));
                for (String mark : marks) {
                    if (line.contains(mark)) return line;
                }
                // When lines keep arriving, poll never times out, so this check stops the loop at
                // the deadline.
                if (System.currentTimeMillis() >= end) break;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and gives null, as a timeout would.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private void close() {
        try {
            if (session != null && session.isOpen()) session.close();
        } catch (IOException e) {
            Logger.get().logError("Twitch", "Cannot close the chat connection: " + e.getMessage());
        }
    }
}
