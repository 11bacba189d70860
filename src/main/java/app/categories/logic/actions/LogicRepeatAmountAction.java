/*
 * A repeat-count action that stores its count as text, which may contain state references, and
 * shows it in an editable field between two labels. The field's listener copies edits into
 * amountString, toJson and fromJsonString persist it, and getAmount resolves state references and
 * parses the result when the count is needed. getActionLayout builds the row once and caches it in
 * the inherited line field, while clearVisuals detaches the listener before the field is dropped.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.core.views.IntFieldWithTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicRepeatAmountAction extends BaseAction{
	

	private static final long serialVersionUID = -4257401736726202433L;
	public static final String TYPE = "REPEAT_AMOUNT_ACTION";
	private static final String PRETTY_TYPE = "Repeater";
	public static final int THEME_COLOR_INDEX = 1;

	
	/**
	 * Older key that held the count as an integer; it is only read, never written.
	 */
	private static final String KEY_AMOUNT_VALUE = "KEY_AMOUNT_VALUE";
	private static final String KEY_AMOUNT_STRING_VALUE = "kA"; // replaces KEY_AMOUNT_VALUE

	
	private IntFieldWithTag amountField;
	/**
	 * Raw count as typed, before state replacement; it starts as "0".
	 */
	private String amountString = "0";
	/**
	 * Stores the new text only when it differs from the old one by more than letter case, then
	 * resizes the field to fit.
	 */
	private ChangeListener<String> amountChangeListener = (ObservableValue<? extends String> observable, String oldValue, String newValue)->{
		// update amount
		if(!oldValue.equalsIgnoreCase(newValue)) {
			amountString = newValue;
			Tools.autoResizeTextField(amountField.getTextFieldPart());
		}
	};
	
	@Override
	public void clearVisuals() {
		// amountField is null before the first layout and after a clear, so the removal is skipped
		// then.
		if(amountField!=null) {
			// important to remove old event listeners
			amountField.getTextFieldPart().textProperty().removeListener(amountChangeListener);
			amountField = null;
		}
		super.clearVisuals();
	}

	@Override
	public boolean isEditable() {
		return false;
	}
	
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
		// Only the type and the raw count are written; any state references stay unreplaced.
		json.put(KEY_AMOUNT_STRING_VALUE, amountString);
		return json;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject json =  new JSONObject(jsonString);

		// The text key wins. A file with only the integer key has it read as text, so 3 becomes
		// "3", and with neither key the current count stays.
		if(json.has(KEY_AMOUNT_STRING_VALUE)) { // new format
			amountString = json.getString(KEY_AMOUNT_STRING_VALUE);
		} else if(json.has(KEY_AMOUNT_VALUE)) {
			amountString = ""+json.getInt(KEY_AMOUNT_VALUE);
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
		// State references are replaced for display only, and the stored text is unchanged; "5"
		// gives "5 times".
		String amountReplaced = StateStore.formatWithStateReplacement(amountString);
		
		return amountReplaced+" times";
	}


	/**
	 * Use as color for elements
	 */
	@Override
	public Color getColorPrimary(){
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Colors are computed before the cache check, so a cached row keeps the colors it was
		// built with.
		String colorPrimaryHex = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorPrimaryDarkHex = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		// Later calls return the cached row and ignore their margin and radius arguments.
		if(line != null) {
			return line;
		}
		
		line = new HBox(0.0);
		
		// create content elements
			
			// prefix label
			Label prefixLabel = new Label(Messages.getString("LogicRepeatAmountAction.prefix"));
			// Only the prefix's top-left corner uses the caller's radius.
			prefixLabel.setStyle("-fx-background-color: "+colorPrimaryHex+";"
				+"-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 0;"
				+" -fx-pref-height: 36px;"
				+"-fx-padding: 0 0 0 20;"
				+"-fx-text-fill: #ffffff;");
			line.getChildren().add(prefixLabel);
			
			// amount field
			StackPane amountContainer = new StackPane();
			
			amountContainer.setStyle("-fx-background-color: "+colorPrimaryHex+";"
					+"	-fx-pref-height: 36px;"
					+"-fx-padding: 0 10 0 10;"
					+"-fx-text-fill: #ffffff;");
			
			amountField = new IntFieldWithTag();
			amountField.setColor(colorPrimaryDarkHex, colorPrimaryHex);
			// Attached to each newly built field and removed again in clearVisuals.
			amountField.getTextFieldPart().textProperty().addListener(amountChangeListener);
			amountField.setText(amountString);
			Tools.autoResizeTextField(amountField.getTextFieldPart());
			
			// postfix label
			Label postfixLabel = new Label(Messages.getString("LogicRepeatAmountAction.postfix"));
			// The postfix rounds the right-hand corners by 10 to close the row.
			postfixLabel.setStyle("-fx-background-color: "+colorPrimaryHex+";"
					+"-fx-background-radius: 0 10 10 0;"
				+"-fx-pref-height: 36px;"
				+"-fx-padding: 0 20 0 0;"
				+"-fx-text-fill: #ffffff;");
			
			
			amountContainer.getChildren().add(amountField);
			
			line.getChildren().add(amountContainer);
			line.getChildren().add(postfixLabel);
			
			// All three parts get the caller's vertical margins and no horizontal margin.
			HBox.setMargin(prefixLabel, new Insets(topMargin,0,bottomMargin,0));
			HBox.setMargin(amountContainer, new Insets(topMargin,0,bottomMargin,0));
			HBox.setMargin(postfixLabel, new Insets(topMargin,0,bottomMargin,0));
			
		// theme colors - handled inside of class now

		return line;
	}


	public int getAmount() {
		// State references are resolved first, then parsed; text that is not an integer, such as
		// "abc" or "", logs an error and returns 2.
		int fallback = 2;
		String amountFinal = StateStore.formatWithStateReplacement(amountString);

		try {
			return Integer.parseInt(amountFinal);
		} catch (Exception e) {
			Logger.get().logError("Actions", "The repeat value is invalid. Using "+fallback+" as default value");
			return fallback;
		}
	}

}
