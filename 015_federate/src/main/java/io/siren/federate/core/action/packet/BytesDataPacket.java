/*
 * Holds one serialized column block in an ArrowBuf. The block is read from a stream into a zeroed
 * buffer, and borrow can move it to another allocator. toBatch consumes it once, decoding the
 * buffer into a batch; afterwards the packet keeps only the allocator's empty buffer.
 */
package io.siren.federate.core.action.packet;

import io.siren.federate.core.util.ArrowBuffers;
import io.siren.federate.core.io.batch.container.BatchContainer;
import io.siren.federate.core.io.collection.input.CollectionInput;
import io.siren.federate.core.io.collection.input.ContainerInput;
import io.siren.federate.core.io.memory.AlreadyReleasedException;
import io.siren.federate.core.planner.physical.PhysicalField;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.common.io.stream.StreamInput;

public class BytesDataPacket extends DataPacket {
    private ArrowBuf arrowBuf;
    /**
     * Set only by toBatch; once set, both borrow and toBatch refuse to run.
     */
    private boolean released;

    private BytesDataPacket(final DataPacket that, final ArrowBuf arrowBuf) {
        this(that.path, that.size, arrowBuf);
    }

    public BytesDataPacket(final List<String> path, final int size, final ArrowBuf arrowBuf) {
        super(path, size);
        Objects.requireNonNull(arrowBuf);
        this.arrowBuf = arrowBuf;
    }

    public BytesDataPacket(final BufferAllocator allocator, final StreamInput in) throws IOException {
        super(in);

        long sizeInBytes = in.readVLong();
        try {
            // The byte count read first sizes the buffer, and the same count of bytes is then read
            // into it.
            arrowBuf = AccessController.doPrivileged((PrivilegedAction<ArrowBuf>) () -> ArrowBuffers.allocateZeroed(allocator, sizeInBytes));
            ArrowBuffers.readIntoBuffer(in, arrowBuf, sizeInBytes);
        } catch (final Throwable t) {
            // arrowBuf is still null when allocation itself failed, so only a buffer that was
            // allocated gets closed.
            if (arrowBuf != null) {
                arrowBuf.close();
            }
            throw t;
        }
    }

    public ArrowBuf getArrowBuf() {
        return arrowBuf;
    }

    private void checkNotReleased() {
        if (released) {
            throw new AlreadyReleasedException(getClass());
        }
    }

    @Override
    public CollectionInput toBatch(final BufferAllocator allocator, final PhysicalField[] fields) {
        assert arrowBuf != null : "BytesDataPacket is always serialized, therefore arrowBuf cannot be null";
        checkNotReleased();
        // Marked before loading, so a failed load cannot be retried either.
        released = true;
        BatchContainer container = null;
        try {
            container = RecordBatchLoader.load(allocator, arrowBuf, fields, size);
            return new ContainerInput(container);
        } catch (final Throwable t) {
            if (container != null) {
                IOUtils.closeWhileHandlingException(container);
            }
            throw t;
        } finally {
            // This packet's reference is released whether or not the load succeeded. The empty
            // buffer is then swapped in, so a later close() acts on that buffer instead of the
            // released one.
            arrowBuf.getReferenceManager().release();
            arrowBuf = allocator.getEmpty();
        }
    }

    @Override
    public BytesDataPacket borrow(final BufferAllocator allocator) {
        checkNotReleased();
        final ArrowBuf borrowedBuf = arrowBuf.getReferenceManager().transferOwnership(arrowBuf, allocator).getTransferredBuffer();
        // The writer index is carried over because BytesBucket.writeTo uses it as the number of
        // bytes to send.
        borrowedBuf.writerIndex(arrowBuf.writerIndex());
        return new BytesDataPacket(this, borrowedBuf);
    }

    @Override
    public void close() {
        arrowBuf.close();
    }
}
