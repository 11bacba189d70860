/*
 * Builds a grid form and validates it in save, which rejects a bad or empty id, an empty name, and
 * in add mode an id that already exists, showing the reason in errorLabel. setData switches the
 * dialog to edit mode by disabling the id field, and save treats that disabled field as the
 * edit-mode flag, so it skips the duplicate check and updateAndSave takes the existing id. The
 * saved flag decides whether hiding the window counts as a cancel.
 */
package app.mainscreen.views.customstates.stages;

import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.MainStage;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Dialog that adds a global state (id, name, default value) or, after setData, edits one. Saving
 * goes through CustomStateManager and is reported to the listener; closing without saving reports
 * a cancel.
 */
public class AddCustomStateStage extends Stage {

    /**
     * onSuccess follows a save, and onCanceled follows a hide that came before any save.
     */
    public interface OnResultListener {
        void onSuccess(CustomState state);

        void onCanceled();
    }

    private final OnResultListener listener;
    private final TextField idField = new TextField();
    private final TextField nameField = new TextField();
    private final TextField defaultField = new TextField();
    private final Label errorLabel = new Label();
    /**
     * Never reset, so once a save has happened, later hides report nothing.
     */
    private boolean saved = false;

    /** The owner may be null; callers can set it with initOwner. */
    public AddCustomStateStage(Window owner, OnResultListener listener) {
        this.listener = listener;
        if (owner != null) {
            initOwner(owner);
        }
        setTitle(Messages.getString("AddCustomStateStage.title_add"));

        GridPane grid = new GridPane();
        grid.getStyleClass().addAll("generalTabBackground", "stateDialog");
        // The colour scheme is applied once, when the dialog is built.
        grid.setStyle(AppThemeManager.get().getCurrentColorScheme());
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        grid.addRow(0, new Label(Messages.getString("AddCustomStateStage.label_id")), idField);
        grid.addRow(1, new Label(Messages.getString("AddCustomStateStage.label_name")), nameField);
        grid.addRow(2, new Label(Messages.getString("AddCustomStateStage.label_default_value")), defaultField);
        errorLabel.getStyleClass().add("errorLabel");
        grid.add(errorLabel, 0, 3, 2, 1);

        Button btnCancel = new Button(Messages.getString("AddCustomStateStage.btn_cancel"));
        btnCancel.getStyleClass().add("workspaceButton");
        btnCancel.setOnAction(e -> close());
        Button btnSave = new Button(Messages.getString("AddCustomStateStage.btn_save"));
        btnSave.getStyleClass().add("GlobalEventView_button");
        // Pressing Enter in a field runs save.
        btnSave.setDefaultButton(true);
        btnSave.setOnAction(e -> save());
        HBox buttons = new HBox(10, btnCancel, btnSave);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        grid.add(buttons, 0, 4, 2, 1);

        Scene scene = new Scene(grid, 420, 220);
        scene.getStylesheets().add(MainStage.STYLESHEET);
        setScene(scene);
        // Runs for the cancel button, for the window's close control and for the close inside
        // save.
        setOnHidden(e -> {
            if (!saved) {
                listener.onCanceled();
            }
        });
    }

    /** Fills the dialog with a state to edit; its id stays fixed. */
    public void setData(CustomState state) {
        setTitle(Messages.getString("AddCustomStateStage.title_edit"));
        idField.setText(state.getId());
        // Disabling the field also marks edit mode, which save reads through isDisabled.
        idField.setEditable(false);
        idField.setDisable(true);
        nameField.setText(state.getPrettyName());
        defaultField.setText(state.getDefaultValue());
    }

    private void save() {
        // The id and name are trimmed, but the default value is passed untrimmed to updateAndSave,
        // so its spaces are kept.
        String id = idField.getText().trim();
        String name = nameField.getText().trim();
        // The id goes into codes like ${value:<id>}, so it may not hold spaces or braces.
        if (id.isEmpty() || !id.matches("[^\\s{}$]+")) {
            errorLabel.setText(Messages.getString("AddCustomStateStage.error_id"));
            return;
        }
        if (name.isEmpty()) {
            errorLabel.setText(Messages.getString("AddCustomStateStage.error_name"));
            return;
        }
        CustomStateManager manager = CustomStateManager.getInstance();
        // Runs in add mode only, so editing keeps the existing id without an error.
        if (!idField.isDisabled() && manager.getStateById(id) != null) {
            errorLabel.setText(Messages.getString("AddCustomStateStage.error_id_exists"));
            return;
        }
        CustomState state = manager.updateAndSave(id, name, defaultField.getText());
        // Set before close so that onHidden does not report a cancel, and onSuccess comes after
        // the window has closed.
        saved = true;
        close();
        listener.onSuccess(state);
    }
}
