package io.siren.federate.core.planner.aqp.parser;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.planner.plan.DeweyPath;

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
 * Plan node for one search request. The concrete indices and the index schema are filled in after
 * construction.
 */
public class IndexedSearchNode extends ParserNode {
    private final SearchRequest request;
    /**
     * Conditions extracted from the SearchRequest DSL query
     */
    private final QueryPlan expressions;
    private final DeweyPath deweyPath;
    /**
     * Concrete indices that this query will be executed on
     */
    private String[] concreteIndices;

    private CompletableFuture<FieldCapsRegistry> indexSchema;

    public IndexedSearchNode(final SearchRequest searchRequest, final QueryPlan expressions,
            final DeweyPath deweyPath) {
        this.expressions = expressions;
        this.request = searchRequest;
        this.deweyPath = deweyPath;
        // A request with no query gets match_all set on the passed instance itself, so later steps
        // can assume a non-null query.
        ensureQueryPresent(searchRequest);
    }

    public static void ensureQueryPresent(final SearchRequest searchRequest) {
        if (searchRequest.source().query() == null) {
            searchRequest.source().query(QueryBuilders.matchAllQuery());
        }
    }

    /**
     * All the expressions defined in the original query.
     *
     * @return a QueryPlan
     */
    public QueryPlan getExpressions() {
        return expressions;
    }

    @Override
    public DeweyPath getDeweyPath() {
        return deweyPath;
    }

    /**
     * The original SearchRequest (non-optimized).
     *
     * Be very careful about using it!
     *
     * @return the SearchRequest
     */
    public SearchRequest getRequest() {
        return request;
    }

    /**
     * Runtime fields of the original query
     *
     * @return a Map
     */
    public Map<String, Object> getRuntimeFields() {
        // A request with no source yields an empty map, so validators can iterate without a null
        // check.
        return getRequest().source() == null ? Collections.emptyMap() : getRequest().source().runtimeMappings();
    }

    /**
     * Set the concrete indices that this query is targeted to.
     *
     * @param indices the concrete indices
     */
    public void setConcreteIndices(final String[] indices) {
        // The check runs only when assertions are enabled.
        assert indices != null : "Concrete indices array cannot be null";
        this.concreteIndices = indices;
    }

    /**
     * Sets the index schema
     *
     * @param indexSchema the index schema
     */
    public void setIndexSchema(final CompletableFuture<FieldCapsRegistry> indexSchema) {
        this.indexSchema = indexSchema;
    }

    /**
     * Get the concrete indices that this query is targeted to.
     *
     * @return the concrete indices
     */
    public String[] getConcreteIndices() {
        // setConcreteIndices must be called first. With assertions disabled this returns null
        // instead of failing.
        assert concreteIndices != null : "Concrete indices array cannot be null";
        return this.concreteIndices;
    }

    /**
     * Get the index schema
     *
     * @return the index schema
     */
    public CompletableFuture<FieldCapsRegistry> getIndexSchema() {
        // This is null until setIndexSchema has been called.
        return indexSchema;
    }

    /**
     * Fields come only from the conditions of direct JoinRequestNode children; deeper descendants
     * are not included. Equal aliased fields collapse into one set entry.
     */
    public Set<ProjectField> getReferencedFields() {
        return children.stream().filter(child -> child instanceof JoinRequestNode)
                .map(child -> (JoinRequestNode)child)
                .flatMap(c -> c.getConditions().stream())
                .map(JoinConditionBuilder::getLeftField).map(field -> new AliasedProjectField(field)).collect(Collectors.toSet());
    }

    public String getDeweyPathString() {
        return deweyPath.toString();
    }

    @Override
    public <R> R accept(final PlanVisitor<R> visitor) {
        // visitSearch runs before the children, and finishSearch receives only the non-null child
        // results.
        visitor.visitSearch(this);
        final List<R> list = new ArrayList<>(children.size());
        for (final ParserNode child : children) {
            final R node = child.accept(visitor);
            if (node != null) {
                list.add(node);
            }
        }
        return visitor.finishSearch(this, list);
    }

    @Override
    public SearchRequest getSearchRequest() {
        // The plan is applied onto the stored request, which mutates it. After this call,
        // getRequest returns the rewritten request, not the original one.
        return expressions.applyTo(request);
    }

}
