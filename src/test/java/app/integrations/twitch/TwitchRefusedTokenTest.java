/*
 * Runs both actions against a local Twitch service that is started once for the class with the
 * tokens given to StandInSetup. Each test checks that the refusal shows up only in the captured
 * log and that the service state stays as it was: no chat message for streamer, and an unchanged
 * channel title.
 */
package app.integrations.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.LogCapture;
import app.integrations.twitch.actions.TwitchSendChatMessageAction;
import app.integrations.twitch.actions.TwitchSetStreamStatusAction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.twitch.TwitchStandIn;

/**
 * A token the service does not know: the chat and the API refuse it and nothing changes.
 */
class TwitchRefusedTokenTest {
    private static TwitchStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandInSetup.start("good-token", "stale-token");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    @Test
    void chatRefusesTheLogin() {
        TwitchSendChatMessageAction action = new TwitchSendChatMessageAction();
        action.setText("anyone there?");
        // LogCapture collects what doAction logs, so the refusal is asserted as text; the whole
        // log is passed as the failure message, so a mismatch shows what was actually logged.
        String log = LogCapture.capture(action::doAction);
        assertTrue(log.contains("Cannot connect to Twitch: :tmi.twitch.tv NOTICE * :Login authentication failed"), log);
        assertTrue(standIn.getMessages("streamer").isEmpty());
    }

    @Test
    void apiRefusesTheTitleChange() {
        TwitchSetStreamStatusAction action = new TwitchSetStreamStatusAction();
        action.setStatus("Hijacked");
        String log = LogCapture.capture(action::doAction);
        assertTrue(log.contains("refused (401)"), log);
        assertEquals("Building a thing live", standIn.getChannel("streamer").getString("title"));
    }
}
