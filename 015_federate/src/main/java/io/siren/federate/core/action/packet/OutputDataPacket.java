/*
 * Sender-side packet wrapping a BufferDescriptor. Its path is the descriptor's field names and its
 * size is the descriptor's value count, and both borrow and close go straight to the descriptor.
 */
package io.siren.federate.core.action.packet;

import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import io.siren.federate.core.io.spi.BufferDescriptor;
import io.siren.federate.core.io.collection.input.CollectionInput;
import io.siren.federate.core.planner.physical.PhysicalField;

public class OutputDataPacket extends DataPacket {
    private final BufferDescriptor output;

    public OutputDataPacket(final BufferDescriptor output) {
        super(Objects.requireNonNull(output.getFieldNames()), output.getValueCount());
        this.output = output;
    }

    public BufferDescriptor getOutput() {
        return output;
    }

    @Override
    public CollectionInput toBatch(final BufferAllocator allocator, final PhysicalField[] fields) {
        // Only byte-backed packets become batches; these packets must first be written or
        // materialized through VectorDataBucket.
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputDataPacket borrow(final BufferAllocator allocator) {
        return new OutputDataPacket(output.borrow(allocator));
    }

    @Override
    public void close() {
        output.close();
    }
}
