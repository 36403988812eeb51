/*
 * An iterable group of packets, treated as empty when size() returns zero, whatever count()
 * returns.
 */
package io.siren.federate.core.io.batch;

import io.siren.federate.core.io.data.Group;

public interface PacketGroup extends Group, Iterable<Packet> {

    int size();

    int sizeInBytes();

    int count();

    default boolean isEmpty() {
        return size() == 0;
    }

}
