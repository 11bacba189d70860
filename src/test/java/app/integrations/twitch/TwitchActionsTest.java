package app.integrations.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.LogCapture;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.frames.Messages;
import app.integrations.twitch.actions.TwitchGameInfoToValue;
import app.integrations.twitch.actions.TwitchSendChatMessageAction;
import app.integrations.twitch.actions.TwitchSendChatMessageToChannelAction;
import app.integrations.twitch.actions.TwitchSetStreamGameNameAction;
import app.integrations.twitch.actions.TwitchSetStreamStatusAction;
import app.utils.StateStore;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.twitch.TwitchStandIn;

class TwitchActionsTest {
    private static TwitchStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The same token is given for the service and for the user sign-in.
        standIn = StandInSetup.start("good-token", "good-token");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    private static String valueOf(String id) {
        return StateAwarenessManager.getInstance().getStateById(id).get();
    }

    @Test
    void streamInfoGoesIntoTheChosenValue() {
        standIn.getChannel("streamer").put("title", "Speedrun night").put("game_id", "27471");
        TwitchGameInfoToValue action = new TwitchGameInfoToValue();
        // kS holds the target state as CustomState JSON, and with nothing else set the stream
        // title goes into it.
        action.updateData("kS", new CustomState("target", "Target", "").getJson().toString());
        action.doAction();
        assertEquals("Speedrun night", valueOf("target"));

        action.updateData("kG", 1);
        action.doAction();
        assertEquals("Minecraft", valueOf("target"));

        // While offline, the action logs a hint and leaves the previous value in place, and the
        // finally block turns the stream back on for the other tests.
        standIn.setLive("streamer", false);
        try {
            String log = LogCapture.capture(action::doAction);
            assertTrue(log.contains("Are you currently live?"), log);
            assertEquals("Minecraft", valueOf("target"));
        } finally {
            standIn.setLive("streamer", true);
        }
    }

    @Test
    void chatMessageArrivesInOwnChannelWithValuesFilledIn() {
        StateStore.getInstance().setStringState("mood", "cheerful");
        TwitchSendChatMessageAction action = new TwitchSendChatMessageAction();
        // The value code is filled in from the state set above before sending.
        action.setText("Feeling ${value:mood} today");
        assertTrue(action.isValid());
        action.doAction();
        assertTrue(standIn.getMessages("streamer").contains("Feeling cheerful today"), standIn.getMessages("streamer").toString());

        // Whitespace-only text counts as invalid, and the message comes from the Messages bundle.
        action.setText("   ");
        assertFalse(action.isValid());
        assertEquals(Messages.getString("BadAction.twitch_empty_chat_message"), action.getInvalidMessage());
    }

    @Test
    void chatToChannelArrivesInTheNamedChannel() {
        TwitchSendChatMessageToChannelAction action = new TwitchSendChatMessageToChannelAction();
        // The leading # is dropped and the name lowercased, so #FriendChannel arrives as
        // friendchannel.
        action.updateData("k1", "#FriendChannel");
        action.updateData("k2", "hello friend");
        action.doAction();
        assertEquals(List.of("hello friend"), standIn.getMessages("friendchannel"));

        // Nothing is left once the # and spaces go, so an empty channel is logged and the message
        // is not sent.
        action.updateData("k1", " # ");
        action.updateData("k2", "lost");
        String log = LogCapture.capture(action::doAction);
        assertTrue(log.contains("empty channel"), log);
        assertFalse(log.contains("lost"), log);
    }

    @Test
    void setGameMakesTheNamedGameTheCategory() {
        TwitchSetStreamGameNameAction action = new TwitchSetStreamGameNameAction();
        // Spaces are trimmed and case is ignored, so just chatting finds Just Chatting with id
        // 509658.
        action.setGameName("  just chatting ");
        action.doAction();
        assertEquals("509658", standIn.getChannel("streamer").getString("game_id"));
        JSONObject stream = new JSONObject(TwitchApi.getStreamInfo()).getJSONArray("data").getJSONObject(0);
        assertEquals("Just Chatting", stream.getString("game_name"));

        // An unknown name is logged, and the category stays as set above.
        action.setGameName("No Such Game");
        String log = LogCapture.capture(action::doAction);
        assertTrue(log.contains("no game named 'No Such Game'"), log);
        assertEquals("509658", standIn.getChannel("streamer").getString("game_id"));
    }

    @Test
    void setTitleBecomesTheChannelTitle() {
        StateStore.getInstance().setStringState("episode", "42");
        TwitchSetStreamStatusAction action = new TwitchSetStreamStatusAction();
        // The code is filled in and the outer spaces trimmed, which gives Episode 42: the build.
        action.setStatus(" Episode ${value:episode}: the build ");
        action.doAction();
        assertEquals("Episode 42: the build", standIn.getChannel("streamer").getString("title"));
        String title = new JSONObject(TwitchApi.getStreamInfo()).getJSONArray("data").getJSONObject(0).getString("title");
        assertEquals("Episode 42: the build", title);
    }
}
