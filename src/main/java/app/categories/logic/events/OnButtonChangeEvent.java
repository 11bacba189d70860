/*
 * An event block that holds one on/off flag and does nothing when run. The flag is saved under
 * KEY_STATE_TRUEFALSE by toJson and restored by fromJsonString, summarised as " ON" or " OFF", and
 * edited through a combo box whose selection writes back through setValueIsSet. getActionLayout
 * builds a new row on every call and keeps only the latest combo box in a field.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class OnButtonChangeEvent extends BaseAction {

	private static final long serialVersionUID = -3805036215307498777L;
	public static final String TYPE = "ON_BUTTON_STATE_CHANGE";
	public static final String PRETTY_TYPE = "On Button State Change";
	public static final int THEME_COLOR_INDEX = 0;
	
	private static final String KEY_STATE_TRUEFALSE = "KEY_STATE_TRUEFALSE";
	
	/**
	 * Starts off, and keeps its current value when the JSON has no flag key.
	 */
	private boolean isValueSet = false;
	private ComboBox<String> valueCombobox;
	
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
		
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_STATE_TRUEFALSE, isValueSet);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		
		if(jsonObject.has(KEY_STATE_TRUEFALSE)) {
			// org.json's getBoolean accepts a boolean or the strings "true" and "false", and
			// throws JSONException for other values.
			this.isValueSet = jsonObject.getBoolean(KEY_STATE_TRUEFALSE);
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
		// The leading space gives toDetailedString two spaces after the bracket: "[On Button State
		// Change]  ON".
		return (isValueSet ? " ON" : " OFF");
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

	public boolean isValueSet() {
		return isValueSet;
	}

	public void setValueIsSet(boolean isSet) {
		this.isValueSet = isSet;
	}
	
	@Override
	public VBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		VBox lineContainer = new VBox(0);
		HBox line = new HBox(0);
		
		Label prefixLabel = new Label(Messages.getString("OnButtonChangeEvent.prefix"));
		// The pref, min and max heights fix the label at 36px, and only its top-left corner is
		// rounded.
		prefixLabel.setStyle("-fx-background-color: " + color + ";"
			     + "-fx-background-radius: 10 0 0 0;"
			     + " -fx-pref-height: 36px;"
			     + " -fx-min-height: 36px;"
			     + " -fx-max-height: 36px;"
			     + "-fx-padding: 0 0 0 20;"
			     + "-fx-text-fill: #ffffff;"
				);
		line.getChildren().add(prefixLabel);
		
		// VALUE CONTAINER
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
			     + " -fx-pref-height: 36px;"
			     + " -fx-min-height: 36px;"
			     + " -fx-max-height: 36px;"
			     + "-fx-padding: 0 10 0 10;"
			     + "-fx-background-radius: 0 10 0 0;"
			     + "-fx-text-fill: #ffffff;"
				);
		
		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
			     + "-fx-background-radius: 10 10 10 10;"
			     + "-fx-border-width: 0px;"
			     + "-fx-text-fill: #ffffff;"
				);
		
		// Empty cells clear both text and style, so a reused cell does not keep an earlier item's
		// colour.
		valueCombobox.setCellFactory((ListView<String> listView) -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + colorSecond + ";");
                }
            }
        });
		
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Any selection other than "On", including "Off", sets the flag to false.
				OnButtonChangeEvent.this.setValueIsSet(valueCombobox.getValue().equals("On"));
			}
		});
		
		// The handler is already installed, so this first selection also fires it, which writes
		// back the same flag value.
		valueCombobox.setValue(isValueSet ? "On" : "Off");
		valueCombobox.getItems().add("On");
		valueCombobox.getItems().add("Off");
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		// MARGINS
		HBox.setMargin(prefixLabel, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		// The single row is wrapped in the VBox that this override returns.
		lineContainer.getChildren().add(line);
		
		return lineContainer;
	}

}
