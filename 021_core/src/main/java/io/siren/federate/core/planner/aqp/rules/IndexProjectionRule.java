package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalExchange;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.PlanInspector;
import io.siren.federate.core.planner.aqp.resolve.tables.EsTable;

import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rex.RexCall;

/**
 * A {@link PlanRule} that forbids the projection of the <code>_index</code> field
 * from the child source of a Federate join.
 *
 */
public final class IndexProjectionRule implements PlanRule {

    public static final String INDEX_PROJECTION_MESSAGE = "Projection of field _index is not supported ";

    public static final IndexProjectionRule INSTANCE = new IndexProjectionRule();

    @Override
    public boolean matches(FederatedRelNode node) {
        // Only inner joins are inspected; every other join type passes unchecked.
        if (node instanceof LogicalJoin join) {
            return join.isInnerJoin();
        }
        return false;
    }

    /**
     * @throws IllegalArgumentException if a projection of the <code>_index</code> field
     *   is found (or its alias) in the right child source.
     */
    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        var join = (LogicalJoin) node;

        // Assumes the right input of a matched inner join is a LogicalExchange; any other node
        // makes this cast throw ClassCastException.
        var logicalExchange = (LogicalExchange) join.getRight();
        // resolve the table behind the right exchange
        EsTable table = PlanInspector.resolveTable(
                logicalExchange.getInput(0)
        );

        // Checking for projection of _index in the join output
        checkIndexProjection(join, table);

        return node;
    }

    /**
     * Throws on the first output column named _index or named after an alias of _index. Columns
     * that are join keys are exempt.
     */
    private static void checkIndexProjection(LogicalJoin join, EsTable table) {
        // Find all aliases of the _index field in the child source
        var aliasesOfIndexField = table.getFields().stream()
                .filter(pb -> (pb instanceof AliasedProjectField))
                .filter(f -> "_index".equals(f.getName()) && ((AliasedProjectField) f).getAlias().isPresent())
                .map(f -> ((AliasedProjectField) f).getAlias().get())
                .collect(Collectors.toList());
        // Expects a call; the input references anywhere within it, including under AND, mark the
        // join key columns, which may carry the _index name without counting as a projection.
        var condition = (RexCall) join.getCondition();

        var joinOps = RelOptUtil.InputFinder.bits(condition).toList();

        // make sure _index (or any of its aliases) does not get projected
        join.getRowType().getFieldList().stream()
                .filter(f -> !joinOps.contains(f.getIndex()))
                .forEach(f -> {
                    // Every column of the join row type is tested, not only the right side's, so a
                    // projected left column named _index also fails.
                    if ("_index".equals(f.getName()) || aliasesOfIndexField.contains(f.getName())) {
                        throw new IllegalArgumentException(INDEX_PROJECTION_MESSAGE);
                    }
                });
    }
}
