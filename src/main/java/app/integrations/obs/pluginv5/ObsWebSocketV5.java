package app.integrations.obs.pluginv5;

import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.integrations.obs.v2.Obs;

import java.io.IOException;
import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * Annotated client endpoint; the container calls the annotated methods below.
 */
@ClientEndpoint
public class ObsWebSocketV5 {

	public interface Listener {
		public void onConnected();
		public void onEventReceived(ObsV5Message message);
		public void onMessageReceived(ObsV5Message message);
		public void onMessageSendFailed(String message);
		public void onConnectionError(int statusCode, String message);
	}

	Session userSession = null;
	boolean isKilled = false;
	private Listener listener;

	/**
	 * NOTE: The constructor should never be executed directly in the same thread
	 * as the WS request+connect procedure. This would stall the initializing timer for a websocket connection.
	 * So always create this in a different Thread!
	 * @param endpointURI
	 * @param listener
	 */
	public ObsWebSocketV5(URI endpointURI, Listener listener) {
		// The listener is set before connecting so callbacks from the new session can reach it.
		this.listener = listener;
		try {
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			// Blocks until the handshake ends; onOpen runs on success.
			container.connectToServer(this, endpointURI);
		} catch (DeploymentException e) {
			// A deployment failure marks the socket killed without logging; callers check
			// isKilled.
			isKilled = true;
		} catch (Exception e) {
			isKilled = true;
			Logger.get().logError("OBS", "Connecting WebSocket failed (General): " + e.getMessage());
		}
	}

	/**
	 * Callback hook for Connection open events.
	 *
	 * @param userSession the userSession which is opened.
	 */
	@OnOpen
	public void onOpen(Session userSession) {
		this.userSession = userSession;
		// Reset, because onClose or a failed connect may have set it earlier.
		isKilled = false;

	}

	/**
	 * Callback hook for Connection close events.
	 * @param userSession the userSession which is getting closed.
	 * @param reason the reason for connection close
	 */
	@OnClose
	public void onClose(Session userSession, CloseReason reason) {
		this.userSession = null;
		// Marks the socket dead, so onMessage drops frames and sendMessage stops sending.
		isKilled = true;
	}

	@OnMessage
	public void onMessage(String message) {
		if ( isKilled ) {
			//Ignore messages after the connection was killed
			return;
		}
		// Without a listener every message is dropped, because all handlers forward to it.
		if (listener != null) {
			try {
				final ObsV5Message msg =  new ObsV5Message(message);
				// Op 0 is hello, 2 is identified, 5 is an event and 7 is a request result; other
				// ops are ignored.
				switch (msg.getOp()) {
				case 0:
					handleAuthentication(msg);
					break;
				case 2:
					handleRpc(msg); 
					break;
				case 5: 
					handleEvent(msg);
					break;
				case 7:
					handleRequestResult(msg);
					break;
				default:
				}
			} catch (Exception e) { 
				Logger.get().logError("OBS", "Incoming message error: " + e.getMessage());
				Logger.get().logError("OBS", "Could not read incoming message: " + message);
			}
		}

	}
	
	private void handleAuthentication(ObsV5Message msg) {
        // The identify message is sent back whether or not a password is needed.
        final ObsV5Message op1 = new ObsV5Message(1);
        boolean requiresAuthentication = msg.requiresAuthentication();
        if ( requiresAuthentication ) {
            String salt = msg.getSalt();
            String challenge = msg.getChallenge();
            String password = Pref.get().getObsPassword();

            // The password is hashed twice, first with the salt and then with the challenge, and
            // the result goes in as the "authentication" field.
            String secret = Obs.hashEncode(password + salt);
            String response = Obs.hashEncode(secret + challenge);
            op1.addData("authentication", response);
        }
        sendMessage(op1.toString());
	}
	
	/**
	 * Only after op 2 is the session usable, so onConnected is fired here and not in onOpen.
	 */
	private void handleRpc( final ObsV5Message msg) {
		//Connection got established after the op2 response.
		listener.onConnected();
	}
	
	
	private void handleEvent( final ObsV5Message msg) {
		listener.onEventReceived(msg);
	}
	
	
	
	private void handleRequestResult( final ObsV5Message msg) {
		listener.onMessageReceived(msg);
	}


	public void sendMessage(String message) {
		// After kill or close, sends are dropped silently without calling onMessageSendFailed.
		if ( isKilled ) {
			return;
		}
		if (userSession != null) {
			// The send is asynchronous, so a write failure is not reported here.
			userSession.getAsyncRemote().sendText(message);
			System.out.println(message);
		} else {
			listener.onMessageSendFailed(message);
		}
	}


	/**
	 * Close errors are ignored; the socket is always marked killed afterwards.
	 */
	public void kill() {
		try {
			if( userSession != null ) {
				userSession.close();
			}
		} catch (IOException e) {
			//silence
		}
		userSession = null;
		isKilled = true;
	}

	public boolean isKilled() {
		return isKilled;
	}

}
