/*
 * Settings load from settings.properties in the data folder on the first get(), and the whole file
 * is rewritten on each change. Read or write failures are only logged, and the in-memory values
 * keep working.
 */
package app.core.utilities;

import app.core.api.Api;
import app.core.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings, kept in settings.properties in the data folder and read on first use.
 */
public class Pref {

    private static Pref instance;
    private final Properties props = new Properties();
    private final File file = new File(Api.getBaseDataDir(), "settings.properties");

    private Pref() {
        // The folder is created up front so the first write can create the file; this does nothing
        // when the folder already exists.
        file.getParentFile().mkdirs();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                Logger.get().logError("Settings", "Cannot read " + file + ": " + e.getMessage());
            }
        }
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance and read the file
     * once.
     */
    public static synchronized Pref get() {
        if (instance == null) {
            instance = new Pref();
        }
        return instance;
    }

    private String get(String key, String def) {
        // Values are trimmed, so " 4455 " parses as 4455.
        return props.getProperty(key, def).trim();
    }

    private int getInt(String key, int def) {
        try {
            // A non-numeric value returns the default; "abc" for obsPort gives 4444.
            return Integer.parseInt(get(key, "" + def));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Synchronized, so writes do not interleave. Each store writes every property, not just the
     * changed key, replacing the file.
     */
    private synchronized void set(String key, String value) {
        props.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "settings");
        } catch (Exception e) {
            Logger.get().logError("Settings", "Cannot write " + file + ": " + e.getMessage());
        }
    }

    public String getLastPathFileIo() {
        return get("lastPathFileIo", "");
    }

    public void setLastPathFileIo(String path) {
        set("lastPathFileIo", path);
    }

    public void setLastPathFolder(String path) {
        set("lastPathFolder", path);
    }

    /**
     * 1 = tiles, 2 = list.
     */
    public int getGlobalStatesListStyle() {
        return getInt("globalStatesListStyle", 1);
    }

    public void setGlobalStatesListStyle(int style) {
        set("globalStatesListStyle", "" + style);
    }

    public String getObsIp() {
        return get("obsIp", "localhost");
    }

    public int getObsPort() {
        return getInt("obsPort", 4444);
    }

    public String getObsPassword() {
        return get("obsPassword", "");
    }

    public String getTwitchToken() {
        return get("twitchToken", "");
    }

    public String getTwitchLogin() {
        return get("twitchLogin", "");
    }

    public String getTwitchUserId() {
        return get("twitchUserId", "");
    }

    public String getTwitchClientId() {
        return get("twitchClientId", "");
    }

    public String getTwitchApiUrl() {
        return get("twitchApiUrl", "https://api.twitch.tv/helix");
    }

    public String getTwitchChatUrl() {
        return get("twitchChatUrl", "wss://irc-ws.chat.twitch.tv:443");
    }
}
