package io.siren.federate.core.io.tuples.schema;

import io.siren.federate.core.planner.physical.ProjectField;

/**
 * Finds a column of a tuple schema by its field name.
 */
public final class ColumnLookup {

    private ColumnLookup() {
    }

    /**
     * The position of the first field with the given name, or -1 when no field has it.
     */
    public static int indexOf(ProjectField[] fields, String name) {
        for (int i = 0; i < fields.length; i++) {
            if (name.equals(fields[i].getName2())) {
                return i;
            }
        }
        return -1;
    }
}
