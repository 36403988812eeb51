/*
 * Plan node for one search request, and the base of JoinNode. It carries the request and a dewey
 * path locating it in the join tree. Two values are attached after construction: the resolved
 * concrete indices and a future of the field-caps schema. getReferencedFields gathers the
 * left-hand fields that child joins need from this node.
 */
package io.siren.federate.core.planner.jointree;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.RuntimeField;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;

public class SearchNode extends PlanNode {

    private final DeweyPath deweyPath;
    private final SearchRequest searchRequest;
    private String[] concreteIndices;
    private CompletableFuture<FieldCapsSchema> schemaFuture;

    /**
     * The given path object is kept; the public constructor passes a new DeweyPath for the root.
     */
    protected SearchNode(SearchRequest searchRequest, DeweyPath joinDeweyPath) {
        this.deweyPath = joinDeweyPath;
        this.searchRequest = searchRequest;
    }

    public SearchNode(SearchRequest searchRequest) {
        this(searchRequest, new DeweyPath());
    }

    public DeweyPath getDeweyPath() {
        return deweyPath;
    }

    @Override
    public SearchRequest getSearchRequest() {
        return searchRequest;
    }


    /**
     * Builds a new list on each call, one RuntimeField per name and definition in the request
     * source's runtime mappings; needs a non-null source.
     */
    public List<RuntimeField> getRuntimeFields() {
        List<RuntimeField> runtimeFields = new ArrayList<>();
        for (Map.Entry<String, Object> runtimeMapping : searchRequest.source().runtimeMappings().entrySet()) {
            runtimeFields.add(new RuntimeField(runtimeMapping.getKey(), runtimeMapping.getValue()));
        }
        return runtimeFields;
    }

    public void setConcreteIndices(String[] indices) {
        assert indices != null : "Concrete indices array cannot be null";
        this.concreteIndices = indices;
    }

    public void setSchemaFuture(CompletableFuture<FieldCapsSchema> indexSchema) {
        this.schemaFuture = indexSchema;
    }

    @Override
    public String[] getConcreteIndices() {
        // Must be called after setConcreteIndices; with assertions turned off it returns null
        // before that.
        assert concreteIndices != null : "Concrete indices array cannot be null";
        return concreteIndices;
    }

    @Override
    public CompletableFuture<FieldCapsSchema> getSchemaFuture() {
        return schemaFuture;
    }

    public Set<ProjectField> getReferencedFields() {
        // Only JoinNode children count, and only the left field of each of their conditions is
        // taken; the results are collected into a set.
        return children.stream()
                .filter(child ->  child instanceof JoinNode)
                .map(child -> (JoinNode) child)
                .flatMap(c -> c.getConditions().stream())
                .map(JoinConditionBuilder::getLeftField)
                .map(field -> new AliasedProjectField(field))
                .collect(Collectors.toSet());
    }

    @Override
    public String getPathKey() {
        return deweyPath.toString();
    }

    @Override
    public <R> R accept(PlanVisitor<R> visitor) {
        visitor.visitSearch(this);
        // Null child results are dropped, so the list can be shorter than the children list.
        List<R> list = new ArrayList<>(children.size());
        for (PlanNode child : children) {
            R node = child.accept(visitor);
            if (node != null) {
                list.add(node);
            }
        }
        return visitor.visitSearch(this, list);
    }
}
