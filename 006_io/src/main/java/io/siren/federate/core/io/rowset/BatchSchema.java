/*
 * Holds an ordered list of Arrow fields together with a name-to-position map, so a field can be
 * reached by offset or by name. The list and the map must agree at all times: the constructors
 * fill both in step, and the package-private add, set and remove methods update both. Duplicate
 * names keep every field in the list but map the name to the last position written.
 */
package io.siren.federate.core.io.rowset;

import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.ObjectIntScatterMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.apache.arrow.vector.types.pojo.Field;

/**
 * Represents a set of fields.
 */
public class BatchSchema implements Iterable<Field> {
    private final ObjectArrayList<Field> fields;
    /**
     * Maps each field name to its offset in fields; indexOf returns -1 for names not present.
     */
    private final ObjectIntScatterMap<String> indexByName ;

    /**
     * Offsets follow the iteration order of the input; for input [a, b, a] the list keeps three
     * fields and "a" maps to 2.
     */
    public BatchSchema(Iterable<Field> fields) {
        this.fields = new ObjectArrayList<>();
        this.indexByName = new ObjectIntScatterMap<>();
        int index = 0;
        for (Field field : fields) {
            this.fields.add(field);
            indexByName.put(field.getName(), index++);
        }
    }

    /**
     * Builds new list and map instances, so later add, set or remove calls on the copy leave the
     * source schema unchanged.
     */
    public BatchSchema(BatchSchema that) {
        this.fields = new ObjectArrayList<>(that.fields);
        this.indexByName = new ObjectIntScatterMap<>(that.indexByName.size());
        this.indexByName.putAll(that.indexByName);
    }

    /**
     * The number of fields.
     */
    public int getFieldCount() {
        return fields.size();
    }

    /**
     * The index of the field with name <code>fieldName</code> in this
     * schema, or -1 if there is no such field.
     */
    public int indexOf(String fieldName) {
        return indexByName.getOrDefault(fieldName, -1);
    }

    @Override
    public Iterator<Field> iterator() {
        // Unwraps the HPPC cursors so callers see plain fields in list order; remove falls back to
        // the Iterator default and is not supported.
        return new Iterator<Field>() {
            private final Iterator<ObjectCursor<Field>> cursor = fields.iterator();

            @Override
            public boolean hasNext() {
                return cursor.hasNext();
            }

            public Field nextField() {
                return cursor.next().value;
            }

            @Override
            public Field next() { return nextField(); }
        };
    }

    /**
     * Return the field for the given offset in this schema.
     * It is up to the caller to enter an offset in the range [0, getFieldCount()).
     */
    public Field getField(int index) {
        return fields.get(index);
    }

    void addField(Field field) {
        fields.add(field);
        // elementsCount - 1 is the offset the field just received from add.
        indexByName.put(field.getName(), fields.elementsCount - 1);
    }

    void setField(int offset, Field newField) {
        Field oldField = fields.get(offset);
        // The old name is dropped before the new one is put, so renaming at an offset leaves no
        // stale entry.
        if (oldField != null) {
            indexByName.remove(oldField.getName());
        }
        fields.set(offset, newField);
        indexByName.put(newField.getName(), offset);
    }

    /**
     * Removing shifts later fields left, so their map entries are rewritten; removing offset 0
     * from [a, b, c] gives b at 0 and c at 1.
     */
    void removeField(int offset) {
        final Field field = fields.remove(offset);
        indexByName.remove(field.getName());
        for (int i = offset; i < fields.size(); i++) {
            indexByName.put(fields.get(i).getName(), i);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Schema<");
        // Joins each field's toString with ", ", giving e.g. Schema<a, b>.
        sb.append(Arrays.stream(fields.toArray()).map(t -> t.toString()).collect(Collectors.joining(", ")));
        sb.append(">");
        return sb.toString();
    }
}
