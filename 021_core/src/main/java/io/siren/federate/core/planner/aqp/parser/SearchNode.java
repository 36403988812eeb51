/*
 * A JoinRequestNode that presents itself to plan visitors as a query join, so its runtime mappings
 * are checked by finishQueryJoin.
 */
package io.siren.federate.core.planner.aqp.parser;

import java.util.ArrayList;
import java.util.List;

import io.siren.federate.core.planner.plan.DeweyPath;

import org.elasticsearch.action.search.SearchRequest;

public class SearchNode extends JoinRequestNode {

    public SearchNode(final SearchRequest searchRequest, final QueryPlan expressions, final DeweyPath deweyPath) {
        super(searchRequest, expressions, deweyPath);
    }

    @Override
    public <R> R accept(final PlanVisitor<R> visitor) {
        // The pre-visit hook runs before any child is visited. Null child results are dropped
        // before finishQueryJoin receives the list.
        visitor.visitQueryJoin(this);
        final List<R> list = new ArrayList<>(children.size());
        for (final ParserNode child : children) {
            final R node = child.accept(visitor);
            if (node != null) {
                list.add(node);
            }
        }
        return visitor.finishQueryJoin(this, list);
    }
}
