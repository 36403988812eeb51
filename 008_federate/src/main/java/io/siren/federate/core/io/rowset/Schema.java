/*
 * Ordered list of Arrow fields with a map from each field name to its position. Every mutator
 * updates the list and the map together so that indexOf stays correct; when two fields share a
 * name, the map keeps the position last put. SchemaView is a read-only live view of one schema,
 * and equality is based only on the field list.
 */
package io.siren.federate.core.io.rowset;

import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.ObjectIntScatterMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.arrow.vector.types.pojo.Field;

public class Schema implements Iterable<Field> {

    private final ObjectArrayList<Field> fields;
    /**
     * Invariant: for each name, the value is the position of the field in fields (with duplicates,
     * the later one).
     */
    private final ObjectIntScatterMap<String> indexByName;

    public Schema() {
        fields = new ObjectArrayList<>();
        indexByName = new ObjectIntScatterMap<>();
    }

    public Schema(Iterable<Field> schemaFields) {
        fields = new ObjectArrayList<>();
        indexByName = new ObjectIntScatterMap<>();

        int index = 0;
        for (Field field : schemaFields) {
            fields.add(field);
            // If two fields share a name, the later put wins, so indexOf returns the later
            // position.
            indexByName.put(field.getName(), index++);
        }
    }

    /**
     * The copy has its own list and map, so changes to one schema do not affect the other; the
     * Field objects are shared.
     */
    public Schema(Schema that) {
        fields = new ObjectArrayList<>(that.fields);
        indexByName = new ObjectIntScatterMap<>(that.indexByName.size());
        indexByName.putAll(that.indexByName);
    }

    public int size() {
        return fields.size();
    }

    public int indexOf(String fieldName) {
        // Returns -1 for an unknown name; VectorContainer turns this into an
        // IllegalArgumentException.
        return indexByName.getOrDefault(fieldName, -1);
    }

    @Override
    public Iterator<Field> iterator() {
        // Unwraps the hppc cursors so callers get plain Field values.
        return new Iterator<Field>() {
            private final Iterator<ObjectCursor<Field>> cursors = fields.iterator();

            @Override
            public boolean hasNext() {
                return cursors.hasNext();
            }

            public Field nextField() {
                return cursors.next().value;
            }

            @Override
            public Field next() {
                return nextField();
            }
        };
    }

    public Field get(int index) {
        return fields.get(index);
    }

    void add(Field field) {
        fields.add(field);
        // elementsCount - 1 is the position of the field just appended.
        indexByName.put(field.getName(), fields.elementsCount - 1);
    }

    /**
     * The old name is removed before the new one is put, so renaming a field does not leave a
     * stale entry.
     */
    void set(int offset, Field newField) {
        Field oldField = fields.get(offset);
        if (oldField != null) {
            indexByName.remove(oldField.getName());
        }
        fields.set(offset, newField);
        indexByName.put(newField.getName(), offset);
    }

    void remove(int offset) {
        // Fields after the removed one move down by one, so their positions are rewritten:
        // removing position 0 from [a, b, c] maps b to 0 and c to 1.
        Field field = fields.remove(offset);
        indexByName.remove(field.getName());
        // update the mapping of the following fields
        for (int i = offset; i < fields.size(); i++) {
            indexByName.put(fields.get(i).getName(), i);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Schema<");
        sb.append(Arrays.stream(fields.toArray()).map(Object::toString).collect(Collectors.joining(", ")));
        sb.append(">");
        return sb.toString();
    }

    /**
     * Compares only the field lists; the name map follows from them. A SchemaView is also
     * accepted, so a schema equals a view of an equal schema.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SchemaView ro) {
            return Objects.equals(fields, ro.getFields());
        }
        else if (obj instanceof Schema rw) {
            return Objects.equals(fields, rw.fields);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields);
    }

    /**
     * Each call creates a new view over this schema; later changes to the schema show through it.
     */
    public SchemaView view() {
        return new SchemaView();
    }

    /**
     * Forwards reads to the owning schema and exposes no mutators, so holders of a view cannot
     * change the fields.
     */
    public class SchemaView implements Iterable<Field> {

        private SchemaView() {

        }

        @Override
        public Iterator<Field> iterator() {
            return Schema.this.iterator();
        }

        public int size() {
            return Schema.this.size();
        }

        public Field get(int index) {
            return Schema.this.get(index);
        }

        /**
         * Private, used by Schema.equals to compare field lists without a public accessor.
         */
        private ObjectArrayList<Field> getFields() {
            return Schema.this.fields;
        }

        @Override
        public boolean equals(Object obj) {
            return Schema.this.equals(obj);
        }

        @Override
        public int hashCode() {
            return Schema.this.hashCode();
        }

        public int indexOf(String name) {
            return Schema.this.indexOf(name);
        }
    }
}
