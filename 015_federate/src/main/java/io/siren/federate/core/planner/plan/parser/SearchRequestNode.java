/*
 * Wraps one Elasticsearch search request and its parsed expression tree as a node of the parser
 * tree. Later stages attach the resolved concrete indices and a future for the index field
 * capabilities. getConcreteIndices asserts that the indices were set before it is called.
 * collectFields gathers the left join fields of the EmptySearchNode children, and accept drives a
 * visitor over this node and its subtree.
 */
package io.siren.federate.core.planner.plan.parser;

import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.index.query.condition.JoinCondition;
import io.siren.federate.core.planner.querytree.ExpressionTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;

/**
 * Logical representation of an Elasticsearch search request
 */
public class SearchRequestNode extends ParserNode {

    private final SearchRequest searchRequest;
    private final ExpressionTree expressionTree;
    /**
     * Null until setConcreteIndices is called.
     */
    private String[] concreteIndices;
    /**
     * Stays null until a schema future is attached; getIndexSchema returns it as is.
     */
    private CompletableFuture<FieldCapabilitiesResult> indexSchemaFuture;

    protected SearchRequestNode(SearchRequest searchRequest, ExpressionTree expressionTreeNode) {
        super();
        this.expressionTree = expressionTreeNode;
        this.searchRequest = searchRequest;
    }

    public ExpressionTree getExpressionTree() {
        return expressionTree;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public Map<String, Object> getRuntimeMappings() {
        // A request without a source has no runtime mappings and yields an empty map.
        return this.getSearchRequest().source() == null ? Collections.emptyMap() : this.getSearchRequest().source().runtimeMappings();
    }

    public void setConcreteIndices(String[] indices) {
        // The null check is enforced only when Java assertions are enabled.
        assert indices != null : "Concrete indices array cannot be null";

        this.concreteIndices = indices;
    }

    public void setIndexSchema(CompletableFuture<FieldCapabilitiesResult> indexSchema) {
        this.indexSchemaFuture = indexSchema;
    }

    public String[] getConcreteIndices() {
        assert this.concreteIndices != null : "Concrete indices array cannot be null";

        return concreteIndices;
    }

    public CompletableFuture<FieldCapabilitiesResult> getIndexSchema() {
        return this.indexSchemaFuture;
    }

    public Set<Projection> collectFields() {
        // Only EmptySearchNode children contribute. Each join condition's left field is wrapped as
        // an AliasedField, and the Set drops entries that are equal under AliasedField's equality.
        return this.children
            .stream()
            .filter(child -> child instanceof EmptySearchNode)
            .map(child -> (EmptySearchNode) child)
            .flatMap(c -> c.getJoinConditions().stream())
            .map(JoinCondition::getLeftField)
            .map(field -> new AliasedField().withField(field))
            .collect(Collectors.toSet());
    }

    public String getDeweyPath() {
        // Returns the same constant for every node.
        return "DeweyPath()";
    }

    @Override
    public <R> R accept(NodeVisitor<R> visitor) {
        // The visitor sees this node before its children, and the result of this first call is
        // discarded.
        visitor.visit(this);
        var list = new ArrayList<R>(children.size());
        for (var child : children) {
            var node = child.accept(visitor);
            // Children whose visit returns null are left out, so the list can be shorter than the
            // child count.
            if (node != null) {
                list.add(node);
            }
        }
        // The second visit receives the children's results in child order, and its result is
        // returned.
        return visitor.visit(this, list);
    }

}
