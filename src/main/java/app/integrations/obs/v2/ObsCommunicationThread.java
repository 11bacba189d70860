/*
 * Keeps a websocket link to OBS alive on its own thread, speaking either the older v4 protocol or
 * v5, and turns replies and events into EventListener calls and state-store updates. run connects
 * once, then polls every 10 ms and reconnects whenever the socket for the active protocol is null
 * or killed; a v4 connection that receives a v5 greeting flips currentProtocol so the next
 * reconnect uses v5. Outgoing messages go one at a time: trySendingFromQueue claims isSending,
 * sends the head of the command queue (or, when that is empty, the video queue), and each reply
 * handler clears isSending and calls it again. While isInitializing is set, addToQueue drops
 * messages and only addInitToQueue, used by requestFullUpdate and the authentication step, gets
 * messages through.
 */
package app.integrations.obs.v2;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.utilities.Pref;
import app.integrations.obs.msg.ObsOnboardingStateAuthenticationFailedMsg;
import app.integrations.obs.msg.ObsOnboardingStateConnectedMsg;
import app.integrations.obs.msg.ObsOnboardingStateDoneMsg;
import app.integrations.obs.msg.ObsOnboardingStateRetrievingDataMsg;
import app.integrations.obs.pluginv4.ObsBatch;
import app.integrations.obs.pluginv5.ObsSceneV5;
import app.integrations.obs.pluginv5.ObsV5Message;
import app.integrations.obs.pluginv5.ObsWebSocketV5;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObsCommunicationThread extends Thread {

    /**
     * Implemented by the owner passed to the constructor; its methods are called from the socket
     * listeners below, from handleResultMessage and, for onWarning, from connect.
     */
    public interface EventListener {
        void onFiltersListForScene(ArrayList<ObsSourceFilter> filters, String sceneName);
        void onFiltersListForSource(ArrayList<ObsSourceFilter> filters, String sourceName);
        void onSourceFilterAdded(String sourceName, String filterName);
        void onSceneItemAdded(String sceneName, String itemName, int id);
        void onNewSceneAdded(String sceneName);
        void onSourceVolumeChange(String sourceName, double volumeDb);
        void onScenesList(ArrayList<ObsScene> scenes);
        void onStreamStatsUpdate(long totalStreamTime, long kbits_per_sec, long strain);
        void onSourcesList(ArrayList<ObsSource> sources);
        void onNewSourceRemoved(String sourceKind, String sourceName);
        void onTransitionsList(ArrayList<String> transitions);
        void onSourceInfo(String name, boolean rendered, double volume);
        void onProfilesList(ArrayList<ObsProfile> profiles);
        void onSceneCollectionsList(ArrayList<ObsSceneCollection> sceneCollections);
        void onSetupChanged(boolean changed);
        void onConnectionClose();
        /**
         * Receives either the raw "update-type" string of a v4 recording event or one of
         * "RecordingStarted"/"RecordingStopped" built from a status reply, so implementations see
         * both forms.
         */
        void onRecordingStateChange(String state);
        void onSourceMuteStateChange(String sourceName, boolean muted);
        void onSourceVisibilityChange(String sourceName, boolean visible);
        /**
         * Fed from type-111 replies with the "sourceName" and "img" strings of the result,
         * unchanged.
         */
        void onVideoUpdate(String sourceName, String img);
        void onStudioModeSwitch(boolean enabled);
        void onSpecialSourcesList(ArrayList<String> specialSources);
        void onSourceFilterRemoved(String sourceName, String filterName);
        /**
         * The third argument carries the "item-id" value of the v4 scene-item-removed event.
         */
        void onSceneItemRemoved(String sceneName, String sourceName, int sceneNumber);
        void onSourceVisibilityChanged(String sourceName, String filterName, boolean visible);
        void onNewSceneRemoved(String sceneName);
        /**
         * Like onRecordingStateChange, gets either a raw v4 "update-type" or
         * "StreamStarted"/"StreamStopped" derived from a status flag.
         */
        void onStreamingStateChange(String state);
        void onNewSourceAdded(String sourceKindName, String sourceName);
        void onSceneChange(String name);
        void onTransitionSwitched(String name);
        void onProfileChanged(String name);
        void onPreviewSceneChange(String sceneName);
        void onSceneNameChange(String previousName, String newName);
        void onReplayBufferStateChange(String status);
        void onWarning(int code);

    }




    /**
     * Values held in currentProtocol; it starts at V4 and only the v4 listener sets it to V5, so
     * once switched it stays V5 for the rest of this thread.
     */
    private static final int WEBSOCKET_PROTOCOL_V4 = 0;
    private static final int WEBSOCKET_PROTOCOL_V5 = 1;

    /**
     * At most the socket matching currentProtocol is in use; run treats a null or killed socket of
     * the active protocol as a lost connection.
     */
    private ObsWebSocket socket;
    private ObsWebSocketV5 socketV5;
    /**
     * The command queue is touched from the socket callbacks and from callers of addToQueue, so
     * it is synchronized like the video queue.
     */
    private List<Object> queue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Video frame requests; drained only when the command queue is empty, and addToVideoQueue
     * stops adding once it holds more than five entries.
     */
    private List queueVideo = Collections.synchronizedList(new ArrayList<>());
    /**
     * True while one message is in flight; set only by the compare-and-set in trySendingFromQueue
     * and cleared by reply handling or a failed send, which keeps sends strictly one at a time.
     */
    private AtomicBoolean isSending = new AtomicBoolean(false);
    /**
     * Set at the start of every connect; cleared by the v5 GetStudioModeEnabled reply or the v4
     * type-1021 reply, and while set addToQueue discards messages.
     */
    private AtomicBoolean isInitializing = new AtomicBoolean(false);
    private AtomicBoolean isRunning = new AtomicBoolean(true);
    private AtomicBoolean isConnected = new AtomicBoolean(false);

    /**
     * Limits connection-failure logging to one entry per run of failures; re-armed at thread start
     * and whenever a v4 socket opens.
     */
    private AtomicBoolean shouldLogConnectionFail = new AtomicBoolean(true);
    private ObsCommunicationThread.EventListener listener;
    /**
     * The v4 message last sent (or the auth message on open); v4 replies are matched against it,
     * and the handlers for types 108 to 110 read request data from it. The v5 path never sets it.
     */
    private ObsMessage currentSendMessage = null;
    /**
     * Ensures the unsupported-plugin notice for a v5 server is posted at most once per thread.
     */
    private AtomicBoolean shouldNotifyOnWrongVersion = new AtomicBoolean(true);
    private AtomicInteger currentProtocol = new AtomicInteger(WEBSOCKET_PROTOCOL_V4);

    public ObsCommunicationThread(ObsCommunicationThread.EventListener listener) {
        this.listener = listener;
    }

    /**
     * Read on every call, so a protocol switch during the run immediately changes how
     * trySendingFromQueue routes messages.
     */
    public boolean isV5() {
        if (currentProtocol.get() == WEBSOCKET_PROTOCOL_V5) {
            return true;
        }
        return false;
    }


    @Override
    public void run() {
        // Registers for bus messages before the first connect so nothing posted during connection
        // is missed by this object.
        PubSub.get().register( this );

        this.shouldLogConnectionFail.set(true);
        this.connect();
        while (this.isRunning.get()) {
            // Example: after the v4 listener sees a v5 greeting it sets V5 and kills the v4
            // socket; socketV5 is still null, so this condition is true and connect builds the v5
            // socket.
            if ((currentProtocol.get() == WEBSOCKET_PROTOCOL_V4 && (this.socket == null || this.socket.isKilled()))
                    || (currentProtocol.get() == WEBSOCKET_PROTOCOL_V5 && (this.socketV5 == null || this.socketV5.isKilled()))) {
                this.isConnected.set(false);
                // connect catches its own exceptions, so a failed attempt just leads to another
                // try after the pause.
                connect();
                //Trying to reconnect, repeated connection failures are only logged once
                Tools.sleep(2000);
            }
            // Short poll interval so a killed socket, including one killed by reconnect, is
            // noticed within about 10 ms.
            Tools.sleep(10);
        }

    }

    /**
     * Chooses the address, then builds the socket for the current protocol; any exception, such as
     * a bad URI from setupSocketV4, is caught and logged once until logging is re-armed.
     */
    private void connect() {
        try {
            int port = Pref.get().getObsPort();
            String storedIp = Pref.get().getObsIp();
            String ip = "localhost";

            if (Api.deviceConnected.getUpgradeState(1).hasBeenUsed()) {
                ip = storedIp;
            } else if (!storedIp.trim().equalsIgnoreCase("127.0.0.1") && !storedIp.trim().equalsIgnoreCase("localhost")){
                Logger.get().log("OBS", "Can't use remote control of OBS because you are not using the Pro Upgrade. Only local connections are possible with the free version. If you do," +
                        "please connect your device with your running Touch Portal instance. A page refresh from your device should suffice.");
                if (this.listener != null) {
                    //remote connection requires the pro upgrade
                    this.listener.onWarning(10001);
                }
            }
            // Raised before the socket exists so that commands added through addToQueue are
            // discarded until the initial data load has finished.
            this.isInitializing.set(true);

            //Connect as V4
            if (currentProtocol.get() == WEBSOCKET_PROTOCOL_V4) {
               setupSocketV4(ip, port);
            }
            //Connect as V5
            else if (currentProtocol.get() == WEBSOCKET_PROTOCOL_V5) {
                setupSocketV5(ip, port);
            }
        } catch (Exception e) {
            if (this.shouldLogConnectionFail.get()) {
                Logger.get().logError("OBS", "Could not connect: " + e.getMessage() + " - Touch Portal will keep trying...");
                this.shouldLogConnectionFail.set(false);
            }
        }
    }


    /**
     * Builds the v5 socket and its listener; any exception here is logged only on the first
     * failure, since getAndSet clears the flag in the same step.
     */
    private void setupSocketV5(String ip, int port) {
        try {

            socketV5 = new ObsWebSocketV5(new URI("ws://" + ip + ":" + port), new ObsWebSocketV5.Listener() {
                @Override
                public void onConnected() {
                    Logger.get().log("OBS", "Connected with plugin v5.");
                    // Starting the full load on open is what eventually clears isInitializing, via
                    // the GetStudioModeEnabled reply.
                    requestFullUpdate();
                }

                @Override
                public void onConnectionError(int code, String message) {
                    System.err.println("(" + code + ") " + message);
                }

                @Override
                public void onMessageReceived(ObsV5Message msg) {
                   // Replies are routed by the request type they answer; several branches start
                   // follow-up requests, forming the chains scene list → scene items → filters and
                   // input list → volume → mute.
                   if (msg.isRequestFor("GetSceneList")) {
                       Logger.get().log("OBS", "Received list of Scenes.");                       
                       listener.onScenesList(msg.getScenes());

                       //current program scene
                       String sceneName = msg.getCurrentScene();
                       if (sceneName != null) {
                           StateStore.getInstance().setStringState("STATE_ID_ON_OBS_SCENE_CHANGED", sceneName);
                           Logger.get().log("OBS", "Received current scene: " + sceneName);
                       }
                       
                       String previewSceneName = msg.getCurrentPreviewScene();
                       if (previewSceneName != null) {
                           StateStore.getInstance().setStringState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED", previewSceneName);
                           Logger.get().log("OBS", "Received current preview scene: " + previewSceneName);
                       }

                       //Also get the scene items of each scene. The response will then be handled under "GetSceneItemList"
                       ArrayList<ObsScene> scenes = Obs.get().getScenes();
                       for (ObsScene scene: scenes) {
                           if (scene instanceof ObsSceneV5) ((ObsSceneV5) scene).requestSources();
                       }
                   } else if (msg.isRequestFor("GetSceneItemList")) {
                       //get filters for each scene item
                        ArrayList<ObsScene> scenes = Obs.get().getScenes();
                        for (ObsScene scene: scenes) {
                            // Each scene remembers the id of its outstanding request; the reply is
                            // paired by that id, and resetting it to "" afterwards prevents a
                            // later reply from matching the same scene again.
                            if (scene.getTemporaryRequestId().equalsIgnoreCase(msg.getId())) {
                               ((ObsSceneV5) scene).setSceneItems(msg.getSceneItems());
                               scene.setTemporaryRequestId("");
                               //Next, load filter on scene-name level
                               ((ObsSceneV5) scene).requestFilters(true);

                            }
                        }
                    } else if (msg.isRequestFor("GetSceneItemEnabled")) {
                       //should we update the item enabled state in memory?
                        boolean enabled = msg.optBoolean("whatever",false);
                        Obs.get().updateSceneItemVisibility(enabled);

                   } else if (msg.isRequestFor("GetSourceFilterList")) {
                       //get current filters
                        Logger.get().logError("OBS", "GetSourceFilterList has not been implemented!");

                   }else if (msg.isRequestFor("GetInputVolume")) {
                       // Volume replies are paired with their source by request id, as with scene
                       // items; the id is reset before the mute-state request is issued for the
                       // same source.
                       ArrayList<ObsSource> sources = Obs.get().getSources();
                       for (ObsSource source : sources) {
                           if (source.getTemporaryRequestId().equalsIgnoreCase(msg.getId())) {
                               source.updateVolumeWithDbValue(msg.getSourceVolumeInDb());
                               source.setTemporaryRequestId("");
                               //next, get Muted state as well
                               source.requestMuteState(true);
                           }
                       }
                   }else if (msg.isRequestFor("GetInputMute")) {
                       ArrayList<ObsSource> sources = Obs.get().getSources();
                       for (ObsSource source : sources) {
                           if (source.getTemporaryRequestId().equalsIgnoreCase(msg.getId())) {
                               source.updateMuted(msg.getSourceMuteState());
                               source.setTemporaryRequestId("");
                           }
                       }
                   } else if (msg.isRequestFor("GetInputList")) {
                       Logger.get().log("OBS", "Received list of Sources.");
                       // The listener gets the list first; the loop then asks every source now
                       // held by Obs.get() for its audio state, whose replies arrive under
                       // GetInputVolume.
                       listener.onSourcesList(msg.getSources());

                        //Next, for each source get the current volume
                       ArrayList<ObsSource> allSources = Obs.get().getSources();
                       for (ObsSource source : allSources) {
                           source.requestAudioState(true);
                       }

                   } else if (msg.isRequestFor("GetSceneCollectionList")) {
                       Logger.get().log("OBS", "Received list of Scene Collections.");
                       listener.onSceneCollectionsList(msg.getSceneCollections());
                   } else if (msg.isRequestFor("GetProfileList")) {
                       Logger.get().log("OBS", "Received list of Profiles.");
                       listener.onProfilesList(msg.getProfiles());
                   } else if (msg.isRequestFor("GetTransitionList")) {
                        Logger.get().logError("OBS", "GetTransitionList is not yet implemented");
                   } else if (msg.isRequestFor("GetStreamStatus")) {
                       // Converts the output-active flag into the same strings the v4 path
                       // produces, so the listener handles one vocabulary for both protocols.
                       boolean isStreaming = msg.isOutputActive();
                       listener.onStreamingStateChange(isStreaming?"StreamStarted":"StreamStopped");
                   } else if (msg.isRequestFor("GetRecordStatus")) {
                       boolean isRecording = msg.isOutputActive();
                       listener.onRecordingStateChange(isRecording?"RecordingStarted":"RecordingStopped");
                   } else if (msg.isRequestFor("GetStudioModeEnabled")) {
                       // GetStudioModeEnabled is the last request queued by requestFullUpdate for
                       // v5, so its reply marks the end of initialization and reopens addToQueue.
                       isInitializing.set(false);
                       boolean studioModeState = msg.isStudioModeActive();
                       StateAwarenessManager.getInstance().updateState(States.STATE_OBS_STUDIO_MODE.id, studioModeState ? "On" : "Off");
                   } else{
                        Logger.get().logError("OBS", msg.toString());
                    }

                    // Every reply, including unrecognised ones, frees the single send slot and
                    // sends the next queued message; without this the queue would stall after the
                    // first request.
                    isSending.set(false);
                    trySendingFromQueue();

                }

                @Override
                public void onMessageSendFailed(String message) {
                    System.err.println("(Send failed) " + message);
                }

                @Override
                public void onEventReceived(ObsV5Message msg) {
                    // Only program scene changes are turned into listener calls; any other v5
                    // event is logged.
                    if (msg.isEventFor("CurrentSceneChanged")) {
                        listener.onSceneChange(msg.getSceneChangedName());
                    } else {
                        Logger.get().logError("OBS", msg.toString());
                    }
                }
            });
        } catch (Exception e) {
            if (this.shouldLogConnectionFail.getAndSet(false)) {
                Logger.get().logError("OBS", "Could not connect with plugin v5: " + e.getMessage());
            }
        }
    }


    /**
     * Creates the v4 socket and starts it; a malformed address surfaces as URISyntaxException to
     * connect.
     */
    private void setupSocketV4(String ip, int port) throws URISyntaxException {
        socket = new ObsWebSocket(new URI("ws://" + ip + ":" + port), new ObsWebSocket.Listener() {

            @Override
            public void onSendFailed() {
                Logger.get().logError("OBS", "Sending of OBS command failed...");
            }

            // ON MESSAGE
            @Override
            public void onMessage(String message) {
                // Replies to requests are checked against currentSendMessage; everything else is
                // either a heartbeat or an unsolicited event.
                ObsResultMessage result = new ObsResultMessage(message);
                if (result.isResponse()) {
                    // A reply for some other message is logged with details of the message in
                    // flight and skipped, but the queue still advances so sending never waits on
                    // it.
                    if (result.isMatching(currentSendMessage)) {
                        //OBS Connection
                        if (result.isAuthorisationResponse()) {
                            // The code returned by processAuth selects the next step: 90099 needs
                            // no password and loads data directly, 90100 queues the prepared auth
                            // request through addInitToQueue, which ignores the initialization
                            // gate, and sends it, while 90101 and 90102 are only logged.
                            int authState = result.processAuth();
                            isSending.set(false);
                            switch (authState) {
                                case 90099:
                                    Logger.get().log("OBS", "Authenticating: Not required, non-password protected connection.", true);
                                    Logger.get().log("OBS", "Authenticating: SKIPPED!", true);
                                    requestFullUpdate();
                                    break;
                                case 90100:
                                    Logger.get().log("OBS", "Authenticating: code ok", true);
                                    addInitToQueue(result.getValidAuthRequestMessage());
                                    trySendingFromQueue();

                                    //notify that the user is most likely onboarding now...
                                    PubSub.get().post(new ObsOnboardingStateConnectedMsg());
                                    break;
                                case 90101:
                                    Logger.get().log("OBS", "Authenticating: no challenge :-(", true);
                                    break;
                                case 90102:
                                    Logger.get().log("OBS", "Authenticating: no salt :-(", true);
                                    break;
                            }
                        } else if (result.isError()) {
                            isSending.set(false);
                            //AuthRequest is usually a retry of a previously failed message for which auth was required
                            if (currentSendMessage.getCommand().equalsIgnoreCase("Authenticate")) {
                                Logger.get().logError("OBS", "Authentication has failed. Ensure you have set up the propper authentication data in both Touch Portal and the OBS Websocket plug-in.");

                                //Notify user about possibility of retiring...
                                PubSub.get().post(new ObsOnboardingStateAuthenticationFailedMsg());

                                Obs.notifyAuthenticationIsRequired();

                            } else {
                                Logger.get().logError("OBS", "OBS Error: " + result.getErrorMessage());

                                // A "Not Authenticated" error on any other command triggers a
                                // full-restart notification; other errors are logged and the queue
                                // moves on.
                                if (result.getErrorMessage().contains("Not Authenticated")) {
                                    Obs.notifyObsFullRestartTouchPortal();
                                } else {
                                    trySendingFromQueue();
                                }
                            }

                        } else if (result.isSuccess()) {
                            // A successful Authenticate starts the full data load and clears
                            // earlier authentication-failure notices.
                            if (currentSendMessage.getCommand().equalsIgnoreCase("Authenticate")) {
                                Logger.get().log("OBS", "Authenticating: SUCCES!", true);
                                requestFullUpdate();
                                //Notify onboarding thread of succesfull auth
                                PubSub.get().post(new ObsOnboardingStateRetrievingDataMsg());
                                //if all is good and auth was used somewhere in between, we remove all obs auth error messages
                                Obs.removeAuthenticationFailedNotifications();
                            } else {
                                // TYPE_BATCH marks a batch: its "results" array holds one entry per
                                // original message, and each entry is routed back to its original
                                // through the "message-id" lookup so it is handled as if sent
                                // alone.
                                if (currentSendMessage.getType() == ObsBatch.TYPE_BATCH) {
                                    //This is a batch here, we need to find out what the original messages that this results is referring to
                                    JSONArray results = result.optJSONArray("results");
                                    if (results != null) {
                                        for (int i = 0; i < results.length(); i++) {
                                            JSONObject resultObject = results.getJSONObject(i);
                                            ObsBatch batch = (ObsBatch) currentSendMessage;
                                            // Example: a batch holding two filter requests of type
                                            // 109 gets two entries back; each is looked up by its
                                            // "message-id", wrapped as its own ObsResultMessage
                                            // and handled with the original's type and message, so
                                            // the scene name is read from the original request,
                                            // not the batch.
                                            ObsMessage msg = batch.findOriginal((String) resultObject.opt("message-id"));
                                            handleResultMessage(msg.getType(), new ObsResultMessage(resultObject.toString()), msg);
                                        }
                                    }
                                } else {
                                    handleResultMessage(currentSendMessage.getType(), result, currentSendMessage);
                                }
                            }

                            // The slot is freed only after handling, so messages queued by the
                            // handlers, such as the type-110 follow-up, are sent next.
                            isSending.set(false);
                            trySendingFromQueue();

                        } else {
                            Logger.get().logError("OBS", "Unknown result message, continuing with sending messages.");
                            isSending.set(false);
                            trySendingFromQueue();
                        }
                    } else {
                        //Message did not match current message, we ignore for now
                        Logger.get().logError("OBS", "Not Matching: " + message);
                        Logger.get().logError("OBS", "(Info) Not Matching (type): " + currentSendMessage.getType());
                        Logger.get().logError("OBS", "(Info) Not Matching (send): " + currentSendMessage.toJsonString());

                        Logger.get().logError("OBS", "Continuing with sending messages.");
                        isSending.set(false);
                        trySendingFromQueue();
                    }
                } else {
                    //HEARTBEAT
                    if (result.isHeartBeat()) {
                        // Heartbeats arrive unsolicited once SetHeartbeat has been sent by
                        // requestFullUpdate.
                        ObsCommunicationThread.this.processHeartBeat(result);
                    } else {
                        // CALLBACKS / EVENTS

                        if (result.isStreamStatsUpdate()) {
                            // Each event branch copies fields of the event into the matching
                            // listener call; missing fields yield the opt defaults instead of
                            // exceptions.
                            listener.onStreamStatsUpdate(result.optLong("total-stream-time"), result.optLong("kbits-per-sec"), result.optLong("strain"));
                        } else if (result.isChangingSceneUpdate()) {
                            listener.onSceneChange(result.optString("scene-name"));
                        } else if (result.isScenesChangedUpdate()) {
                            listener.onScenesList(result.getScenes());
                        } else if (result.isSourceVolumeUpdate()) {
                            listener.onSourceVolumeChange(result.optString("sourceName"), result.optDouble("volume"));
                        } else if (result.isSourceVisibilityChanged()) {
                            listener.onSourceVisibilityChange(result.optString("item-name"),result.optBoolean("item-visible"));
                        } else if (result.isSourceMuteStateChanged()) {
                            listener.onSourceMuteStateChange(result.optString("sourceName"), result.optBoolean("muted"));
                        } else if (result.isRecordingStateUpdate()) {
                            listener.onRecordingStateChange(result.optString("update-type"));
                        } else if (result.isStreamingStateUpdate()) {
                            listener.onStreamingStateChange(result.optString("update-type"));
                        } else if (result.isReplayBufferStateUpdate()) {
                            listener.onReplayBufferStateChange(result.optString("update-type"));
                        } else if (result.isSceneRenamed()) {
                            listener.onSceneNameChange(result.optString("previousName"), result.optString("newName"));
                        } else if (result.isPreviewSceneChanged()) {
                            listener.onPreviewSceneChange(result.optString("scene-name"));
                        } else if (result.isProfileListChanged()) {
                            // Profile-list events carry names under "name", while the ListProfiles
                            // reply in handleResultMessage uses "profile-name".
                            listener.onProfilesList(result.getProfiles("name"));
                        }else if (result.isProfileChanged()) {
                            listener.onProfileChanged(result.optString("profile"));
                        }else if (result.isTransitionSwitched()) {
                            listener.onTransitionSwitched(result.optString("transition-name"));
                        }else if (result.isStudioModeChanged()) {
                            listener.onStudioModeSwitch(result.optBoolean("new-state"));
                        }else if (result.isSceneCollectionChanged()) {
                            // A new scene collection changes scenes, sources and filters at once,
                            // so everything is reloaded instead of patched.
                            requestFullUpdate();
                        } else if (result.isSourceCreated()) {
                            // Only "input" and "scene" source types produce listener calls; any
                            // other type is ignored.
                            switch (result.optString("sourceType")) {
                                case "input":
                                    listener.onNewSourceAdded(result.optString("sourceKind"), result.optString("sourceName"));
                                    break;
                                case "scene":
                                    listener.onNewSceneAdded(result.optString("sourceName"));
                                    break;
                            }
                        } else if (result.isSourceDestroyed()) {
                            switch (result.optString("sourceType")) {
                                case "input":
                                    listener.onNewSourceRemoved(result.optString("sourceKind"), result.optString("sourceName"));
                                    break;
                                case "scene":
                                    listener.onNewSceneRemoved(result.optString("sourceName"));
                                    break;
                            }
                        } else if (result.isSceneItemAdded()) {
                            listener.onSceneItemAdded(result.optString("scene-name"), result.optString("item-name"), result.optInt("item-id"));
                        } else if (result.isSceneItemRemoved()) {
                            listener.onSceneItemRemoved(result.optString("scene-name"), result.optString("item-name"), result.optInt("item-id"));
                        } else if (result.isSourceFilterAdded()) {
                            listener.onSourceFilterAdded(result.optString("sourceName"), result.optString("filterName"));
                        } else if (result.isSourceFilterRemoved()) {
                            listener.onSourceFilterRemoved(result.optString("sourceName"), result.optString("filterName"));
                        } else if (result.isSourceFilterVisibilityChanged()) {
                            listener.onSourceVisibilityChanged(result.optString("sourceName"), result.optString("filterName"), result.optBoolean("filterEnabled"));
                        } else if (result.isExiting()) {
                            Logger.get().log("OBS", "Got Close call from OBS Websocket plugin: " + result.toString());
                            // Listener first, then the socket is killed and set to null so run
                            // detects the loss and reconnects.
                            listener.onConnectionClose();
                            isConnected.set(false);
                            socket.kill();
                            socket = null;
                        } else if (result.isProtocolV5()) {
                            // The notice goes out once, but the protocol switch below happens on
                            // every v5 greeting.
                            if (shouldNotifyOnWrongVersion.get()) {
                                Obs.notifyUsingUnsupportedPluginVersion();
                                shouldNotifyOnWrongVersion.set(false);
                            }
                            // a v5 server: drop this socket so the run loop reconnects with v5
                            currentProtocol.set(WEBSOCKET_PROTOCOL_V5);
                            socket.kill();
                        } else {
                            System.err.println(message);
                        }
                    }
                }
            }

            // ON ERROR FROM SOCKET
            @Override
            public void onConnectionError(int code, String message) {
                // Killing the socket makes run treat it as lost and reconnect on its next poll.
                if (socket != null) {
                    socket.kill();
                }
                throw new RuntimeException("Connection failed");
            }

            // ON SOCKET OPENED
            @Override
            public void onConnected(ObsMessage authMessage) {
                // reset for next fails
                shouldLogConnectionFail.set(true);

                Logger.get().log("OBS", "Connected: websocket is connected but not yet authenticated", true);

                // Storing the auth message as the message in flight lets the first reply, the
                // authorization response, pass the isMatching check in onMessage.
                currentSendMessage = authMessage;
            }
        });
        socket.start();
    }

    /**
     * Processes the result of a request command
     */
    protected void handleResultMessage(int type, ObsResultMessage result, ObsMessage currentSendMessage) {
        // Dispatches on the type number given to the request when it was created, for example 99
        // to 1021 in requestFullUpdate and 106 in startTransitionPreviewToLive; currentSendMessage
        // is the request the result answers, which for batches is the original, not the batch.
        if (type == 111) { // source image
            this.listener.onVideoUpdate(result.optString("sourceName"), result.optString("img"));
        } else if (type == 99) { // version
            Logger.get().log("OBS", "Using OBS version: " + result.optString("obs-studio-version"));

            //Palakis plugin version
            String palakisVersion = result.optString("obs-websocket-version");
            Logger.get().log("OBS", "Using Palakis version: " + palakisVersion);
            if (Obs.needsPalakisPluginUpdate(palakisVersion)) {
                Obs.notifyUsingOldPluginVersion();
            }
        } else if (type == 101) { // scene list
            listener.onScenesList(result.getScenes());
            // Example: with three scenes of which one returns no filter request, the batch holds
            // two messages; it is finalized and queued through the initialization path, then the
            // current scene is reported.
            ObsBatch batch = new ObsBatch();
            for (ObsScene scene : Obs.get().getScenes()) {
                ObsMessage msg = scene.getRequestFilters();
                if (msg != null) {
                    batch.add(msg);
                }
            }
            batch.finalize();
            Obs.get().addMessageToQueueDuringInit(batch);
            listener.onSceneChange(result.getCurrentScene());
        } else if (type == 102) { // source list
            listener.onSourcesList(result.getSources());
        } else if (type == 103) { // profile list
            listener.onProfilesList(result.getProfiles("profile-name"));
        } else if (type == 104) { // scene collection list
            listener.onSceneCollectionsList(result.getSceneCollections());
            //notify that the user is most likely onboarding now...
            PubSub.get().post(new ObsOnboardingStateDoneMsg());
            //if all is good and auth was used somewhere in between, we remove all obs auth error messages
            Obs.removeAuthenticationFailedNotifications();

        } else if (type == 105) { // transition list
            listener.onTransitionsList(result.getTransitions());
        } else if (type == 1020) { // source info
            listener.onSourceInfo(result.optString("name"), result.optBoolean("muted"), result.optDouble("volume"));
        } else if (type == 106) { // current transition, then transition to program
            listener.onTransitionSwitched(result.optString("name"));
            this.setTransitionToLiveWithTransitionName(result.optString("name"));
        } else if (type == 107) { // current transition
            listener.onTransitionSwitched(result.optString("name"));
        } else if (type == 108) { // source filters
            // The name comes from the request's "sourceName" field rather than the reply, and is
            // used both to parse the filters and to label them for the listener.
            String sourceName = currentSendMessage.getDataString("sourceName");
            listener.onFiltersListForSource(result.getFilters(sourceName), sourceName);
        } else if (type == 109) { // scene filters
            String sceneName = currentSendMessage.getDataString("sourceName");
            listener.onFiltersListForScene(result.getFilters(sceneName), sceneName);
        } else if (type == 110) { // toggle scene item visibility
            // Toggling needs two round trips: this reply holds the current state and the follow-up
            // sets its inverse, e.g. visible true queues "visible": false for the same scene and
            // item. The follow-up goes through addToQueue and is dropped while initializing.
            boolean isVisible = result.optBoolean("visible");
            ObsMessage msg = new ObsMessage("SetSceneItemProperties");
            msg.addData("scene-name", currentSendMessage.getDataString("scene-name"));
            msg.addData("item", currentSendMessage.getDataString("item"));
            msg.addData("visible", !isVisible);
            this.addToQueue(msg);
        } else if (type == 117) { // source volume
            listener.onSourceVolumeChange(result.optString("name"), result.optDouble("volume"));
        } else if (type == 116) { // source mute state
            listener.onSourceMuteStateChange(result.optString("name"), result.optBoolean("muted"));
        } else if (type == 115) { // source visibility
            listener.onSourceVisibilityChange(result.optString("name"), result.optBoolean("visible"));
        } else if (type == 112) { // streaming / recording status
            boolean isRecording = result.optBoolean("recording");
            listener.onRecordingStateChange(isRecording?"RecordingStarted":"RecordingStopped");
            boolean isStreaming = result.optBoolean("streaming");
            listener.onStreamingStateChange(isStreaming?"StreamStarted":"StreamStopped");
        } else if (type == 113) { // current scene
            String sceneName = result.getString("name");
            StateStore.getInstance().setStringState("STATE_ID_ON_OBS_SCENE_CHANGED", sceneName);
        } else if (type == 114) { // studio mode state
            boolean studioModeState = result.getBoolean("studio-mode");
            StateAwarenessManager.getInstance().updateState(States.STATE_OBS_STUDIO_MODE.id, studioModeState?"On":"Off");
        } else if (type == 125) { // preview scene (an error answer when studio mode is off)
            listener.onPreviewSceneChange(result.optString("name"));
        } else if (type == 1021) { // special sources
            listener.onSpecialSourcesList(result.getSpecialSources());
            // GetSpecialSources is fourth in the v4 full-update list; the remaining full-update
            // requests are already queued and still go out, and from here on addToQueue accepts
            // messages again.
            isInitializing.set(false);
        }else if (118 == type) {
            //called by heartbeat, nothing to do here
            Logger.get().log("OBS", "Heartbeat running. ");
        } else if (119 == type) {
            Logger.get().log("OBS", "Start Recording... OK. ");
        } else if (120 == type) {
            Logger.get().log("OBS", "Stop Recording... OK. ");
        } else if (123 == type) {
            Logger.get().log("OBS", "Toggle Start/Stop Recording... OK. ");
        } else if (121 == type) {
            Logger.get().log("OBS", "Pause Recording... OK. ");
        } else if (122 == type) {
            Logger.get().log("OBS", "Resume Recording... OK. ");
        } else if (124 == type) {
            Logger.get().log("OBS", "Scene changed... OK. ");
        } else {
            // Unknown types are logged together with the request that produced them to help trace
            // which command was sent.
            Logger.get().log("OBS", "Unhandled OBS result: " + result.toString(), true);
            Logger.get().log("OBS", "(Info) Send Message type: " + currentSendMessage.getType(), true);
            Logger.get().log("OBS", "(Info) Send Message type: " + currentSendMessage.toJsonString(), true);
        }
    }

    /**
     * Handles a result message, resulting from a request command
     */
    protected void handleResultMessage(ObsResultMessage result) {
    }

    /**
     * Processes the heartbeat message and updates the state store accordingly
     */
    protected void processHeartBeat(ObsResultMessage result) {
        // Each statistic is optional and written only when present, converted with string
        // concatenation, e.g. a cpu-usage of 12.5 is stored as "12.5".
        if (result.has("stats")) {
            JSONObject stats = result.getJSONObject("stats");
            if (stats.has("cpu-usage")) {
                double cpu = stats.getDouble("cpu-usage");
                StateStore.getInstance().setStringState("STATE_OBS_CPU", "" + cpu);
            }
            if (stats.has("fps")) {
                double fps = stats.getDouble("fps");
                StateStore.getInstance().setStringState("STATE_OBS_FPS", "" + fps);
            }
            if (stats.has("memory-usage")) {
                double mem = stats.getDouble("memory-usage");
                StateStore.getInstance().setStringState("STATE_OBS_MEMORY_USAGE", "" + mem);
            }
            if (stats.has("free-disk-space")) {
                double freedisc = stats.getDouble("free-disk-space");
                StateStore.getInstance().setStringState("STATE_OBS_FREE_DISC", "" + freedisc);
            }
        }
    }

    /**
     * Add message to the queue waiting to be send
     */
    public void addToQueue(Object message) {
        // During initialization the message is discarded, not deferred; a caller that needs it
        // sent must retry later.
        if (!this.isInitializing.get()) {
            this.queue.add(message);
            trySendingFromQueue();
        } else {
            Logger.get().log("OBS", "Cannot send OBS command, still initializing...");
        }
    }

    /**
     * Add message to the queue. But the message will be send even when "initialing".
     * Used by the initilizer only
     */
    public void addInitToQueue(Object message) {
        // Does not start sending; callers follow up with trySendingFromQueue, as requestFullUpdate
        // and the 90100 auth branch do.
        this.queue.add(message);
    }

    /**
     * Checks if ready for sending and prepares the next message to be send
     */
    private void trySendingFromQueue() {

        // Without a socket for the active protocol nothing is removed from the queue, so messages
        // wait for the next connection.
        if (!isV5() && (this.socket == null)) {
            Logger.get().log("OBS", "Cannot send message because socket connection is not valid.");
            return;
        }
        if (isV5() && (this.socketV5 == null)) {
            return;
        }

        //it is not sending right now...
        if (this.isSending.compareAndSet(false, true)) {
            //Next for now we just send the first message in the queue
            // however, we could improve by doing a -1 and iterate it each time to
            // change the index based on which data was send last time

            //First check the normal queue
            if (this.queue.size() > 0) {
                // The command queue always wins over the video queue, so frame requests never
                // delay commands.
                Object msg = this.queue.remove(0);
                if (isV5()) {
                    // A message of the wrong protocol is removed and dropped, and the slot is
                    // freed at once since no reply will come.
                    if (msg instanceof ObsV5Message) {
                        socketV5.sendMessage(((ObsV5Message) msg).toString());
                    } else {
                        System.err.println("V5 but the message is not v5.");
                        isSending.set(false);
                    }
                } else {
                    try {
                        // Recorded before sending so the reply can be matched in onMessage even if
                        // it arrives quickly.
                        currentSendMessage = (ObsMessage) msg;
                        socket.sendMessage(currentSendMessage.toJsonString());
                    } catch (Exception e) {
                        Logger.get().logError("OBS", "Could not parse or send Obs Command: " + e.getMessage());
                        isSending.set(false);
                    }
                }
            }
            //Next check the video buffer queue
            else if (this.queueVideo.size() > 0) {
                Object msg = this.queueVideo.remove(0);
                if (isV5()) {
                    if (msg instanceof ObsV5Message) {
                        socketV5.sendMessage(((ObsV5Message) msg).toString());
                    } else {
                        System.err.println("V5 but the message is not v5.");
                        isSending.set(false);
                    }
                } else {
                    currentSendMessage = (ObsMessage) msg;
                    socket.sendMessage(currentSendMessage.toJsonString());
                }
            }
            else{
                // The recheck covers a message added between the size checks above and this reset:
                // its own call lost the compare-and-set, so without this nothing would send it.
                isSending.set(false);

                //Check if messages got added read after last check
                if ((this.queue.size() > 0) || (this.queueVideo.size() > 0) ) {
                    trySendingFromQueue();
                }
            }
        }
    }

    /**
     * Request a full update of all data form OBS to re-init
     */
    public void requestFullUpdate() {
        // Queues the complete load in a fixed order; replies come back in that order because only
        // one request is in flight at a time.
        if (isV5()) {
            // The v5 list ends with GetStudioModeEnabled, whose reply clears isInitializing.
            addInitToQueue(new ObsV5Message("GetVersion", new JSONObject()));
            addInitToQueue(new ObsV5Message("GetSceneList", new JSONObject()));
            addInitToQueue(new ObsV5Message("GetInputList", new JSONObject()));
            addInitToQueue(new ObsV5Message("GetSceneCollectionList", new JSONObject()));
            addInitToQueue(new ObsV5Message("GetProfileList", new JSONObject()));
            addInitToQueue(new ObsV5Message("GetTransitionList", new JSONObject()));
            addInitToQueue(new ObsV5Message("GetStreamStatus", new JSONObject()));
            addInitToQueue(new ObsV5Message("GetRecordStatus", new JSONObject()));
            addInitToQueue(new ObsV5Message("GetStudioModeEnabled", new JSONObject()));
        } else {
            // Each type number routes the reply to its branch in handleResultMessage; 1021 there
            // ends initialization.
            addInitToQueue(new ObsMessage("GetVersion", 99));
            addInitToQueue(new ObsMessage("GetSceneList", 101));
            addInitToQueue(new ObsMessage("GetSourcesList", 102));
            addInitToQueue(new ObsMessage("GetSpecialSources", 1021));
            addInitToQueue(new ObsMessage("ListProfiles", 103));
            addInitToQueue(new ObsMessage("ListSceneCollections", 104));
            addInitToQueue(new ObsMessage("GetTransitionList", 105));
            addInitToQueue(new ObsMessage("GetCurrentTransition", 107));
            addInitToQueue(new ObsMessage("GetStreamingStatus", 112));
            addInitToQueue(new ObsMessage("GetStudioModeStatus", 114));
            addInitToQueue(new ObsMessage("GetPreviewScene", 125));

            //Add heartbeat
            ObsMessage msg = new ObsMessage("SetHeartbeat", 118);
            msg.addData("enable", true);
            addInitToQueue(msg);
        }
        // The whole list was added without sending, so one pump here starts the chain; each reply
        // then sends the next entry.
        trySendingFromQueue();
    }

    /**
     * set the current preview to the live scene and transition to it
     */
    public void startTransitionPreviewToLive() {
        // Two steps: the current transition is requested as type 106, and its reply calls
        // setTransitionToLiveWithTransitionName with that name.
        addToQueue(new ObsMessage("GetCurrentTransition", 106));
    }

    /**
     * Send command to do transition to the preview scene
     */
    public void setTransitionToLiveWithTransitionName(String transitionName) {
        ObsMessage msg = new ObsMessage("TransitionToProgram");
        msg.addData("with-transition.name", transitionName);
        addToQueue(msg);
    }

    /**
     * Send command to change transition
     */
    public void setTransition(String transitionName) {
        ObsMessage msg = new ObsMessage("SetCurrentTransition");
        msg.addData("transition-name", transitionName);
        addToQueue(msg);
    }

    /**
     * Request details on a scene-item
     */
    public void requestSceneItemProperties(String sceneName, String sourceName) {
        ObsMessage msg = new ObsMessage("GetSceneItemProperties");
        msg.addData("scene-name", sceneName);
        msg.addData("item", sourceName);
        addToQueue(msg);
    }

    /**
     * Only kills the active socket; run notices within about 10 ms, reconnects with the same
     * protocol and then pauses 2 seconds.
     */
    public void reconnect() {
        if (isV5()) {
            if (socketV5 != null) socketV5.kill();
        } else {
            if (socket != null) {
                socket.kill();
            }
        }
    }

    public void addToVideoQueue(ObsMessage msg) {

        // Adds while the queue holds five or fewer entries: at size 5 the message is added, making
        // 6, and at size 6 it is dropped, so at most six frame requests wait at once.
        if (queueVideo.size() > 5) {
            return;
        }
        this.queueVideo.add(msg);
        trySendingFromQueue();
    }
}
