package app.integrations.obs;

import app.core.states.States;
import app.integrations.obs.pluginv5.ObsSceneItem;
import app.integrations.obs.pluginv5.ObsSceneV5;
import app.integrations.obs.pluginv5.ObsSourceV5;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsProfile;
import app.integrations.obs.v2.ObsSceneCollection;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import stubs.obs.ObsStandIn;

import static app.integrations.obs.ObsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A v5 studio: the program switches to v5, identifies with the password and loads the studio.
 */
class ObsV5Test {

    private static boolean itemVisible(ObsStandIn standIn, int scene, int item) {
        return standIn.getModel().getJSONArray("scenes").getJSONObject(scene).getJSONArray("items").getJSONObject(item).getBoolean("visible");
    }

    @Test
    void switchesToV5AndLoads() throws Exception {
        setUp("secret");
        ObsStandIn standIn = startStandIn("secret", 5);
        Obs.get().start();
        // The Camera mute state is the sign that loading has reached the sources.
        awaitState(Obs.STATE_ID_SOURCE_MUTE + "Camera", States.VALUE_UNMUTED);
        Obs obs = Obs.get();
        assertTrue(obs.isV5());

        ObsSceneV5 live = (ObsSceneV5) obs.getSceneByName("Live");
        // Scene items come after the scene, so their ids are awaited rather than read at once.
        await("scene items", () -> live.getSceneItemByName("Mic").getSceneItemId() == 2);
        assertEquals(1, ((ObsSceneV5) obs.getSceneByName("Break")).getSceneItemByName("Desktop Audio").getSceneItemId());
        // Sources from a v5 connection are expected to be ObsSourceV5.
        assertTrue(obs.getSources().get(0) instanceof ObsSourceV5);
        assertEquals("50", state(Obs.STATE_ID_SOURCE_VOLUME + "Mic"));
        assertEquals(States.VALUE_MUTED, state(Obs.STATE_ID_SOURCE_MUTE + "Desktop Audio"));
        assertEquals(List.of("Show", "Rehearsal"), obs.getSceneCollections().stream().map(ObsSceneCollection::getName).collect(Collectors.toList()));
        assertEquals(List.of("Main", "Backup"), obs.getProfiles().stream().map(ObsProfile::getName).collect(Collectors.toList()));
        assertEquals("Live", state(Obs.STATE_ID_SCENE));
        assertEquals("Break", state(Obs.STATE_ID_PREVIEW_SCENE));
        assertEquals(States.VALUE_OFF, state(Obs.STATE_ID_STREAMING));
        assertEquals(States.VALUE_ON, state(Obs.STATE_ID_RECORDING));
        assertEquals(States.VALUE_ON, state(States.STATE_OBS_STUDIO_MODE.id));

        // A change made on the studio side comes first, then the program's own setActive puts Live
        // back.
        standIn.command("scene Break");
        awaitState(Obs.STATE_ID_SCENE, "Break");
        live.setActive();
        await("Live on air", () -> standIn.getModel().getString("currentScene").equals("Live"));
        awaitState(Obs.STATE_ID_SCENE, "Live");

        // a scene item toggles from the visible state the item list gave, in its own scene
        ((ObsSceneV5) obs.getSceneByName("Break")).getSceneItemByName("Camera").toggleVisibility();
        await("Camera shown on Break", () -> itemVisible(standIn, 1, 1));
        ObsSceneItem mic = live.getSceneItemByName("Mic");
        mic.toggleVisibility();
        await("Mic hidden on Live", () -> !itemVisible(standIn, 0, 1));
        // The second toggle is expected to show Mic again, so the item flips from its last known
        // state.
        mic.toggleVisibility();
        await("Mic shown on Live", () -> itemVisible(standIn, 0, 1));
        standIn.shutdown();
    }
}
