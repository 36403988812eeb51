/*
 * Wraps an ExecutionOutput as a packet and takes its path and row count from it; the packet is
 * written through ColumnBucket and cannot become a batch on its own.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.planner.physical.ProjectField;

import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;

public class OutputDataPacket extends DataPacket {

    private final ExecutionOutput output;

    public OutputDataPacket(ExecutionOutput output) {
        super(Objects.requireNonNull(output.getPath()), output.size());
        this.output = output;
    }

    public ExecutionOutput getOutput() {
        return output;
    }

    @Override
    public Batch toBatch(BufferAllocator allocator, ProjectField[] fields) {
        // Batches come from ArrowDataPacket after serialization, so this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputDataPacket splitNew(BufferAllocator allocator) {
        // Splitting is delegated to the output, and the result is wrapped in a new packet.
        return new OutputDataPacket(output.splitNew(allocator));
    }

    @Override
    public void release2() {
        output.close();
    }
}
