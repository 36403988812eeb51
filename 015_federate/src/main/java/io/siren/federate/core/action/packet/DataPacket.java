/*
 * Base for a packet of values with a field-name path and a value count. Subclasses hold the actual
 * buffers, can borrow them to another allocator, and may decode them into a batch with toBatch.
 */
package io.siren.federate.core.action.packet;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamInput;
import io.siren.federate.core.io.collection.input.CollectionInput;
import io.siren.federate.core.io.vector.VectorWritable;
import io.siren.federate.core.planner.physical.PhysicalField;

public abstract class DataPacket implements Releasable2, VectorWritable<DataPacket> {
    protected final List<String> path;
    /**
     * Number of values; OutputDataPacket fills it from its descriptor's value count.
     */
    protected final int size;

    protected DataPacket(final List<String> path, final int size) {
        this.path = path;
        this.size = size;
    }

    protected DataPacket(final StreamInput in) throws IOException {
        // Every version value is read with the same layout, and a null path is rejected.
        final int version = in.readInt();
        switch (version) {
            default:
                path = Objects.requireNonNull(in.readStringCollectionAsList());
                size = in.readVInt();
                break;
        }
    }

    public int getSize() {
        return size;
    }

    public List<String> getPath() {
        return path;
    }

    public abstract CollectionInput toBatch(BufferAllocator allocator, PhysicalField[] fields);

    @Override
    public String toString() {
        return String.format("[%s,size=%s]", path, size);
    }
}
