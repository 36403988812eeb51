/*
 * Holds the state shared by run-length vectors: a value count that is tracked separately from the
 * encoded data, and the ZeroVector placeholder passed to the base class. It also provides checks
 * that a decoded run array accounts for exactly that many values. The element size is 0, and the
 * allocation and capacity hooks do nothing.
 */
package io.siren.federate.core.io.vector;

import java.util.Arrays;

import org.apache.arrow.vector.ZeroVector;
import org.elasticsearch.ElasticsearchException;

/**
 * The <code>RunLengthVector</code> class.
 * <p/>
 * Base class for run-length encoded vectors whose data is a sequence of (count, value) pairs.
 */
public abstract class RunLengthVector extends io.siren.federate.core.io.vector.AbstractVector<ZeroVector> {

    /**
     * Number of logical values, set by the constructor, setValueCount or setLength.
     * IntRunVector.append does not change it, so callers set it separately.
     */
    protected int valueCount;

    RunLengthVector() {
        super(ZeroVector.INSTANCE);
    }

    RunLengthVector(int valueCount) {
        super(ZeroVector.INSTANCE);
        this.valueCount = valueCount;
    }

    @Override
    public byte getElementSize() {
        return 0;
    }

    @Override
    public void setValueCount(int valueCount) {
        this.valueCount = valueCount;
    }

    @Override
    public int getValueCount() {
        return valueCount;
    }

    /**
     * Sums only the counts at even offsets and skips the value slots; e.g. [3,7,2,9] totals 5, so
     * valueCount must be 5 or the data is rejected.
     */
    protected void validateRuns(int[] data, int valueCount) {
        int total = 0;
        for (int i = 0; i < data.length; i+=2) {
            total += data[i];
        }

        if (total != valueCount) {
            throw new ElasticsearchException("Invalid RLE data: expected {} values in total but got {}", valueCount, Arrays.toString(data));
        }
    }

    /**
     * Same check for runs stored as longs; the running total is kept in an int.
     */
    protected void validateRuns(long[] data, int valueCount) {
        int total = 0;
        for (int i = 0; i < data.length; i+=2) {
            total += data[i];
        }

        if (total != valueCount) {
            throw new ElasticsearchException("Invalid RLE data: expected {} values in total but got {}", valueCount, Arrays.toString(data));
        }
    }

    @Override
    public void allocate(int initialCapacityInBytes) {

    }

    @Override
    public void setLength(int valueCount) {
        this.valueCount = valueCount;
    }

    @Override
    public int size() {
        return valueCount;
    }

    @Override
    protected int computeCapacity(int capacity) {
        return 0;
    }
}
