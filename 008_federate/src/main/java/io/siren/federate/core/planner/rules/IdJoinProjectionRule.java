/*
 * Checks joins whose first right key is not _id for projected _id values. The right scan's
 * projected fields supply the aliases under which _id is exposed; if the join output contains _id
 * or one of those aliases, the condition must be a single equality. Output fields not referenced
 * by the condition are then scanned, and each _id or alias among them adds an error; all errors
 * are reported together in one exception.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.join2.RelValidationUtils;
import io.siren.federate.core.planner.join2.SimpleJoin;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.sql.SqlKind;

/**
 * Rejects the projection of the _id field, or of its aliases, from a join whose right key is not _id.
 */
public class IdJoinProjectionRule extends RelOptRule {

    public static final String MULTI_CONDITION_JOIN_MESSAGE = "Multi conditional join is not supported for projection of _id";

    /**
     * Lets the rule fire only on joins whose first right key is something other than _id.
     */
    public static final Predicate<SimpleJoin> ID_KEY_FILTER = join -> {
        return !"_id".equals(join.rightFieldName(0));
    };

    public final static IdJoinProjectionRule INSTANCE = new IdJoinProjectionRule();

    private IdJoinProjectionRule() {
        super(
            operandJ(SimpleJoin.class, null, ID_KEY_FILTER, some(
                                  operand(SirenTableFunctionScan.class, any()),
                                  operand(SirenTableFunctionScan.class, any()))),
            IdJoinProjectionRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        SimpleJoin join = call.rel(0);
        // The child operands are matched in order, so rel 1 is the left scan and rel 2 the right
        // one; aliases come only from the right table.
        SirenTableFunctionScan scanRight  = call.rel(2);
        IndexTable table = scanRight.getTableDefinition();
        // Keeps the alias of each projected field named _id that has one; a right table exposing
        // _id as docid yields [docid].
        List<String> aliasesOfIdField = table.getProjectedFields().stream().filter(p -> p instanceof AliasedProjectField)
                .filter(f -> "_id".equals(f.getName()) && ((AliasedProjectField) f).getAlias().isPresent())
                .map(f -> ((AliasedProjectField) f).getAlias().get())
                .collect(Collectors.toList());
        RexCall condition = (RexCall) join.getCondition();
        // Runs before the per-field scan, so a non-equality condition reports the multi-condition
        // message even when a field would also be rejected below.
        checkIdProjection(condition, aliasesOfIdField, join.getRowType().getFieldNames());
        List<Integer> joinOps = RelValidationUtils.collectInputIndexes(condition);
        // A set drops duplicate messages, so two output columns named _id give one error, and the
        // order of the joined messages is unspecified.
        Set<String> errors = new HashSet<>();
        // Fields referenced by the condition are exempt because their indexes appear in joinOps;
        // only fields beyond the join keys are rejected.
        join.getRowType().getFieldList().stream().filter(f -> !joinOps.contains(f.getIndex())).forEach(f -> {
            if ("_id".equals(f.getName())) {
                errors.add("Projection of field _id is not supported");
            } else if (aliasesOfIdField.contains(f.getName())) {
                errors.add(String.format("Projection of field _id [%s] is not supported", f.getName()));
            }
        });
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(String.join(", ", errors));
        }
    }

    private void checkIdProjection(RexCall condition, List<String> aliasesOfFields, List<String> projectFields) {
        // True when any alias or the literal _id appears among the join's output field names.
        boolean checkProjectFields = aliasesOfFields.stream().anyMatch(alias -> projectFields.contains(alias)) || projectFields.stream().anyMatch(field -> "_id".equals(field));
        if (checkProjectFields && !condition.isA(SqlKind.EQUALS)) {
            throw new IllegalArgumentException(MULTI_CONDITION_JOIN_MESSAGE);
        }
    }

}
