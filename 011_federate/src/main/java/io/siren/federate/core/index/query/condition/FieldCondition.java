package io.siren.federate.core.index.query.condition;

import java.util.Objects;

import io.siren.federate.core.io.data.tuple.TupleBatch;

/**
 * Condition between a field of the index (left) and a column of the bound input (right)
 */
public abstract class FieldCondition implements Condition2 {

    protected final String leftField;
    protected final String rightField;
    protected TupleBatch.Column column;

    /**
     * Constructor
     * @param l left field
     * @param r right field
     */
    public FieldCondition(String l, String r) {
        this.leftField = l;
        this.rightField = r;
    }

    @Override
    public String getLeftField() {
        return leftField;
    }

    @Override
    public boolean hasNext() {
        // False until an input is bound.
        return column != null && column.hasNext();
    }

    @Override
    public void bind(TupleBatch input) {
        column = input.column(rightField);
    }

    @Override
    public String toString() {
        return describe(leftField, rightField);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FieldCondition that = (FieldCondition) obj;
        return Objects.equals(leftField, that.leftField) && Objects.equals(rightField, that.rightField);
    }

    @Override
    public int hashCode() {
        int hashcode = getClass().getName().hashCode();
        hashcode = 31 * hashcode + Objects.hash(leftField, rightField);
        return hashcode;
    }
}
