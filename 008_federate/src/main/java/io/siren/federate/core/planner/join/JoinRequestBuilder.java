package io.siren.federate.core.planner.join;

import io.siren.federate.core.planner.plan.AbstractQuery;
import io.siren.federate.core.planner.plan.AbstractQuery.JoinNodeQuery;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.plan.TreeNode;
import io.siren.federate.core.planner.plan.TreeVisitor;

import java.util.ArrayDeque;
import java.util.Deque;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;

/**
 * This class parses an expression tree of a search request into smaller search requests.
 *
 * <p>The parsing is done by iterating over the expression tree nodes. Each join node
 * of the expression tree is transformed into a search request node holding a sub Elasticsearch
 * search request.
 *
 */
public class JoinRequestBuilder implements TreeVisitor {

    /**
     * Stack of the request nodes being built. The last one is the node currently parsed.
     */
    private final Deque<ParserNode> pendingNodes = new ArrayDeque<>();

    private final SearchRequest searchRequest;

    public JoinRequestBuilder(SearchRequest searchRequest){
        this.searchRequest = searchRequest;
    }

    /**
     * Builds a tree of {@link ParserNode}. Each node holds an Elasticsearch searchRequest
     * tree part.
     * @param rootPath     The dewey path of this node
     * @param treeNode     The expression tree node
     * @return             A tree of request node parts for the whole searchRequest tree
     */
    public ParserNode buildRequestTree(int rootPath, TreeNode treeNode){
        // The root goes in first, so every join node has a parent. After a balanced traversal,
        // only the root is left to return.
        pendingNodes.add(new PlanNodeImpl(searchRequest, treeNode, new DeweyPath(new int[]{rootPath})));
        treeNode.accept(this);
        return pendingNodes.pollLast();
    }

    @Override
    public AbstractQuery visitNode(AbstractQuery treeNode) {
        // Join nodes are pushed on entry here and popped on exit in rewriteNode. Each nested join
        // therefore becomes a child of the closest enclosing join or of the root.
        if (treeNode instanceof JoinNodeQuery) {
            // the join request inherits the options of the main request
            ((JoinNodeQuery)treeNode).getSearchRequest().indicesOptions(searchRequest.indicesOptions());
            ((JoinNodeQuery)treeNode).getSearchRequest().preference(searchRequest.preference());
            // create a new pending join searchRequest node
            JoinRequestNode joinRequestNode = new JoinRequestNode(((JoinNodeQuery)treeNode).getSearchRequest(),
                    ((JoinNodeQuery)treeNode).getChildren().get(0),
                    ((JoinNodeQuery) treeNode).getDeweyPath());
            joinRequestNode.setAlgoType(((JoinNodeQuery)treeNode).getAlgoType());
            joinRequestNode.setProjectFields(((JoinNodeQuery)treeNode).getProjectFields());
            joinRequestNode.setConditions(((JoinNodeQuery)treeNode).getConditions());
            pendingNodes.add(joinRequestNode);
        }

        return treeNode;
    }

    @Override
    public AbstractQuery rewriteNode(AbstractQuery treeNode) {
        if(treeNode instanceof JoinNodeQuery){
                ParserNode currentNode = pendingNodes.pollLast();
                ParserNode parentNode = pendingNodes.peekLast();
                // Fails if the root itself would be popped, or if the popped node is not the join
                // node pushed for this tree node.
                if(parentNode == null || !(currentNode instanceof JoinRequestNode)){
                    throw new ElasticsearchException("Failed to parse search request");
                }
                // it's a join node, add it to the tree
                parentNode.addChild((JoinRequestNode) currentNode);
        }
        return treeNode;
    }
}
