/*
 * Static helpers for building Calcite expressions. One finds a field position by name in a row
 * type. The other maps the engine's condition operators to Calcite binary operators, and WITHIN
 * maps to a custom operator declared in this class.
 */
package io.siren.federate.core.planner.relational;

import io.siren.federate.core.index.query.condition.Operator;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;

public class SqlOperatorUtils {

    /**
     * Find a field on a row type
     *
     * @param rowType the row type
     * @param fieldName the field name
     */
    public static int findFieldIndex(RelDataType rowType, String fieldName) {
        // Scans the fields in order and returns the first exact, case-sensitive name match. For
        // example, fields [id, name] with "name" give 1, and "Name" throws
        // IllegalArgumentException.
        return rowType.getFieldList().stream().filter(field -> field.getName().equals(fieldName))
                .map(RelDataTypeField::getIndex)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unable to find field: " + fieldName));
    }

    public static SqlBinaryOperator toSqlOperator(Operator operator) {
        // A switch expression over an enum must cover every constant, so a constant added to
        // Operator without a case here fails to compile.
        return switch (operator) {
            case EQ -> SqlStdOperatorTable.EQUALS;
            case GT -> SqlStdOperatorTable.GREATER_THAN;
            case GTE -> SqlStdOperatorTable.GREATER_THAN_OR_EQUAL;
            case LT -> SqlStdOperatorTable.LESS_THAN;
            case LTE -> SqlStdOperatorTable.LESS_THAN_OR_EQUAL;
            // WITHIN_OPERATOR reports kind BETWEEN with precedence 30 and left associativity, and
            // takes two ordered comparable operands. Its boolean result is nullable, and operand
            // types are inferred from the first known one.
            case WITHIN -> WITHIN_OPERATOR;
            case CONTAINS -> SqlStdOperatorTable.CONTAINS;
            case INTERSECTS -> SqlStdOperatorTable.INTERSECT;
        };
    }

    // use between internally even if within
    public static final SqlBinaryOperator WITHIN_OPERATOR = new SqlBinaryOperator("WITHIN",
            SqlKind.BETWEEN, 30, true, ReturnTypes.BOOLEAN_NULLABLE, InferTypes.FIRST_KNOWN,
            OperandTypes.COMPARABLE_ORDERED_COMPARABLE_ORDERED);
}
