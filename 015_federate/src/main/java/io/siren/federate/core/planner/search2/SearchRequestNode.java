/*
 * Tree node holding one search request and the Dewey path of the join that produced it, with the
 * root using an empty path. Concrete indices and the index schema are filled in after
 * construction, for example by `CanMatchVisitor`, which narrows the indices. `collectJoinFields`
 * gathers the left-side fields that direct join children need, and `accept` and `walk` give
 * post-order and pre-order visits.
 */
package io.siren.federate.core.planner.search2;

import io.siren.federate.core.index.IndexMetadataSchema;
import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.index.query.condition.JoinCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;

public class SearchRequestNode extends ParserNode {
    private final DeweyPath joinDeweyPath;
    private final SearchRequest searchRequest;
    /**
     * Null until `setConcreteIndices` runs, and `getConcreteIndices` asserts that it has been set.
     */
    private String[] concreteIndices;
    /**
     * Remains null unless `setIndexSchema` is called.
     */
    private CompletableFuture<IndexMetadataSchema> indexSchema;

    protected SearchRequestNode(SearchRequest searchRequest, DeweyPath joinDeweyPath) {
        this.joinDeweyPath = joinDeweyPath;
        this.searchRequest = searchRequest;
    }

    public SearchRequestNode(SearchRequest searchRequest) {
        // A node created without a join gets an empty Dewey path.
        this(searchRequest, new DeweyPath());
    }

    public DeweyPath getDeweyPath() {
        return joinDeweyPath;
    }

    @Override
    public SearchRequest getSearchRequest() {
        return searchRequest;
    }
    public Map<String, Object> getRuntimeMappings() {
        // A request without a source yields an empty map instead of failing.
        return getSearchRequest().source() == null ?
            Collections.emptyMap() : getSearchRequest().source().runtimeMappings();
    }

    public void setConcreteIndices(String[] indices) {
        assert indices != null : "Concrete indices array cannot be null";
        this.concreteIndices = indices;
    }

    public void setIndexSchema(CompletableFuture<IndexMetadataSchema> indexSchema) {
        this.indexSchema = indexSchema;
    }

    @Override
    public String[] getConcreteIndices() {
        assert concreteIndices != null : "Concrete indices array cannot be null";
        return concreteIndices;
    }

    @Override
    public CompletableFuture<IndexMetadataSchema> getIndexSchema() {
        return indexSchema;
    }

    /**
     * Only direct children that are join nodes count, and other children and deeper descendants
     * are skipped. Two join children with conditions on left fields a and b give {a, b}.
     */
    public Set<Projection> collectJoinFields() {
        return children.stream().filter(child -> child instanceof JoinSearchRequestNode)
                       .map(child -> (JoinSearchRequestNode)child)
                       .flatMap(child -> child.getConditions().stream())
                       .map(JoinCondition::getLeftField)
                       .map(field -> (Projection) new AliasedField().alias(field))
                       .collect(Collectors.toSet());
    }

    public String getDeweyPathString() {
        return joinDeweyPath.toString();
    }

    @Override
    public <R> R accept(CanMatchNodeVisitor<R> visitor) {
        // Post-order: each child's result is computed before this node is visited with the list of
        // results.
        List<R> list = new ArrayList<>(children.size());
        for(var child: children) {
            list.add(child.accept(visitor));
        }

        return visitor.visit(this, list);
    }

    @Override
    public void walk(CanMatchNodeVisitor<Void> visitor) {
        // Pre-order for this node with a null list, while each child is visited through `accept`,
        // which is post-order below it.
        visitor.visit(this, null);
        for(var child : children) {
            child.accept(visitor);
        }
    }
}
