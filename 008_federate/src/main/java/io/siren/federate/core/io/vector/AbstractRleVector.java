/*
 * Base for run-length encoded vectors that wrap the shared empty ZeroVector rather than an Arrow
 * data buffer, so the only state they hold in common is the logical valueCount. Capacity, size,
 * allocateValues and setValueCount all read or write that one field, and byte allocation does
 * nothing. Subclasses keep their runs as flat [count, value] pairs and call validateRuns to check
 * them against the expected count.
 */
package io.siren.federate.core.io.vector;

import java.util.Arrays;

import org.apache.arrow.vector.ZeroVector;
import org.elasticsearch.ElasticsearchException;

public abstract class AbstractRleVector extends VectorWrapper<ZeroVector> {

    protected int valueCount;

    AbstractRleVector() {
        super(ZeroVector.INSTANCE);
    }

    AbstractRleVector(final int length) {
        super(ZeroVector.INSTANCE);
        valueCount = length;
    }

    @Override
    public byte typeId() {
        return 0;
    }

    @Override
    public void allocateValues(final int valueCount) {
        this.valueCount = valueCount;
    }

    @Override
    public int getValueCapacity() {
        return valueCount;
    }

    /**
     * Sums the counts at even positions. For {3, 7, 2, 9} the total is 5, and any other valueCount
     * throws.
     */
    protected void validateRuns(int[] runs, int valueCount) {
        int total = 0;
        for (int i = 0; i < runs.length; i += 2) {
            total += runs[i];
        }
        if (total != valueCount) {
            throw new ElasticsearchException("Invalid RLE data: expected {} values in total but got {}", valueCount, Arrays.toString(runs));
        }
    }

    protected void validateRuns(long[] runs, int valueCount) {
        // The compound assignment narrows each long count into the int total.
        int total = 0;
        for (int i = 0; i < runs.length; i += 2) {
            total += runs[i];
        }
        if (total != valueCount) {
            throw new ElasticsearchException("Invalid RLE data: expected {} values in total but got {}", valueCount, Arrays.toString(runs));
        }
    }

    @Override
    public void setValueCount(final int valueCount) {
        this.valueCount = valueCount;
    }

    @Override
    public int size() {
        return valueCount;
    }

    @Override
    protected int valueCountForBytes(final int capacity) {
        // Always 0, since no bytes back the values.
        return 0;
    }

    @Override
    public void allocateBytes(final int initialCapacityInBytes) {
    }
}
