/*
 * Sends one chat message to the logged-in user's own Twitch channel. The text is held in the
 * chatMessage field; the inline text field from getActionLayout updates it on every edit, and
 * toJson and fromJsonString persist it under KEY_CHAT_TEXT. At run time doAction replaces state
 * placeholders in the text and hands an IRC-style PRIVMSG line to a new TwitchWebSocket. isValid
 * and getInvalidMessage reject blank text with the same test.
 */
package app.integrations.twitch.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.core.views.TextFieldWithTag;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchWebSocket;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.websocket.DeploymentException;

import org.json.JSONObject;

public class TwitchSendChatMessageAction extends BaseAction {
	private static final long serialVersionUID = -1379845248021841287L;

	public static final String TYPE = "KEY_TWITCH_CHAT";
	private static final String PRETTY_TYPE = "Twitch Chat Message";
	
	// data keys
	private static final String KEY_CHAT_TEXT = "KEY_CHAT_TEXT";

	/**
	 * Index into the current theme's palette, read by getColorPrimary and getColorPrimaryDark,
	 * whose colors paint the label, the value box and the text field in the layout.
	 */
	public static final int THEME_COLOR_INDEX = 10;
	
	// variable values
	private String chatMessage = "";

	// views
	private TextFieldWithTag chatMessageField;
	
	/*
	 * INFO: the text provided here may contain variables
	 */
	@Override
	public void doAction() {
		// Placeholders are resolved at send time rather than on edit. The line follows the IRC
		// form PRIVMSG #channel :text, so login name abc and text hi give "PRIVMSG #abc :hi".
		final String command = "PRIVMSG #" + TwitchApi.getLoginName() + " :" + StateStore.formatWithStateReplacement(chatMessage);
		try {
			// The socket object is not kept. A DeploymentException is logged and ends the action
			// with no retry.
			new TwitchWebSocket(command);
		} catch (DeploymentException e) {
			Logger.get().logError("Twitch", "Cannot connect to Twitch: " + e.getLocalizedMessage());
			return;
		}
	}
	
	// #################################################################
	// ############# HELPER
	// #################################################################
	
	// region helper
	public void setText(String text) {
		this.chatMessage = text;
	}
	
	public String getText() {
		return chatMessage;
	}
	// endregion
	
	// #################################################################
	// ############# IO
	// #################################################################
	
	// region io
	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		// hardcoded type key
		jsonObject.put("KEY_TYPE", TYPE);
		
		jsonObject.put(KEY_CHAT_TEXT, chatMessage);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		
		// A missing key leaves the current text, which starts empty. org.json's getString throws
		// if the key holds a non-string value.
		if (jsonObject.has(KEY_CHAT_TEXT)) this.chatMessage = jsonObject.getString(KEY_CHAT_TEXT);
	}

	@Override
	public String toDetailedString() {
		// Joins the fixed label with the shortened preview, for example "[Twitch Chat Message]
		// hello".
		return "[" + getTypeString() +  "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		String post_fix = "...";
		int size = 35;
		// Texts shorter than 35 characters are shown whole. Longer ones keep their first 35
		// characters followed by "...", so a 50-character message shows 35 characters plus the
		// dots.
		if (chatMessage.length() < 35) {
			size = chatMessage.length();
			post_fix = "";
		}
		return chatMessage.substring(0, size) + post_fix;
	}
	// endregion
	
	// region theme
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	// endregion
	
	// region layout
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0.0);
		
		final Label prefixLabel = new Label(getTypeString());
		// Only the label's left corners take the caller's radii, and the value box rounds only its
		// right corners, so the label and the field form one rounded row.
		prefixLabel.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(prefixLabel);
		
		final StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");
		
		chatMessageField = new TextFieldWithTag();
		chatMessageField.setColor(colorSecond, color);
		// The equality check skips events whose text did not change. A real edit stores the new
		// message, resizes the field to fit and refreshes the error label.
		chatMessageField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				setText(newValue);
				
				chatMessageField.fit();
				reEvaluateErrorLabel(errorLabel);
			}
		});
		
		chatMessageField.setText(getText());
		chatMessageField.fit();
		
		valueContainer.getChildren().add(chatMessageField);
		line.getChildren().add(valueContainer);
		
		HBox.setMargin(prefixLabel, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	// endregion
	
	@Override
	public boolean isValid() {
		// Text that is only whitespace counts as empty, so such a message fails here before the
		// base class checks run.
		if (chatMessage == null || chatMessage.trim().isEmpty()) {
			return false;
		}
		return super.isValid();
	}
	
	@Override
	public String getInvalidMessage() {
		// Uses the same test as isValid, so the message shown matches the reason the action is
		// invalid.
		if (chatMessage == null || chatMessage.trim().isEmpty()) {
			return Messages.getString("BadAction.twitch_empty_chat_message");
		}
		return super.getInvalidMessage();
	}
}
