/*
 * Collects tuples into column buffers alongside an int address column, then on toPacket sorts the
 * key column in place (the addresses move with it) and assembles a composite packet. initialize
 * must run first: it opens the parent writer in addressed mode, allocates the address buffer and
 * stores the pool the sorter uses. Then writeTuple feeds each tuple, toPacket sorts and
 * serializes, and close releases the buffers. The packet is a header of per-column sizes and
 * cardinalities, then the sorted key column, then each further column as either its raw buffer or
 * a view that reads values in sorted-address order.
 */
package io.siren.federate.core.merge;

import io.siren.federate.core.util.ByteReader;
import io.siren.federate.core.exchange.tuple.Tuple;
import io.siren.federate.core.exchange.tuple.TupleBatch;
import io.siren.federate.core.exchange.tuple.TupleSchema;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.memory.ByteRefBuffer;
import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.CompositeBuffer;
import io.siren.federate.core.memory.ManagedArrowBuffer;
import io.siren.federate.core.memory.ManagedBufferManager;
import io.siren.federate.core.sort.IntSorter;
import io.siren.federate.core.sort.LongSorter;
import io.siren.federate.core.sort.ParallelSorter;
import io.siren.federate.core.vector.read.ColumnEncoding;
import io.siren.federate.core.vector.read.VectorMetadata;
import io.siren.federate.core.vector.write.ArrowColumnBuffer;
import io.siren.federate.core.vector.write.BufferColumn;
import io.siren.federate.core.vector.write.PayloadKind;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.arrow.memory.ArrowBuf;

/**
 * Tuple writer that keeps an address column next to the written columns.
 * Before serialization the tuples are sorted by their key column; the
 * multi-valued columns are then written in sorted order through the addresses.
 */
public class SortMergeBlock extends TupleWriter {


    private static final Logger logger = LoggerFactory.getLogger(SortMergeBlock.class);
                                      

    /**
     * One int per tuple, filled in writeTuple. The sorters swap its entries whenever they swap
     * keys, so after sorting, entry k holds what was reserved for the tuple that now has the k-th
     * key.
     */
    private BufferColumn addressBuffer;
    /**
     * Set in initialize and passed to every sorter that sortTuples creates.
     */
    private ForkJoinPool forkJoinPool;

    public SortMergeBlock(String jobId, DataId dataId, List<String> path, String sourceId, String[] targetNodes) {
        super(jobId, dataId, path, sourceId, targetNodes);
    }


    /**
     * Must run before any writeTuple or toPacket, since both use the address buffer and pool set
     * here.
     */
    public void initialize(TupleSchema tupleSchema, TupleBatch tupleCodec, int numExpectedTuples, ForkJoinPool forkJoinPool, ManagedBufferManager bufferManager) {

        // Both the parent's columns and the address buffer below are sized from numExpectedTuples;
        // the shift by 2 gives 4 bytes per int, so 1000 tuples take 4000 address bytes.
        super.open(tupleSchema, tupleCodec, PayloadKind.ADDRESSED, numExpectedTuples, bufferManager);

        // allocate the address buffer: one int for each expected tuple
        this.addressBuffer = new ArrowColumnBuffer(bufferManager.allocate(numExpectedTuples << 2));

        this.forkJoinPool = forkJoinPool;

    }

    /**
     * Reserves the address of the tuple, then writes it into the block.
     */
    @Override
    public void writeTuple(Tuple tuple) throws IOException {
        // numTuples is read before super.writeTuple runs, so the value reserved is the count
        // before this tuple is written.
        this.addressBuffer.reserve(this.numTuples);
        super.writeTuple(tuple);
    }

    /**
     * The parent's buffers are closed first and the address buffer in finally, so the addresses
     * are released even when super.close throws; the null check covers a block closed before
     * initialize.
     */
    @Override
    public void close() {
        try {
            super.close();
        } finally {
            if (this.addressBuffer != null) {
                this.addressBuffer.close();
            }

        }
    }

