/*
 * Sets the status text of the user's Twitch channel when the action runs. The text is held in the
 * status field; the inline text field of getActionLayout edits it, and toJson and fromJsonString
 * persist it under KEY_CHANNEL_STATUS. doAction and the preview both resolve state placeholders
 * and trim the result, so the list preview shows what would be sent at that moment.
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

public class TwitchSetStreamStatusAction extends BaseAction {
	private static final long serialVersionUID = 82329987943537910L;

	public static final String TYPE = "KEY_TWITCH_SET_STATUS";
	private static final String PRETTY_TYPE = "Twitch Set Channel Info";
	
	// data keys
	private static final String KEY_CHANNEL_STATUS = "kCStatus";

	/**
	 * Index into the current theme's palette, used by getColorPrimary and getColorPrimaryDark to
	 * color the row built in getActionLayout.
	 */
	public static final int THEME_COLOR_INDEX = 10;
	
	// variable values
	private String status = "";

	// views
	private TextFieldWithTag statusField;
	
	@Override
	public void doAction() {
		// Placeholders are resolved and surrounding spaces trimmed only here at run time; the
		// stored status keeps the raw text with its placeholders.
		TwitchApi.changeChannelStatus(StateStore.formatWithStateReplacement(status).trim());
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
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
		
		jsonObject.put(KEY_CHANNEL_STATUS, status);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		
		// A missing key keeps the current status, which starts empty; a non-string value makes
		// org.json's getString throw.
		if (jsonObject.has(KEY_CHANNEL_STATUS)) status = jsonObject.getString(KEY_CHANNEL_STATUS);
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() +  "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		// The game-name action returns this same label, so toDetailedString tells the two apart
		// only through getUserDataString.
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Placeholders are resolved on every call, so the preview changes when the values it
		// refers to change.
		return "Change Twitch Stream Status to " + StateStore.formatWithStateReplacement(status).trim();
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
		
		final Label prefixLabel = new Label(Messages.getString("TwitchAction.change_channel_status_prefix"));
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
		
		statusField = new TextFieldWithTag();
		statusField.setColor(colorSecond, color);
		// Events with unchanged text are ignored. A real edit updates status, resizes the field to
		// fit and refreshes the error label.
		statusField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				setStatus(newValue);
				
				statusField.fit();
				reEvaluateErrorLabel(errorLabel);
			}
		});
		
		// Fills the field from the stored status, then fits the field to that text.
		statusField.setText(getStatus() + "");
		statusField.fit();
		
		valueContainer.getChildren().add(statusField);
		line.getChildren().add(valueContainer);
		
		HBox.setMargin(prefixLabel, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	// endregion
}
