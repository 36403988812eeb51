/*
 * Holds a schema and one ValueVector per schema field at the same position, all created from one
 * BufferAllocator with a common capacity. Callers build it from a schema and capacity, fill the
 * vectors, then call updateRowCount to take the row count from them; getOrAddVector, replaceVector
 * and removeVector change the schema and the vector list together so positions stay aligned.
 * splitNew moves vectors to another allocator, slice wraps them in SelectedVector over a selection
 * range, and snapshot records the byte size in a Snapshot that row sets read from and that closes
 * the container when closed.
 */
package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.vector.FieldWriter;
import io.siren.federate.core.io.vector.PlainIntVector;
import io.siren.federate.core.io.vector.SelectedVector;
import io.siren.federate.core.io.vector.SplitCapable;
import io.siren.federate.core.io.vector.ValueVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.core.Releasable;

/**
 * Container of meta data and field values.
 */
public class VectorContainer implements SplitCapable<VectorContainer>, Releasable {

    private final BufferAllocator allocator;
    protected final List<ValueVector> vectors;
    private final Schema schema;
    /**
     * Number of values allocated in each vector created by this container; new vectors from
     * getOrAddVector and replaceVector use it too.
     */
    private final int capacity;
    /**
     * Zero until updateRowCount runs, except for slices, splits and containers built from existing
     * vectors, which set it directly.
     */
    private int rowCount = 0;

    /**
     * Used by copy(): keeps only the allocator and capacity, with an empty schema, no vectors and
     * a row count of 0.
     */
    private VectorContainer(VectorContainer that) {
        this.allocator = that.allocator;
        this.schema = new Schema();
        this.capacity = that.capacity;
        vectors = new ArrayList<>();
    }

    /**
     * Slice sharing the source schema object; each vector becomes a SelectedVector over rows
     * offset to offset + length of the selection, and capacity and row count are both length.
     */
    private VectorContainer(VectorContainer that, PlainIntVector selection, int offset, int length) {
        this.allocator = that.allocator;
        this.schema = that.schema;
        this.capacity = length;
        this.rowCount = length;
        vectors = new ArrayList<>(schema.size());
        for (ValueVector vector : that.vectors) {
            vectors.add(new SelectedVector(vector, selection, offset, length));
        }
    }

    /**
     * Split onto another allocator: the schema is copied and each vector splits itself. If a split
     * fails, the vectors already split are closed before rethrowing so their memory is not left
     * allocated.
     */
    private VectorContainer(VectorContainer that, BufferAllocator allocator) {
        this.allocator = allocator;
        this.schema = new Schema(that.schema);
        vectors = new ArrayList<>(schema.size());
        try {
            for (ValueVector v : that.vectors) {
                vectors.add(v.splitNew(allocator));
            }
        }
        catch (Throwable t) {
            IOUtils.closeWhileHandlingException(vectors);
            throw t;
        }
        this.capacity = that.capacity;
        this.rowCount = that.rowCount;
    }

    /**
     * The schema is copied, so later changes to the caller's schema do not reach this container.
     * Each field gets a vector allocated to capacity; on failure the vectors created so far are
     * closed.
     */
    public VectorContainer(BufferAllocator allocator, Schema schema, int capacity) {
        this.allocator = allocator;
        this.capacity = capacity;
        this.schema = new Schema(schema);
        vectors = new ArrayList<>(schema.size());
        try {
            this.schema.iterator().forEachRemaining(field -> addVector(field).allocateValues(capacity));
        }
        catch (Throwable t) {
            IOUtils.closeWhileHandlingException(vectors);
            throw t;
        }
    }

    /**
     * Wraps existing vectors without allocating, taking size as both capacity and row count; the
     * array is expected in schema order, and the schema is shared with the caller.
     */
    public VectorContainer(BufferAllocator allocator, Schema schema, int size, ValueVector[] vectors) {
        this.allocator = allocator;
        this.capacity = size;
        this.schema = schema; // uses the given schema without copying
        this.vectors = new ArrayList<>(vectors.length);
        Collections.addAll(this.vectors, vectors);
        this.rowCount = size;
    }

    @Override
    public VectorContainer splitNew(BufferAllocator allocator) {
        return new VectorContainer(this, allocator);
    }

    public VectorContainer slice(PlainIntVector selection, int offset, int length) {
        return new VectorContainer(this, selection, offset, length);
    }

    public VectorContainer copy() {
        return new VectorContainer(this);
    }

