package app.utils;

import app.core.api.Api;

import java.awt.Point;

public class StateUtils {

    /**
     * Sends the new text of the button at the location on the page to the device.
     */
    public static void doChangeButtonTextWith(String pageTitle, Point location, String text) {
        // Call only while a device is connected; Api.deviceConnected is used as it stands.
        Api.deviceConnected.setButtonText(pageTitle, location, text);
    }
}
