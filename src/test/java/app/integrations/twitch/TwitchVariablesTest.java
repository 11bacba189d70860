/*
 * Checks that the channel title and category read by the game-info action before
 * TwitchApi.loadDynamicVars runs stay in place when the variable list loads afterwards. The
 * formatted text must be the same before and after the load, and the load must log no
 * already-registered clash. The local Twitch service is started with its channel fields set, and
 * is stopped in finally.
 */
package app.integrations.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.LogCapture;
import app.core.states.customstates.CustomState;
import app.integrations.twitch.actions.TwitchGameInfoToValue;
import app.utils.StateStore;

import org.junit.jupiter.api.Test;

import stubs.twitch.TwitchStandIn;

/**
 * Own JVM, so the variable list loads for the first time after the stream-info run.
 */
class TwitchVariablesTest {

    @Test
    void channelValuesReadBeforeTheVariableListLoadsAreKept() throws Exception {
        TwitchStandIn standIn = StandInSetup.start("good-token", "good-token");
        try {
            standIn.getChannel("streamer").put("title", "Speedrun night").put("game_id", "27471");
            TwitchGameInfoToValue action = new TwitchGameInfoToValue();
            action.updateData("kS", new CustomState("target", "Target", "").getJson().toString());
            action.doAction();

            String text = "On air: $twitch-title in $twitch-category";
            // The category name comes from the service for the game id set above.
            assertEquals("On air: Speedrun night in Minecraft", StateStore.formatWithStateReplacement(text));
            String log = LogCapture.capture(TwitchApi::loadDynamicVars);
            assertFalse(log.contains("already registered"), log);
            assertEquals("On air: Speedrun night in Minecraft", StateStore.formatWithStateReplacement(text));
        } finally {
            standIn.stop();
        }
    }
}
