package app.integrations.obs.v2;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.Session;

/**
 * The v4 studio socket. The constructor connects (blocking); a failed connect is reported to the
 * listener and ends in an unchecked exception. Once the owner holds the socket, {@link #start()}
 * sends the GetAuthRequired request, handing it to the listener first so its answer can be
 * matched; no frame reaches the listener before that. Once closed the socket is killed for good;
 * the owner builds a new one.
 */
@ClientEndpoint
public class ObsWebSocket {

    public interface Listener {
        void onSendFailed();
        void onMessage(String message);
        void onConnectionError(int code, String msg);
        void onConnected(ObsMessage authMessage);
    }

    private final Listener listener;
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile Session session;
    private volatile boolean isKilled = false;

    public ObsWebSocket(URI endpointURI, Listener listener) {
        this.listener = listener;
        try {
            // This blocks until the handshake is done. Frames can arrive before start() runs,
            // which is why onMessage waits on the latch.
            session = ContainerProvider.getWebSocketContainer().connectToServer(this, endpointURI);
        } catch (Exception e) {
            // The socket is marked killed before the listener hears of the failure, so isKilled()
            // already reports it dead. The exception then keeps the half-built object from being
            // used.
            isKilled = true;
            listener.onConnectionError(-1, e.getMessage());
            throw new IllegalStateException("Connection failed: " + e.getMessage(), e);
        }
    }

    public void start() {
        ObsMessage auth = new ObsMessage("GetAuthRequired");
        // The order matters: the listener learns the request, then it is sent, then the latch
        // opens. Frames held in onMessage pass only once the listener can match the reply.
        listener.onConnected(auth);
        sendMessage(auth.toJsonString());
        ready.countDown();
    }

    @OnMessage
    public void onMessage(String message) {
        try {
            // frames wait for start(), which the owner calls once it holds this socket
            ready.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the frame is still delivered unless the socket
            // was killed.
            Thread.currentThread().interrupt();
        }
        // After 5 s without start() the frame goes through anyway; a killed socket drops it.
        if (!isKilled) listener.onMessage(message);
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        isKilled = true;
        this.session = null;
    }

    @OnError
    public void onError(Session session, Throwable error) {
        kill();
    }

    /**
     * Synchronized so that two threads never write to the basic remote at once. Every refusal,
     * whether killed, closed or failing, reaches the listener as onSendFailed.
     */
    public synchronized void sendMessage(String message) {
        Session current = session;
        if (isKilled || current == null) {
            listener.onSendFailed();
            return;
        }
        try {
            current.getBasicRemote().sendText(message);
        } catch (IOException | IllegalStateException e) {
            listener.onSendFailed();
        }
    }

    public void kill() {
        isKilled = true;
        Session current = session;
        // The field is cleared before closing, so a concurrent send sees null and reports a
        // failure instead of writing to a closing session.
        session = null;
        try {
            if (current != null && current.isOpen()) current.close();
        } catch (IOException ignored) {
            // closing a broken connection
        }
    }

    public boolean isKilled() {
        return isKilled;
    }
}
