/*
 * Exposes every row of a VectorContainer for row serialization. Per-vector serializers are built
 * once, on first value access, and getValueCount and writeValue both delegate to them by vector
 * index. sliceTransfer moves the vectors to another allocator and wraps them in a fresh
 * DirectRowSet, which builds its own serializers lazily.
 */
package io.siren.federate.core.io.rowset;

import com.carrotsearch.hppc.IntArrayList;

import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorSerializer;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamOutput;

public class DirectRowSet extends AbstractRowSet {
    /**
     * Filled by loadVectors with one entry per container vector, in the same order; stays null
     * until the first value access.
     */
    private VectorSerializer[] cachedVectors;

    public DirectRowSet(VectorContainer container) {
        super(container);
    }

    private VectorSerializer[] loadVectors() {
        if (cachedVectors == null) {
            // The cast selects the IntArrayList overload of serializer for the null argument, so
            // no selection list is passed.
            cachedVectors = container.vectors.stream().map(vector -> vector.serializer((IntArrayList) null)).toArray(VectorSerializer[]::new);
        }
        return cachedVectors;
    }

    @Override
    public int getValueCount(int vectorIndex, boolean isFirst) {
        return loadVectors()[vectorIndex].getValueCount(isFirst);
    }

    @Override
    public void writeValue(int vectorIndex, int valueIndex, boolean isFirst, StreamOutput out) throws IOException {
        loadVectors()[vectorIndex].writeValue(valueIndex, isFirst, out);
    }

    @Override
    public RowSet sliceTransfer(BufferAllocator allocator) {
        return new DirectRowSet(VectorContainer.copyWithAllocator(container, allocator));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Assumes schema fields and container vectors line up index for index, as VectorContainer
        // keeps them.
        sb.append("DirectRowSet: ").append(container.getSchema().getFields()).append("\n");
        for (int i = 0; i < container.vectors.size(); i++) {
            String name = container.getSchema().getFields().get(i).getName();
            ValueVector vector = container.vectors.get(i);
            sb.append(String.format("\t%s: ", name));
            sb.append(vector.toString());
            sb.append("\n");
        }

        return sb.toString();
    }
}
