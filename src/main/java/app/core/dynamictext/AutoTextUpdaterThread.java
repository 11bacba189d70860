/*
 * Runs a background polling loop that keeps button labels up to date with live state values. Each
 * pass reformats every tracker's template through the state store and writes any new text to that
 * tracker's button on the page that is current at the time. Trackers are added and cleared by
 * PubSub event handlers on other threads, so the list and the pageHasUpdaters flag are shared
 * between those handlers and this loop. The loop pauses for 500 ms between passes while trackers
 * exist, and for 2000 ms when there are none.
 */
package app.core.dynamictext;

import app.core.dynamictext.msg.ClearAllAutoUpdaterTrackersEvent;
import app.core.dynamictext.msg.PageHasUpdaterEvent;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.StateUtils;

import com.google.common.eventbus.Subscribe;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutoTextUpdaterThread extends Thread {

    private volatile boolean isRunning = true;
    /**
     * Set on the first added tracker and reset by a clear; it only picks the pause length, so it
     * is volatile for the loop thread to see handler writes.
     */
    private volatile boolean pageHasUpdaters = false;
    private List<DynamicTextTracker> tracking = new CopyOnWriteArrayList<>();

    public AutoTextUpdaterThread() {
        // Registering here lets the @Subscribe handlers below receive events, so only events
        // posted after construction add trackers.
        PubSub.get().register(this);
    }

    public void run() {
        while (isRunning) {
            try {
                // The tracker list is mutated by event handlers on other threads; a pass walks
                // the list as it was when the pass began.
                for (DynamicTextTracker tracker : tracking) {
                    String newFormattedText = StateStore.formatWithStateReplacement(tracker.getText());
                    // Any change, one in letter case too, is pushed, and so is a tracker that asks
                    // for an update.
                    if (!newFormattedText.equals(tracker.getLastGeneratedText())  ||  tracker.needsUpdate()) {
                        // The text is stored before the push, so a pass counts this tracker as
                        // done even if the push below then throws.
                        tracker.setLastGeneratedText(newFormattedText);
                        // The page is looked up at push time, so text always goes to whichever
                        // page is current then, not the page the tracker was created on.
                        String pageId = StateStore.getInstance().getSession().getCurrentPagePath();
                        StateUtils.doChangeButtonTextWith(
                                PageManager.get().getPage(pageId).getTitle(),
                                tracker.getBtnLocation(),
                                newFormattedText);
                        tracker.lastUpdated(System.currentTimeMillis());
                    }
                }
            } catch (ConcurrentModificationException ignore) {
            } catch (Exception ex) {
                // Logged and the rest of this pass is skipped; the loop carries on after the
                // normal pause.
                Logger.get().logError("System", "Dynamic Text Updater exception: " + ex.getMessage());
            }
            try {
                if (pageHasUpdaters) {
                    sleep(500);
                } else {
                    sleep(2000);
                }
            } catch (InterruptedException ignored) { }
        }
    }

    @Subscribe
    public void OnPageHasUpdaterEvent(PageHasUpdaterEvent event) {
        DynamicTextTracker tracker = new DynamicTextTracker();
        // The event's X and Y become the button location that later pushes target.
        tracker.setButtonIndex(event.getX(), event.getY());
        tracker.setText(event.getText());
        tracking.add(tracker);
        pageHasUpdaters = true;
    }

    @Subscribe
    public void OnClearAllAutoUpdaterTrackersEvent(ClearAllAutoUpdaterTrackersEvent event) {
        tracking.clear();
        pageHasUpdaters = false;
    }
}
