/*
 * Constants for built-in state values and the studio-mode state, whose code becomes
 * $state-STATE_OBS_STUDIO_MODE.
 */
package app.core.states;

/**
 * The built-in states and the values they take.
 */
public class States {

    public static final String VALUE_ON = "On";
    public static final String VALUE_OFF = "Off";
    public static final String VALUE_MUTED = "Muted";
    public static final String VALUE_UNMUTED = "Unmuted";

    public static final StateInfo STATE_OBS_STUDIO_MODE = new StateInfo("STATE_OBS_STUDIO_MODE", "Studio mode");

    static {
        // This runs at class load, before the state can be read.
        STATE_OBS_STUDIO_MODE.addOptions(VALUE_ON, VALUE_OFF);
    }
}
