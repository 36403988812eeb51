/*
 * Walks a search request's query and aggregation tree and builds a tree of plan nodes: the request
 * itself is the root, and each join query found becomes a child of the node of the request that
 * contains it. nodeStack holds the chain of open nodes from the root to the join being visited,
 * and positions holds one sibling index per join nesting level. When a join is left it is popped,
 * attached to its parent, and given the current positions as its join path, along with a flag
 * saying whether it sits under an aggregation. aggNames and aggDepth follow the enclosing
 * aggregations so that each join can record the names of its ancestors.
 */
package io.siren.federate.core.planner.rewrite;

import com.carrotsearch.hppc.IntArrayList;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;

public class JoinTreeBuilder implements QueryTreeVisitor {

    /**
     * One entry per join nesting level, holding the index of the current join among its siblings
     * at that level; its size is compared with nodeStack's size to tell a first child from a later
     * sibling.
     */
    private final IntArrayList positions = new IntArrayList();
    /**
     * Root request node at the bottom, then one node per join currently being visited.
     */
    private final Deque<PlanNode> nodeStack = new ArrayDeque<>();
    private final RequestContext requestContext;
    private SearchRequest currentRequest;
    /**
     * Nesting count of aggregator factory lists being visited; above zero means the current join
     * lies inside an aggregation.
     */
    private int aggDepth;
    /**
     * Names of the enclosing aggregations, outermost first, pushed and popped around each
     * aggregation visit.
     */
    private final Deque<String> aggNames;

    public JoinTreeBuilder(RequestContext requestContext) {
        this.aggDepth = 0;
        this.aggNames = new ArrayDeque<String>();
        this.requestContext = requestContext;
    }

    /**
     * Seeds the stack with the root node and walks the request; every join pops itself back off on
     * exit, so the node left on the stack is the root with all joins attached.
     */
    public PlanNode build(SearchRequest searchRequest) {
        this.currentRequest = searchRequest;
        nodeStack.clear();
        nodeStack.add(new SearchRequestNode(searchRequest));
        this.positions.clear();
        visitSearchRequest(searchRequest);
        return nodeStack.pollLast();
    }

    @Override
    public void visitAggregatorFactories(AggregatorFactories.Builder aggBuilder) {
        // Brackets the default walk so that aggDepth is positive for everything visited under
        // these factories.
        enterAggregators(aggBuilder);
        QueryTreeVisitor.super.visitAggregatorFactories(aggBuilder);
        exitAggregators(aggBuilder);
    }

    @Override
    public void visitAggregation(AggregationBuilder aggBuilder) {
        pushAggName(aggBuilder);
        QueryTreeVisitor.super.visitAggregation(aggBuilder);
        popAggName(aggBuilder);
    }

    private void pushAggName(AggregationBuilder aggBuilder) {
        this.aggNames.add(aggBuilder.getName());
    }

    private void popAggName(AggregationBuilder ignored) {
        this.aggNames.pollLast();
    }

    private void enterAggregators(AggregatorFactories.Builder ignored) {
        this.aggDepth += 1;
    }

    private void exitAggregators(AggregatorFactories.Builder ignored) {
        this.aggDepth -= 1;
    }

    @Override
    public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
        // Enter pushes a node for this join before its nested request is walked, so nested joins
        // attach to it; exit pops and attaches it afterwards.
        enterJoin(joinQueryBuilder);
        QueryTreeVisitor.super.visitJoinQuery(joinQueryBuilder);
        exitJoin(joinQueryBuilder);
    }

    private void enterJoin(JoinQueryBuilder joinQueryBuilder) {
        // Set the indices options and preference for the child
        joinQueryBuilder.getSearchRequest().indicesOptions(currentRequest.indicesOptions());
        joinQueryBuilder.getSearchRequest().preference(currentRequest.preference());

        // Example: root alone on the stack (size 1) and positions empty, so the first top-level
        // join appends 0, giving [0]. A join nested inside it sees stack size 2 and positions size
        // 1 and appends, giving [0,0]. A later top-level sibling sees stack size 1 and positions
        // size 1 and bumps the last entry, giving [1].
        if (nodeStack.size() > positions.size()) {
            // indicates logical AND node (LEFT), starting at zero
            positions.add(0);
        } else {
            // indicates logical AND node (RIGHT)
            positions.set(positions.size() - 1, positions.get(positions.size() - 1) + 1);
        }
        List<String> aggPath = List.of();
        // The enclosing aggregation names are recorded only under this feature or when aggregation
        // push is disabled; otherwise the join gets an empty path.
        if (requestContext.hasFeature(RequestContext.Feature.AGG_PUSH_ANCESTORS) || requestContext.isAggPushDisabled()) {
            // Takes a snapshot of the names at this moment, outermost first, because the deque
            // keeps changing as the walk continues.
            aggPath = aggNames.stream().toList();
        }
        nodeStack.add(new JoinNode(joinQueryBuilder, aggPath));
    }

    private void exitJoin(JoinQueryBuilder joinQueryBuilder) {
        PlanNode currentNode = nodeStack.pollLast();
        PlanNode parentNode = nodeStack.peekLast();
        // Either node missing means enter and exit calls did not pair up.
        if (parentNode == null || currentNode == null) {
            throw new ElasticsearchException("Failed to parse search request");
        }
        parentNode.addChild(currentNode);
        // the current node is the left of the logical AND node
        if (nodeStack.size() < positions.size()) {
            // After leaving a join whose own children added a deeper level, the stack is shorter
            // than positions; dropping that level leaves the entries that describe this join.
            // Example: leaving the outer join of [0,0] with the stack back at size 1 gives [0].
            positions.remove(positions.size() - 1);
        }

        // Positions are read at exit time, after any deeper level is trimmed, so they give this
        // join's own path, e.g. [0,1] for the second join nested in the first top-level join.
        joinQueryBuilder.getJoinPath().setPositions(positions.toArray());
        // True when any enclosing aggregator factory list is still open.
        joinQueryBuilder.setInsideAggregation(aggDepth > 0);
    }

}
