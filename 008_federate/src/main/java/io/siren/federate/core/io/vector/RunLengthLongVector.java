/*
 * Stores long values run-length encoded in a long array of alternating counts and values,
 * appending to the last run when a value repeats and opening a new pair when it changes. Appends
 * ignore the index given, so callers must write values strictly in order. Every read goes through
 * valueAt, which adds up counts from the first pair until the index fits. filter produces a
 * FieldWriter that emits either the stored pairs or fresh pairs covering only the chosen indices,
 * with the counts written as 8-byte longs.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;
import java.util.Arrays;

import io.siren.federate.core.util.ArrayUtil2;
import io.siren.federate.core.util.ByteUtils;
import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Run-length encoded long vector, fits well to vectors where the same values are repeated multiple times.
 */
public class RunLengthLongVector extends AbstractRleVector {

    /**
     * Counts sit at even positions and values at odd positions, both as longs.
     */
    private long[] runs = new long[0];
    /**
     * Last appended value, compared only when at least one run exists.
     */
    private long lastValue;

    /*
        Creates a deep copy of the vector.
    */
    private RunLengthLongVector(RunLengthLongVector that) {
        super(that.valueCount);
        // An independent copy, so neither vector's appends reach the other.
        this.runs = Arrays.copyOf(that.runs, that.runs.length);
        this.lastValue = that.lastValue;
    }

    RunLengthLongVector() {
    }

    RunLengthLongVector(ArrowBuf arrowBuf, int valueCount) {
        super(valueCount);
        // Eight bytes per entry, so a 32-byte buffer gives four entries, that is two runs.
        final int encLength = (int) (arrowBuf.capacity() / Long.BYTES);
        this.runs = new long[encLength];
        for (int encOffset = 0; encOffset < encLength; encOffset++) {
            this.runs[encOffset] = arrowBuf.getLong(encOffset * Long.BYTES);
        }
        // Rejects data whose counts do not add up to valueCount.
        validateRuns(runs, valueCount);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.LONG;
    }

    @Override
    public long getBufferSize() {
        return runs.length * 8;
    }

    @Override
    public void setSafe(int index, ValueHolder holder) {
        setSafe(index, (NullableUInt8Holder) holder);
    }

    @Override
    public void setSafe(int index, NullableUInt8Holder holder) {
        setValue(index, holder.isSet, holder.value);
    }

    @Override
    public void setValue(int index, int isSet, long value) {
        // The encoding has no null marker, so only set values can be appended; the index plays no
        // part.
        assert isSet > 0;
        // Writing 9, 9, 9, 4 yields {3,9,1,4}.
        if (runs.length == 0 || this.lastValue != value) {
            this.lastValue = value;
            runs = ArrayUtil2.grow(runs, runs.length + 2);
            runs[runs.length - 2] = 0;
            runs[runs.length - 1] = lastValue;
        }
        // Adds one to the last count, whether that pair was just opened or already held this
        // value.
        runs[runs.length - 2]++;
    }

    @Override
    public void set(int index, UInt8Holder holder) {
        if (runs.length == 0 || this.lastValue != holder.value) {
            this.lastValue = holder.value;
            runs = ArrayUtil2.grow(runs, runs.length + 2);
            runs[runs.length - 2] = 0;
            runs[runs.length - 1] = lastValue;
        }
        runs[runs.length - 2]++;
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        getValue(index, (NullableUInt8Holder) holder);
    }

    @Override
    public void getValue(int index, NullableUInt8Holder holder) {
        holder.isSet = 1;
        holder.value = valueAt(index);
    }

    @Override
    public void readUInt8(int index, UInt8Holder holder) {
        holder.value = valueAt(index);
    }

