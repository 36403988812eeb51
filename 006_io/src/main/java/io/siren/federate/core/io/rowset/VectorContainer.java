package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.vector.BaseVector;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.util.IOUtils;

import static java.lang.String.format;

/**
 * A container of {@link BaseVector}s.
 */
public class VectorContainer implements Closeable {
    private final BufferAllocator allocator;
    /**
     * Index i always holds the vector for schema field i. Adding, replacing and removing vectors
     * keep this order.
     */
    protected final List<BaseVector> vectors;
    private final BatchSchema schema;
    private final int valueCapacity;
    private int rowCount = 0;
    /**
     * -1 means not yet computed. The value is computed once and kept after that.
     */
    private long cachedDataSize = -1;

    /**
     * Moves every vector to the given allocator. If any transfer fails, the vectors moved so far
     * are closed and the error is rethrown.
     */
    private VectorContainer(VectorContainer that, BufferAllocator allocator) {
        this.allocator = allocator;
        this.schema = new BatchSchema(that.schema);
        this.vectors = new ArrayList<>(schema.getFieldCount());
        try {
            for (BaseVector v : that.vectors) {
                vectors.add(v.transfer(allocator));
            }
        } catch (Throwable t) {
            IOUtils.closeWhileHandlingException(vectors);
            throw t;
        }
        this.valueCapacity = that.valueCapacity;
        this.rowCount = that.rowCount;
    }

    private VectorContainer(VectorContainer that, BatchSchema schema) {
        this.allocator = that.allocator;
        this.schema = new BatchSchema(schema);
        this.vectors = new ArrayList<>(schema.getFieldCount());
        try {
            // Vectors follow the order of the new schema, so positions match the projection, not
            // the source container. A field missing from that throws IllegalArgumentException.
            this.schema.iterator().forEachRemaining(field -> {
                vectors.add(that.getVector(field).transfer(allocator));
            });
        } catch (Throwable t) {
            IOUtils.closeWhileHandlingException(vectors);
            throw t;
        }
        this.valueCapacity = that.valueCapacity;
        this.rowCount = that.rowCount;
    }

    public VectorContainer(BufferAllocator allocator, BatchSchema schema, int capacity) {
        this.allocator = allocator;
        this.valueCapacity = capacity;
        this.schema = new BatchSchema(schema);
        this.vectors = new ArrayList<>(schema.getFieldCount());
        try {
            // createVector appends each vector in schema order. On failure, the vectors already
            // built are closed.
            this.schema.iterator().forEachRemaining(field -> createVector(field)
                .allocateNew(capacity));
        } catch (Throwable t) {
            IOUtils.closeWhileHandlingException(vectors);
            throw t;
        }
    }

    /**
     * Create a copy of this container and its vectors using the same allocator.
     */
    public static VectorContainer copy(VectorContainer that) {
        return new VectorContainer(that, that.allocator);
    }

    /**
     * Create a copy of this container and its vectors using a specific allocator.
     * It allows to change the owner of the vectors.
     */
    public static VectorContainer copyWithAllocator(VectorContainer that, BufferAllocator allocator) {
        return new VectorContainer(that, allocator);
    }

    /**
     * Creates a copy of this container using a sub-schema. It allows to select
     * a projection of the vector.
     */
    public static VectorContainer copyWithSchema(VectorContainer that, BatchSchema schema) {
        return new VectorContainer(that, schema);
    }

    /**
     * The schema of all loaded vectors.
     */
    public BatchSchema getSchema() {
        return schema;
    }

    /**
     * The capacity of all loaded vectors.
     */
    public int getValueCapacity() {
        return valueCapacity;
    }

    /**
     * The number of records in the container.
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Total size in bytes of all the vectors in this container.
     */
    public long getDataSize() {
        if (cachedDataSize == -1) {
            cachedDataSize = 0;
            for (BaseVector vector : vectors) {
                cachedDataSize += vector.getDataSize();
            }
        }
        return cachedDataSize;
    }

    /**
     * The index of the field with name <code>name</code>, or -1.
     */
    public int getFieldIndex(String name) {
        return schema.indexOf(name);
    }

    /**
     * Get a vector by field name.
     */
    public <T extends BaseVector> T getVector(Field field) {
        int index = getFieldIndex(field.getName());
        if (index == -1) {
            throw new IllegalArgumentException(format("Unable to find field %s in the schema", field.getName()));
        }
        return (T) vectors.get(index);
    }

    /**
     * Get a vector for the provided field offset.
     */
    public <T extends BaseVector> T getVector(int fieldOffset) {
        return (T) vectors.get(fieldOffset);
    }

    /**
     * Create and add a new vector for the field <code>newField</code>.
     * The field must substitute an existing field that has the same name: <code>oldField</code>.
     * @param oldField The previous field to be substituted
     * @param newField The new field definition of <code>oldField</code>
     * @param <T> The type of the vector
     * @return the vector that has been replaced
     */
    public <T extends BaseVector> T replaceVector(Field oldField, Field newField) {
        int index = getFieldIndex(oldField.getName());
        if (index == -1) {
            throw new IllegalArgumentException(format("Unable to find field %s in the schema", oldField.getName()));
        }
        // The new vector is allocated to the container's capacity, like the others.
        BaseVector vector = VectorFactory.createVector(newField, allocator);
        vector.allocateNew(valueCapacity);
        // The old vector leaves the container, so close() no longer frees it. The caller must
        // close the returned vector.
        BaseVector oldVector = vectors.set(index, vector);
        schema.setField(index, newField);
        return (T) oldVector;
    }

    /**
     * Get an existing vector or create the vector if not found.
     */
    public <T extends BaseVector> T getOrCreateVector(Field field) {
        int index = getFieldIndex(field.getName());
        if (index != -1) {
            return (T) vectors.get(index);
        }
        // createVector appends the vector before the field is appended to the schema, so both land
        // at the same index.
        BaseVector vector = createVector(field);
        vector.allocateNew(valueCapacity);
        schema.addField(field);
        return (T) vector;
    }

    /**
     * Remove a vector by field definition.
     * Take ownership of the vector and must release it after use.
     */
    public BaseVector removeVector(Field field) {
        int index = getFieldIndex(field.getName());
        if (index == -1) {
            throw new IllegalArgumentException(format("Unable to find field %s in the schema", field.getName()));
        }
        // Schema and vector list remove the same position, so later fields shift together.
        schema.removeField(index);
        return vectors.remove(index);
    }

    private <T extends BaseVector> T createVector(Field field) {
        BaseVector vector = VectorFactory.createVector(field, allocator);
        vectors.add(vector);
        return (T) vector;
    }

    /**
     * Set the correct number of records after filling the vectors in this
     * container.
     */
    public void updateRowCount() {
        // All vectors must hold the same number of values. The check runs only with assertions
        // enabled.
        assert vectors.stream().mapToInt(BaseVector::getValueCount).distinct().toArray().length == 1
            : format("Fields of different size: %s %s", schema, Arrays.toString(vectors.stream().mapToInt(BaseVector::getValueCount).toArray()));
        // Takes the count from the first vector, so the container must hold at least one vector.
        this.rowCount = vectors.get(0).getValueCount();
    }

    @Override
    public void close() {
        IOUtils.closeWhileHandlingException(vectors);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("VectorContainer{");
        sb.append("schema=").append(schema);
        sb.append(", rowCount=").append(rowCount);
        sb.append(", vectors=").append(vectors);
        sb.append('}');
        return sb.toString();
    }
}
