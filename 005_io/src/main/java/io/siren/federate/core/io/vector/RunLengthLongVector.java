/*
 * Stores long values run-length encoded as a flat array of (count, value) pairs, with both count
 * and value held as longs. Appending extends the last run when the value repeats or adds a new
 * pair, and reads add up counts until the index falls inside a run. The full serializer writes
 * every pair as little-endian longs, and the filtered one writes one pair per run that holds
 * filter positions, counting only those positions. transfer copies the runs into a new vector and
 * detaches them here, while slice copies them without marking this vector.
 */
package io.siren.federate.core.io.vector;

import com.carrotsearch.hppc.IntArrayList;

import java.io.IOException;
import java.util.Arrays;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.ZeroVector;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;

import io.siren.federate.core.util.LittleEndian;

public class RunLengthLongVector extends EncodedVectorBase {

    /**
     * Even length at all times; with [3, 42] the first three values all equal 42.
     */
    private long[] runs = new long[0];
    /**
     * Compared only when runs is non-empty, so its starting 0 never merges with a first value of
     * 0.
     */
    private long lastValue;

    private RunLengthLongVector(RunLengthLongVector that) {
        super(that.name, that.zeroVector);

        // A copy, not a shared array, so transfer can drop its own reference afterwards.
        this.runs = Arrays.copyOf(that.runs, that.runs.length);
        this.lastValue = that.lastValue;

    }

    RunLengthLongVector(String name) {
        super(name);
    }

    RunLengthLongVector(ArrowBuf arrowBuf, String name, int valueCount) {
        super(name, valueCount);

        //decode the encoded (count, value) runs
        int encLength = arrowBuf.capacity() / 8;
        runs = new long[encLength];
        for (int encOffset = 0; encOffset < encLength; encOffset++) {
            runs[encOffset] = arrowBuf.getLong(encOffset * 8);
        }

        checkRuns(runs, valueCount);
    }

    @Override
    public VectorType getType() {
        return VectorType.LONG;
    }

    @Override
    public int getBufferSize() {
        // Sixteen bytes per run, so [2, 5, 1, 7] reports 32 bytes.
        return runs.length * 8;
    }

    @Override
    public void setValue(int index, ValueHolder holder) {
        setValue(index, (NullableUInt8Holder) holder);
    }

	@Override
	public void writeValue(int index, int isSet, long value) {
        // index is ignored and values append in call order, so callers must write indexes 0, 1, 2
        // and so on.
        assert isSet > 0;

        // A changed value opens a new pair with count 0, which the shared increment below raises
        // to 1.
        if (runs.length == 0 || lastValue != value) {
            lastValue = value;
            runs = growArray(runs, runs.length + 2);
            runs[runs.length - 2] = 0;
            runs[runs.length - 1] = value;

            // Sixteen bytes per new run, for its two longs; repeated values add nothing.
            sizeInBytes.getAndAdd(Long.BYTES * 2);
        }

        runs[runs.length - 2]++;
    }

    @Override
    public void setValue(int index, NullableUInt8Holder holder) {
        writeValue(index, holder.isSet, holder.value);
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        getValue(index, (NullableUInt8Holder) holder);
    }

    @Override
    public void getValue(int index, NullableUInt8Holder holder) {
        // sum is an int, and the compound += narrows each long count to int.
        int sum = 0;
        for (int offset = 0; offset < runs.length; offset += 2) {
            sum += runs[offset];
            // With [2, 5, 1, 7], index 1 gets 5 and index 2 gets 7; index 3 or more ends in the
            // exception below.
            if (index < sum) {
                holder.value = runs[offset + 1];
                holder.isSet = 1;

                return;
            }
        }

        throw new IllegalArgumentException("Unable to get element at index " + index);
    }

    @Override
    public ValueVector transfer(BufferAllocator allocator) {
        checkNotTransferred();

        ValueVector newVec = new RunLengthLongVector(this);
        // Detached after the copy, so only the returned vector holds the data; the allocator is
        // not used.
        this.runs = null; //detach the array
        transferred = true;

        return newVec;
    }

    public ValueVector slice(BufferAllocator allocator) {
        checkNotTransferred();
        return new RunLengthLongVector(this);
    }

    @Override
    public VectorSerializer writeFiltered(IntArrayList filter) {
        if( filter == null || filter.size() == getValueCount() ) {
            return new VectorSerializer(){

                @Override
                public int getSize(boolean isFirst) {
                    return runs.length * 8;
                }

                @Override
                public void write(int field, boolean isFirst, StreamOutput out) throws IOException {
                    if (field == 0) {
                        byte[] bytesHolder = new byte[8];
                        // One 8-byte buffer is reused for each long, written in little-endian
                        // order.
                        for (long encodedValue : runs) {
                            LittleEndian.writeLong(encodedValue, bytesHolder, 0);
                            out.writeBytes(bytesHolder, 0, 8);
                        }
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            };
        }
        
        return new VectorSerializer(){

            @Override
            public int getSize(boolean isFirst) {
                // The filter must be ascending: each run consumes every remaining position below
                // its end. For runs [2, 5, 1, 7, 3, 9] and filter [0, 1, 4], the first and third
                // runs match, giving four longs, or 32 bytes.
                int i = 0, sum = 0, size = 0;
                for (int offset = 0; offset < runs.length && i < filter.size(); offset += 2) {
                    sum += runs[offset];
                    if (filter.get(i) < sum) {
                        i++;
                        size += 2;

                        while (i < filter.size() && filter.get(i) < sum) {
                            i++;
                        }
                    }
                }

                if (i < filter.size()) {
                    throw new IllegalArgumentException("Unable to filter element at index " + filter.get(i));
                }

                return size * 8;
            }

            @Override
            public void write(int field, boolean isFirst, StreamOutput out) throws IOException {
                if (field == 0) {
                    // Sixteen bytes hold one (count, value) pair of longs.
                    byte[] bytesHolder = new byte[16];

                    int i = 0, sum = 0;
                    for (int offset = 0; offset < runs.length && i < filter.size(); offset += 2) {
                        sum += runs[offset];
                        if (filter.get(i) < sum) {
                            i++;

                            int suboffset = 1;
                            while (i < filter.size() && filter.get(i) < sum) {
                                i++;
                                suboffset++;
                            }

                            // The count written is the number of filter positions in this run, not
                            // the original run length, so the example writes (2, 5) and (1, 9).
                            LittleEndian.writeLong(suboffset, bytesHolder, 0);
                            LittleEndian.writeLong(runs[offset + 1], bytesHolder, 8);

                            out.writeBytes(bytesHolder, 0, 16);
                        }
                    }

                    // Positions past the last value leave i short of the filter size and throw,
                    // after any earlier pairs were already written to out.
                    if (i < filter.size()) {
                        throw new IllegalArgumentException("Unable to filter element at index " + filter.get(i));
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    @Override
    public ValueVector.ColumnReader createIterator() {
        return new RunLengthLongIterator();
    }

    @Override
    public Object sliceAsObject(BufferAllocator allocator) {
        return slice(allocator);
    }

    private class RunLengthLongIterator extends SirenVector<ZeroVector>.VectorIterator {

        private final NullableUInt8Holder holder = new NullableUInt8Holder();

        RunLengthLongIterator() {
            super(RunLengthLongVector.this.getValueCount());
        }

        @Override
        public NullableUInt8Holder next() {
            RunLengthLongVector.this.getValue(position++, holder);
            return holder;
        }
    }
}
