package app.core.dynamicvar;

import app.core.states.StateAwarenessManager;

/**
 * Replaces every occurrence of the code with the current value of the state ("" if unknown).
 */
public class SimpleDynamicVarStringStateFormatter implements DynamicVar.Formatter {

    private final String code;
    private final String stateId;

    public SimpleDynamicVarStringStateFormatter(String code, String stateId) {
        this.code = code;
        this.stateId = stateId;
    }

    @Override
    public String format(DynamicVar placeHolder, String text) {
        // A literal replace of every occurrence, not a regex, and the id lookup ignores case.
        // Example: "Mode: $state-X" with value On gives "Mode: On".
        return text.replace(code, StateAwarenessManager.getInstance().getValue(stateId, ""));
    }
}
