package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalExchange;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.PlanInspector;
import io.siren.federate.core.planner.aqp.resolve.tables.EsTable;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rex.RexCall;

/**
 * A {@link PlanRule} that forbids the projection of the <code>_id</code> field
 *   from the child source of a Federate join.
 *
 */
public class IdProjectionRule implements PlanRule {

    /**
     * True for any right key other than _id, including null. Joins keyed on _id on the right are
     * left to IdJoinKeyRule.
     */
    public static final Predicate<LogicalJoin> NOT_ID_JOIN =
            join -> !"_id".equals(join.getRightKey());

    @Override
    public boolean matches(FederatedRelNode node) {
        if (node instanceof LogicalJoin join) {
            return join.isInnerJoin() && NOT_ID_JOIN.test(join);
        }
        return false;
    }

    /**
     * @throws IllegalArgumentException if a projection of the <code>_id</code> field
     *   is found (or its alias) in the right child source.
     */
    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        var join = (LogicalJoin) node;
        // Assumes the right input is a LogicalExchange; any other node makes this cast throw.
        var logicalExchange = (LogicalExchange) join.getRight();
        // resolve the table behind the right exchange
        EsTable table = PlanInspector.resolveTable(
                logicalExchange.getInput(0)
        );

        // Checking for projection of _id in the join output
        checkIdProjection(join, table);

        return node;
    }

    /**
     * The plain name and its aliases produce different messages so the user sees which alias
     * referred to _id.
     */
    private static void checkIdProjection(LogicalJoin join, EsTable table) {
        // Find all aliases of the _id field in the child source
        List<String> aliasesOfIdField = table.getFields().stream()
                .filter(pb -> (pb instanceof AliasedProjectField))
                .filter(f -> "_id".equals(f.getName()) && ((AliasedProjectField) f).getAlias().isPresent())
                .map(f -> ((AliasedProjectField) f).getAlias().get())
                .collect(Collectors.toList());
        RexCall condition = (RexCall) join.getCondition();

        // Indexes of the join key columns, anywhere within the condition, including under AND; for
        // a condition =($0, $3), columns 0 and 3 may be named _id without failing.
        List<Integer> joinOps = RelOptUtil.InputFinder.bits(condition).toList();

        // make sure _id (or any of its aliases) does not get projected
        join.getRowType().getFieldList().stream()
                .filter(f -> !joinOps.contains(f.getIndex()))
                .forEach(f -> {
                    // The first offending column throws, so later offending columns go unreported.
                    if ("_id".equals(f.getName())) {
                        throw new IllegalArgumentException("Projection of field _id is not supported");
                    } else if (aliasesOfIdField.contains(f.getName())) {
                        throw new IllegalArgumentException(String.format("Projection of field _id (aliased to %s) is not supported",
                                f.getName()));
                    }
                });
    }
}
