/*
 * Checks that text codes are replaced with current values, and that a button tracked by
 * AutoTextUpdaterThread gets its text pushed again after a state change. The second test starts
 * the updater, posts the tracking event and then polls the connected device's button text.
 */
package app.core.dynamictext;

import static org.junit.jupiter.api.Assertions.*;

import app.core.api.Api;
import app.core.dynamictext.msg.PageHasUpdaterEvent;
import app.core.pages.PageManager;
import app.core.states.StateAwarenessManager;
import app.utils.PubSub;
import app.utils.StateStore;

import java.awt.Point;

import org.junit.jupiter.api.Test;

class DynamicTextTest {

    @Test
    void codesAreReplacedByCurrentValues() {
        StateAwarenessManager.getInstance().updateState("score", "12");
        StateAwarenessManager.getInstance().updateState("team", "Red");
        StateStore.getInstance().getSession().setCurrentPagePath("/home/scores");
        // An unknown ${value:} code is left as written, while $device-page gives the current page
        // path.
        assertEquals("Red has 12 points on /home/scores, ${value:unknown}",
                StateStore.formatWithStateReplacement("${value:team} has ${value:score} points on $device-page, ${value:unknown}"));
    }

    @Test
    void trackedButtonGetsItsTextPushedAgainOnEachChange() throws Exception {
        StateAwarenessManager.getInstance().updateState("score", "1");
        StateStore.getInstance().getSession().setCurrentPagePath("/home/scores");
        String page = PageManager.get().getPage("/home/scores").getTitle();
        AutoTextUpdaterThread updater = new AutoTextUpdaterThread();
        // As a daemon, the updater thread does not keep the JVM alive once the tests end.
        updater.setDaemon(true);
        updater.start();
        // Registers the text for position (2, 3) on the current page, and the checks below read it
        // back with the same Point.
        PubSub.get().post(new PageHasUpdaterEvent(2, 3, "Score: ${value:score}"));
        assertEquals("Score: 1", waitForText(page, new Point(2, 3), "Score: 1"));

        // No new event is posted here, so the updater is expected to push the new value on its
        // own.
        StateAwarenessManager.getInstance().updateState("score", "2");
        assertEquals("Score: 2", waitForText(page, new Point(2, 3), "Score: 2"));
    }

    /**
     * Polls up to 60 times at 100 ms, about 6 seconds, and returns the last text read even when it
     * never matched, so a failed assertion shows what was there.
     */
    private static String waitForText(String page, Point location, String expected) throws InterruptedException {
        String text = null;
        for (int i = 0; i < 60 && !expected.equals(text); i++) {
            Thread.sleep(100);
            text = Api.deviceConnected.getButtonText(page, location);
        }
        return text;
    }
}
