package io.siren.federate.core.planner.jointree;

import com.carrotsearch.hppc.IntArrayList;

import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.util.ArrayDeque;
import java.util.Deque;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;

/**
 * Builds the plan tree while walking the query. nodeStack holds the open nodes from the root down.
 * joinIndexes holds the ordinal of the current join at each nesting depth.
 */
public class PlanBuilder implements QueryWalker {

    private final IntArrayList joinIndexes = new IntArrayList();
    private final Deque<PlanNode> nodeStack = new ArrayDeque<>();
    private SearchRequest searchRequest;

    /**
     * This method will build a query plan from a search request containing join clause
     * @param searchRequest The search request
     * @return The plan for the search request referencing join queries or
     * the single search node if there are not join queries.
     */
    public PlanNode build(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
        nodeStack.clear();
        // The root stays at the bottom of the stack, so once every join is closed pollLast returns
        // it.
        nodeStack.add(new SearchNode(searchRequest));
        joinIndexes.clear();
        walkSearch(searchRequest);
        return nodeStack.pollLast();
    }

    @Override
    public void walkJoin(JoinQueryBuilder joinQueryBuilder) {
        enterJoin(joinQueryBuilder);
        // The node is pushed before the inner request is walked, so joins nested inside it become
        // its children.
        QueryWalker.super.walkJoin(joinQueryBuilder);
        exitJoin(joinQueryBuilder);
    }

    private void enterJoin(JoinQueryBuilder joinQueryBuilder) {
        // Every join's inner request inherits the indices options and preference of the top-level
        // request, even when nested deeper.
        joinQueryBuilder.getSearchRequest().indicesOptions(searchRequest.indicesOptions());
        joinQueryBuilder.getSearchRequest().preference(searchRequest.preference());
        // A deeper join opens a new level at 0; a sibling at the same depth increments it.
        // Example: the first top-level join gives [0], a join nested in it gives [0,0], and the
        // next top-level join gives [1].
        if (nodeStack.size() > joinIndexes.size()) {
            joinIndexes.add(0);
        } else {
            joinIndexes.set(joinIndexes.size() - 1, joinIndexes.get(joinIndexes.size() - 1) + 1);
        }
        // JoinNode copies the dewey path when built, so the path is set first.
        joinQueryBuilder.getJoinPath().setPositions(joinIndexes.toArray());
        nodeStack.add(new JoinNode(joinQueryBuilder));
    }

    private void exitJoin(JoinQueryBuilder joinQueryBuilder) {
        PlanNode currentNode = nodeStack.pollLast();
        PlanNode parentNode = nodeStack.peekLast();
        // An empty stack here means enter and exit calls were unbalanced.
        if(parentNode == null || currentNode == null) {
            throw new ElasticsearchException("Failed to parse search request");
        }
        parentNode.addChild(currentNode);
        // A level's counter lasts while its parent join is open, then is dropped so the next
        // parent's nested joins restart from 0.
        if (nodeStack.size() < joinIndexes.size()) {
            joinIndexes.remove(joinIndexes.size() - 1);
        }
        // Written after trimming, so the path is this join's own position, e.g. [0,1] for the
        // second join nested in the first.
        joinQueryBuilder.getJoinPath().setPositions(joinIndexes.toArray());
    }
}
