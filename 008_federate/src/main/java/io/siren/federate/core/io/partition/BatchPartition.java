package io.siren.federate.core.io.partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.staging.DataStore;

/**
 * The batches of a staged data partition, source after source, each source in arrival order. The
 * batches are those present when the partition is read; they stay owned by the data store.
 */
public class BatchPartition implements Partition {

    private final ProjectField[] fields;
    private final List<Batch> batches;

    public BatchPartition(DataStore.DataPartition partition) {
        this.fields = partition.getFields();
        List<Batch> list = new ArrayList<>();
        for (String sourceId : partition.getSourceIds()) {
            list.addAll(partition.getPackets(sourceId));
        }
        this.batches = Collections.unmodifiableList(list);
    }

    @Override
    public ProjectField[] getFields() {
        return fields;
    }

    @Override
    public int size() {
        int size = 0;
        for (Batch batch : batches) {
            size += batch.size();
        }
        return size;
    }

    @Override
    public long getSizeInBytes() {
        long size = 0;
        for (Batch batch : batches) {
            size += batch.getSizeInBytes();
        }
        return size;
    }

    @Override
    public Batch getBatch(int index) {
        return batches.get(index);
    }

    @Override
    public Iterator<Batch> iterator() {
        return batches.iterator();
    }
}
