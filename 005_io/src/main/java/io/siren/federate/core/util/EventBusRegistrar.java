package io.siren.federate.core.util;

import com.google.common.eventbus.EventBus;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.elasticsearch.SpecialPermission;

public interface EventBusRegistrar {

  /**
   * Registers this instance as a listener in the event bus.
   * @param eventBus the event bus to register a listener into
   */
  default void registerListener(EventBus eventBus) {
    SpecialPermission.check();
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      eventBus.register(this);
      return null;
    });
  }

}
