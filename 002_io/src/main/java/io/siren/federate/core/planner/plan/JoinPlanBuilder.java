/*
 * Builds a tree of plan nodes from the join queries nested in a search request. It walks the query
 * with QueryVisitor and pushes a JoinNode onto a stack at each join. Once the join's own search
 * has been visited, the node is popped and attached to the node beneath it. Nested joins therefore
 * become children of their enclosing join, and top-level joins become children of the RootNode.
 */
package io.siren.federate.core.planner.plan;

import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.util.ArrayDeque;
import java.util.Deque;

import org.elasticsearch.action.search.SearchRequest;

public class JoinPlanBuilder implements QueryVisitor {

    /**
     * Stack of open nodes; the RootNode stays at the bottom.
     */
    private final Deque<PlanNode> pendingNodes = new ArrayDeque<>();
    private SearchRequest searchRequest;

    public PlanNode buildTree(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
        // Clearing the stack lets one instance be reused for successive calls.
        pendingNodes.clear();
        pendingNodes.add(new RootNode(searchRequest));
        visitSearch(searchRequest);
        // Every join is popped on exit, so only the root is left here.
        return pendingNodes.pollLast();
    }

    @Override
    public void visitJoin(JoinQueryBuilder joinQueryBuilder) {
        enterJoin(joinQueryBuilder);
        // The default visits the join's own search request, so nested joins are pushed between
        // enter and exit.
        QueryVisitor.super.visitJoin(joinQueryBuilder);
        exitJoin(joinQueryBuilder);
    }

    private void enterJoin(JoinQueryBuilder joinQueryBuilder) {
        // update the search request with query-specific settings
        joinQueryBuilder.getSearchRequest().indicesOptions(searchRequest.indicesOptions());
        joinQueryBuilder.getSearchRequest().preference(searchRequest.preference());

        // record the join in the plan
        final JoinNode node = new JoinNode(joinQueryBuilder);
        node.addQuery(joinQueryBuilder.getLeftQuery());
        node.addQuery(joinQueryBuilder.getRightQuery());
        pendingNodes.add(node);
    }

    private void exitJoin(JoinQueryBuilder joinQueryBuilder) {
        final PlanNode node = pendingNodes.pollLast();
        // The node beneath is the enclosing join, or the root for a top-level join.
        pendingNodes.peekLast().addChild(node);
    }
}
