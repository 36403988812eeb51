/*
 * A plan node for one search request, holding the request, its Dewey path, its resolved indices
 * and a future for its index schema. Construction gives the request a match_all query when it has
 * none. collectJoinFields gathers the left fields of the conditions on the direct JoinNode
 * children. foldChildren evaluates the node tree bottom up, and accept walks it top down.
 */
package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.index.FieldMetadataMap;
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

public class SearchRequestNode extends PlanNode {

    /**
     * The public constructor gives the root an empty path; subclasses pass their own path.
     */
    private final DeweyPath deweyPath;

    private final SearchRequest searchRequest;

    private String[] resolvedIndices;

    private CompletableFuture<FieldMetadataMap> indexSchemaFuture;

    protected SearchRequestNode(SearchRequest searchRequest, DeweyPath joinDeweyPath) {
        this.deweyPath = joinDeweyPath;
        this.searchRequest = searchRequest;
        // Requires a non-null source; a missing query becomes match_all, so later code can read a
        // query without a null check.
        defaultQueryIfAbsent(searchRequest);
    }

    public SearchRequestNode(SearchRequest searchRequest) {
        this(searchRequest, new DeweyPath());
    }

    public DeweyPath getDeweyPath() {
        return deweyPath;
    }

    @Override
    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    private static void defaultQueryIfAbsent(SearchRequest searchRequest) {
        if (searchRequest.source().query() == null) {
            searchRequest.source().query(QueryBuilders.matchAllQuery());
        }
    }

    public Map<String, Object> getRuntimeFields() {
        // A missing source yields an empty map instead of failing.
        return getSearchRequest().source() == null ? Collections.emptyMap() : getSearchRequest().source().runtimeMappings();
    }

    public void setResolvedIndices(String[] indices) {
        // The null check is an assertion only, so it runs only when assertions are enabled.
        assert indices != null : "Concrete indices array cannot be null";
        this.resolvedIndices = indices;
    }

    public void setIndexSchemaFuture(CompletableFuture<FieldMetadataMap> indexSchema) {
        this.indexSchemaFuture = indexSchema;
    }

    @Override
    public String[] getResolvedIndices() {
        // The indices must be set before they are read, for example before a prefilter request
        // targets them.
        assert resolvedIndices != null : "Concrete indices array cannot be null";
        return resolvedIndices;
    }

    @Override
    public CompletableFuture<FieldMetadataMap> getIndexSchemaFuture() {
        return this.indexSchemaFuture;
    }

    public Set<ProjectField> collectJoinFields() {
        // Only direct children that are JoinNodes count; the left field of each of their
        // conditions is wrapped, and the Set merges entries that are equal by
        // AliasedProjectField's equals.
        return children.stream()
                .filter(child -> child instanceof JoinNode)
                .map(child -> (JoinNode) child)
                .flatMap(child -> child.getConditions().stream())
                .map(JoinConditionBuilder::getLeftField)
                .map(field -> new AliasedProjectField(field))
                .collect(Collectors.toSet());
    }

    public String getDeweyPathString() {
        return deweyPath.toString();
    }

    @Override
    public <R> R foldChildren(PlanVisitor<R> visitor) {
        // Post-order: each child is folded first, its results are kept in child order, and then
        // this node is visited with them.
        List<R> list = new ArrayList<R>(children.size());
        for (PlanNode child : children) {
            R result = child.foldChildren(visitor);
            list.add(result);
        }
        return visitor.visit(this, list);
    }

    /**
     * Pre-order: this node is visited with a null list before its children.
     */
    @Override
    public void accept(PlanVisitor<Void> visitor) {
        // The visitor receives null rather than a list here, so visitors used with accept must not
        // read that argument.
        visitor.visit(this, null);
        for (PlanNode child : children) {
            child.accept(visitor);
        }
    }

}
