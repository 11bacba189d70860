/*
 * Sets the game or category of the user's Twitch channel to a typed name when the action runs. The
 * name is held in the gameName field; the inline text field of getActionLayout edits it, and
 * toJson and fromJsonString persist it under KEY_CHANNEL_GAMENAME. doAction and the preview text
 * both resolve state placeholders and trim the result, so the preview matches what would be sent
 * at that moment.
 */
package app.integrations.twitch.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.core.views.TextFieldWithTag;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitchSetStreamGameNameAction extends BaseAction {
	private static final long serialVersionUID = 81129987944947910L;

	public static final String TYPE = "KEY_TWITCH_SET_GAME_NAME";
	private static final String PRETTY_TYPE = "Twitch Set Channel Info";
	
	// data keys
	private static final String KEY_CHANNEL_GAMENAME = "kCgn";

	/**
	 * Index into the current theme's palette, used by getColorPrimary and getColorPrimaryDark to
	 * color the row built in getActionLayout.
	 */
	public static final int THEME_COLOR_INDEX = 10;
	
	// variable values
	private String gameName = "";

	// views
	private TextFieldWithTag gameNameField;
	
	@Override
	public void doAction() {
		// Placeholders are resolved and surrounding spaces trimmed at run time, so " Chess " is
		// sent as "Chess".
		TwitchApi.changeChannelGameName(StateStore.formatWithStateReplacement(gameName).trim());
	}
	
	public String getGameName() {
		return gameName;
	}
	
	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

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
		
		jsonObject.put(KEY_CHANNEL_GAMENAME, gameName);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		
		// A missing key keeps the current name, which starts empty.
		if (jsonObject.has(KEY_CHANNEL_GAMENAME)) gameName = jsonObject.getString(KEY_CHANNEL_GAMENAME);
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() +  "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		// The status action returns this same label, so toDetailedString tells the two apart only
		// through getUserDataString.
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Placeholders are resolved on every call, so the preview follows changes in the values it
		// refers to.
		return "Set Twitch Game to " + StateStore.formatWithStateReplacement(gameName).trim();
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
		
		final Label prefixLabel = new Label(Messages.getString("TwitchAction.change_channel_game_name_prefix"));
		// Only the label's left corners take the caller's radii, and the value box rounds only its
		// right corners, so the two read as one rounded row.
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
		
		gameNameField = new TextFieldWithTag();
		gameNameField.setColor(colorSecond, color);
		// Events with unchanged text are ignored. A real edit updates gameName, resizes the field
		// to fit and refreshes the error label.
		gameNameField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				setGameName(newValue);
				
				gameNameField.fit();
				reEvaluateErrorLabel(errorLabel);
			}
		});
		
		// Fills the field from the stored name, then fits the field to that text.
		gameNameField.setText(getGameName() + "");
		gameNameField.fit();
		
		valueContainer.getChildren().add(gameNameField);
		line.getChildren().add(valueContainer);
		
		HBox.setMargin(prefixLabel, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	// endregion
}
