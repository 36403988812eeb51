package io.siren.federate.core.planner.indexing;

import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.plan.GroupNode;
import io.siren.federate.core.planner.plan.PlanVisitor;
import io.siren.federate.core.planner.plan.SearchPlanNode;

import java.util.List;

import org.elasticsearch.action.search.SearchRequest;

/**
 * Resolve wildcards when performing Elasticsearch mapping lookups.
 * This step saves precious calls on search locks.
 */
public class ConcreteIndexResolver implements PlanVisitor<Void> {
    private final EsContext context;

    /**
     * Used for cluster state and for the index name resolver.
     */
    public ConcreteIndexResolver(EsContext context) {
        this.context = context;
    }

    @Override
    public Void visit(SearchPlanNode searchRequestNode, List<Void> children) {
        resolveConcreteIndices(searchRequestNode);
        return null;
    }

    @Override
    public Void visit(GroupNode searchRequestNode, List<Void> children) {
        resolveConcreteIndices(searchRequestNode);
        return null;
    }

    /**
     * Lower the searchRequest indices by resolving names and aliases
     * while using the index options.
     * @param searchRequestNode the node whose concrete indices are set
     */
    public void resolveConcreteIndices(SearchPlanNode searchRequestNode) {
        SearchRequest searchRequest = searchRequestNode.getSearchRequest();
        String[] indices = context.getIndexNameExpressionResolver()
                .concreteIndexNames(context.getClusterService().state(),
                        searchRequest.indicesOptions(),
                        searchRequest.includeDataStreams(),
                        searchRequest.indices());
        // If resolution yields no index, the requested expressions are kept as they are. Later
        // steps such as lock registration then still receive names instead of an empty array.
        if (indices.length == 0) {
            searchRequestNode.setConcreteIndices(searchRequest.indices());
        } else {
            searchRequestNode.setConcreteIndices(indices);
        }
    }
}