    /**
     * Sort and serialize data and return buffer
     * 
     * FIXME add checksum
     */
    @Override
    public ByteView toPacket() throws IOException {

        // sort data
        this.sortTuples();

        // prepare some metadata (list of buffers size, list of buffers cardinality)
        CompositeBuffer composite = new CompositeBuffer(vectorWriters.length + 1);

        // The header holds 8 bytes per column: a capacity int, then a cardinality ordinal int. For
        // example, 3 columns give a 24-byte header, with column 1's pair at offsets 8 and 12.
        byte s[] = new byte[8 * this.vectorWriters.length];
        int offset = 0;
        for (int i = 0; i < this.vectorWriters.length; i++) {
            ByteReader.putInt(this.vectorWriters[i].getData().capacity(), s, offset);
            offset += 4;
            ByteReader.putInt(this.tupleCodec.getEncoding(i).getCardinality().ordinal(), s, offset);
            offset += 4;
        }
        // TODO write a checksum here

        composite.addComponent(new ByteRefBuffer(s));

        // write keys buffer as is
        composite.addComponent(this.vectorWriters[0].getData());

        // multi-valued columns are read through the sorted addresses
        for (int i = 1; i < this.vectorWriters.length; i++) {
            // A single-valued column is added as its raw buffer. Any other column is wrapped in an
            // AddressedColumn over the sorted address buffer, with its type taken from the schema;
            // a type other than LONG, INTEGER or SHORT throws IllegalArgumentException. Every
            // wrapper shares the one address buffer and releases it together with its own values.
            composite.addComponent(this.tupleCodec.getEncoding(i).getCardinality() == ColumnEncoding.Cardinality.SINGLE_VALUED ? this.vectorWriters[i].getData() : this.createColumn(this.tupleSchema.getMetadata(i), (ManagedArrowBuffer) this.addressBuffer.getData(), (ManagedArrowBuffer) this.vectorWriters[i].getData()));
        }        

        // The composite holds length + 1 components: the header, then every column in schema
        // order, starting with the key.
        return composite;

    }

    /**
     * Sorts rows 0 to numTuples of the key buffer in place, so the key column leaves sorted and
     * the address buffer leaves holding the matching permutation.
     */
    private void sortTuples() throws IOException {

        // Start time in nanoseconds. The log divides the elapsed time by 1_000_000, so 2_500_000
        // ns logs as 2 ms.
        long timestamp = System.nanoTime();

        // sort data according to key (address buffer will contain sorted addresses)
        ArrowBuf keys = ((ManagedArrowBuffer) this.vectorWriters[0].getData()).getBuffer();
        ArrowBuf addr = ((ManagedArrowBuffer) this.addressBuffer.getData()).getBuffer();

        // Column 0 is the key, and its metadata picks the sorter.
        ParallelSorter sorter = createSorter(this.tupleSchema.getMetadata(0), keys, addr);
        sorter.sort(0, this.numTuples);

        logger.debug("[{}][{}][{}][{}] Sorting of {} tuples completed in {} ms", this.getJobId(), this.getSourceId(), this.getDataId(), this.getPath().stream().collect(Collectors.joining("/")), this.numTuples, (System.nanoTime() - timestamp) / 1_000_000);

    }

    /**
     * Only LONG and INTEGER keys can be sorted. Any other key type throws IllegalArgumentException
     * from toPacket before anything is serialized.
     */
    private ParallelSorter createSorter(VectorMetadata keyMetadata, ArrowBuf keys, ArrowBuf addr) {
        switch (keyMetadata.dataType) {
            case LONG:
                return new LongSorter(keys, addr, forkJoinPool);
            case INTEGER:
                return new IntSorter(keys, addr, forkJoinPool);
            default:
                throw new IllegalArgumentException("Not supported datatype: " + keyMetadata.dataType.name());
        }
    }

