package app.integrations.twitch;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;


import stubs.twitch.TwitchStandIn;

/**
 * Starts the channel service stand-in on free ports and points the settings at it, signed in as
 * "streamer" (user id 1001) with the given token. Must run before anything reads the settings.
 */
final class StandInSetup {

    static TwitchStandIn start(String serviceToken, String userToken) throws Exception {
        TwitchStandIn standIn = new TwitchStandIn(0, 0, serviceToken, Path.of("stubs/twitch/data.json"));
        standIn.start();
        Path dir = Files.createTempDirectory("twitch-test");
        Properties settings = new Properties();
        settings.setProperty("twitchToken", userToken);
        settings.setProperty("twitchLogin", "streamer");
        settings.setProperty("twitchUserId", "1001");
        settings.setProperty("twitchClientId", "test-client");
        settings.setProperty("twitchApiUrl", "http://localhost:" + standIn.getApiPort() + "/helix");
        settings.setProperty("twitchChatUrl", "ws://localhost:" + standIn.getChatPort());
        try (OutputStream out = Files.newOutputStream(dir.resolve("settings.properties"))) {
            settings.store(out, null);
        }
        // Set only after the settings file is written, so a reader never finds the directory
        // without it.
        System.setProperty("app.data.dir", dir.toString());
        return standIn;
    }

}
