/*
 * Builds a packet source from a data entry by turning each of the entry's paths into a partition
 * packet group keyed by that path, so groups can be streamed or found by path. Construction fails
 * with an IOException if a listed path has no partition.
 */
package io.siren.federate.core.io.batch;

import io.siren.federate.core.data.DataStore.DataEntry;
import io.siren.federate.core.data.DataStore.DataPartition;
import io.siren.federate.core.planner.elasticsearch.ProjectField;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class PartitionedPacketSource implements PacketSource {
    private final ProjectField[] fields;
    private final Map<List<String>, PacketGroup> partitions = new HashMap<>();

    public PartitionedPacketSource(DataEntry dataEntry) throws IOException {
        for (List<String> partition : dataEntry.getPaths()) {
            DataPartition dataPartition = dataEntry.findPartition(partition)
                    .orElseThrow(() -> new IOException("Unexpected empty partition"));
            // A repeated path replaces the earlier group, since the map keeps one group per path.
            partitions.put(partition, new PartitionPacketGroup(dataPartition));
        }
        fields = dataEntry.getFields();
    }

    @Override
    public ProjectField[] getFields() {
        return fields;
    }

    @Override
    public Stream<? extends PacketGroup> groups() {
        // Order follows the hash map, not the entry's path order.
        return partitions.values().stream();
    }

    @Override
    public Optional<PacketGroup> group(List<String> path) {
        return Optional.ofNullable(partitions.get(path));
    }

    @Override
    public boolean isEmpty() {
        return partitions.isEmpty();
    }
}
