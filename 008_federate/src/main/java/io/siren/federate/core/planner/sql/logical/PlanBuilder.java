package io.siren.federate.core.planner.sql.logical;

import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.engine.rel.DistributionFactory;
import io.siren.federate.core.planner.join.JoinRequestNode;
import io.siren.federate.core.planner.join.NodeVisitor;
import io.siren.federate.core.planner.join.ParserNode;
import io.siren.federate.core.planner.join.PlanNodeImpl;
import io.siren.federate.core.planner.rel.RelPlanBuilder;
import io.siren.federate.core.planner.rel.TargetNodes;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchSchema;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;

/**
 * Builds the logical plan of a parsed search request. Each node of the parse tree becomes a scan of
 * its schema; the inputs of the scan are the joins of its child nodes. A join reads the left field
 * of its condition, with the ids of the documents, from a scan of the parent node, and the right
 * field, with the projected fields, from the scan of the child node. Both sides are exchanged
 * between the data nodes, and the join is exchanged to the nodes of the parent's table, whose
 * search reads it. The root scan is exchanged to the coordinating node.
 */
public class PlanBuilder implements NodeVisitor<RelNode> {

    private static final List<String> DOCUMENT_ID_FIELDS = List.of(ElasticsearchTable.SHARD_ID, ElasticsearchTable.SEGMENT_ID,
            ElasticsearchTable.DOC_ID);

    private final Map<String, ElasticsearchSchema> schemas = new HashMap<>();
    private final RelPlanBuilder relBuilder;
    private final PlannerContext esContext;

    public PlanBuilder(ElasticsearchSchema[] schemas, RelPlanBuilder relBuilder, PlannerContext esContext) {
        for (ElasticsearchSchema schema : schemas) {
            this.schemas.put(schema.getSchemaAlias(), schema);
        }
        this.relBuilder = relBuilder;
        this.esContext = esContext;
    }

    public PlanNode build(ParserNode parserNode) {
        final RelNode scan = parserNode.accept(this);
        relBuilder.pushNode(scan);
        relBuilder.exchangeNode(DistributionFactory.singleton(esContext.getClusterService().localNode()));
        return (PlanNode) relBuilder.build();
    }

    @Override
    public RelNode visit(PlanNodeImpl node, List<RelNode> children) {
        return scan(node, children);
    }

    @Override
    public RelNode visit(JoinRequestNode node, List<RelNode> children) {
        return scan(node, children);
    }

    /**
     * The scan of a node, whose inputs are the joins with the scans of its child nodes, given in
     * the order of the children.
     */
    private RelNode scan(PlanNodeImpl node, List<RelNode> childScans) {
        final List<RelNode> joins = new ArrayList<>(childScans.size());
        int i = 0;
        for (ParserNode child : node.getChildren()) {
            if (child instanceof JoinRequestNode joinNode) {
                joins.add(join(node, joinNode, childScans.get(i)));
            }
            i++;
        }
        relBuilder.addSearchScan(node.getExpressionNode(), node.getSearchRequest(), joins, node.getDeweyPathString());
        return relBuilder.build();
    }

    private RelNode join(PlanNodeImpl parent, JoinRequestNode joinNode, RelNode childScan) {
        final List<JoinConditionBuilder> conditions = joinNode.getConditions();
        if (conditions.size() != 1) {
            throw new PlannerException("The join at {} must have one condition, it has {}", joinNode.getDeweyPath(), conditions.size());
        }
        final JoinConditionBuilder condition = conditions.get(0);
        final String[] dataNodes = esContext.getClusterService().state().nodes().getDataNodes().keySet().toArray(String[]::new);

        // left: the join field and the ids of the documents of the parent
        relBuilder.addSearchScan(parent.getExpressionNode(), parent.getSearchRequest(), Collections.emptyList(),
                parent.getDeweyPathString());
        final Set<String> leftFields = new LinkedHashSet<>();
        leftFields.add(condition.getLeftField());
        leftFields.addAll(DOCUMENT_ID_FIELDS);
        relBuilder.project(relBuilder.fields(List.copyOf(leftFields)));
        relBuilder.exchangeNode(DistributionFactory.hash(dataNodes));

        // right: the join field and the projected fields of the child
        relBuilder.pushNode(childScan);
        final Set<String> rightFields = new LinkedHashSet<>();
        rightFields.add(condition.getRightField());
        for (ProjectField field : joinNode.getProjectFields()) {
            rightFields.add(field.getName());
        }
        relBuilder.project(relBuilder.fields(List.copyOf(rightFields)));
        relBuilder.exchangeNode(DistributionFactory.hash(dataNodes));

        final RexNode equals = relBuilder.equals(relBuilder.field(2, 0, condition.getLeftField()),
                relBuilder.field(2, 1, condition.getRightField()));
        relBuilder.addJoin(JoinRelType.INNER, equals, joinNode.getAlgoType(), joinNode.getDeweyPath());

        // output: the ids of the documents of the parent, and the projected fields of the child
        final List<RexNode> output = new ArrayList<>(relBuilder.fields(DOCUMENT_ID_FIELDS));
        final int leftCount = leftFields.size();
        int rightIndex = 0;
        for (String rightField : rightFields) {
            if (rightIndex > 0) {
                output.add(relBuilder.field(leftCount + rightIndex));
            }
            rightIndex++;
        }
        relBuilder.project(output);

        final ElasticsearchTable parentTable = schemas.get(parent.getDeweyPathString()).getDocTable();
        relBuilder.exchangeNode(DistributionFactory.table((TargetNodes.TableTargets) TargetNodes.forTable(parentTable)));
        return relBuilder.build();
    }
}