    /**
     * A running sum of counts picks the run. For {3,9,1,4}, index 3 skips the first run and
     * returns 4. Each count is narrowed to int as it is added.
     */
    private long valueAt(int index) {
        int sum = 0;
        for (int offset = 0; offset < runs.length; offset += 2) {
            sum += runs[offset];
            if (index < sum) {
                return runs[offset + 1];
            }
        }
        // Reached when index is at or beyond the sum of all counts.
        throw new IllegalArgumentException("Unable to get element at index " + index);
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();
        ValueVector newVec = new RunLengthLongVector(this);
        // The copy goes to the new vector. Clearing runs and setting transferred makes this
        // instance reject a later transfer or copy.
        this.runs = null;
        transferred = true;
        return newVec;
    }

    public ValueVector copy(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();
        return new RunLengthLongVector(this);
    }

    @Override
    public FieldWriter filter(final int[] filter, final int offset, final int len) {
        // A null filter, or one as long as the vector, writes the runs exactly as held.
        if (filter == null || len == size()) {
            return new FieldWriter() {

                @Override
                public long getSizeInBytes(boolean isFirst) {
                    return runs.length * 8;
                }

                @Override
                public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
                    if (field == 0) {
                        byte[] bytesHolder = new byte[8];
                        // Each entry becomes eight bytes.
                        for (long encodedValue : runs) {
                            ByteUtils.writeLong(encodedValue, bytesHolder, 0);
                            out.writeBytes(bytesHolder, 0, 8);
                        }
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            };
        }
        return new FieldWriter() {

            @Override
            public long getSizeInBytes(boolean isFirst) {
                // Filter indices must ascend, because i never goes back. For runs {3,9,1,4} and
                // filter {0,3} both runs are hit, so the size is 4 entries, or 32 bytes.
                int size = 0;
                int i = 0;
                int sum = 0;
                for (int encodedOffset = 0; encodedOffset < runs.length && i < len; encodedOffset += 2) {
                    sum += runs[encodedOffset];
                    if (filter[offset + i] < sum) {
                        ++i;
                        size += 2;
                        while (i < len && filter[offset + i] < sum) {
                            ++i;
                        }
                    }
                }
                // Any indices not placed fall past the last run.
                if (i < len) {
                    throw new IllegalArgumentException("Unable to filter element at index " + filter[offset + i]);
                }
                return size * 8;
            }

            @Override
            public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
                if (field == 0) {
                    byte[] bytesHolder = new byte[16];
                    int i = 0;
                    int sum = 0;
                    for (int encodedOffset = 0; encodedOffset < runs.length && i < len; encodedOffset += 2) {
                        sum += runs[encodedOffset];
                        if (filter[offset + i] < sum) {
                            ++i;
                            // Counts how many chosen indices fall in this run. In the example each
                            // run yields a count of 1, written as {1,9,1,4}.
                            int subOffset = 1;
                            while (i < len && filter[offset + i] < sum) {
                                ++i;
                                ++subOffset;
                            }
                            // Sixteen bytes per pair: the new count widened to long, then the
                            // value.
                            ByteUtils.writeLong((long) subOffset, bytesHolder, 0);
                            ByteUtils.writeLong(runs[encodedOffset + 1], bytesHolder, 8);
                            out.writeBytes(bytesHolder, 0, 16);
                        }
                    }
                    if (i < len) {
                        throw new IllegalArgumentException("Unable to filter element at index " + filter[offset + i]);
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    @Override
    public ValueVector.HolderIterator newIterator() {
        return new LongValueIterator();
    }

    @Override
    public ValueVector splitNew(BufferAllocator allocator) {
        // Delegates to copy, so the result holds all values.
        return copy(allocator);
    }

    private class LongValueIterator extends VectorWrapper.BaseIterator {

        /**
         * A shared holder, refilled on every call.
         */
        private final NullableUInt8Holder holder = new NullableUInt8Holder();

        LongValueIterator() {
            super(RunLengthLongVector.this.valueCount);
            holder.isSet = 1;
        }

        @Override
        public NullableUInt8Holder nextHolder() {
            holder.value = valueAt(position++);
            return holder;
        }
    }
}
