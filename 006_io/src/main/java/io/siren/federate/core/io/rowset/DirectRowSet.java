/*
 * Exposes every row of a VectorContainer, in order, as serializable rows. Per-vector views are
 * built once on the first getLength or write call and reused afterwards. Transfer copies the
 * container into another allocator and wraps it in a fresh row set.
 */
package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.io.vector.VectorView;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A row set backed by a {@link VectorContainer}.
 */
public class DirectRowSet extends DelegatingRowSet {
    /**
     * Lazily filled; null until the first read.
     */
    private VectorView[] cachedVectors;

    public DirectRowSet(VectorContainer container) {
        super(container);
    }

    private VectorView[] loadVectors() {
        if (cachedVectors == null) {
            // One view per vector, at the same position as its field in the schema, so the vector
            // argument of getLength and write is a field offset.
            cachedVectors = container.vectors.stream().map(BaseVector::getView).toArray(VectorView[]::new);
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
        // The new row set starts with no cached views and builds them over the copied vectors.
        return new DirectRowSet(VectorContainer.copyWithAllocator(container, allocator));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DirectRowSet: ").append(container.getSchema()).append("\n");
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
