package app.core.api;

import java.io.File;

/**
 * Where the program keeps its data, and the device it drives.
 */
public class Api {

    /**
     * One shared device object for the whole program; the field is not final.
     */
    public static Device deviceConnected = new Device();

    /**
     * The data folder: the system property app.data.dir, else .global-states in the home folder.
     */
    public static String getBaseDataDir() {
        // With no property set and home /home/a, this gives /home/a/.global-states.
        return System.getProperty("app.data.dir", System.getProperty("user.home") + File.separator + ".global-states");
    }
}
