package io.siren.federate.core.support;

import com.google.common.eventbus.EventBus;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.elasticsearch.SpecialPermission;

/**
 * A class that can register itself to an event bus
 */
public interface EventBusRegistrable {

    /**
     * Register the object to an event bus
     */
    default void registerWithEventBus(EventBus eventBus) {
        // Fails if the caller lacks the permission, before privileges are raised.
        SpecialPermission.check();
        // Registration runs privileged because EventBus finds subscriber methods by reflection.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            eventBus.register(this);
            return null;
        });
    }


}