    /**
     * Picks the view that reads one fixed-width value per address. SHORT is accepted here even
     * though createSorter does not accept it as a key type.
     */
    private AddressedColumn createColumn(VectorMetadata vectorMetadata, ManagedArrowBuffer addresses, ManagedArrowBuffer values) {
        switch (vectorMetadata.dataType) {
            case LONG:
                return new LongColumn(addresses, values);
            case INTEGER:
                return new IntColumn(addresses, values);
            case SHORT:
                return new ShortColumn(addresses, values);
            default:
                throw new IllegalArgumentException("Not supported datatype: " + vectorMetadata.dataType.name());
        }

    }

    /**
     * A read-only ByteView that exposes a value buffer in address order rather than storage order.
     * Its size is the size of the value buffer. Only typed reads, streamInput and writeTo are
     * provided; single-byte and bulk byte reads throw.
     */
    private static abstract class AddressedColumn extends ByteView {

        protected final ManagedArrowBuffer addresses;
        protected final ManagedArrowBuffer values;

        AddressedColumn(ManagedArrowBuffer addresses, ManagedArrowBuffer values) {
            this.addresses = addresses;
            this.values = values;
        }

        @Override
        public int capacity() {
            return this.values.capacity();
        }

        @Override
        public byte getByte(int index) {
            throw new UnsupportedOperationException("To be implemented if needed");
        }

        @Override
        public void getBytes(int index, byte[] dst, int dstIndex, int length) {
            throw new UnsupportedOperationException("To be implemented if needed");

        }

        @Override
        public ByteView slice(int offset, int length) {
            // Only the full range is accepted, checked solely by an assert, and the view itself is
            // returned rather than a new one.
            assert offset == 0 && length == this.values.capacity();
            return this;
        }

        @Override
        public abstract StreamInput streamInput();

        @Override
        public void release() {
            try {
                this.addresses.release();
            } finally {
                this.values.release();
            }
        }

        @Override
        public abstract ByteView withManager(ManagedBufferManager bufferManager);

        @Override
        public abstract void writeTo(StreamOutput out) throws IOException;


    }

    /**
     * Base for the per-type streams. Every byte-level read throws and close does nothing;
     * subclasses supply one typed read plus available and reset.
     */
    private static abstract class UnsupportedStreamInput extends StreamInput {

        @Override
        public byte readByte() throws IOException {
            throw new UnsupportedOperationException("To be implemented if needed");
        }

        @Override
        public void readBytes(byte[] bytes, int offset, int len) throws IOException {
            throw new UnsupportedOperationException("To be implemented if needed");
        }

        @Override
        public void close() throws IOException {
            // no need to implement it
        }

        /**
         * An IOException from available() leaves the count at 0, so the request then fails with
         * EOFException unless length is 0 or less.
         */
        protected void ensureCanReadBytes(int length) throws EOFException {
            int available = 0;
            try {
                available = available();
            } catch (IOException ignored) {
            }
            if (available < length) {
                throw new EOFException("tried to read: " + length + " bytes but only " + available + " are available");
            }
        }

        public int read() throws IOException {
            throw new UnsupportedOperationException("To be implemented if needed");
        }

    }

    /**
     * Two-byte values, each reached through a 4-byte address entry.
     */
    private static class ShortColumn extends AddressedColumn {

        ShortColumn(ManagedArrowBuffer addresses, ManagedArrowBuffer values) {
            super(addresses, values);
        }

        @Override
        public short getShort(int index) {
            // index is a byte offset into the logical column: index >>> 1 gives the short number,
            // << 2 gives the byte offset of its address, and the address times 2 gives the value
            // offset. For example, index 6 reads the address at byte 12, and if it holds 5, reads
            // the short at byte 10.
            return this.values.getShort(this.addresses.getInt(((index >>> 1) << 2)) * 2);
        }

        @Override
        public StreamInput streamInput() {
            return new UnsupportedStreamInput() {

                // position walks the addresses in 4-byte steps while remaining counts value bytes
                // down by 2. A 20-byte value buffer therefore yields 10 shorts and reads 40 bytes
                // of addresses.
                int position = 0;
                int remaining = values.capacity();

                @Override
                public short readShort() throws IOException {
                    final short value = values.getShort(addresses.getInt(this.position) * 2);
                    this.position += 4;
                    this.remaining -= 2;
                    return value;
                }

                @Override
                public int available() throws IOException {
                    return this.remaining;
                }

                @Override
                public void reset() {
                    this.position = 0;
                    this.remaining = values.capacity();
                }

            };
        }

