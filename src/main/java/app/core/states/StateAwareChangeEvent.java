package app.core.states;

/**
 * Posted on PubSub when a state's value changes.
 */
public class StateAwareChangeEvent {

    private final String id;
    private final String value;

    /**
     * Carries only the new value, not the old one.
     */
    public StateAwareChangeEvent(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getStringValue() {
        return value;
    }
}
