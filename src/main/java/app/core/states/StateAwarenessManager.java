package app.core.states;

import app.core.api.Api;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one store of state values, keyed by id ignoring case. A changed value is posted as a
 * StateAwareChangeEvent; connector values go to the connected device.
 */
public class StateAwarenessManager {

    private static final StateAwarenessManager instance = new StateAwarenessManager();

    /**
     * Keys are lower-cased ids, so "Foo" and "FOO" share one entry.
     */
    private final Map<String, StateValue> states = new ConcurrentHashMap<>();
    /**
     * A plain list; only the synchronized reload writes it.
     */
    private final ArrayList<StateInfo> otherStates = new ArrayList<>();

    public static class StateValue {
        private StateInfo info;
        /**
         * Volatile, so a value set on one thread is seen by readers on other threads.
         */
        private volatile String value;

        public StateInfo getInfo() {
            return info;
        }

        public String get() {
            return value;
        }
    }

    public static StateAwarenessManager getInstance() {
        return instance;
    }

    /**
     * Registers the state and sets it to its default value.
     */
    public void registerState(StateInfo info, String defaultValue) {
        // The info is set first, so the state is registered by the time the default-value change
        // is posted.
        stateFor(info.id).info = info;
        updateState(info.id, defaultValue);
    }

    /**
     * Unknown ids are stored too, so a value may arrive before its state is registered.
     */
    public void updateState(String stateId, String value) {
        StateValue state = stateFor(stateId);
        String old = state.value;
        state.value = value;
        // Only a real change is posted; setting the same value again, or null on an unset state,
        // posts nothing. The event keeps the id as given, not lower-cased.
        if (!Objects.equals(old, value)) {
            PubSub.get().post(new StateAwareChangeEvent(stateId, value));
        }
    }

    public void setConnectorState(String connectorId, double value, boolean force) {
        // The value goes to the device only; no state changes and no event is posted.
        Api.deviceConnected.setConnectorValue(connectorId, value);
    }

    public StateValue getStateById(String id) {
        // A null id gives null rather than an exception.
        return id == null ? null : states.get(id.toLowerCase());
    }

    /**
     * The state's current value, or the fallback when the state is unknown or has none.
     */
    public String getValue(String id, String fallback) {
        StateValue state = getStateById(id);
        return state != null && state.value != null ? state.value : fallback;
    }

    /**
     * Rebuilds the list of registered states that are not custom states.
     */
    public synchronized void reloadOtherStatesList() {
        otherStates.clear();
        for (StateValue state : states.values()) {
            // Type 1 marks custom states. States holding only a value, with no info yet, are left
            // out.
            if (state.info != null && state.info.type != 1) otherStates.add(state.info);
        }
    }

    private StateValue stateFor(String id) {
        // A null id throws here.
        return states.computeIfAbsent(id.toLowerCase(), k -> new StateValue());
    }
}
