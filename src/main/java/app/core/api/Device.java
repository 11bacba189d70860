package app.core.api;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the connected phone or tablet, which is not part of this program: it keeps what the
 * program sends it (button texts by page and location, connector values). Its upgrade states are
 * the app-store purchases and answer unpaid.
 */
public class Device {

    /**
     * Concurrent maps, so texts and values can be set and read from different threads without
     * locking.
     */
    private final Map<String, String> buttonTexts = new ConcurrentHashMap<>();
    private final Map<String, Double> connectorValues = new ConcurrentHashMap<>();
    /**
     * A plain map; getUpgradeState is synchronized and is its only user.
     */
    private final HashMap<Integer, UpgradeState> upgrades = new HashMap<>();

    public static class UpgradeState {
        private boolean used = false;

        public boolean hasBeenUsed() {
            return used;
        }

        /**
         * Only a test marks a purchase as made.
         */
        public void setUsed(boolean used) {
            this.used = used;
        }
    }

    public synchronized UpgradeState getUpgradeState(int id) {
        // Each id gets one state on its first request, so later calls return the same object and
        // setUsed is kept.
        return upgrades.computeIfAbsent(id, k -> new UpgradeState());
    }

    public void setButtonText(String pageTitle, Point location, String text) {
        // Key example: page "Main" at (2,3) gives "Main@2,3". Reading must build the key the same
        // way.
        buttonTexts.put(pageTitle + "@" + location.x + "," + location.y, text);
    }

    public String getButtonText(String pageTitle, Point location) {
        return buttonTexts.get(pageTitle + "@" + location.x + "," + location.y);
    }

    public void setConnectorValue(String connectorId, double value) {
        connectorValues.put(connectorId, value);
    }

    /**
     * Null when nothing was set for the connector.
     */
    public Double getConnectorValue(String connectorId) {
        return connectorValues.get(connectorId);
    }
}
