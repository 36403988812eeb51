/*
 * Stores a column of short values as a run-length encoding kept in an int array of alternating
 * count and value slots, so [3, 7, 2, 9] means three 7s followed by two 9s. Values are added one
 * at a time through append or write, which either extend the last run or open a new pair at the
 * end. Reads walk the runs, summing counts until the index falls inside one. The decoding
 * constructor rebuilds the array from a buffer of four-byte ints and checks that the counts add up
 * to the value count. filter produces a serialized view that either writes every pair unchanged or
 * writes only the runs touched by the selected positions, which must be in ascending order because
 * the runs are walked forward once.
 */
package io.siren.federate.core.io.vector;

import io.siren.federate.core.codec.ArrayUtil;
import io.siren.federate.core.codec.ByteCodec;

import java.io.IOException;
import java.util.Arrays;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * The <code>IntRunVector</code> class: a run-length encoded vector whose runs are stored
 * as (count, value) pairs of ints.
 */
public class IntRunVector extends RunLengthVector {
    /**
     * Alternating (count, value) slots: a count at each even offset and its value right after it.
     * The array starts empty.
     */
    private int[] runs = new int[0];
    /**
     * Value of the last run, which append compares against to decide whether to extend that run.
     * It only means something once runs is non-empty, which is why append also tests runs.length.
     */
    private short lastValue;

    /**
     * Deep-copies the run array so the new vector and the source don't share it; used by transfer
     * and copy.
     */
    private IntRunVector(IntRunVector that) {
        super(that.valueCount);
        this.runs = Arrays.copyOf(that.runs, that.runs.length);
        this.lastValue = that.lastValue;
    }

    IntRunVector() {
        super();
    }

    /**
     * Reads capacity/4 consecutive four-byte ints, so trailing bytes beyond a multiple of four are
     * ignored. validateRuns then throws if the counts don't sum to valueCount.
     */
    IntRunVector(ArrowBuf arrowBuf, final int valueCount) {
        super(valueCount);
        final int encLength = (int) (arrowBuf.capacity()/4);
        this.runs = new int[encLength];

        for (int encOffset = 0; encOffset < encLength; encOffset++) {
            final int encodedValue = arrowBuf.getInt(encOffset * 4);
            runs[encOffset] = encodedValue;
        }

        validateRuns(this.runs, valueCount);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.SHORT;
    }

    @Override
    public long getBufferSize() {
        // Four bytes per stored int, the same layout the buffer constructor reads and the
        // unfiltered view writes.
        return runs.length * 4;

    }

    @Override
    public void write(int index, ValueHolder holder) {
        // Only NullableUInt8Holder is accepted; any other holder type fails the cast with
        // ClassCastException.
        write(index, (NullableUInt8Holder) holder);
    }

    @Override
    public void write(int index, NullableUInt8Holder holder) {
        this.append(index, holder.isSet, holder.value);
    }

    @Override
    public void append(int index, int isSet, long value) {
        // The run format has no null marker, so the value must be set; this is checked only when
        // assertions are enabled.
        assert isSet > 0;
        // The value is narrowed to short before the comparison, so longs that differ only above
        // the low 16 bits extend the same run; e.g. 65543 and 7 both become 7.
        if (runs.length == 0 || lastValue != (short) value) {
            lastValue = (short) value;
            // Opens a new pair with count 0 and the value; the increment below then brings the
            // count to 1. The array grows by two slots per new run.
            runs = ArrayUtil.resize(runs, runs.length + 2);
            runs[runs.length - 2] = 0;
            runs[runs.length - 1] = lastValue;
        }
        // The index argument is not used, so values always go after the last one. Appending 5, 5,
        // 8 gives [1,5], then [2,5], then [2,5,1,8].
        runs[runs.length - 2] ++;
    }

    @Override
    public void append(int index, UInt2Holder holder) {
        // Same as the append above, but the value comes from a UInt2Holder and its char is
        // narrowed to short.
        if (runs.length == 0 || lastValue != (short) holder.value) {
            lastValue = (short) holder.value;
            runs = ArrayUtil.resize(runs, runs.length + 2);
            runs[runs.length - 2] = 0;
            runs[runs.length - 1] = lastValue;
        }
        runs[runs.length - 2] ++;
    }

    @Override
    public void read(int index, ValueHolder holder) {
        read(index, (NullableUInt8Holder) holder);
    }

    @Override
    public void read(int index, NullableUInt8Holder holder) {
        // Every position of this vector is present, so isSet is 1 on every read.
        holder.isSet = 1;
        holder.value = getRunValue(index);
    }

    @Override
    public void read(int index, UInt2Holder holder) {
        // The short is widened to char, so a negative stored value reads back in its unsigned
        // 16-bit form; e.g. -1 becomes 65535.
        holder.value = (char) getRunValue(index);
    }

