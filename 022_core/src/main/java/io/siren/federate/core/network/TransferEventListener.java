/*
 * Event bus hook for PacketTransferEvent; the default ignores it, so implementers override it only
 * when needed.
 */
package io.siren.federate.core.network;

import com.google.common.eventbus.Subscribe;

import io.siren.federate.core.support.EventBusRegistrable;

public interface TransferEventListener extends EventBusRegistrable {

    @Subscribe
    default void onPacketTransfer(DataEvent.PacketTransferEvent transferEvent) {}
}
