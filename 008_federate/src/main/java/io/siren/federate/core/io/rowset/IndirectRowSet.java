/*
 * Row set that exposes only selected rows of its snapshot: a range of a selection array picks the
 * rows, and each vector is wrapped in a filtering FieldWriter over that range. Row count comes
 * from the range length, and byte size is derived from the container's full size rather than
 * measured.
 */
package io.siren.federate.core.io.rowset;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.io.vector.FieldWriter;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.util.NumericUtils2;

import java.io.IOException;
import java.util.Arrays;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamOutput;

public class IndirectRowSet extends AbstractRowSet {

    private final FieldWriter[] vectors;
    private final int[] selectionVector;
    private final int offset;
    private final int rowCount;

    /**
     * The range [offset, offset + length) of selectionVector lists the container rows this set
     * exposes; the array is kept by reference, not copied.
     */
    public IndirectRowSet(VectorContainer.Snapshot container, int[] selectionVector, int offset, int length) {
        super(container);
        this.selectionVector = selectionVector;
        this.offset = offset;
        this.rowCount = length;
        // Each vector's filter receives the same array, offset and length, so all writers see the
        // same rows.
        this.vectors = container.toWriteables(v -> v.filter(selectionVector, offset, length));
    }

    @Override
    public int getRowCount() {
        // The selection length, not the container's row count: a range of 3 over a 10-row
        // container reports 3.
        return rowCount;
    }

    @Override
    public long getByteSize() {
        // Computed with ceilScale from the container's full byte size, this set's row count and
        // the container's row count, so it depends on the share of rows selected.
        return NumericUtils2.ceilScale(super.getByteSize(), getRowCount(), container.getRowCount());
    }

    @Override
    public long getVectorSize(int vector, boolean isFirst) {
        return vectors[vector].getSizeInBytes(isFirst);
    }

    @Override
    public void writeVector(int vector, int field, boolean isFirst, StreamOutput out) throws IOException {
        vectors[vector].writeField(field, isFirst, out);
    }

    @Override
    public RowSet splitNew(BufferAllocator allocator) {
        // The split container gets the same selection array and range, so it exposes the same rows
        // from the new allocator.
        return new IndirectRowSet(container.splitNew(allocator), selectionVector, offset, rowCount);
    }

    @VisibleForTesting
    public int[] getSelectionVector() {
        // Returns a copy of just the selected range, so callers cannot change the shared array.
        return Arrays.copyOfRange(selectionVector, offset, offset + rowCount);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IndirectRowSet: ").append(container.getSchema()).append("\n");
        // The vectors printed below are the full container vectors, not the filtered rows;
        // rowCount shows how many are selected.
        sb.append("\trowCount=").append(rowCount).append("\n");

        for (int i = 0; i < container.getSchema().size(); i++) {
            String name = container.getSchema().get(i).getName();
            ValueVector vector = container.getVector(i);
            sb.append(String.format("\t%s: ", name));
            sb.append(vector.toString());
            sb.append("\n");
        }
        return sb.toString();

    }
}
