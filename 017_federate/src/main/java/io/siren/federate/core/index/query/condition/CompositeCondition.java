/*
 * Groups several sub-conditions that all target the same left field. hasNext is true only while
 * every sub-condition still has a value, so iteration ends as soon as the shortest one runs out,
 * and an empty group always reports true. Equality compares class, field name and the
 * sub-condition array element by element.
 */
package io.siren.federate.core.index.query.condition;

import java.util.Arrays;
import java.util.Objects;

public abstract class CompositeCondition implements QueryCondition {


    protected final String leftField;
    protected final QueryCondition[] conditions;

    public CompositeCondition(String leftField, QueryCondition... conditions) {
        this.leftField = leftField;
        this.conditions = conditions;
        // Checked only when assertions are enabled; null entries are skipped by this check.
        assert Arrays.stream(this.conditions)
                .filter(Objects::nonNull)
                .allMatch(builder -> Objects.equals(builder.getFieldName(), leftField));
    }

    @Override
    public boolean hasNext() {
        // With no sub-conditions the loop never runs and the method returns true.
        for (QueryCondition cond : conditions) {
            if (cond.hasNext() == false) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getFieldName() {
        return leftField;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && getClass() == obj.getClass()) {
            CompositeCondition that = (CompositeCondition) obj;
            return Objects.equals(leftField, that.leftField) && Arrays.equals(conditions, that.conditions);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashcode = getClass().getName().hashCode();
        hashcode = 31 * hashcode + Objects.hash(leftField, Arrays.hashCode(conditions));
        return hashcode;
    }
}
