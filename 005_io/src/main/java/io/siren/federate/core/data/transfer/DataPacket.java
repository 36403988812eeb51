/*
 * Holds one batch of column data bound for another node, in one of two forms. A local packet wraps
 * an OutputBatch and has no buffer. A received packet holds a serialized Arrow buffer plus its key
 * and row count, read from the stream. sliceTransfer moves either form under another allocator.
 * transferToVectors turns a received buffer into vectors with PacketSerializer and may run only
 * once per packet. release frees whichever form the packet holds.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.io.batch.Packet;
import io.siren.federate.core.io.batch.VectorPacket;
import io.siren.federate.core.io.memory.AlreadyConsumedException;
import io.siren.federate.core.io.output.OutputBatch;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.SplitTransferable;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.util.ArrowBufUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.common.io.stream.StreamInput;

import org.apache.arrow.memory.ArrowBuf;

/**
 * A packet is a light-weight container that is an intra-nodes representation
 * of an {@link OutputBatch},
 * used in the transfer of data between nodes.
 *
 * A packet consists of:
 * <ul>
 *     <li>An arrow serialized buffer whose length depends on the types of the value vector sent;</li>
 *     <li>An identifier list of strings that is the identifier of the vectors;</li>
 *     <li>The number of values contained into all the vectors.</li>
 * </ul>
 */
public class DataPacket implements Releasable, SplitTransferable<DataPacket> {


    /**
     * Set by transferToVectors so that a second conversion, or a slice of an already converted
     * packet, fails instead of reading a buffer that has been given up.
     */
    protected boolean consumed;
    protected final List<String> key;
    protected final int rowCount;
    /**
     * Null for packets built from an OutputBatch; otherwise the serialized bytes whose writerIndex
     * is the byte count.
     */
    private ArrowBuf buffer;
    /**
     * Null for packets built from a stream or from a buffer slice, so at most one of buffer and
     * dataOutput is set.
     */
    private final OutputBatch dataOutput;

    /**
     * Builds the received-form copy produced by sliceTransfer, sharing the key and row count with
     * the source packet.
     */
    private DataPacket(DataPacket that, ArrowBuf arrowBuf) {
        this.key = that.key;
        this.rowCount = that.rowCount;
        this.buffer = arrowBuf;
        this.dataOutput = null;
    }

    /**
     * The buffer stays null here, which steers sliceTransfer and release to the OutputBatch
     * branch.
     */
    public DataPacket(OutputBatch output) {
        this.key = Objects.requireNonNull(output.getKey());
        this.rowCount = output.getRowCount();
        this.dataOutput = output;
    }

    public DataPacket(BufferAllocator allocator, StreamInput in) throws IOException {
        // The version int written by PacketSerializer must be consumed first to keep the stream
        // aligned; every version value takes the same path.
        int version = in.readInt();
        switch (version) {
            default:
                // Read the identifier
                this.key = Objects.requireNonNull(in.readStringList());
                this.rowCount = in.readVInt();
                // Read the buffer:
                int sizeInBytes = in.readVInt();
                // The buffer is zeroed and allocated inside a privileged block, then filled with
                // exactly sizeInBytes bytes from the stream.
                this.buffer = AccessController.doPrivileged((PrivilegedAction<ArrowBuf>)() ->
                    ArrowBufUtil.allocateZeroed(allocator, sizeInBytes));
                try {
                    ArrowBufUtil.readBuffer(in, this.buffer, sizeInBytes);
                } catch (Exception e) {
                    this.buffer.close();
                    throw e;
                }
                this.dataOutput = null;
        }
    }

    public ArrowBuf getBuffer() {
        return buffer;
    }

    public OutputBatch getDataOutput() {
        return dataOutput;
    }

    protected void ensureNotConsumed() {
        if (consumed) {
            throw new AlreadyConsumedException(getClass());
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    public List<String> getKey() {
        return key;
    }

    public Packet transferToVectors(BufferAllocator allocator, ProjectField[] fields) {
        // Only received packets can be converted; packets built from an OutputBatch have no buffer
        // to read columns from.
        assert buffer != null : "BytesDataPacket is always serialized, therefore arrowBuf cannot be null";
        ensureNotConsumed();
        // The flag is set before reading, so even a failed conversion leaves the packet marked as
        // consumed.
        consumed = true;
        ValueVector[] sharedVectors = null;
        try {
            sharedVectors = PacketSerializer.readColumns(allocator, buffer, fields, rowCount);
            return new VectorPacket(key, fields, rowCount, sharedVectors);
        } catch (Exception e) {
            if (sharedVectors != null) {
                IOUtils.closeWhileHandlingException(sharedVectors);
            }
            throw e;
        } finally {
            // The packet drops its own reference to the buffer on success and on failure alike. It
            // then swaps in the allocator's empty buffer, so a later release() closes that instead
            // of the released one.
            buffer.getReferenceManager().release();
            buffer = allocator.getEmpty();
        }
    }

    @Override
    public DataPacket sliceTransfer(BufferAllocator allocator) {
        ensureNotConsumed();
        if (buffer != null) {
            // Ownership of the bytes moves to the target allocator, so the new packet's memory is
            // counted against that allocator.
            ArrowBuf borrowedBuf = buffer.getReferenceManager().transferOwnership(buffer, allocator).getTransferredBuffer();
            // writeSingle sends writerIndex as the byte count, so the transferred buffer needs the
            // same index to be serialized correctly.
            borrowedBuf.writerIndex(buffer.writerIndex());
            return new DataPacket(this, borrowedBuf);
        } else {
            // A local packet delegates the transfer to its OutputBatch and wraps the result in a
            // new local packet.
            return new DataPacket(dataOutput.sliceTransfer(allocator));
        }
    }

    @Override
    public void release() {
        // The finally block closes the OutputBatch even if closing the buffer throws.
        try {
            if (buffer != null) {
                buffer.close();
            }
        } finally {
            if (dataOutput != null) {
                dataOutput.close();
            }
        }
    }

    @Override
    public String toString() {
        return String.format("[%s,size=%s]", key, rowCount);
    }
}
