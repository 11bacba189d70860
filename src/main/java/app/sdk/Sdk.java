package app.sdk;

import app.core.dynamicvar.DynamicVarManager;

/**
 * Stand-in for the plug-in host, which is not part of this program: no plug-ins are loaded, so the
 * plug-in tree starts empty and is only rebuilt when marked dirty.
 */
public class Sdk {

    private static final Sdk instance = new Sdk();
    private boolean dirtyPlugin = false;

    public static Sdk get() {
        return instance;
    }

    /**
     * Empties the plug-in groups of the dynamic variables and marks the plug-in tree clean.
     */
    public void loadDynamicVars() {
        DynamicVarManager.get().clearPluginGroups();
        dirtyPlugin = false;
    }

    public boolean hasDirtyPlugin() {
        return dirtyPlugin;
    }

    /**
     * Rebuilds by the same steps as loadDynamicVars.
     */
    public void updateDynamicVars() {
        loadDynamicVars();
    }
}
