/*
 * Builds the popup menu of placeholders a user can insert into dynamic text, passing each choice
 * back through the given listener. It first adds the manager's internal and external sections
 * filtered for dynamic-text use. Then, if any custom states exist, it adds a disabled heading and
 * a submenu with one entry per state. Clicking an entry hands the listener a DynamicVar.
 */
package app.core.dynamictext;

import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarCriteria;
import app.core.dynamicvar.DynamicVarManager;
import app.core.states.customstates.CustomStateManager;
import app.core.views.MaxSizedContextMenu;
import app.frames.Messages;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

public class DynamicTextCollection {

    public static ContextMenu createStateContextMenu(final DynamicVar.TagOptionListener listener) {
        // Create Menu
        final MaxSizedContextMenu popup = new MaxSizedContextMenu();
        popup.setMaxHeight(500);

        // 1 = usable in dynamic text
        DynamicVarCriteria varCriteria = new DynamicVarCriteria(1);
        // Adds the internal and plug-in sections, each under its own disabled title, keeping only
        // vars whose text flag is set.
        DynamicVarManager.get().addMenus(varCriteria, popup, listener);

        if (CustomStateManager.getInstance().getStates().size() > 0) {
            // Custom States
            MenuItem externalTagTitle = new MenuItem();
            externalTagTitle.setText(Messages.getString("TextFieldWithTag.title_custom_states_dynamic_text").toUpperCase());
            // A disabled item cannot be clicked, so it serves only as a section heading.
            externalTagTitle.setDisable(true);
            popup.getItems().add(externalTagTitle);


            final Menu statesMenu = new Menu(Messages.getString("MainStage.title_global_states"));
            for (final DynamicText dynamicText : CustomStateManager.getInstance().getStatesAsDynamicTexts()) {
                MenuItem stateMenuItem = new MenuItem();
                stateMenuItem.setText(dynamicText.getPrettyName());
                // With mnemonic parsing off, underscores in state names are shown literally rather
                // than being taken as keyboard accelerators.
                stateMenuItem.setMnemonicParsing(false);
                stateMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // The state is converted to a DynamicVar when clicked, not when the menu
                        // is built.
                        listener.onClickedOption(dynamicText.toDynamicVar());
                    }
                });
                statesMenu.getItems().add(stateMenuItem);
            }
            popup.getItems().add(statesMenu);
        }

        return popup;
    }
}
