package app.utils;

import com.google.common.eventbus.EventBus;

/**
 * The program's event bus: objects register their @Subscribe methods and get the events posted,
 * on the poster's thread.
 */
public class PubSub {

    private static final PubSub instance = new PubSub();
    private final EventBus bus = new EventBus();

    public static PubSub get() {
        return instance;
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    /**
     * Delivers on the calling thread; Guava logs a subscriber's exception instead of passing it to
     * the poster.
     */
    public void post(Object event) {
        bus.post(event);
    }
}
