/*
 * Guards a join from needing too many per-row lookups. It does this by grouping the join
 * condition's comparisons by the left-side field they test. A condition that forms one supported
 * group passes without any estimate: a single equality, a single ordering, or one lower-plus-upper
 * bound pair. Any other shape is priced as counted conditions times estimated left rows, and it
 * throws TooManyLookupsException when that product exceeds the limit. The private helpers run in
 * the order group, classify, then count.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.FederateSettings;
import io.siren.federate.core.planner.statistics.FederateRelMetadataQuery;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.elasticsearch.ElasticsearchException;

public class LookupLimitChecker {

    private LookupLimitChecker() {
    }

    /**
     * Check if the number of lookups required to perform this join is within the limit
     *
     * @throws TooManyLookupsException if the number of lookups is too large
     */
    public static void checkLookupLimit(
            FederateRelMetadataQuery sirenRelMetadataQuery,
            CostedJoin costedJoin,
            long maxLookups
    ) {
        // Keys are left-side field names, and values are the operator kinds applied to that field.
        Map<String, List<SqlKind>> joinOperatorsGroups = groupConditionsByField(costedJoin);

        // check for multiple statements on the left side of the join condition
        boolean hasUnsupportedGroup = hasUnsupportedSingleGroup(joinOperatorsGroups);

        // Only unsupported shapes are estimated. A single supported group never throws, however
        // many rows the left side has.
        if (hasUnsupportedGroup) {
            int numConditions = countConditions(joinOperatorsGroups);
            double nbLeftRows = costedJoin.estimateLeftRowCount(sirenRelMetadataQuery);
            // For example, a.x = b.x AND a.y = b.y gives two groups and 2 conditions. With
            // 1,000,000 estimated left rows that makes 2,000,000 lookups, which fails against a
            // limit of 1,000,000.
            double estimatedLookups = numConditions * nbLeftRows;

            // The comparison is strict, so an estimate exactly equal to maxLookups is allowed.
            if (estimatedLookups > maxLookups) {
                throw new LookupLimitChecker.TooManyLookupsException();
            }
        }
    }

    private static Map<String, List<SqlKind>> groupConditionsByField(Join costedJoin) {
        List<RelDataTypeField> relDataTypeFields = costedJoin.getRowType().getFieldList();

        // The first child expression is taken to be the join condition. Its first operand decides
        // whether the condition is a compound of comparisons or a single comparison.
        RexCall cast = (RexCall) (costedJoin.getChildExps().get(0));

        RexNode operand = cast.getOperands().get(0);
        // A call as the first operand means the condition combines several comparisons. Each of
        // those is mapped to the field named by its first operand.
        if (operand instanceof RexCall) {
            List<FieldCondition> operands = ((RexCall) costedJoin.getCondition())
                    .getOperands()
                    .stream()
                    .map(
                            op -> {
                                RexCall call = (RexCall) op;
                                List<RexNode> operands1 = call.getOperands();
                                // Each comparison must have a RexInputRef as its first operand.
                                // Its index is resolved against the join row type, which lists
                                // left fields first, so it names the left field.
                                int leftFieldIndex = ((RexInputRef) operands1.get(0)).getIndex();
                                return new FieldCondition(
                                        relDataTypeFields.get(leftFieldIndex).getName(),
                                        call.getKind()
                                );
                            }
                    ).toList();
            // Comparisons on the same field land in one list. For example, x > lo AND x < hi gives
            // {x: [GREATER_THAN, LESS_THAN]}.
            return operands.stream()
                    .collect(
                            Collectors.groupingBy(
                                    FieldCondition::field,
                                    Collectors.mapping(FieldCondition::kind, Collectors.toList())
                            )
                    );
        } else if (operand instanceof RexInputRef) {
            // A single comparison yields one group holding one kind, taken from the condition
            // itself.
            List<RexNode> operands = ((RexCall) costedJoin.getCondition()).getOperands();
            int leftFieldIndex = ((RexInputRef) operands.get(0)).getIndex();
            String leftField = relDataTypeFields.get(leftFieldIndex).getName();

            return Map.of(leftField, List.of(costedJoin.getCondition().getKind()));
        }
        // Any other first operand shape, such as a literal, is rejected.
        throw new IllegalArgumentException(
                "Unexpected RexNode type: " + operand.getClass()
                        .getSimpleName()
        );
    }

    /**
     * When the map has exactly one entry, the iterator's first value is that single group, so hash
     * ordering does not matter.
     */
    private static boolean hasUnsupportedSingleGroup(Map<String, List<SqlKind>> joinOperatorsGroups) {
        // true if there are multiple field groups or a single field group that is not supported

        return joinOperatorsGroups.size() != 1 || !isSupportedGroup(
                joinOperatorsGroups.values()
                        .iterator()
                        .next()
        );
    }

    /**
     * A lower/upper pair on one field counts as one condition. Every other group counts one per
     * operator, so [EQUALS, GREATER_THAN] counts 2.
     */
    private static int countConditions(Map<String, List<SqlKind>> joinConditionsGroups) {
        int numConditions = 0;
        for (List<SqlKind> conditions : joinConditionsGroups.values()) {
            if (isRangePair(conditions)) {
                numConditions++;
            } else {
                numConditions += conditions.size();
            }
        }
        return numConditions;
    }

    /**
     * A group is supported if it is a lone EQUALS, a lone ordering (in either direction, strict or
     * not), or a range pair. Other lone kinds such as NOT_EQUALS fall through to the pair test and
     * fail.
     */
    private static boolean isSupportedGroup(List<SqlKind> operators) {
        if (operators.size() == 1) {
            SqlKind operator = operators.get(0);

            if (operator == SqlKind.EQUALS
                    || isLessThan(operator)
                    || isGreaterThan(operator)) {
                return true;
            }
        }

        return isRangePair(operators);
    }

    /**
     * The group must have exactly two operators, one bounding below and one bounding above.
     * [LESS_THAN, LESS_THAN_OR_EQUAL] is not a pair.
     */
    private static boolean isRangePair(List<SqlKind> operators) {
        return operators.size() == 2
                && operators.stream().anyMatch(op -> isLessThan(op))
                && operators.stream().anyMatch(op -> isGreaterThan(op));
    }

    private static boolean isLessThan(SqlKind kind) {
        return kind == SqlKind.LESS_THAN || kind == SqlKind.LESS_THAN_OR_EQUAL;
    }

    private static boolean isGreaterThan(SqlKind kind) {
        return kind == SqlKind.GREATER_THAN
                || kind == SqlKind.GREATER_THAN_OR_EQUAL;
    }

    /**
     * The left field name of a join condition and its operator kind
     */
    private record FieldCondition(String field, SqlKind kind) {
    }

    public static class TooManyLookupsException extends ElasticsearchException {

        /**
         * The message is built once, when the class is loaded, and names the key of the setting
         * that controls the limit.
         */
        public static final String MESSAGE = "The number of required lookups is too large to efficiently perform "
                + "this multi-conditional index join. See the "
                + "%s".formatted(FederateSettings.MAX_LOOKUPS.getKey())
                + " setting.";

        public TooManyLookupsException() {
            super(MESSAGE);
        }
    }
}
