/*
 * A rounded text field paired with a "+" button that inserts a dynamic-text code at the caret. The
 * button opens the state context menu from DynamicTextCollection at the mouse pointer; picking an
 * entry inserts its code at the caret position last recorded on a focus change, then resizes the
 * field. setColor restyles both parts so they look like one pill-shaped control.
 */
package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.MouseInfo;

import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

public class IntFieldWithTag extends HBox {

	private TextField text = new TextField();
	private Button btn = new Button("+");

	private String color = "#aa4466";
	private String color2 = "#aa6688";
	
	private int currentCaretPosition = 0;

	public IntFieldWithTag() {
		this.setPrefHeight(26);
		this.setMaxHeight(26);
		this.setMinHeight(26);

		btn.setOnAction(event -> {
			handleTag();
		});

		// The text field's default context menu is suppressed, leaving the button as the way to
		// insert codes.
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});

		// Recorded on every focus change: clicking the button takes focus away from the field, so
		// the stored position is where the caret was just before that.
		text.focusedProperty().addListener((observable, oldValue, newValue) -> {
			currentCaretPosition = text.getCaretPosition();
		});
		
		getChildren().addAll(text, btn);
	}

	private void handleTag() {
		ContextMenu popup = DynamicTextCollection.createStateContextMenu(value -> {
			text.insertText(currentCaretPosition, value.getCode());
			fit();
		});
		// AWT's MouseInfo gives the pointer's screen coordinates, which is where the menu appears.
		popup.show(btn.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,
				MouseInfo.getPointerInfo().getLocation().y);
	}

	public TextField getTextFieldPart() {
		return text;
	}
	
	public String getFormattedText() {
		return "";
	}
	
	public void fit() {
		Tools.autoResizeTextField(text, 80);
	}

	/**
	 * Setting text programmatically also resizes the field to fit it.
	 */
	public void setText(String value) {
		text.setText(value);
		fit();
	}

	public void setColor(String hexColor, String hexColor2) {
		this.color = hexColor;
		this.color2 = hexColor2;
		update();
	}

	/**
	 * The field gets rounded left corners and the button rounded right corners, with a solid left
	 * border in color2 on the button acting as a divider between the two halves.
	 */
	private void update() {
		text.setStyle("-fx-background-color: " + color + ";" + 

				"-fx-background-radius: 10 0 0 10;" + 

				"-fx-border-width: 0px;" + 
				"-fx-text-fill: #ffffff;");
		
		btn.setStyle(
				"-fx-background-color: " + color + ";"+
				
				"\t-fx-pref-height: 26px;" + 
				"\t-fx-min-height: 26px;" + 
				"\t-fx-max-height: 26px;" + 
				
				"\t-fx-pref-width: 26px;" +

				"-fx-font-size: 16;" + 

				"-fx-padding: 0 0 0 0;" + 

				"-fx-border-width: 0px 0px 0px 1px;" + 
				"-fx-border-color: white white white " + color2 + ";" + 
				"-fx-border-style: hidden hidden hidden solid;" + 
				"-fx-background-radius: 0 10 10 0;" + 
				"-fx-text-fill: #ffffff;");

		
		JavaFXUtils.setNodeExactHeight(text, 27);
		JavaFXUtils.setNodeExactHeight(btn, 26);
	}
}
