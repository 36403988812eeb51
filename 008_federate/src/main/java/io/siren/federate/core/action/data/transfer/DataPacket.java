/*
 * Gives every packet a path and a row count, taken either from fields or from a stream header, and
 * leaves materializing, splitting and releasing to subclasses.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.vector.SplitCapable;
import io.siren.federate.core.planner.physical.ProjectField;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Base class for a packet of {@code size} rows attached to a path.
 */
public abstract class DataPacket implements Releasable2, SplitCapable<DataPacket> {

    protected final List<String> path;
    protected final int size;

    protected DataPacket(List<String> path, int size) {
        this.path = path;
        this.size = size;
    }

    /**
     * Reads the header that ColumnBucket and SerializedBucket write: an int version, then a
     * non-null path and the row count as a VInt; every version value is read the same way.
     */
    protected DataPacket(StreamInput in) throws IOException {
        int version = in.readInt();
        switch (version){
            default:
                this.path = Objects.requireNonNull(in.readStringCollectionAsList());
                this.size = in.readVInt();
                break;
        }
    }

    public int getSize() {
        return size;
    }

    public List<String> getPath() {
        return path;
    }

    /**
     * Builds a batch in the given allocator and reads the data with the layout that fields
     * describe.
     */
    public abstract Batch toBatch(BufferAllocator allocator, ProjectField[] fields);

    @Override
    public String toString() {
        return String.format("[%s,size=%s]", path, size);
    }
}
