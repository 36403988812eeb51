/*
 * Flattens one data partition into a single packet group: the packets of each source id are
 * appended in source-id order, and the row and byte totals are summed over those packets on every
 * call rather than cached.
 */
package io.siren.federate.core.io.batch;

import io.siren.federate.core.data.DataStore.DataPartition;
import io.siren.federate.core.planner.elasticsearch.ProjectField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PartitionPacketGroup implements PacketGroup {
    private final ProjectField[] fields;
    private final List<Packet> packets = new ArrayList<>();

    public PartitionPacketGroup(DataPartition dataPartition) {
        for (int i = 0; i < dataPartition.getSourceIds().length; i++) {
            String sourceId = dataPartition.getSourceIds()[i];
            // This group holds the packets by reference and never closes them itself.
            for (Packet packet : dataPartition.getPackets(sourceId)) {
                packets.add(packet);
            }
        }
        fields = dataPartition.getFields();
        path = dataPartition.getPath();
    }

    @Override
    public ProjectField[] getFields() {
        return fields;
    }

    private final List<String> path;
    @Override
    public List<String> getPath() {
        return path;
    }

    @Override
    public int size() {
        // Sums row counts across packets; packets of 3 and 5 rows give 8.
        return packets.stream().mapToInt(Packet::size).sum();
    }

    @Override
    public int sizeInBytes() {
        return packets.stream().mapToInt(Packet::sizeInBytes).sum();
    }

    @Override
    public int count() {
        // Number of packets, not rows.
        return packets.size();
    }

    @Override
    public Iterator<Packet> iterator() {
        return packets.iterator();
    }
}
