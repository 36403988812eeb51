/*
 * Adapts a vector container snapshot to the batch interface. Row count, byte size and vectors are
 * read straight from the snapshot, a lookup by name goes through the index of the snapshot's
 * schema, and closing the batch closes the snapshot.
 */
package io.siren.federate.core.io.partition;

import java.util.Objects;

import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.ValueVector;

/**
 * A batch over the vectors of a container snapshot; it owns the snapshot.
 */
public class ContainerBatch implements Batch {

    private final VectorContainer.Snapshot container;

    public ContainerBatch(VectorContainer.Snapshot container) {
        this.container = Objects.requireNonNull(container);
    }

    @Override
    public int size() {
        return container.getRowCount();
    }

    @Override
    public long getSizeInBytes() {
        return container.getSizeInBytes();
    }

    @Override
    public ValueVector getVector(int index) {
        return container.getVector(index);
    }

    @Override
    public ValueVector getVectorByName(String name) {
        // indexOf answers -1 for a name the schema lacks, and that is turned into the
        // IllegalArgumentException that Batch declares instead of being used as a vector index.
        int index = container.getSchema().indexOf(name);
        if (index == -1) {
            throw new IllegalArgumentException(String.format("Unable to find field %s in the schema", name));
        }
        return container.getVector(index);
    }

    @Override
    public void close() {
        // The batch owns the snapshot, so closing it releases the vectors; finish reading them
        // first.
        container.close();
    }

    @Override
    public String toString() {
        return String.format("ContainerBatch[rows=%s, schema=%s]", size(), container.getSchema());
    }
}
