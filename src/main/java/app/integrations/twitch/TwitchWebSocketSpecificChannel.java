package app.integrations.twitch;

import javax.websocket.DeploymentException;

/**
 * Like {@link TwitchWebSocket}, but joins the given channel (lower case, no '#') before sending.
 */
public class TwitchWebSocketSpecificChannel extends TwitchWebSocket {

    public TwitchWebSocketSpecificChannel(String channel, String ircCommand) throws DeploymentException {
        // The channel is put after '#' exactly as given in the JOIN line.
        super(channel, ircCommand);
    }
}
