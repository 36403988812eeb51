/*
 * Rejects a hash join between two Elasticsearch scans when it outputs _index, or an alias that the
 * right scan's table declares for _index, as a field the join condition does not reference. Key
 * fields are exempt, so _index may still take part in the condition. The first offending field
 * stops the check with an exception.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.AliasedProjectField;

import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rex.RexCall;
import io.siren.federate.core.planner.join.EsScan;
import io.siren.federate.core.planner.join.HashJoin;
import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.planner.types.ElasticsearchTable;

/**
 * Rule that rejects the projection of the _index field, or of one of its aliases on the right side,
 * when it is not used in the join condition.
 */
public class IndexProjectionRule extends RelOptRule {

  public static final String PROJECTION_ERROR = "Projection of field _index is not supported ";

  public static final IndexProjectionRule INSTANCE = new IndexProjectionRule();

  private IndexProjectionRule() {
    // With an always-true predicate every hash join with two scan inputs matches; call.rel(2) is
    // then the right scan.
    super(operandJ(HashJoin.class, null, (join) -> true,
        some(
            operand(EsScan.class, any()),
            operand(EsScan.class, any())
        )
    ), IndexProjectionRule.class.getSimpleName());
  }

  @Override
  public void onMatch(RelOptRuleCall call) {

    HashJoin join = call.rel(0);

    EsScan scanRight = call.rel(2);
    ElasticsearchTable table = scanRight.getTable();

    // Collects the aliases that the right table declares for _index, skipping aliased fields that
    // have no alias.
    List<String> aliasesOfIdField = table.getFields().stream()
        .filter(pb -> pb instanceof AliasedProjectField)
        .filter(f -> "_index".equals(f.getName()) && ((AliasedProjectField) f).getAlias().isPresent())
        .map(f -> ((AliasedProjectField) f).getAlias().get())
        .toList();

    RexCall condition = (RexCall) join.getCondition();
    // Indexes of the output fields used by the condition; fields at these indexes are never
    // rejected.
    List<Integer> joinOps = JoinUtils.getJoinFieldIndexes(condition);

    // Example: outputs [_index, title] where only title is a key. _index is not a key, so the
    // exception is thrown.
    join.getRowType().getFieldList().stream()
        .filter(f -> !joinOps.contains(f.getIndex()))
        .forEach(f -> {
          // projecting _index or one of its aliases is rejected
          if (!"_index".equals(f.getName()) && !aliasesOfIdField.contains(f.getName())) {
              return;
          }
          throw new IllegalArgumentException(PROJECTION_ERROR);
        });
  }

}
