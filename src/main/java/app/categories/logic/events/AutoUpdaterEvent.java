/*
 * An event block that carries one free-text value and does nothing when run. The text is saved by
 * toJson and restored by fromJsonString under KEY_TEXT, and it is edited in a lazily built row
 * holding a prefix label and a text area. A change listener on the text area writes each edit back
 * to updaterText and resizes the label. clearVisuals detaches that listener and drops every view
 * reference, so the next getActionLayout call rebuilds the row from the stored text.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.core.views.TextAreaWithTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;

import java.awt.Color;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class AutoUpdaterEvent extends BaseAction {

	private static final long serialVersionUID = -3815736215307417777L;
	public static final String TYPE = "AUTO_UPDATE_EVENT";
	public static final String PRETTY_TYPE = "Auto Updater";
	public static final int THEME_COLOR_INDEX = 0;
	
	/**
	 * Padding added above and below the text area's calculated height when the prefix label is
	 * sized.
	 */
	private static final int HEIGHT_MARGIN = 6;
	private static final String KEY_TEXT = "kTxt";
	/**
	 * View fields stay null until getActionLayout builds them, and clearVisuals resets them to
	 * null.
	 */
	private HBox line;
	private TextAreaWithTag updaterTextField;
	private String updaterText = "";
	private Label prefixLabel;
	private StackPane valueContainer;
	
	/*
	 * This listener is used to check when the text has changed
	 * When the text has been changed, the height has to be modified
	 */
	private ChangeListener<String> changeListener = (observable, oldValue, newValue) -> onUpdaterTextChanged(observable, oldValue, newValue);
	
	@Override
	public void doAction() {
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		
		// Only the type and the text are written; fromJsonString reads back only the text.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_TEXT, updaterText);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		
		// A missing key keeps the current text instead of blanking it.
		if(jsonObject.has(KEY_TEXT)) {
			this.updaterText = jsonObject.getString(KEY_TEXT);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return updaterText;
	}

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

	@Override
	public boolean isEvent() {
		return true;
	}

	public String getUpdaterText() {
		return updaterText;
	}

	public void setUpdaterText(String updaterText) {
		this.updaterText = updaterText;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		// The row is built once, and later calls return it unchanged, so new margins or radii
		// passed in have no effect until clearVisuals runs.
		if(line == null) {
			line = new HBox(0);
		}else {
			return line;
		}
		
		if(prefixLabel == null) {
			prefixLabel = new Label(Messages.getString("AutoUpdaterEvent.prefix"));
			// The left corner radii come from the override arguments; the right side is square
			// where it meets the value container.
			prefixLabel.setStyle("-fx-background-color: " + color + ";"
				     + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
				     + " -fx-pref-height: 36px;"
				     + "-fx-padding: 0 0 0 20;"
				     + "-fx-text-fill: #ffffff;"
					);
			line.getChildren().add(prefixLabel);
		}
		
		// VALUE CONTAINER
		if(valueContainer == null) {
			valueContainer = new StackPane();
			valueContainer.setStyle("-fx-background-color: " + color + ";"
				     + "\t-fx-pref-height: 36px;"
				     + "-fx-padding: 0 10 0 10;"
				     + "-fx-background-radius: 0 10 10 0;"
				     + "-fx-text-fill: #ffffff;"
					);
			
			updaterTextField = new TextAreaWithTag();
			updaterTextField.setColor(colorSecond, color);
			// Once attached, each change to the area's text runs onUpdaterTextChanged until
			// clearVisuals removes the listener.
			updaterTextField.getTextAreaPart().textProperty().addListener(changeListener);
			updaterTextField.setText(getUpdaterText());
			
			// Sizes the label for the initial text without waiting for a change event.
			resizeHeight();
			
			valueContainer.getChildren().add(updaterTextField);
			line.getChildren().add(valueContainer);	
		}
		
		// MARGINS
		HBox.setMargin(prefixLabel, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	
	private void resizeHeight() {
		updaterTextField.fit();
		// A calculated height of 24 gives 24 + 12 + 1 = 37 pixels for the prefix label.
		int height = updaterTextField.getCalculatedHeight() + (HEIGHT_MARGIN * 2) + 1;
		JavaFXUtils.setNodeExactHeight(prefixLabel, height);
	}

	@Override
	public String getActionType() {
		return TYPE;
	}
	
	@Override
	public void clearVisuals() {
		if(updaterTextField != null) {
			// Removing the listener first keeps the discarded text area from writing into this
			// action later.
			updaterTextField.getTextAreaPart().textProperty().removeListener(changeListener);
		}
		
		valueContainer = null;
		prefixLabel = null;
		updaterTextField = null;
		if(line != null) {
			line.getChildren().clear();
			
			line = null;
		}
	}
	
	private void onUpdaterTextChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		// The comparison ignores case, so an edit that only changes case, such as "abc" to "ABC",
		// is neither stored nor resized.
		if(!oldValue.equalsIgnoreCase(newValue)) {
			setUpdaterText(newValue);
			
			resizeHeight();
			
			// Rechecks the inherited error label against the new text.
			reEvaluateErrorLabel(errorLabel);
		}
	}

}