    /**
     * Linear scan that adds each run's count to a running total and returns the value of the first
     * run whose total exceeds index. With [2,5,1,8] and index 2, the total is 2 after the first
     * run (not above 2) and 3 after the second, so the result is 8. Each read costs time in
     * proportion to the number of runs.
     */
    private short getRunValue(int index) {
        int sum = 0;
        for (int offset = 0; offset < runs.length; offset+=2 ) {
            sum += runs[offset];
            if (index < sum) {
                return (short) runs[offset + 1];
            }
        }
        // Reached when index is at or past the sum of all counts.
        throw new IllegalArgumentException("Unable to get element at index " + index);
    }

    @Override
    public ColumnVector transfer(BufferAllocator allocator) {
        ensureOpen();
        clear();
        ColumnVector newVec = new IntRunVector(this);
        runs = null;//set the current one to null so that it cannot be accessed (similar to transfer)
        return newVec;
    }

    public ColumnVector copy(BufferAllocator allocator) {
        ensureOpen();
        clear();
        return new IntRunVector(this);
    }

    @Override
    public FilteredView filter(final int[] filter, final int offset, final int len) {
        // With no filter, or a filter length equal to the value count, the full encoding is
        // written as it stands.
        if (filter == null || len == size()) {
            return new FilteredView() {
                @Override
                public long serializedSize(boolean isFirst) {
                    // Matches writeTo below: four bytes for each int in runs.
                    return runs.length * 4;
                }

                @Override
                public void writeTo(int field, boolean isFirst, StreamOutput out) throws IOException {
                    // Only field 0 exists; any other field number is rejected.
                    if (field == 0) {
                        // One scratch buffer is reused for every int that ByteCodec encodes.
                        final byte bytesHolder[] = new byte[4];
                        for (int encodedValue : runs) {
                          ByteCodec.putInt(encodedValue, bytesHolder, 0);
                          out.writeBytes(bytesHolder, 0, bytesHolder.length);
                        }
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            };
        }

        return new FilteredView() {

            @Override
            public long serializedSize(boolean isFirst) {
                // Mirrors writeTo without writing anything. Each run whose running total exceeds
                // the next selected position consumes all selected positions below that total and
                // adds one pair (two ints). With runs [3,7,2,9,4,1], positions {1,2,6} and len 3:
                // the first run (total 3) takes 1 and 2, the second (total 5) takes none, and the
                // third (total 9) takes 6, giving 4 ints, or 16 bytes.
                int size = 0;
                int i = 0;
                int sum = 0;
                for (int encodedOffset = 0; encodedOffset < runs.length && i < len; encodedOffset+=2) {
                    sum += runs[encodedOffset];
                    if (filter[offset + i] < sum) {
                        while (i < len && filter[offset + i] < sum){
                            i++;
                        }
                        size += 2;
                    }
                }
                // Positions left over after the last run lie beyond the encoded values.
                if (i < len) {
                    throw new IllegalArgumentException("Unable to filter element at index " + filter[offset + i]);

                }

                return size * 4;
            }

            @Override
            public void writeTo(int field, boolean isFirst, StreamOutput out) throws IOException {
                if (field == 0) {
                    // Eight bytes per pair: the selected count in the first four and the run's
                    // value in the last four.
                    final byte bytesHolder[] = new byte[8];
                    int i = 0;
                    int sum = 0;
                    for (int encodedOffset = 0; encodedOffset < runs.length && i < len; encodedOffset+=2) {
                        sum += runs[encodedOffset];
                        if (filter[offset + i] < sum) {
                            i++;
                            // The count written is the number of selected positions inside this
                            // run, not the run's full length. In the example above, the output
                            // pairs are (2,7) and (1,1).
                            int count = 1;
                            while (i < len && filter[offset + i] < sum){
                                i++;
                                count++;
                            }
                            ByteCodec.putInt(count, bytesHolder, 0);
                            ByteCodec.putInt(runs[encodedOffset + 1], bytesHolder, 4);
                            out.writeBytes(bytesHolder, 0, bytesHolder.length);
                        }
                    }
                    // Same check as in serializedSize, so a size computed there and a write here
                    // agree on which inputs fail.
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
    public ColumnVector.VectorValueIterator valueIterator() {
        return new RunIterator();
    }

    /**
     * Iterates positions 0 to valueCount-1 through getRunValue, so each step rescans the runs from
     * the start. The same holder instance is returned by every next call, so callers must read it
     * before advancing.
     */
    private class RunIterator extends AbstractVector.AbstractValueIterator {

        private final NullableUInt8Holder holder = new NullableUInt8Holder();

        RunIterator() {
            super(IntRunVector.this.valueCount);
            // Set once, because every value of this vector is present.
            holder.isSet = 1;
        }

        @Override
        public NullableUInt8Holder next() {
            holder.value = getRunValue(position++);
            return holder;
        }
    }

    @Override
    public Object duplicate(BufferAllocator allocator) {
        // Delegates to copy, so it returns an independent IntRunVector with its own run array.
        return copy(allocator);
    }
}
