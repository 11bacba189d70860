package app.utils;

import app.core.dynamicvar.DynamicVarManager;
import app.core.states.StateAwarenessManager;
import app.sdk.Plugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills state codes into text and keeps the session of the connected device.
 */
public class StateStore {

    private static final StateStore instance = new StateStore();
    /**
     * Group 1 is the id up to the first '}', so ${value:score} yields score; an id cannot hold
     * '}'.
     */
    private static final Pattern VALUE_CODE = Pattern.compile(Pattern.quote(Plugin.CODE_PREFIX) + "([^}]*)}");
    private final Session session = new Session();

    public static class Session {
        /**
         * Volatile so a page change made on one thread is seen by the others.
         */
        private volatile String currentPagePath = "/";

        public String getCurrentPagePath() {
            return currentPagePath;
        }

        public void setCurrentPagePath(String currentPagePath) {
            this.currentPagePath = currentPagePath;
        }
    }

    public static StateStore getInstance() {
        return instance;
    }

    public Session getSession() {
        return session;
    }

    public void setStringState(String id, String value) {
        StateAwarenessManager.getInstance().updateState(id, value);
    }

    /**
     * Replaces every ${value:<id>} with that state's current value (unknown states stay as they
     * are), then the codes of the dynamic variables.
     */
    public static String formatWithStateReplacement(String text) {
        if (text == null) return "";
        Matcher matcher = VALUE_CODE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // An unknown id falls back to the whole match, which leaves the code in the text.
            String value = StateAwarenessManager.getInstance().getValue(matcher.group(1), matcher.group());
            // Values may hold $ or \, which appendReplacement would otherwise read as group
            // references or escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        // Runs after the state pass, so state values inserted above also go through the dynamic
        // variable pass.
        return DynamicVarManager.get().replaceAllCodesWithVars(result.toString());
    }
}
