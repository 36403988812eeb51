/*
 * Turns a query plan into a tree of parser nodes, rooted at a search node for the whole request,
 * with one child node per join. A stack holds the open nodes. The root is pushed first, each join
 * is pushed when the rewriter enters it, and popped and attached to the node below it on exit. The
 * query tree is walked first and then each aggregation tree, so query joins and aggregation joins
 * hang under the same root in that order. This pairing needs rewriteOperator to be called before a
 * join's children and exitOperator after them.
 */
package io.siren.federate.core.planner.aqp.parser;

import io.siren.federate.core.planner.aqp.expr.AggregationPath;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.aqp.expr.ExprTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeRewriter;

import java.util.ArrayDeque;
import java.util.Deque;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;

/**
 * Builds the hierarchy of parser nodes from the join nodes of a query plan.
 */
public class PlanBuilder {

    /**
     * Open nodes, innermost last; the root stays at the bottom throughout a walk.
     */
    private final Deque<ParserNode> pendingNodes = new ArrayDeque<>();
    private final SearchRequest searchRequest;

    public PlanBuilder(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    /**
     * Trace for nested joins J1 containing J2: [R], then [R,J1], then [R,J1,J2]. Exiting J2
     * attaches it to J1, and exiting J1 attaches it to R. Only R is left, and it is returned.
     */
    public ParserNode buildTree(int rootPath, QueryPlan expressions) {
        // The root Dewey path has a single component, rootPath.
        pendingNodes.add(new IndexedSearchNode(searchRequest, expressions, new DeweyPath(new int[]{rootPath})));
        expressions.getQuery().accept(new QueryJoinVisitor());
        // Each aggregation gets its own visitor, so every join it holds is tagged with that
        // aggregation's path.
        expressions.getAggregations().forEach((path, aggregationNode) -> aggregationNode.accept(new AggsJoinVisitor(path)));
        // Removes the root, so the stack is empty again after a balanced walk.
        return pendingNodes.pollLast();
    }

    private class QueryJoinVisitor implements ExpressionTreeRewriter {

        @Override
        public ExprTreeNode rewriteOperator(ExprTreeNode treeNode) {
            if (treeNode instanceof ExprTreeNode.JoinExprNode) {
                ExprTreeNode.JoinExprNode joinNode = (ExprTreeNode.JoinExprNode) treeNode;
                // Each join request takes indices options and preference from the top request, so
                // subrequests resolve indices and shards the same way.
                joinNode.getRequest().indicesOptions(searchRequest.indicesOptions());
                joinNode.getRequest().preference(searchRequest.preference());
                SearchNode queryJoinRequestNode = new SearchNode(
                        joinNode.getRequest(), new QueryPlan(joinNode.children().getFirst()), joinNode.getDeweyPath());
                queryJoinRequestNode.setAlgoType(joinNode.getAlgoType());
                queryJoinRequestNode.setProjectFields(joinNode.getProjectFields());
                queryJoinRequestNode.setConditions(joinNode.getConditions());
                pendingNodes.add(queryJoinRequestNode);
            }
            return treeNode;
        }

        @Override
        public ExprTreeNode exitOperator(ExprTreeNode treeNode) {
            if (treeNode instanceof ExprTreeNode.JoinExprNode) {
                // Pops the node pushed when this join was entered; the node now on top becomes its
                // parent.
                ParserNode currentNode = pendingNodes.pollLast();
                ParserNode parentNode = pendingNodes.peekLast();
                // Fails if the stack held no parent or the popped node is of the wrong kind, which
                // means enter and exit calls did not pair up.
                if (parentNode != null && currentNode instanceof SearchNode) {
                    SearchNode joinRequestNode = (SearchNode) currentNode;
                    parentNode.addChild(joinRequestNode);
                } else {
                    throw new ElasticsearchException("Failed to parse search request");
                }
            }
            return treeNode;
        }
    }

    private class AggsJoinVisitor implements ExpressionTreeRewriter {

        private final AggregationPath path;

        public AggsJoinVisitor(AggregationPath path) {
            this.path = path;
        }

        @Override
        public ExprTreeNode rewriteOperator(ExprTreeNode treeNode) {
            if (treeNode instanceof ExprTreeNode.JoinExprNode) {
                ExprTreeNode.JoinExprNode joinNode = (ExprTreeNode.JoinExprNode) treeNode;
                // Same inheritance of indices options and preference as for query joins.
                joinNode.getRequest().indicesOptions(searchRequest.indicesOptions());
                joinNode.getRequest().preference(searchRequest.preference());
                AggsJoinRequestNode aggsJoinRequestNode = new AggsJoinRequestNode(
                        joinNode.getRequest(), new QueryPlan(joinNode.children().getFirst()), joinNode.getDeweyPath(), path);
                aggsJoinRequestNode.setAlgoType(joinNode.getAlgoType());
                aggsJoinRequestNode.setProjectFields(joinNode.getProjectFields());
                aggsJoinRequestNode.setConditions(joinNode.getConditions());
                pendingNodes.add(aggsJoinRequestNode);
            }
            return treeNode;
        }

        @Override
        public ExprTreeNode exitOperator(ExprTreeNode treeNode) {
            if (treeNode instanceof ExprTreeNode.JoinExprNode) {
                ParserNode currentNode = pendingNodes.pollLast();
                ParserNode parentNode = pendingNodes.peekLast();
                // Only aggregation join nodes are accepted here, so a node from the query walk
                // left on the stack fails parsing.
                if (parentNode != null && currentNode instanceof AggsJoinRequestNode) {
                    AggsJoinRequestNode joinRequestNode = (AggsJoinRequestNode) currentNode;
                    parentNode.addChild(joinRequestNode);
                } else {
                    throw new ElasticsearchException("Failed to parse search request");
                }
            }
            return treeNode;
        }
    }
}
