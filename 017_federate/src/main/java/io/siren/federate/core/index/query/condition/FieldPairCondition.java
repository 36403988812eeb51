/*
 * Condition matching a left field, named by getFieldName, against a right field.
 */
package io.siren.federate.core.index.query.condition;

public interface FieldPairCondition extends QueryCondition {

    @Override
    String getFieldName();

    String getRightField();
}
