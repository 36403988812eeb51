/*
 * Lets a listener receive data packet transfer events from a Guava event bus, ignoring them unless
 * it overrides the handler.
 */
package io.siren.federate.core.events;

import com.google.common.eventbus.Subscribe;

import io.siren.federate.core.event.Listener;

public interface DataPacketTransferSubscriber extends Listener {

    @Subscribe
    default void onDataPacketTransfer(JobDataEvent.DataPacketTransferEvent event) {}

}
