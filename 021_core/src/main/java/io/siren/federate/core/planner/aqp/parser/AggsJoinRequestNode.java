/*
 * An aggregation-side join node that records which aggregation path it came from, and walks its
 * subtree for a PlanVisitor by calling visitAggsJoin, then each child, then finishAggsJoin.
 */
package io.siren.federate.core.planner.aqp.parser;

import io.siren.federate.core.planner.aqp.expr.AggregationPath;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.search.SearchRequest;

public class AggsJoinRequestNode extends JoinRequestNode {

    /**
     * Set once by the constructor, so all visitors see the same path for this node.
     */
    private final AggregationPath aggregationPath;

    public AggsJoinRequestNode(SearchRequest searchRequest, QueryPlan expressions, DeweyPath deweyPath, AggregationPath aggPath) {
        super(searchRequest, expressions, deweyPath);
        aggregationPath = aggPath;
    }

    public AggregationPath getAggregationPath(){
        return aggregationPath;
    }

    @Override
    public <R> R accept(PlanVisitor<R> visitor) {
        visitor.visitAggsJoin(this);
        List<R> list = new ArrayList<>(children.size());
        for (ParserNode child : children) {
            R node = child.accept(visitor);
            // Null child results are dropped, so the list given to finishAggsJoin can be shorter
            // than children.
            if (node != null) {
                list.add(node);
            }
        }
        return visitor.finishAggsJoin(this, list);
    }
}
