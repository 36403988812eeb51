package io.siren.federate.core.planner.query.join;

import io.siren.federate.core.planner.join.JoinRequestBuilder;
import io.siren.federate.core.planner.join.ParserNode;
import io.siren.federate.core.planner.plan.QueryTreeBuilder;
import io.siren.federate.core.planner.plan.TreeNode;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Parses a search request into the tree of its search requests: the expression tree of its query
 * (and of the filter aggregations holding joins) is split at each join into a node holding the
 * search request of the join.
 */
public class SearchParser {

    public ParserNode parse(int rootPath, SearchRequest searchRequest) {
        final SearchSourceBuilder source = searchRequest.source() == null ? new SearchSourceBuilder() : searchRequest.source();
        final TreeNode treeNode = new QueryTreeBuilder().build(rootPath, source.query(), source.aggregations());
        return new JoinRequestBuilder(searchRequest).buildRequestTree(rootPath, treeNode);
    }
}
