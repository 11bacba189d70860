package app.integrations.obs;

import app.integrations.obs.v2.Obs;

import org.junit.jupiter.api.Test;

import stubs.obs.ObsStandIn;

import static app.integrations.obs.ObsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * While the studio is away the failure is logged once; the program connects when it comes back.
 */
class ObsReconnectTest {

    static final String FAILED = "Could not connect";

    @Test
    void reconnectsWhenTheStudioComesBack() throws Exception {
        setUp("");
        Obs.get().start();
        // Five seconds allow several failed attempts, yet the log must hold a single failure line.
        Thread.sleep(5000);
        assertEquals(1, count(log(), FAILED), "logged once over several attempts");

        ObsStandIn standIn = startStandIn("", 4);
        awaitState(Obs.STATE_ID_SCENE, "Live");
        assertEquals(2, Obs.get().getScenes().size());

        standIn.shutdown();
        Thread.sleep(5000);
        assertEquals(2, count(log(), FAILED), "the next outage is logged once too");

        standIn = startStandIn("", 4);
        standIn.command("scene Break");
        awaitState(Obs.STATE_ID_SCENE, "Break");
        standIn.shutdown();
    }
}