    public Schema getSchema() {
        return schema;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int indexOf(String name) {
        return schema.indexOf(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends ValueVector> T getVector(Field field) {
        // Looks up the position by field name and throws IllegalArgumentException for an unknown
        // field, instead of a list index error.
        int index = indexOf(field.getName());
        if (index == -1) {
            throw new IllegalArgumentException(String.format("Unable to find field %s in the schema", field.getName()));
        }
        return (T) vectors.get(index);
    }

    @SuppressWarnings("unchecked")
    public <T extends ValueVector> T getVector(int fieldOffset) {
        // No name check here; an offset outside the list fails inside List.get.
        return (T) vectors.get(fieldOffset);
    }

    public <T extends ValueVector> T replaceVector(Field oldField, Field newField) {
        int index = indexOf(oldField.getName());
        if (index == -1) {
            throw new IllegalArgumentException(String.format("Unable to find field %s in the schema", oldField.getName()));
        }
        return replaceVector(index, newField);
    }

    @SuppressWarnings("unchecked")
    public <T extends ValueVector> T replaceVector(int offset, Field newField) {
        // The new vector is created and allocated to capacity before being put in place; the old
        // vector is returned, not closed, so the caller must release it.
        ValueVector vector = VectorFactory.create(newField, allocator);
        vector.allocateValues(capacity);
        ValueVector oldVector = vectors.set(offset, vector);
        // The schema slot at the same offset is replaced, so the name map now points to the new
        // field.
        schema.set(offset, newField);
        return (T) oldVector;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends ValueVector> T getOrAddVector(Field field) {
        int index = indexOf(field.getName());
        if (index != -1) {
            return (T) vectors.get(index);
        }

        // addVector appends to the vector list and schema.add appends the field, so both land at
        // the same position.
        ValueVector vector = addVector(field);
        vector.allocateValues(capacity);
        schema.add(field);
        return (T) vector;
    }

    public ValueVector removeVector(Field field) {
        int index = indexOf(field.getName());
        if (index == -1) {
            throw new IllegalArgumentException(String.format("Unable to find field %s in the schema", field.getName()));
        }

        // The schema and the vector list drop the same index, keeping positions aligned; the
        // removed vector is returned unclosed and belongs to the caller.
        schema.remove(index);
        return vectors.remove(index);
    }

    private ValueVector addVector(Field field) {
        ValueVector vector = VectorFactory.create(field, allocator);
        vectors.add(vector);
        return vector;
    }

    public void updateRowCount() {
        // With assertions on, all vectors must hold the same number of values; an empty container
        // also fails here, because no size is found.
        assert vectors.stream()
                .mapToInt(ValueVector::size)
                .distinct()
                .toArray().length == 1:
                String.format("Fields of different size: %s %s", schema, Arrays.toString(vectors.stream().mapToInt(ValueVector::size).toArray()));
        // Takes the first vector's size as the row count; with no vectors this throws
        // IndexOutOfBoundsException.
        rowCount = vectors.get(0).size();
    }

    @Override
    public void close() {
        // Closes every vector, and an exception from one does not stop the others from closing.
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

    /**
     * Each call takes a new snapshot, so its byte size reflects the vectors at that moment.
     */
    public Snapshot snapshot() {
        return new Snapshot(this);
    }

    /**
     * Read-side handle on a container: the byte size is summed once at creation, while the row
     * count and vectors are read live from the container, and closing the snapshot closes the
     * container.
     */
    public static class Snapshot implements SplitCapable<Snapshot>, Releasable {

        private final VectorContainer container;
        private final long sizeInBytes;
        private final Schema.SchemaView schemaView;

        private Snapshot(VectorContainer container) {
            this.container = container;
            // The view tracks the container's schema, so later schema changes show through it.
            schemaView = container.getSchema().view();
            long size = 0;
            for (ValueVector vector : container.vectors) {
                // Sum of each vector's buffer size; later growth of the vectors is not counted.
                size += vector.getBufferSize();
            }
            sizeInBytes = size;
        }

        public Snapshot slice(PlainIntVector selection, int offset, int length) {
            return container.slice(selection, offset, length).snapshot();
        }

        public VectorContainer getContainer() {
            // Returns copy(): a new container with this container's allocator and capacity, an
            // empty schema and no vectors.
            return container.copy();
        }

        public FieldWriter[] toWriteables(Function<ValueVector, FieldWriter> toWriteable) {
            // One writer per vector in list order, matching schema positions; row sets index these
            // arrays by vector number.
            return container.vectors.stream()
                    .map(toWriteable)
                    .toArray(FieldWriter[]::new);
        }

        @Override
        public Snapshot splitNew(BufferAllocator allocator) {
            // Splits the container onto the new allocator and snapshots the result, so the new
            // snapshot measures the split vectors.
            return container.splitNew(allocator).snapshot();
        }

        public <T extends ValueVector> T getVector(Field field) {
            return container.getVector(field);
        }

        public <T extends ValueVector> T getVector(int fieldOffset) {
            return container.getVector(fieldOffset);
        }

        public Schema.SchemaView getSchema() {
            return schemaView;
        }

        public long getSizeInBytes() {
            return sizeInBytes;
        }

        public int getRowCount() {
            return container.getRowCount();
        }

        @Override
        public void close() {
            // Closes the whole underlying container, which other snapshots or slices sharing its
            // vectors may still use.
            container.close();
        }
    }

}
