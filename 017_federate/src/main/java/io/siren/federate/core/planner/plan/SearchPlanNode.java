/*
 * Plan node for one search request: it holds the request together with its expression tree in
 * normal form. The concrete indices and an index schema loaded asynchronously are attached later
 * through setters, and other plan code resolves them. Join fields are gathered from GroupNode
 * children, and accept() calls the visitor on this node before and after its children.
 */
package io.siren.federate.core.planner.plan;

import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.FieldName;
import io.siren.federate.core.index.query.condition.JoinCondition;
import io.siren.federate.core.planner.rewrite.ExpressionNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;

public class SearchPlanNode extends PlanNode
{
    private final SearchRequest searchRequest;
    private final ExpressionNode expressionTree;
    /**
     * Null until setConcreteIndices runs. The getter asserts non-null, so an early read fails only
     * when assertions are enabled and otherwise returns null.
     */
    private String[] concreteIndices;
    /**
     * Null until set; the schema may still be loading when read, so callers must join or chain on
     * the future.
     */
    private CompletableFuture<IndexSchema> indexSchema;

    protected SearchPlanNode(SearchRequest searchRequest, ExpressionNode expressionTreeNode)
    {
        this.expressionTree = expressionTreeNode;
        this.searchRequest = searchRequest;
    }

    public ExpressionNode getExpressionTree()
    {
        return expressionTree;
    }

    public SearchRequest getSearchRequest()
    {
        return searchRequest;
    }

    /**
     * Returns an empty map when the request has no source, so callers need not check the source
     * for null first.
     */
    public Map<String, Object> getRuntimeMappings()
    {
        return getSearchRequest().source() == null ? Collections.emptyMap()
                : getSearchRequest().source().runtimeMappings();
    }

    public void setConcreteIndices(String[] indices)
    {
        assert indices != null : "Concrete indices array cannot be null";
        this.concreteIndices = indices;
    }

    public void setIndexSchema(CompletableFuture<IndexSchema> indexSchema)
    {
        this.indexSchema = indexSchema;
    }

    public String[] getConcreteIndices()
    {
        assert concreteIndices != null : "Concrete indices array cannot be null";
        return concreteIndices;
    }

    public CompletableFuture<IndexSchema> getIndexSchema()
    {
        return indexSchema;
    }

    /**
     * Takes the field of every join condition from each GroupNode child and converts it through
     * AliasedField to a FieldName. Other children are skipped, the set collapses duplicate fields,
     * and the result is empty when no GroupNode child exists.
     */
    public Set<FieldName> getFields()
    {
        return children.stream().filter(child -> child instanceof GroupNode)
            .map(child -> (GroupNode) child)
            .flatMap(c -> c.getJoinConditions().stream())
            .map(JoinCondition::getField)
            .map(field -> new AliasedField().toFieldName(field))
            .collect(Collectors.toSet());
    }

    public String getDescription()
    {
        return "DeweyPath()";
    }

    /**
     * First calls the one-argument visitSearchPlanNode and ignores its result. Then it visits the
     * children depth-first in order and drops null results, so the list can be shorter than
     * children. For example, three children returning a, null, b give [a, b].
     */
    @Override
    public <R> R accept(PlanVisitor<R> visitor)
    {
        visitor.visitSearchPlanNode(this);
        List<R> list = new ArrayList<>(children.size());
        for (PlanNode child : children) {
            R node = child.accept(visitor);
            if (node != null) {
                list.add(node);
            }
        }
        return visitor.visitSearchPlanNode(this, list);
    }

}
