/*
 * Base for conditions that compare a left field against values read from a right-hand column of an
 * input tuple. advance() opens a fresh cursor over the named vector and returns its value count;
 * subclasses then read the current value through vectorCursor when building queries, and hasNext
 * reports whether that cursor has more. Equality and hashing use the concrete class and both field
 * names, never the cursor, so two instances over the same fields are equal whatever position they
 * hold.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.io.collection.input.Tuple;
import io.siren.federate.core.io.vector.FieldVector;

import java.util.Objects;

public abstract class AbstractFieldPairCondition implements FieldPairCondition {

    protected final String leftField;
    protected final String rightField;
    /**
     * Null until advance is first called, which is why hasNext checks for null before asking the
     * cursor.
     */
    protected FieldVector.Cursor vectorCursor;

    public AbstractFieldPairCondition(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
    }

    @Override
    public String getFieldName() {
        return leftField;
    }

    @Override
    public String getRightField() {
        return rightField;
    }

    @Override
    public boolean hasNext() {
        return vectorCursor != null && vectorCursor.hasNext();
    }

    @Override
    public String toString() {
        return describe(leftField, rightField);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AbstractFieldPairCondition that = (AbstractFieldPairCondition) obj;
        // getClass() is compared above, so two different condition kinds over the same pair of
        // fields are never equal.
        return Objects.equals(leftField, that.leftField) && Objects.equals(rightField, that.rightField);
    }

    @Override
    public int hashCode() {
        // Mixing in the class name keeps the hash consistent with equals, which also separates
        // condition kinds over identical fields.
        int hashcode = getClass().getName().hashCode();
        hashcode = 31 * hashcode + Objects.hash(leftField, rightField);
        return hashcode;
    }

    @Override
    public int advance(Tuple collectionInput) {
        FieldVector vector = collectionInput.getVector(rightField);
        vectorCursor = vector.openCursor();
        return vector.getCount();
    }
}
