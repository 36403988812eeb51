package io.siren.federate.core.index.column;

import io.siren.federate.core.io.vector.ValueVector;

/**
 * A column of per-document values under a name, such as the scores of the collected documents
 * under "_score". The vector stays owned by whoever created it.
 */
public class NamedColumn {

    private final String name;
    private final ValueVector vector;

    public NamedColumn(String name, ValueVector vector) {
        this.name = name;
        this.vector = vector;
    }

    public String getName() {
        return name;
    }

    public ValueVector getVector() {
        return vector;
    }
}
