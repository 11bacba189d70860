/*
 * Sends a chat message to a named Twitch channel instead of the user's own. The channel and the
 * text are strings in the base data map under KEY_CHANNEL and KEY_CHAT; the constructor seeds them
 * empty, and the inline text fields of getActionLayout edit them. doAction resolves state
 * placeholders in both, normalizes the channel name, and passes it together with an IRC-style
 * PRIVMSG line to a new TwitchWebSocketSpecificChannel.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.frames.Messages;
import app.integrations.twitch.TwitchWebSocketSpecificChannel;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import javax.websocket.DeploymentException;

public class TwitchSendChatMessageToChannelAction extends BaseAction {
	public static String TYPE = "KEY_TWITCH_SEND_MESSAGE_CHANNEL_CHAT";
	public static final HashSet<Integer> IS_ALLOWED_IN;
	
	private static final String KEY_CHANNEL = "k1";
	private static final String KEY_CHAT = "k2";
	
	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public TwitchSendChatMessageToChannelAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Chat to Channel Message");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_chat_to_channel"));
		
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		addData(KEY_CHANNEL, "");
		addData(KEY_CHAT, "");
	}
	
	@Override
	public void doAction() {
		// channel name without any leading '#', lower case
		String channel = StateStore.formatWithStateReplacement((String) getData(KEY_CHANNEL)).replace("##", "#").replace("#", "").toLowerCase();
		
		// check for empty
		if (channel.isBlank()) {
			// A name that is empty or only whitespace after normalization is logged, and nothing
			// is sent.
			Logger.get().logError("Twitch", "Cannot send Chat message to an empty channel");
			return;
		}
		
		final String chatMessage = StateStore.formatWithStateReplacement((String) getData(KEY_CHAT));
		final String command = "PRIVMSG #" + channel + " :" + chatMessage;
		
		try {
			// The normalized channel is passed both as an argument and inside the command text. A
			// DeploymentException is logged and ends the action.
			new TwitchWebSocketSpecificChannel(channel, command);
		} catch (DeploymentException e) {
			Logger.get().logError("Twitch", "Cannot connect to Twitch (chat to channel): " + e.getLocalizedMessage());
			return;
		}
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The container is built once and reused. Its text callbacks write each edit straight into
		// the data map, so doAction always reads the latest input.
		if (container != null) return container;

		container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchSendChatMessageToChannelAction.prefix_channel"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_CHANNEL), (newValue) -> updateData(KEY_CHANNEL, newValue));
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchSendChatMessageToChannelAction.prefix_chat"));
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_CHAT), (newValue) -> updateData(KEY_CHAT, newValue));
		
		return container;
	}
}
