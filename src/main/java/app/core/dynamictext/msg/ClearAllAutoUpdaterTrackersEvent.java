package app.core.dynamictext.msg;

/**
 * Posted when the page changes, so every button tracker is dropped.
 */
public class ClearAllAutoUpdaterTrackersEvent {
}
