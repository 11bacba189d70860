/*
 * Holds, as a lazily created singleton, the two placeholder trees: root for built-in integrations
 * and pluginRoot for plug-in groups. On first access, load has each integration register its
 * groups. Text substitution, menu building and code lookup then choose a tree based on the plug-in
 * code prefix. Group registration rejects names that are already present, ignoring case, while
 * overwritePluginGroup replaces them.
 */
package app.core.dynamicvar;

import app.core.api.ApiUtils;
import app.core.audio.WindowsAudioApi;
import app.core.logging.Logger;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopTool;
import app.integrations.twitch.TwitchApi;
import app.sdk.Plugin;
import app.sdk.Sdk;

import java.util.ArrayList;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

public class DynamicVarManager {

    /**
     * Package-private, so other classes in this package can reach both trees directly.
     */
    DynamicGroup root, pluginRoot;

    private static DynamicVarManager instance;

    private DynamicVarManager() {
        root = new DynamicGroup("root");
        pluginRoot = new DynamicGroup("pluginRoot");
    }

    /**
     * Created and loaded under the class lock, so load runs once and other threads wait until it
     * has finished; a call made by load itself gets the instance that is loading.
     */
    public static synchronized DynamicVarManager get() {
        if (instance == null) {
            instance = new DynamicVarManager();
            instance.load();
        }
        return instance;
    }

    private void load() {
        Obs.loadDynamicVars();
        Photoshop.loadDynamicVars();
        TwitchApi.loadDynamicVars();
        ApiUtils.loadDynamicVars();
        Sdk.get().loadDynamicVars();
        WindowsAudioApi.get().loadDynamicVars();
    }

    public boolean register(DynamicVar dynamicVar) {
        return false;
    }

    public void register(DynamicGroup group) {
        // A duplicate name, compared without case, is logged and ignored; the group registered
        // first stays in place.
        if (!root.hasGroupWithName(group.getName())) {
            root.add(group);
        } else Logger.get().logError("Cannot register the group '" + group.getName() + "' because it is already registered.");
    }

    public void registerPluginGroup(DynamicGroup pluginGroup) {
        if (!pluginRoot.hasGroupWithName(pluginGroup.getName())) {
            pluginRoot.add(pluginGroup);
        } else Logger.get().logError("Cannot register the plug-in group '" + pluginGroup.getName() + "' because it is already registered.");
    }

    public void overwritePluginGroup(DynamicGroup pluginGroup) {
        // Any same-named group is removed first, and the new group is added even when none
        // existed.
        if (pluginRoot.hasGroupWithName(pluginGroup.getName())) {
            pluginRoot.removeGroup(pluginGroup.getName());
        }
        pluginRoot.add(pluginGroup);
    }

    public void clearPluginGroups() {
        pluginRoot.clear();
    }

    public String replaceAllCodesWithVars(String retVal) {
        // The plug-in tree is walked only when the prefix appears, and before root. Root
        // formatting always runs on the result.
        if (retVal.contains(Plugin.CODE_PREFIX)) {
            retVal = pluginRoot.format(retVal);
        }
        return root.format(retVal);
    }

    public void addMenus(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener) {

        popup.getItems().add(createTitleMenuItem(Messages.getString("TextFieldWithTag.title_internal_dynamic_text")));
        addGroupToMenu(criteria, popup, root, listener);


        popup.getItems().add(createTitleMenuItem(Messages.getString("TextFieldWithTag.title_external_dynamic_text")));
        // Plug-in vars are refreshed before listing whenever the SDK reports a dirty plug-in, so
        // the menu reflects current plug-in state.
        if (Sdk.get().hasDirtyPlugin()) {
            Sdk.get().updateDynamicVars();
        }
        addGroupToMenu(criteria, popup, pluginRoot, listener);
    }

    public void getMenuStates(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener) {
        // Unlike addMenus, this adds only the built-in tree and no title item.
        addGroupToMenu(criteria, popup, root, listener);
    }

    public void getMenuValues(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener) {
    }

    public void getMenuPluginStates(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener) {
        addGroupToMenu(criteria, popup, pluginRoot, listener);
    }

    public void getMenuTimeFunctions(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener) {
    }

    public void getMenuCustom(ContextMenu popup, DynamicVar.TagOptionListener listener, DynamicVar var) {
        popup.getItems().add(var.getMenuItem(listener));
    }

    private MenuItem createTitleMenuItem(String name) {
        MenuItem menuItem = new MenuItem();
        menuItem.setText(name.toUpperCase());
        menuItem.setDisable(true);
        return menuItem;
    }

    /**
     * The root parameter shadows the field. Top-level groups become submenus, and those left empty
     * by the criteria are skipped.
     */
    private void addGroupToMenu(DynamicVarCriteria criteria, ContextMenu popup, DynamicGroup root, DynamicVar.TagOptionListener listener) {
        for (DynamicGroup group : root.getDynamicGroups()) {
            Menu catMenu = new Menu(group.getName());
            if (group.addToMenu(catMenu, listener, criteria)) {
                popup.getItems().add(catMenu);
            }
        }
        for (DynamicVar var : root.getDynamicVars()) {
            if (var.meetsCriteria(criteria)) {
                popup.getItems().add(var.getMenuItem(listener));
            }
        }
    }


    public DynamicVar getDynamicVarByCode(String dynamicVarCode) {
        // A code containing the plug-in prefix is looked up only in the plug-in tree and never
        // falls back to root.
        if (dynamicVarCode.contains(Plugin.CODE_PREFIX)) {
            return pluginRoot.findDynamicVarByCode(dynamicVarCode);
        }
        return root.findDynamicVarByCode(dynamicVarCode);
    }

    public ArrayList<?> getCollectionFrom(Class<?> cls) {
        // Only PhotoshopTool has a collection; any other class gets a new empty list.
        if (cls == PhotoshopTool.class) {
            return PhotoshopTool.toolsList;
        } else return new ArrayList<>();
    }

    public Object getObjectFrom(Class<?> cls, String value) {
        if (cls == PhotoshopTool.class) {
            PhotoshopTool object = PhotoshopTool.getToolByName(value);
            if (object != null) return object;
        }
        // The plain string is returned when the class is not PhotoshopTool or when no tool matches
        // the name.
        return value;
    }
}
