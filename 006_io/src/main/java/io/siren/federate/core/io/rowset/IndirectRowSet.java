/*
 * Exposes a subset of a container's rows: the rows whose indexes are listed in selectionVector
 * from offset for length entries. Row count reports that length, and data size is scaled from the
 * container in proportion. Views over the selected rows are built once on first use and cached,
 * and transfer copies only the container while keeping the same selection.
 */
package io.siren.federate.core.io.rowset;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.io.vector.VectorView;

import java.io.IOException;
import java.util.Arrays;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A row set backed by a {@link VectorContainer} and a selection vector.
 */
public class IndirectRowSet extends DelegatingRowSet {
    private VectorView[] cachedVectors;
    /**
     * Row indexes into the container; only entries in [offset, offset + length) are used.
     */
    private final int[] selectionVector;
    private final int offset;
    private final int length;

    public IndirectRowSet(VectorContainer container, int[] selectionVector, int offset, int length) {
        super(container);
        this.selectionVector = selectionVector;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int getRowCount() {
        return length;
    }

    @Override
    public long getDataSize() {
        // Estimates size as the container's size times the selected fraction, rounded up: 1000
        // bytes, 100 rows and length 25 give 250.
        return (long) Math.ceil(super.getDataSize() * ((double) getRowCount() / container.getRowCount()));
    }

    private VectorView[] loadVectors() {
        if (cachedVectors == null) {
            // Each view reads through the same selection slice, so every field sees the same rows
            // in the same order.
            cachedVectors = container.vectors.stream()
                .map(vector -> vector.getView(selectionVector, offset, length))
                .toArray(VectorView[]::new);
        }
        return cachedVectors;
    }

    @Override
    public int getLength(int vector, boolean isFirst) {
        return loadVectors()[vector].getLength(isFirst);
    }

    @Override
    public void write(int vector, int field, boolean isFirst, StreamOutput out) throws IOException {
        loadVectors()[vector].write(field, isFirst, out);
    }

    @Override
    public RowSet transfer(BufferAllocator allocator) {
        // The selection array is passed on as is, so both row sets refer to the same int array.
        return new IndirectRowSet(VectorContainer.copyWithAllocator(container, allocator),
            selectionVector, offset, length);
    }

    @VisibleForTesting
    public int[] getSelectionSlice() {
        // Returns a copy of the slice, so changes to the result do not reach this row set.
        return Arrays.copyOfRange(selectionVector, offset, offset+length);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IndirectRowSet: ").append(container.getSchema()).append("\n");
        sb.append("\trowCount=").append(length).append("\n");
        for (int i = 0; i < container.vectors.size(); i++) {
            String name = container.getSchema().getField(i).getName();
            BaseVector vector = container.vectors.get(i);
            sb.append(String.format("\t%s: ", name));
            sb.append(vector.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
