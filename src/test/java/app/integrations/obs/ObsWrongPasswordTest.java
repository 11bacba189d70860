package app.integrations.obs;

import app.integrations.obs.msg.ObsOnboardingStateAuthenticationFailedMsg;
import app.integrations.obs.v2.Obs;
import app.utils.PubSub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.common.eventbus.Subscribe;

import org.junit.jupiter.api.Test;

import stubs.obs.ObsStandIn;

import static app.integrations.obs.ObsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A password that differs from the studio's ends in the authentication-failed path.
 */
class ObsWrongPasswordTest {

    /**
     * Counted down by onFailed, and the test waits on it for up to 15 seconds.
     */
    final CountDownLatch failed = new CountDownLatch(1);

    @Subscribe
    public void onFailed(ObsOnboardingStateAuthenticationFailedMsg msg) {
        failed.countDown();
    }

    @Test
    void wrongPasswordLoadsNothing() throws Exception {
        setUp("not-the-password");
        ObsStandIn standIn = startStandIn("secret", 4);
        // Registered before Obs starts, so the failure message cannot be posted before anyone
        // listens.
        PubSub.get().register(this);
        Obs.get().start();
        assertTrue(failed.await(15, TimeUnit.SECONDS), "authentication-failed message posted");
        Thread.sleep(1500);
        assertTrue(log().contains("Authentication has failed"));
        assertTrue(Obs.getNotifications().contains(Obs.NOTIFY_AUTHENTICATION));
        assertTrue(Obs.get().getScenes().isEmpty());
        assertTrue(Obs.get().getSources().isEmpty());
        // Exactly these two requests, so nothing further is asked for after authentication fails.
        assertEquals(java.util.List.of("GetAuthRequired", "Authenticate"), standIn.getRequests());
        standIn.shutdown();
    }
}
