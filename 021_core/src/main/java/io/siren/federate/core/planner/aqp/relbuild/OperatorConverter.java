/*
 * Translates between the join condition Operator enum and Calcite SQL operators, and finds a
 * field's position in a row type by name. The custom WITHIN operator is given kind BETWEEN, so
 * toOperator, which dispatches on kind, maps it back to Operator.WITHIN.
 */
package io.siren.federate.core.planner.aqp.relbuild;

import io.siren.federate.core.index.query.condition.Operator;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;

public class OperatorConverter {

    public static SqlBinaryOperator toSqlOperator(Operator operator) {
        // The switch has no default, so it must name every Operator constant to compile; adding a
        // constant forces a new case here.
        return switch (operator) {
            case EQ -> SqlStdOperatorTable.EQUALS;
            case GT -> SqlStdOperatorTable.GREATER_THAN;
            case GTE -> SqlStdOperatorTable.GREATER_THAN_OR_EQUAL;
            case LT -> SqlStdOperatorTable.LESS_THAN;
            case LTE -> SqlStdOperatorTable.LESS_THAN_OR_EQUAL;
            case WITHIN -> WITHIN;
            case CONTAINS -> SqlStdOperatorTable.CONTAINS;
            case INTERSECTS -> SqlStdOperatorTable.INTERSECT;
        };
    }

    public static Operator toOperator(SqlOperator operator) {
        return switch (operator.kind) {
            case EQUALS -> Operator.EQ;
            case GREATER_THAN -> Operator.GT;
            case GREATER_THAN_OR_EQUAL -> Operator.GTE;
            case LESS_THAN -> Operator.LT;
            case LESS_THAN_OR_EQUAL -> Operator.LTE;
            // Any operator of kind BETWEEN, including the WITHIN constant below, maps to
            // Operator.WITHIN; kinds not listed throw IllegalArgumentException.
            case BETWEEN -> Operator.WITHIN;
            case CONTAINS -> Operator.CONTAINS;
            case INTERSECT -> Operator.INTERSECTS;
            default -> throw new IllegalArgumentException("Unsupported operator in a join: " + operator.kind);
        };
    }

    public static int indexOfField(RelDataType rowType, String fieldName) {
        // Matching is exact and case-sensitive, and the first field with that name wins; for
        // fields [id, name], asking for "name" returns 1 and asking for "Name" throws.
        return rowType.getFieldList()
                .stream()
                .filter(field -> field.getName().equals(fieldName))
                .map(RelDataTypeField::getIndex)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unable to find field: " + fieldName));
    }

    /**
     * Built during class initialization, so it is set before toSqlOperator can return it. It has
     * precedence 30, is left associative, returns a nullable boolean, and takes two ordered
     * comparable operands whose types are inferred from the first known one.
     */
    public static final SqlBinaryOperator WITHIN =
            new SqlBinaryOperator("WITHIN", SqlKind.BETWEEN, 30, true, ReturnTypes.BOOLEAN_NULLABLE, InferTypes.FIRST_KNOWN, OperandTypes.COMPARABLE_ORDERED_COMPARABLE_ORDERED);

}
