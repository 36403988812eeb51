/*
 * Holds the search request for one expression-tree node along with its Dewey path. On construction
 * it makes sure the request carries a query, filling in match_all when none is set. Concrete
 * indices and an asynchronous field-metadata resolver are attached later through setters, so
 * getIndices relies on setIndices having run first. In visitor traversal, accept calls preVisit,
 * then visits the children in order, then passes their non-null results to visit.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.plan.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * A plan node holding the search request of one node of the expression tree.
 */
public class PlanNodeImpl extends ParserNode {

    /**
     * This is the caller's request object, not a copy: ensureQuery sets its query in place, so the
     * caller also sees the added match_all.
     */
    private final SearchRequest searchRequest;
    private final TreeNode expressionNode;
    private final DeweyPath deweyPath;
    /**
     * Null until setIndices runs, and getIndices asserts that it has been set.
     */
    private String[] indices;
    /**
     * Null until setIndexSchema runs; getIndexSchema returns whatever was set, and the future may
     * still be incomplete.
     */
    private CompletableFuture<FieldMetadataResolver> indexSchema;

    protected PlanNodeImpl(SearchRequest searchRequest, TreeNode expressionTreeNode, final DeweyPath deweyPath) {
        this.expressionNode = expressionTreeNode;
        this.searchRequest = searchRequest;
        this.deweyPath = deweyPath;
        ensureQuery(searchRequest);
    }

    /**
     * Ensures that the search request contains at least a match_all query.
     *
     * @param searchRequest search request to check
     */
    public static void ensureQuery(final SearchRequest searchRequest) {
        // Only a missing query is replaced, and any existing query is kept as it is. source() is
        // called without a check, so the request must already have a source.
        if (searchRequest.source().query() == null) {
            // Add default query
            searchRequest.source().query(QueryBuilders.matchAllQuery());
        }
    }

    public TreeNode getExpressionNode() {
        return expressionNode;
    }

    @Override
    public DeweyPath getDeweyPath() {
        return deweyPath;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public Map<String, Object> getRuntimeFields() {
        // Yields an empty map when the request has no source; otherwise it returns the source's
        // runtime mappings.
        return getSearchRequest().source() == null ? Collections.emptyMap() : getSearchRequest().source().runtimeMappings();
    }

    public void setIndices(String[] indices) {
        assert indices != null : "Concrete indices array cannot be null";
        this.indices = indices;
    }

    public void setIndexSchema(CompletableFuture<FieldMetadataResolver> indexSchema) {
        this.indexSchema = indexSchema;
    }

    /**
     * @return the set of concrete indices that will be requested for this node
     */
    public String[] getIndices() {
        // With assertions enabled this fails if setIndices was never called; with assertions off
        // it returns null.
        assert indices != null : "Concrete indices array cannot be null";
        return indices;
    }

    /**
     * Async schema for the index field
     */
    public CompletableFuture<FieldMetadataResolver> getIndexSchema() {
        return indexSchema;
    }

    /**
     * @return the left fields of the join conditions of the child join request nodes
     */
    public Set<ProjectField> getFields() {
        // Only JoinRequestNode children count, and each of their conditions adds its left field as
        // an AliasedProjectField. The set merges fields that compare equal, so two joins on one
        // left field give one entry. No join children gives an empty set.
        return children.stream().filter(child -> child instanceof JoinRequestNode).map(child -> (JoinRequestNode)child)
                .flatMap(c -> c.getConditions().stream()).map(JoinConditionBuilder::getLeftField)
                .map(field -> new AliasedProjectField(field)).collect(Collectors.toSet());
    }

    public String getDeweyPathString() {
        return deweyPath.toString();
    }

    @Override
    public <R> R accept(final NodeVisitor<R> visitor) {

        visitor.preVisit(this);

        // Results keep child order and null results are dropped, so three children with one null
        // result give a two-element list.
        final List<R> list = new ArrayList<>(children.size());
        for (ParserNode child : children) {
            R node = child.accept(visitor);
            if (node != null) {
                list.add(node);
            }
        }
        // Runs after every child has been visited, so preVisit sees a node before its subtree and
        // visit sees it after.
        return visitor.visit(this, list);
    }
}
