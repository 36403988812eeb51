package io.siren.federate.core.index.query.condition;

/**
 * Base of the join conditions evaluated against one index: a field of the index and a column of
 * the staged input. Which of the two is named left depends on the condition.
 */
public abstract class BaseJoinCondition implements JoinCondition {

    protected final String leftField;
    protected final String rightField;

    protected BaseJoinCondition(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
    }

    @Override
    public String getLeftField() {
        return leftField;
    }

    public String getRightField() {
        return rightField;
    }

    @Override
    public String toString() {
        return format(leftField, rightField);
    }
}
