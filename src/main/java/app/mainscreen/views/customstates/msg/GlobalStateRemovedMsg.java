package app.mainscreen.views.customstates.msg;

/**
 * Posted on PubSub after a global state was removed, so the screen rebuilds its list.
 */
public class GlobalStateRemovedMsg {
}
