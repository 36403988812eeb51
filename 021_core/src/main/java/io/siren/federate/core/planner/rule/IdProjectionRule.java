/*
 * Validates projections of _id in a hash join between two Elasticsearch scans whose first right
 * join key is not _id. It gathers the aliases that the right scan's table declares for _id. A
 * projection of _id or of those aliases is first rejected under any condition that is not a single
 * equality. Then every non-key output field named _id or an _id alias is rejected, with all such
 * fields reported in one exception.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.AliasedProjectField;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.sql.SqlKind;
import io.siren.federate.core.planner.join.EsScan;
import io.siren.federate.core.planner.join.HashJoin;
import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.planner.types.ElasticsearchTable;

/**
 * Rule that rejects the projection of the _id field, or of one of its aliases on the right side,
 * in a hash join whose right join key is not _id. Projecting _id is only allowed with an equality condition.
 */
public class IdProjectionRule extends RelOptRule {
    public static final String ID_PROJECTION_MESSAGE = "Multi conditional join is not supported for projection of _id";

    /**
     * Only joins whose first right key is not _id match the rule; joins keyed on _id are never
     * passed to onMatch.
     */
    public static final Predicate<HashJoin> ID_NOT_JOIN_KEY = (join ->
        !"_id".equals(join.getRightFieldName(0)));

    public static final IdProjectionRule INSTANCE = new IdProjectionRule();

    private IdProjectionRule() {
        // The some(...) operand requires both inputs to be EsScan nodes, so call.rel(1) is the
        // left scan and call.rel(2) is the right scan.
        super(operandJ(HashJoin.class, null, ID_NOT_JOIN_KEY, some(
                operand(EsScan.class, any()),
                operand(EsScan.class, any())
        )), IdProjectionRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final HashJoin join = call.rel(0);

        final EsScan scanRight = call.rel(2);

        ElasticsearchTable table = scanRight.getTable();

        // Collects the aliases declared for _id on the right table, skipping aliased fields that
        // have no alias. Example: _id aliased as doc_id yields [doc_id].
        List<String> aliasesOfIdField = table.getFields().stream()
                .filter(pb -> pb instanceof AliasedProjectField)
                .filter(f -> "_id".equals(f.name())
                        && ((AliasedProjectField) f).getAlias().isPresent())
                .map(f -> ((AliasedProjectField) f).getAlias().get())
                .collect(Collectors.toList());

        // The condition is read as a call so that its kind and its operands can be inspected.
        RexCall condition = (RexCall) join.getCondition();

        // Runs before the per-field scan, so a non-equality condition produces the single
        // multi-condition message rather than per-field errors.
        checkIdProjection(condition, aliasesOfIdField, join.getRowType().getFieldNames());

        // Indexes of the output fields referenced by the condition. Those fields may be _id or an
        // alias, because using them as keys does not count as a projection.
        List<Integer> joinOps = JoinUtils.getJoinFieldIndexes(condition);

        // Fields that are not join keys must be neither _id nor one of its aliases
        Set<String> errors = new HashSet<>();
        // Example: output fields [name, doc_id] where only index 0 is a key. doc_id is an _id
        // alias and not a key, so 'Projection of field _id [doc_id] is not supported' is recorded.
        join.getRowType().getFieldList().stream()
                .filter(f -> !joinOps.contains(f.getIndex()))
                .forEach(f -> {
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

    /**
     * Returns normally when neither _id nor any of its aliases is among the projected names.
     * Otherwise the condition itself must be a plain EQUALS, so an AND of two equalities is
     * rejected.
     */
    private void checkIdProjection(RexCall condition, List<String> aliasesOfFields, List<String> projectFields) {

        boolean checkProjectFields = aliasesOfFields.stream()
                .anyMatch(e -> projectFields.contains(e)) ||
                projectFields.stream().anyMatch(fieldName -> "_id".equals(fieldName));
        if (checkProjectFields && !condition.isA(SqlKind.EQUALS)) {
            throw new IllegalArgumentException(ID_PROJECTION_MESSAGE);
        }

    }

}
