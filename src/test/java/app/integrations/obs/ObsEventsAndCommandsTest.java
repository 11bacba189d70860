package app.integrations.obs;

import app.core.states.States;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsSource;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.obs.ObsStandIn;

import static app.integrations.obs.ObsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Over a v4 connection without password: what the studio user does reaches the program, and the
 * program's commands change the studio.
 */
class ObsEventsAndCommandsTest {

    static ObsStandIn standIn;

    @BeforeAll
    static void connect() throws Exception {
        // The password is empty on both sides, so no authentication is set up.
        setUp("");
        standIn = startStandIn("", 4);
        Obs.get().start();
        awaitState(Obs.STATE_ID_SOURCE_MUTE + "Camera", States.VALUE_UNMUTED);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.shutdown();
    }

    @Test
    void studioEventsReachStates() {
        standIn.command("scene Break");
        awaitState(Obs.STATE_ID_SCENE, "Break");
        standIn.command("mute Mic");
        awaitState(Obs.STATE_ID_SOURCE_MUTE + "Mic", States.VALUE_MUTED);
        assertTrue(Obs.get().getSourceByName("Mic").isMuted());
        standIn.command("volume Desktop Audio -20");
        // -20 dB is expected to show as 10 in the volume state, while the source keeps the dB
        // value itself.
        awaitState(Obs.STATE_ID_SOURCE_VOLUME + "Desktop Audio", "10");
        assertEquals(-20, Obs.get().getSourceByName("Desktop Audio").getVolumeDb());
        standIn.command("studiomode off");
        awaitState(States.STATE_OBS_STUDIO_MODE.id, States.VALUE_OFF);
        standIn.command("studiomode on");
        awaitState(States.STATE_OBS_STUDIO_MODE.id, States.VALUE_ON);
    }

    @Test
    void commandsChangeTheStudio() {
        // Putting Live on air first makes the later steps independent of where the other test left
        // the scene.
        Obs.get().getSceneByName("Live").setActive();
        await("Live on air", () -> standIn.getModel().getString("currentScene").equals("Live"));
        awaitState(Obs.STATE_ID_SCENE, "Live");

        Obs.get().setTransition("Cut");
        await("transition Cut", () -> standIn.getModel().getString("currentTransition").equals("Cut"));
        awaitState(Obs.STATE_ID_TRANSITION, "Cut");

        // The preview scene is read before the transition so that it can be compared with what
        // goes on air.
        String preview = standIn.getModel().getString("previewScene");
        Obs.get().startTransitionPreviewToLive();
        await("preview on air", () -> standIn.getModel().getString("currentScene").equals(preview));
        awaitState(Obs.STATE_ID_SCENE, preview);

        ObsSource camera = Obs.get().getSourceByName("Camera");
        // Camera is toggled on the Break scene, which the model checks as item 1 of scene 1.
        camera.toggleVisibility("Break");
        await("camera shown", () -> cameraInBreak().getBoolean("visible"));
        awaitState(Obs.STATE_ID_ITEM_VISIBLE + "Camera", States.VALUE_ON);
        camera.setVisible("Break", false);
        await("camera hidden", () -> !cameraInBreak().getBoolean("visible"));

        // Counted before the request, so the wait looks for exactly one more, whatever was asked
        // earlier.
        long asked = standIn.getRequests().stream().filter("GetSceneItemProperties"::equals).count();
        Obs.get().requestSceneItemProperties("Break", "Camera");
        await("properties asked", () -> standIn.getRequests().stream().filter("GetSceneItemProperties"::equals).count() == asked + 1);
    }

    private static JSONObject cameraInBreak() {
        return standIn.getModel().getJSONArray("scenes").getJSONObject(1).getJSONArray("items").getJSONObject(1);
    }
}
