/*
 * Registers one dynamic variable for the connected device, the path of the page it is showing, so
 * that button texts can display it.
 */
package app.core.api;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.frames.Messages;
import app.utils.StateStore;

public class ApiUtils {

    /**
     * Registers the device's own values: the path of its current page.
     */
    public static void loadDynamicVars() {
        DynamicGroup group = new DynamicGroup(Messages.getString("Device.cat_main"));
        // The formatter reads the session's page path each time a text is formatted, so the value
        // follows page changes. Being excluded from events and if statements keeps it out of both
        // of those pickers.
        group.add(new DynamicVar.Builder()
                .id("devicePage")
                .name(Messages.getString("Device.label_current_page"))
                .code("$device-page")
                .setFormatter((var, text) -> text.replace(var.getCode(), StateStore.getInstance().getSession().getCurrentPagePath()))
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build());
        DynamicVarManager.get().register(group);
    }
}
