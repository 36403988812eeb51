/*
 * Resolves each plan node's index expressions into concrete index names and stores them on the
 * node, for both plan node hierarchies it visits. A request with a point-in-time takes its indices
 * from the point-in-time's search context id; otherwise aliases and wildcards are expanded against
 * the current cluster state. For PlanNodeImpl nodes the result replaces the node's indices, which
 * later planning steps read and may narrow; for SearchRequestNode and JoinNode it is stored as
 * resolved indices.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.join.JoinRequestNode;
import io.siren.federate.core.planner.join.NodeVisitor;
import io.siren.federate.core.planner.join.PlanNodeImpl;
import io.siren.federate.core.planner.rewrite.JoinNode;
import io.siren.federate.core.planner.rewrite.PlanVisitor;
import io.siren.federate.core.planner.rewrite.SearchRequestNode;

import java.util.List;

import org.elasticsearch.action.search.SearchRequest;

/***
 * Class responsible for:
 * <br>- resolving concrete index names for an index pattern
 */
public class IndexExpansionVisitor implements NodeVisitor<Void>, PlanVisitor<Void> {
    private final PlannerContext context;

    public IndexExpansionVisitor(final PlannerContext context) {
        this.context = context;
    }

    @Override
    public Void visit(PlanNodeImpl searchRequestNode, List<Void> list) {
        resolveConcreteIndices(searchRequestNode);
        return null;
    }

    @Override
    public Void visit(JoinRequestNode searchRequestNode, List<Void> list) {
        resolveConcreteIndices(searchRequestNode);
        return null;
    }

    @Override
    public Void visit(SearchRequestNode searchRequestNode, List<Void> list) {
        searchRequestNode.setResolvedIndices(concreteIndices(searchRequestNode.getSearchRequest()));
        return null;
    }

    @Override
    public Void visit(JoinNode searchRequestNode, List<Void> list) {
        // A JoinNode is handled exactly like a SearchRequestNode; the cast only selects that
        // overload.
        return visit((SearchRequestNode) searchRequestNode, list);
    }

    public void resolveConcreteIndices(final PlanNodeImpl searchRequestNode) {
        searchRequestNode.setIndices(concreteIndices(searchRequestNode.getSearchRequest()));
    }

    private String[] concreteIndices(final SearchRequest searchRequest) {
        // The point-in-time branch ignores the request's index expressions entirely.
        if (searchRequest.source() != null && searchRequest.source().pointInTimeBuilder() != null) {
            // Resolve indices from PIT
            return searchRequest.source().pointInTimeBuilder().getSearchContextId(context.getNamedWriteableRegistry()).getActualIndices();
        } else {
            // Expand aliases and wildcards
            // If nothing matches, the original expressions are forwarded to Elasticsearch which handles this case
            final String[] indices = context.getIndexNameResolver().concreteIndexNames(context.getClusterService().state(), searchRequest.indicesOptions(), searchRequest.includeDataStreams(), searchRequest.indices());
            // For example, a pattern logs-* that matches no index resolves to an empty array, so
            // the node keeps ["logs-*"].
            if (indices.length == 0) {
                return searchRequest.indices();
            } else {
                return indices;
            }
        }
    }
}