        @Override
        public ByteView withManager(ManagedBufferManager bufferManager) {
            // Rebinds both buffers to the given manager and wraps them in a new view of the same
            // type.
            return new ShortColumn(this.addresses.withManager(bufferManager), this.values.withManager(bufferManager));
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Reads until remaining reaches 0. Each value's bytes are reversed before writeShort,
            // so the output holds the opposite byte order to what writeShort alone would give.
            StreamInput in = streamInput();
            while (in.available() > 0) {
                // reverse bytes
                out.writeShort(Short.reverseBytes(in.readShort()));
            }
        }

    }

    private static class IntColumn extends AddressedColumn {

        IntColumn(ManagedArrowBuffer addresses, ManagedArrowBuffer values) {
            super(addresses, values);
        }

        @Override
        public int getInt(int index) {
            // Here index is used directly as the byte offset of the address, and the address times
            // 4 gives the value offset. For example, index 8 reads the address at byte 8, and if
            // it holds 3, reads the int at byte 12.
            return this.values.getInt(this.addresses.getInt(index) * 4);
        }

        @Override
        public StreamInput streamInput() {
            return new UnsupportedStreamInput() {

                // Both counters step by 4, because addresses and int values are both 4 bytes wide.
                int position = 0;
                int remaining = values.capacity();

                @Override
                public int readInt() throws IOException {
                    final int value = values.getInt(addresses.getInt(this.position) * 4);
                    this.position += 4;
                    this.remaining -= 4;
                    return value;
                }

                @Override
                public int available() throws IOException {
                    return this.remaining;
                }

                @Override
                public void reset() {
                    this.position = 0;
                    this.remaining = values.capacity();
                }

            };
        }

        @Override
        public ByteView withManager(ManagedBufferManager bufferManager) {
            return new IntColumn(this.addresses.withManager(bufferManager), this.values.withManager(bufferManager));
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            StreamInput in = streamInput();
            // Reads until remaining reaches 0, reversing each int's bytes before writeInt.
            while (in.available() > 0) {
                // reverse bytes
                out.writeInt(Integer.reverseBytes(in.readInt()));
            }
        }

    }

    private static class LongColumn extends AddressedColumn {

        LongColumn(ManagedArrowBuffer addresses, ManagedArrowBuffer values) {
            super(addresses, values);
        }

        @Override
        public long getLong(int index) {
            // index is a byte offset: >>> 3 gives the long number, << 2 gives its address offset,
            // and the address times 8 gives the value offset. For example, index 16 reads the
            // address at byte 8, and if it holds 7, reads the long at byte 56.
            return this.values.getLong(this.addresses.getInt(((index >>> 3) << 2)) * 8);
        }

        @Override
        public StreamInput streamInput() {
            return new UnsupportedStreamInput() {

                // Each read advances the addresses by 4 bytes and drops remaining by 8, so
                // addresses are consumed at half the byte rate of values.
                int position = 0;
                int remaining = values.capacity();

                @Override
                public long readLong() throws IOException {
                    final long value = values.getLong(addresses.getInt(this.position) * 8);
                    this.position += 4;
                    this.remaining -= 8;
                    return value;
                }

                @Override
                public int available() throws IOException {
                    return this.remaining;
                }

                @Override
                public void reset() {
                    this.position = 0;
                    this.remaining = values.capacity();
                }

            };
        }

        @Override
        public ByteView withManager(ManagedBufferManager bufferManager) {
            return new LongColumn(this.addresses.withManager(bufferManager), this.values.withManager(bufferManager));
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Reads until remaining reaches 0, reversing each long's bytes before writeLong.
            StreamInput in = streamInput();
            while (in.available() > 0) {
                // reverse bytes
                out.writeLong(Long.reverseBytes(in.readLong()));
            }
        }

    }

}
