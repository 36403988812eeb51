/*
 * Rejects inner joins whose right join key is not _id when they would output the right index's _id
 * field, either under its own name or under an alias. apply reads the right input as a
 * LogicalExchange over a table scan to get the ElasticsearchTable, then checkIdProjection compares
 * the join's output fields against the join condition and the _id aliases declared in that table's
 * projection.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.planner.sql.logical.ElasticsearchJoinUtils;
import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;

public class IdProjectionRule implements PlanRule {

    public static final Predicate<LogicalJoin> isNotIdKey = join -> !"_id".equals(join.getRightJoinField());

    @Override
    public boolean matches(PlanNode node) {
        if (node instanceof LogicalJoin join) {
            return join.isInnerJoin() && isNotIdKey.test(join);
        }

        return false;
    }

    @Override
    public PlanNode apply(PlanNode node) {
        var join = (LogicalJoin) node;
        var logicalExchange = (LogicalExchange) join.getRight();
        ElasticsearchTable table = ElasticsearchJoinUtils.getElasticsearchTable(logicalExchange.getInput(0));

        checkIdProjection(join, table);

        return node;
    }

    private static void checkIdProjection(LogicalJoin join, ElasticsearchTable table) {
        // Collects each alias given to _id in the right table's projection, e.g. _id projected as
        // doc_id yields [doc_id]; an unaliased _id adds nothing here.
        List<String> aliasesOfIdField = table.getProjectedFields().stream()
                .filter(projection -> projection instanceof AliasedProjectField)
                .filter(field -> "_id".equals(field.getName()) && ((AliasedProjectField) field).getAlias().isPresent())
                .map(field -> ((AliasedProjectField) field).getAlias().get())
                .collect(Collectors.toList());

        // The condition is read as a call whose operands are input references; their indexes are
        // the join key columns, e.g. =($0, $3) gives [0, 3].
        var condition = (RexCall) join.getCondition();
        var joinOps = condition.getOperands()
                .stream()
                .map(operand -> ((RexInputRef) operand).getIndex())
                .collect(Collectors.toList());

        // Output fields at join key indexes are skipped, so a key column may have any name; any
        // other field named _id or named after an _id alias throws, e.g. doc_id at index 5 gives
        // "Projection of field _id (aliased to doc_id) is not supported".
        join.getRowType()
                .getFieldList()
                .stream()
                .filter(field -> !joinOps.contains(field.getIndex()))
                .forEach(field -> {
                    if ("_id".equals(field.getName())) {
                        throw new IllegalArgumentException("Projection of field _id is not supported");
                    }

                    if (aliasesOfIdField.contains(field.getName())) {
                        throw new IllegalArgumentException(String.format("Projection of field _id (aliased to %s) is not" +
                                " supported", field.getName()));
                    }
                });
    }
}
