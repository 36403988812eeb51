/*
 * Run-length encodes short values into an int array of alternating run lengths and values, with
 * each value held as a sign-extended short. Appends truncate the incoming value to short, grow the
 * last run when it matches and open a new pair otherwise. The index argument is never used, so
 * writes must come in order. Reads find the run by summing lengths from the start, and readUInt2
 * reinterprets the short as an unsigned char. filter serializes runs as 4-byte ints, either all of
 * them or rebuilt pairs for a sorted subset of indices.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;
import java.util.Arrays;

import io.siren.federate.core.util.ArrayUtil2;
import io.siren.federate.core.util.ByteUtils;
import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Run-length encoded short vector, fits well to vectors where the same values are repeated multiple times.
 */
public class RunLengthShortVector extends AbstractRleVector {

    /**
     * Ints, so counts share the array with values; the values stay in short range because each is
     * narrowed before it is stored.
     */
    private int[] runs = new int[0];
    /**
     * Value of the last run after truncation to short.
     */
    private short lastValue;

    /*
        Creates a deep copy of the vector.
    */
    private RunLengthShortVector(RunLengthShortVector that) {
        super(that.valueCount);
        // Deep copy, so the two vectors grow independently.
        this.runs = Arrays.copyOf(that.runs, that.runs.length);
        this.lastValue = that.lastValue;
    }

    RunLengthShortVector() {
    }

    RunLengthShortVector(ArrowBuf arrowBuf, int valueCount) {
        super(valueCount);
        // Four bytes per entry, values included, so each run takes eight bytes.
        final int encLength = (int) (arrowBuf.capacity() / Integer.BYTES);
        this.runs = new int[encLength];
        for (int encOffset = 0; encOffset < encLength; encOffset++) {
            this.runs[encOffset] = arrowBuf.getInt(encOffset * Integer.BYTES);
        }
        // Throws unless the counts sum to valueCount.
        validateRuns(runs, valueCount);
    }

    @Override
    public VectorType getVectorType() {
        return VectorType.SHORT;
    }

    @Override
    public long getBufferSize() {
        return runs.length * 4;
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
        // The index is unused and no null can be stored; each call adds one value after the last.
        assert isSet > 0;
        // Only the low 16 bits matter, so 65537 narrows to 1 and extends a run of 1s.
        if (runs.length == 0 || this.lastValue != (short) value) {
            this.lastValue = (short) value;
            runs = ArrayUtil2.grow(runs, runs.length + 2);
            runs[runs.length - 2] = 0;
            // The short widens into the int slot with its sign kept, so -1 is stored as -1.
            runs[runs.length - 1] = lastValue;
        }
        runs[runs.length - 2]++;
    }

    @Override
    public void set(int index, UInt2Holder holder) {
        // UInt2Holder carries an unsigned char. Casting it to short turns 65535 into -1, matching
        // what setValue stores for -1.
        if (runs.length == 0 || this.lastValue != (short) holder.value) {
            this.lastValue = (short) holder.value;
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
    public void readUInt2(int index, UInt2Holder holder) {
        // Casting back to char restores the unsigned form: a stored -1 reads as 65535 here, while
        // getValue gives -1.
        holder.value = (char) valueAt(index);
    }

    /**
     * The sum of lengths locates the run. With {2,3,4,8}, index 5 lies in the second run (sum 6)
     * and returns 8.
     */
    private short valueAt(int index) {
        int sum = 0;
        for (int offset = 0; offset < runs.length; offset += 2) {
            sum += runs[offset];
            if (index < sum) {
                return (short) runs[offset + 1];
            }
        }
        throw new IllegalArgumentException("Unable to get element at index " + index);
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();
        // The new vector gets a copy; this one loses its runs and is flagged so later transfer or
        // copy calls fail.
        ValueVector newVec = new RunLengthShortVector(this);
        this.runs = null;
        transferred = true;
        return newVec;
    }

    public ValueVector copy(BufferAllocator allocator) {
        checkNotTransferred();
        checkNotClosed();
        return new RunLengthShortVector(this);
    }

    @Override
    public FieldWriter filter(final int[] filter, final int offset, final int len) {
        // A null filter, or len matching size, writes every stored entry unchanged.
        if (filter == null || len == size()) {
            return new FieldWriter() {

                @Override
                public long getSizeInBytes(boolean isFirst) {
                    return runs.length * 4;
                }

                @Override
                public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
                    if (field == 0) {
                        byte[] bytesHolder = new byte[4];
                        for (int encodedValue : runs) {
                            ByteUtils.writeInt(encodedValue, bytesHolder, 0);
                            out.writeBytes(bytesHolder, 0, 4);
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
                // Relies on ascending filter indices, since the scan never rewinds. Runs {2,3,4,8}
                // with filter {0,1} touch only the first run, giving 2 entries, or 8 bytes.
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
                // Leftover indices exceed the total count.
                if (i < len) {
                    throw new IllegalArgumentException("Unable to filter element at index " + filter[offset + i]);
                }
                return size * 4;
            }

            @Override
            public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
                if (field == 0) {
                    byte[] bytesHolder = new byte[8];
                    int i = 0;
                    int sum = 0;
                    for (int encodedOffset = 0; encodedOffset < runs.length && i < len; encodedOffset += 2) {
                        sum += runs[encodedOffset];
                        if (filter[offset + i] < sum) {
                            ++i;
                            // Counts the chosen indices within this run; the example above writes
                            // {2,3}.
                            int subOffset = 1;
                            while (i < len && filter[offset + i] < sum) {
                                ++i;
                                ++subOffset;
                            }
                            ByteUtils.writeInt(subOffset, bytesHolder, 0);
                            // The value, already sign-extended to int, is written as four bytes.
                            ByteUtils.writeInt(runs[encodedOffset + 1], bytesHolder, 4);
                            out.writeBytes(bytesHolder, 0, 8);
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
        return new ShortValueIterator();
    }

    @Override
    public ValueVector splitNew(BufferAllocator allocator) {
        // Gives a full copy rather than a partial one.
        return copy(allocator);
    }

    private class ShortValueIterator extends VectorWrapper.BaseIterator {

        /**
         * Reused on each call, so its contents change with every step.
         */
        private final NullableUInt8Holder holder = new NullableUInt8Holder();

        ShortValueIterator() {
            super(RunLengthShortVector.this.valueCount);
            holder.isSet = 1;
        }

        @Override
        public NullableUInt8Holder nextHolder() {
            // Each step searches the runs from the start.
            holder.value = valueAt(position++);
            return holder;
        }
    }
}
