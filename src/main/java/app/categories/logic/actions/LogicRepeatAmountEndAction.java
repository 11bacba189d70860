/*
 * An end marker for a repeat block. It carries no data, serializes only its type, ignores its
 * input when loading and draws a single label in the repeat theme color. The row is built once and
 * reused on later layout calls.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class LogicRepeatAmountEndAction extends BaseAction{
	

	private static final long serialVersionUID = -1235037935457498611L;
	public static final String TYPE = "LOGIC_REPEAT_AMOUNT_END_ACTION";
	public static final String PRETTY_TYPE = "END REPEAT";
	public static final int THEME_COLOR_INDEX = 1;
	
	@Override
	public void doAction() {
		// dont do anything
	}


	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json =  new JSONObject();
		json.put("KEY_TYPE", TYPE);
		return json;
	}

	/**
	 * There is no state to restore, so any JSON is accepted and ignored.
	 */
	@Override
	public void fromJsonString(String jsonString) {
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
		// Empty, so toDetailedString gives "[END REPEAT] " with a trailing space.
		return "";
	}

	/**
	 * Use as color for elements
	 */
	@Override
	public Color getColorPrimary(){
		// Uses the same theme index 1 as LogicRepeatAmountAction, so the start and the end of a
		// repeat share colors.
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	/**
	 * Use as color for text
	 */
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String colorPrimaryHex = ColorUtil.getHexStringFromColor(getColorPrimary());
		
		// Later calls return the cached row; the margins and radius are read only on the first
		// build.
		if(line != null) {
			return line;
		}
		
		line = new HBox(0.0);
		
		// create content elements
			
			// end label
			Label endLabel = new Label(Messages.getString("LogicRepeatAmountEndAction.end"));
			// The top-left corner stays square and the other three are rounded by 10.
			endLabel.setStyle("-fx-background-color: "+colorPrimaryHex+";"
				+"-fx-background-radius: 0 10 10 10;"
				+" -fx-pref-height: 36px;"
				+"-fx-padding: 0 20 0 20;"
				+"-fx-text-fill: #ffffff;");
			line.getChildren().add(endLabel);
			
			HBox.setMargin(endLabel, new Insets(topMargin,0,bottomMargin,0));
			
		// theme colors - handled inside of class now

		return line;
	}


}
