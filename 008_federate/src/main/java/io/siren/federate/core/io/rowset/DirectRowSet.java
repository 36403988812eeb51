/*
 * Row set that exposes every row of its snapshot: each vector's FieldWriter is built once in the
 * constructor, and the size and write calls look up the writer by vector position and delegate to
 * it.
 */
package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.vector.FieldWriter;
import io.siren.federate.core.io.vector.ValueVector;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamOutput;

public class DirectRowSet extends AbstractRowSet {

    private final FieldWriter[] vectors;

    public DirectRowSet(VectorContainer.Snapshot container) {
        super(container);
        // One writer per vector, in the container's vector order, so index i here matches field i
        // of the schema.
        this.vectors = container.toWriteables(ValueVector::getFieldWriter);
    }

    @Override
    public long getVectorSize(int vector, boolean isFirst) {
        // Size of the whole vector as its writer reports it; isFirst is passed through unchanged.
        return vectors[vector].getSizeInBytes(isFirst);
    }

    @Override
    public void writeVector(int vector, int field, boolean isFirst, StreamOutput out) throws IOException {
        vectors[vector].writeField(field, isFirst, out);
    }

    @Override
    public RowSet splitNew(BufferAllocator allocator) {
        // Splits the snapshot's container onto the new allocator and builds fresh writers over the
        // split vectors.
        return new DirectRowSet(container.splitNew(allocator));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DirectRowSet: ").append(container.getSchema()).append("\n");
        // Prints each field name with its vector, walking the schema by position.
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
