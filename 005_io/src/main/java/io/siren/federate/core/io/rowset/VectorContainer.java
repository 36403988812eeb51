/*
 * Holds one value vector per Arrow schema field, in the same order, each allocated to a shared
 * capacity from one allocator. Callers fill vectors fetched by index and then call
 * updateRecordCount so the record count matches their common value count. Adding, replacing or
 * removing a field swaps in a rebuilt Schema, so field indexes keep matching vector indexes.
 */
package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.vector.ValueVector;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.lucene.util.IOUtils;

public class VectorContainer implements Closeable {
    private final BufferAllocator allocator;
    /**
     * Index i holds the vector for schema field i; protected, so row sets in this package read it
     * directly.
     */
    protected final List<ValueVector> vectors;
    private Schema schema;
    private final int capacity;
    private int recordCount = 0;

    private VectorContainer(VectorContainer that, BufferAllocator allocator) {
        this.allocator = allocator;
        this.schema = that.schema;
        this.vectors = new ArrayList<>(that.schema.getFields().size());
        // If a later transfer fails, the vectors already moved are closed before the error is
        // rethrown, so a partial copy keeps no buffers.
        try {
            for (ValueVector v : that.vectors) {
                vectors.add(v.sliceTransfer(allocator));
            }
        } catch (Throwable t) {
            IOUtils.closeWhileHandlingException(vectors);
            throw t;
        }
        this.capacity = that.capacity;
        this.recordCount = that.recordCount;
    }

    public VectorContainer(BufferAllocator allocator, Schema schema, int capacity) {
        this.allocator = allocator;
        this.capacity = capacity;
        this.schema = schema;
        this.vectors = new ArrayList<>(schema.getFields().size());
        try {
            for (Field field : schema.getFields()) {
                // addVector puts the vector in the list before allocation, so a failing
                // allocateNew still leaves it there to be closed below.
                addVector(field).allocateNew(capacity);
            }
        } catch (Throwable t) {
            IOUtils.closeWhileHandlingException(vectors);
            throw t;
        }
    }

    public static VectorContainer copy(VectorContainer that) {
        return new VectorContainer(that, that.allocator);
    }

    public static VectorContainer copyWithAllocator(VectorContainer that, BufferAllocator allocator) {
        return new VectorContainer(that, allocator);
    }

    public Schema getSchema() {
        return schema;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public <T extends ValueVector> T getVector(int fieldOffset) {
        return (T) vectors.get(fieldOffset);
    }

    public <T extends ValueVector> T replaceVector(Field oldField, Field newField) {
        // The lookup uses Field equality, so oldField must equal a stored field, not merely share
        // its name.
        int index = schema.getFields().indexOf(oldField);
        if (index == -1) {
            throw new IllegalArgumentException("Field " + oldField.getName() + " doesn't exist");
        }

        ValueVector vector = VectorFactory.create(newField, allocator);

        vector.allocateNew(capacity);
        // The old vector is returned unclosed, and the caller must close it.
        ValueVector oldVector = vectors.set(index, vector);

        List<Field> fields = new ArrayList<>(schema.getFields());
        fields.set(index, newField);
        schema = new Schema(fields, schema.getCustomMetadata());

        return (T) oldVector;
    }

    public <T extends ValueVector> T getOrAddVector(Field field) {
        // If an equal field is already present, its existing vector is returned and nothing is
        // added, so repeated calls don't duplicate columns.
        int index = schema.getFields().indexOf(field);
        if (index != -1) {
            return (T) vectors.get(index);
        }

        ValueVector vector = addVector(field);
        vector.allocateNew(capacity);

        List<Field> fields = new ArrayList<>(schema.getFields());
        fields.add(field);
        schema = new Schema(fields, schema.getCustomMetadata());

        return (T) vector;
    }

    public ValueVector removeVector(Field field) {
        if (schema.getFields().isEmpty()) {
            throw new IllegalArgumentException("A schema cannot have empty fields.");
        }

        int index = schema.getFields().indexOf(field);
        if (index == -1) {
            throw new IllegalArgumentException("Field " + field.getName() + " doesn't exist");
        }

        // The removed vector is returned unclosed to the caller, and later vectors shift down one
        // index, matching the new field list.
        ValueVector vector = vectors.remove(index);

        List<Field> newFields = new ArrayList<>(schema.getFields());
        newFields.remove(index);
        schema = new Schema(newFields, schema.getCustomMetadata());
        return vector;
    }

    private <T extends ValueVector> T addVector(Field field) {
        ValueVector vector = VectorFactory.create(field, allocator);

        vectors.add(vector);

        return (T) vector;
    }

    public void updateRecordCount() {
        // Collects distinct value counts: vectors holding 5, 5 and 5 values give [5] and a record
        // count of 5. With no vectors, the array is empty and reading recordCounts[0] throws.
        int[] recordCounts = vectors.stream().mapToInt(ValueVector::getValueCount).distinct().toArray();
        assert (recordCounts.length == 1) : String.format("Fields of different size: %s %s", schema, Arrays.toString(vectors.stream().mapToInt(ValueVector::getValueCount).toArray()));
        recordCount = recordCounts[0];
    }

    @Override
    public void close() {
        IOUtils.closeWhileHandlingException(vectors);
    }
}
