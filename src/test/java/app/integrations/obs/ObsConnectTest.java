package app.integrations.obs;

import app.core.states.States;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsScene;
import app.utils.StateStore;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.obs.ObsStandIn;

import static app.integrations.obs.ObsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * With the same password on both sides the program authenticates over v4 and loads the studio.
 */
class ObsConnectTest {

    static ObsStandIn standIn;

    @BeforeAll
    static void connect() throws Exception {
        setUp("secret");
        standIn = startStandIn("secret", 4);
        Obs.get().start();
        awaitState(Obs.STATE_ID_FPS, "60.0");
        // A scene can exist before its filters do, so this waits for both.
        await("scene filters", () -> Obs.get().getSceneByName("Live") != null && !Obs.get().getSceneByName("Live").getFilters().isEmpty());
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.shutdown();
    }

    @Test
    void loadsEverything() {
        Obs obs = Obs.get();
        assertEquals(List.of("Live", "Break"), obs.getScenes().stream().map(ObsScene::getName).collect(Collectors.toList()));
        assertEquals(1, obs.getSceneByName("Live").getSceneItemByName("Camera").getSceneItemId());
        assertEquals("Color", obs.getSceneByName("Live").getFilters().get(0).getName());
        assertEquals(3, obs.getSources().size());
        assertEquals(List.of("Fade", "Cut", "Swipe"), obs.getTransitions());
        assertEquals("Backup", obs.getProfiles().get(1).getName());
        assertEquals("Rehearsal", obs.getSceneCollections().get(1).getName());
        assertTrue(obs.getSpecialSources().contains("Desktop Audio"));

        assertEquals("Live", state(Obs.STATE_ID_SCENE));
        assertEquals("Break", state(Obs.STATE_ID_PREVIEW_SCENE));
        assertEquals(States.VALUE_OFF, state(Obs.STATE_ID_STREAMING));
        assertEquals(States.VALUE_ON, state(Obs.STATE_ID_RECORDING));
        assertEquals(States.VALUE_ON, state(States.STATE_OBS_STUDIO_MODE.id));
        assertEquals("Fade", state(Obs.STATE_ID_TRANSITION));
        // Volume and mute are awaited rather than read once, which gives them up to 15 seconds.
        awaitState(Obs.STATE_ID_SOURCE_VOLUME + "Mic", "50");
        awaitState(Obs.STATE_ID_SOURCE_MUTE + "Desktop Audio", States.VALUE_MUTED);
        assertEquals("4.5", state(Obs.STATE_ID_CPU));
        assertEquals("812.25", state(Obs.STATE_ID_MEMORY));
        assertEquals("20480.5", state(Obs.STATE_ID_FREE_DISC));
        assertTrue(Obs.getNotifications().isEmpty(), "notifications: " + Obs.getNotifications());
    }

    @Test
    void studioValuesShowInText() {
        String text = StateStore.formatWithStateReplacement("On air: $obs-current-scene, next: $obs-preview-scene, studio mode $obs-studio-mode, $obs-fps fps");
        assertEquals("On air: Live, next: Break, studio mode On, 60.0 fps", text);
    }
}
