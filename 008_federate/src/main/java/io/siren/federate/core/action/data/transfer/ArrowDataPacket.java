package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.io.exception.VectorTransferredException;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.partition.ContainerBatch;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.util.ArrowBuffers;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * A data packet whose columns are serialized into an {@link ArrowBuf}.
 */
public class ArrowDataPacket extends DataPacket {

    private ArrowBuf arrowBuf;
    private boolean transferred;

    /**
     * Keeps the path and row count of the source packet but uses a buffer that the caller now
     * owns.
     */
    private ArrowDataPacket(DataPacket that, ArrowBuf arrowBuf) {
        this(that.path, that.size, arrowBuf);
    }

    public ArrowDataPacket(List<String> path, int size, ArrowBuf arrowBuf) {
        super(path, size);
        Objects.requireNonNull(arrowBuf);
        this.arrowBuf = arrowBuf;
    }

    /**
     * Reads the bytes that follow the packet header: a byte length, then that many bytes. The
     * DataPacket constructor has already read the version, path and row count.
     */
    public ArrowDataPacket(BufferAllocator allocator, StreamInput in) throws IOException {
        super(in);
        long sizeInBytes = in.readVLong();
        try {
            // The allocation runs through doPrivileged, so it uses this code's permissions rather
            // than the caller's.
            arrowBuf = AccessController.doPrivileged((PrivilegedAction<ArrowBuf>) () -> ArrowBuffers.allocateZeroed(allocator, sizeInBytes));
            ArrowBuffers.readIntoBuffer(in, arrowBuf, sizeInBytes);
        } catch (Throwable t) {
            // If allocation or reading fails, the partly filled buffer is closed before rethrowing
            // so it does not stay charged to the allocator.
            if (arrowBuf != null) {
                arrowBuf.close();
            }
            throw t;
        }
    }

    public ArrowBuf getArrowBuf() {
        return arrowBuf;
    }

    private void checkNotTransferred() {
        if (transferred) {
            throw new VectorTransferredException(getClass());
        }
    }

    /**
     * Materializes the packet into a batch.
     *
     * The underlying {@link #arrowBuf} is released once it has been read, so a packet can be materialized only once.
     *
     * @param allocator The destination allocator that will own the memory.
     * @param fields The schema that will be used to interpret the data.
     * @return A batch over the new vector container.
     */
    @Override
    public Batch toBatch(BufferAllocator allocator, ProjectField[] fields) {
        assert arrowBuf != null: "BytesDataPacket is always serialized, therefore arrowBuf cannot be null";
        checkNotTransferred();
        // This is set before reading, so a failed read still uses up the single materialization
        // the packet allows.
        transferred = true;

        VectorContainer.Snapshot container = null;
        try {
            container = PacketVectorReader.read(allocator, arrowBuf, fields, size);
            return new ContainerBatch(container);
        } catch (Throwable t) {
            if (container != null) {
                IOUtils.closeWhileHandlingException(container);
            }
            throw t;
        } finally {
            // The source buffer is released on success and on failure. The empty buffer replaces
            // it so a later release2 still has something to close.
            arrowBuf.getReferenceManager().release();
            arrowBuf = allocator.getEmpty();
        }
    }

    /**
     * Splits a new holder to hold the packet.
     *
     * @param allocator The destination allocator for the new {@link ArrowBuf}.
     * @return A new data packet.
     */
    @Override
    public ArrowDataPacket splitNew(BufferAllocator allocator) {
        checkNotTransferred();
        // Ownership moves to the destination allocator. The writer index is copied so the new
        // buffer reports the same written length, which SerializedBucket and PacketVectorReader
        // read.
        ArrowBuf borrowedBuf = arrowBuf.getReferenceManager().transferOwnership(arrowBuf, allocator).getTransferredBuffer();
        borrowedBuf.writerIndex(arrowBuf.writerIndex());
        return new ArrowDataPacket(this, borrowedBuf);
    }

    @Override
    public void release2() {
        arrowBuf.close();
    }
}
