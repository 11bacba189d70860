/*
 * Holds one filter's name and type together with its enabled flag, which is the only field that
 * can change after construction.
 */
package app.integrations.obs.v2;

/**
 * A filter on a source or scene, with its enabled state.
 */
public class ObsSourceFilter {

    private final String name;
    private final String type;
    /**
     * Set through setEnabled.
     */
    private boolean enabled;

    public ObsSourceFilter(String name, String type, boolean enabled) {
        this.name = name;
        this.type = type;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
