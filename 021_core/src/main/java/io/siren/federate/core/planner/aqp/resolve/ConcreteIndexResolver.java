/*
 * Stores on each search node the concrete index names it will run against, and all three finish
 * callbacks share one routine. A point-in-time request takes its indices from the search context
 * id, which is decoded with the named writeable registry. Any other request has its index
 * expressions resolved against the current cluster state, using the request's own indices options
 * and data stream flag. Later steps such as alias filtering and field caps loading read the stored
 * array.
 */
package io.siren.federate.core.planner.aqp.resolve;

import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.parser.AggsJoinRequestNode;
import io.siren.federate.core.planner.aqp.parser.IndexedSearchNode;
import io.siren.federate.core.planner.aqp.parser.PlanVisitor;
import io.siren.federate.core.planner.aqp.parser.SearchNode;

import java.util.List;

import org.elasticsearch.action.search.SearchRequest;

/**
 * Resolves the concrete indices of each search node, from its point in time if it has one,
 * else from the index expressions of its request.
 */
public class ConcreteIndexResolver implements PlanVisitor<Void> {

    private final PlannerServices context;

    public ConcreteIndexResolver(PlannerServices context) {
        this.context = context;
    }

    @Override
    public Void finishSearch(IndexedSearchNode searchRequestNode, List<Void> list) {
        resolveIndices(searchRequestNode);
        return null;
    }

    @Override
    public Void finishQueryJoin(SearchNode searchRequestNode, List<Void> list) {
        resolveIndices(searchRequestNode);
        return null;
    }

    @Override
    public Void finishAggsJoin(AggsJoinRequestNode searchRequestNode, List<Void> list) {
        resolveIndices(searchRequestNode);
        return null;
    }

    public void resolveIndices(IndexedSearchNode searchRequestNode) {
        SearchRequest searchRequest = searchRequestNode.getRequest();
        // A point in time pins its indices, so the cluster state is not consulted and wildcards
        // are not re-expanded.
        if (searchRequest.source() != null && searchRequest.source().pointInTimeBuilder() != null) {
            String[] concreteIndices = searchRequest.source().pointInTimeBuilder().getSearchContextId(context.getNamedWriteableRegistry()).getActualIndices();
            searchRequestNode.setConcreteIndices(concreteIndices);
        } else {
            String[] indices = context.getIndexNameResolver().concreteIndexNames(
                        context.getClusterService().state(),
                        searchRequest.indicesOptions(),
                        searchRequest.includeDataStreams(),
                        searchRequest.indices()
            );
            // Lenient options can resolve to nothing. The requested names, patterns included, are
            // then kept so that the node still carries the names it asked for.
            if (indices.length == 0) {
                // Fall back to the requested index names when none resolve to a concrete index
                searchRequestNode.setConcreteIndices(searchRequest.indices());
            } else {
                searchRequestNode.setConcreteIndices(indices);
            }
        }
    }

}
