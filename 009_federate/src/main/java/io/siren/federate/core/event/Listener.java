package io.siren.federate.core.event;

import com.google.common.eventbus.EventBus;

/**
 * An object whose {@code @Subscribe} methods handle the events posted on an event bus.
 */
public interface Listener {

    /**
     * Subscribes this listener's handlers to the given bus.
     */
    default void register(EventBus eventBus) {
        eventBus.register(this);
    }
}
