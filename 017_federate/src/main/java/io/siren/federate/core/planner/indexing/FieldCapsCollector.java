/*
 * Starts an asynchronous field-capabilities lookup for every concrete index and field of a plan
 * node and stores the combined outcome as the node's future IndexSchema. Both visit methods call
 * resolveFieldCapabilities. It first extends the node's field set with names projected by
 * GroupNode children, preferring the alias name, then asks FieldCapsCache for each index/field
 * pair. When all lookups finish, the responses are joined on the executor, the stage timer is
 * ended and an IndexSchema is built from them, the cluster index metadata and the node's runtime
 * mappings.
 */
package io.siren.federate.core.planner.indexing;

import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.FieldName;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.cache.FieldCapsCache;
import io.siren.federate.core.planner.plan.GroupNode;
import io.siren.federate.core.planner.plan.IndexSchema;
import io.siren.federate.core.planner.plan.PlanVisitor;
import io.siren.federate.core.planner.plan.SearchPlanNode;
import io.siren.federate.core.planner.job.report.StageTimer;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.cluster.metadata.Metadata;

/**
 * Queries Elasticsearch for fields mapping. This mapping is not for calcite
 * consumption, but for the Elasticsearch translation of some clauses that requires
 * information on Elasticsearch-specific type.
 * The collected field information will serve to build the query schemas.
 */
public class FieldCapsCollector implements PlanVisitor<Void> {
    private final ExecutorService executor;
    private final EsContext context;
    private final FieldCapsCache fieldCapsCache;
    private final StageTimer timeReport;

    /**
     * Construct the collector
     * @param esContext the context that is used to issue requests to elasticsearch
     */
    public FieldCapsCollector(ExecutorService executorService, EsContext esContext, StageTimer timeReport) {
        this.timeReport = timeReport;
        executor = executorService;
        context = esContext;
        // An absent cache fails construction with IllegalStateException instead of failing at each
        // lookup.
        this.fieldCapsCache = esContext
                .getFieldCapsCacheHolder().get()
                .orElseThrow(() -> new IllegalStateException("Failed to retrieve field capabilities cache."));
    }

    @Override
    public Void visit(SearchPlanNode node, List<Void> children) {
        resolveFieldCapabilities(node);
        return null;
    }

    @Override
    public Void visit(GroupNode node, List<Void> children) {
        resolveFieldCapabilities(node);
        return null;
    }

    /**
     * Only GroupNode children contribute; when a projected field carries an alias, the alias
     * replaces the field name.
     */
    private Stream<String> collectFieldNames(SearchPlanNode node) {
        return node.getChildren().stream()
                .filter(child -> child instanceof GroupNode)
                .map(child -> (GroupNode) child)
                .flatMap(child -> child.getProjection().stream())
                .map(field -> {
                    String name = field.getName();
                    if (field instanceof AliasedField) {
                        AliasedField pBuilder = (AliasedField) field;
                        name = pBuilder.getAlias().orElse(name);
                    }
                    return name;
                });
    }

    private void resolveFieldCapabilities(SearchPlanNode node) {
        String[] concreteIndices = node.getConcreteIndices();
        Set<FieldName> projectedFields = node.getFields();
        // Names known before child projections are added; a child projection whose name is already
        // present is not added again.
        Set<String> fieldNames = projectedFields.stream()
                .map(FieldName::getName)
                .collect(Collectors.toSet());
        collectFieldNames(node)
            .forEach(childProjection -> {
                if (! fieldNames.contains(childProjection)) {
                    projectedFields.add(new AliasedField(childProjection));
                }
            });

        // One future per index/field pair, filled index by index. With 2 indices and 3 fields the
        // array has 6 slots: slots 0-2 hold the first index and slots 3-5 the second.
        @SuppressWarnings("unchecked")
        CompletableFuture<FieldCapabilitiesResponse>[] futureResponses
                = new CompletableFuture[concreteIndices.length * projectedFields.size()];
        // Metadata is captured at visit time, so the schema uses that cluster state rather than
        // the state when the lookups complete.
        Metadata metadata = context.getClusterService().state().getMetadata();
        int i=0;
        for (String concreteIndex: concreteIndices) {
            for (FieldName field: projectedFields) {
                futureResponses[i++] = fieldCapsCache.get(concreteIndex, field.getName());
            }
        }
        // join does not block inside the callback because allOf has already completed. If any
        // lookup fails, allOf fails and the schema future completes exceptionally without building
        // an IndexSchema.
        node.setIndexSchema(CompletableFuture.allOf(futureResponses)
                .thenApplyAsync(aVoid -> {
                    List<FieldCapabilitiesResponse> responses = Arrays.stream(futureResponses)
                            .map(CompletableFuture::join)
                            .collect(Collectors.toList());
                    timeReport.end();
                    return new IndexSchema(concreteIndices, projectedFields, responses, metadata.indices(),
                            node.getRuntimeMappings());
                }, executor));
    }
}
