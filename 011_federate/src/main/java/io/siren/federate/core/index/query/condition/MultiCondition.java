/*
 * Groups several conditions on one field and exposes them as a single condition whose rows
 * continue only while every member still has one.
 */
package io.siren.federate.core.index.query.condition;

import java.util.Arrays;
import java.util.Objects;

/**
 * Base multicondition for match constraints, override for additional behavior
 */
public abstract class MultiCondition implements Condition2 {
    protected final String field;
    protected final Condition2[] conditions;

    public MultiCondition(final String field, final Condition2... conditions) {
        this.field = field;
        this.conditions = conditions;
        // Requires every member to share this field. This is checked only when assertions are
        // enabled.
        assert Arrays.stream(conditions).allMatch(b -> Objects.equals(b.getLeftField(), this.field));
    }

    @Override
    public boolean hasNext() {
        // Stops at the first member without a next row; an empty array returns true.
        for(Condition2 cond : conditions) {
            if(!cond.hasNext()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getLeftField() {
        return field;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj != null && this.getClass() == obj.getClass()) {
            MultiCondition that = (MultiCondition) obj;
            // Members are compared element by element, in order.
            return Objects.equals(this.field, that.field) && Arrays.equals(this.conditions, that.conditions);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashcode = this.getClass().getName().hashCode();
        hashcode = hashcode * 31 + Objects.hash(field, Arrays.hashCode(conditions));
        return hashcode;
    }
}
