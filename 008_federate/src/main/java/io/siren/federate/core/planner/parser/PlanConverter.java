package io.siren.federate.core.planner.parser;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.planner.FederateRelBuilder;
import io.siren.federate.core.planner.elasticsearch.IndexSchema;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.relational.SqlOperatorUtils;
import io.siren.federate.core.planner.rewrite.JoinNode;
import io.siren.federate.core.planner.rewrite.PlanNode;
import io.siren.federate.core.planner.rewrite.PlanVisitor;
import io.siren.federate.core.planner.rewrite.SearchRequestNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.search.SearchRequest;

/**
 * Converts the join tree of a request into its logical plan. Each node becomes a search scan of the
 * schema registered under its dewey path; the inputs of the scan are its joins, in child order.
 * A join reads the documents of the parent, in the aggregation the join sits in, on the left, and
 * the scan of the child on the right. Its output, the document ids of the parent and the fields
 * the join projects, is named by a project. A join on a field that no index of its side has
 * matches nothing, and is left as its join position only.
 */
public class PlanConverter implements PlanVisitor<RelNode> {

    private static final List<String> DOCUMENT_ID_FIELDS = List.of(IndexTable.SHARD_ID_FIELD, IndexTable.SEGMENT_ID_FIELD,
            IndexTable.DOC_ID_FIELD);

    private final IndexSchema[] schemas;
    private final FederateRelBuilder relBuilder;

    public PlanConverter(IndexSchema[] schemas, FederateRelBuilder relBuilder) {
        this.schemas = schemas;
        this.relBuilder = relBuilder;
    }

    /**
     * @return the scan of the root node of the tree
     */
    public RelNode convert(PlanNode node) {
        return node.foldChildren(this);
    }

    @Override
    public RelNode visit(SearchRequestNode node, List<RelNode> children) {
        return scan(node, children);
    }

    @Override
    public RelNode visit(JoinNode node, List<RelNode> children) {
        return scan(node, children);
    }

    private RelNode scan(SearchRequestNode node, List<RelNode> childScans) {
        final List<RelNode> joins = new ArrayList<>(childScans.size());
        for (int i = 0; i < childScans.size(); i++) {
            if (node.getChildren().get(i) instanceof JoinNode joinNode) {
                joins.add(join(node, joinNode, childScans.get(i)));
            }
        }
        searchScan(node, joins, List.of());
        return relBuilder.build();
    }

    private void searchScan(SearchRequestNode node, List<RelNode> inputs, List<String> aggregationPath) {
        final String schemaAlias = schemaAlias(node);
        final SearchRequest request = node.getSearchRequest();
        final DeweyPath path = node.getDeweyPath();
        relBuilder.searchScanWithPath(request, path, inputs, schemaAlias, aggregationPath);
    }

    private String schemaAlias(SearchRequestNode node) {
        final String alias = node.getDeweyPathString();
        for (IndexSchema schema : schemas) {
            if (schema.getSchemaAlias().equals(alias)) {
                return alias;
            }
        }
        throw new IllegalStateException("No schema was collected for " + alias);
    }

    private RelNode join(SearchRequestNode parent, JoinNode joinNode, RelNode childScan) {
        // left: the documents of the parent, in the aggregation of the join
        searchScan(parent, List.of(), joinNode.getAggPath());
        // right: the child with its own joins
        relBuilder.push(childScan);

        final RelDataType leftType = relBuilder.peek(1).getRowType();
        final RelDataType rightType = relBuilder.peek().getRowType();
        final List<JoinConditionBuilder> conditions = joinNode.getConditions();
        for (JoinConditionBuilder condition : conditions) {
            if (leftType.getField(condition.getLeftField(), true, false) == null
                    || rightType.getField(condition.getRightField(), true, false) == null) {
                relBuilder.build();
                relBuilder.build();
                return relBuilder.pushJoinPath(joinNode.getDeweyPath()).build();
            }
        }

        final List<RexNode> predicates = new ArrayList<>(conditions.size());
        for (JoinConditionBuilder condition : conditions) {
            predicates.add(relBuilder.call(SqlOperatorUtils.toSqlOperator(condition.getOperator()),
                    relBuilder.field(2, 0, condition.getLeftField()), relBuilder.field(2, 1, condition.getRightField())));
        }
        relBuilder.joinWithAlgo(JoinRelType.INNER, relBuilder.and(predicates), joinNode.getAlgoType());

        final int leftCount = leftType.getFieldCount();
        final List<RexNode> output = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        for (String field : DOCUMENT_ID_FIELDS) {
            output.add(relBuilder.field(leftType.getField(field, true, false).getIndex()));
            names.add(field);
        }
        for (ProjectField field : joinNode.getJoinQueryBuilder().getProjectedFields()) {
            final RelDataTypeField rightField = rightType.getField(field.getName(), true, false);
            // a field that no index of the child has gives no column
            if (rightField == null) {
                continue;
            }
            output.add(relBuilder.field(leftCount + rightField.getIndex()));
            names.add(field instanceof AliasedProjectField aliased ? aliased.getAlias().orElse(field.getName()) : field.getName());
        }
        relBuilder.project(output, names, true);
        return relBuilder.build();
    }
}
