/*
 * Resolves, for each visited search node, an IndexSchema built from the field capabilities of
 * every projected field on every concrete index of the node. Field names come from the node's own
 * projections plus the output names of its EmptySearchNode children, and each index and field pair
 * is looked up through the shared field capabilities cache. The node receives a future schema,
 * built on the given executor once all lookups finish.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.codec.OperationTiming;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.planner.plan.parser.NodeVisitor;
import io.siren.federate.core.planner.plan.parser.SearchRequestNode;
import io.siren.federate.core.planner.plan.parser.EmptySearchNode;
import io.siren.federate.core.planner.elasticsearch.schema.IndexSchema;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.cache.FieldCapabilitiesCache;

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
 * Creates {@link IndexSchema}s for each {@link SearchRequestNode}.
 */
public class FieldCapabilitiesVisitor implements NodeVisitor<Void> {
    private final ExecutorService executor;
    private final PlannerContext esContext;
    private final FieldCapabilitiesCache fieldCapabilitiesCache;
    private final OperationTiming timeReport;

    public FieldCapabilitiesVisitor(ExecutorService executorService,
                                    PlannerContext esContext,
                                    OperationTiming timeReport) {
        this.timeReport = timeReport;
        this.executor = executorService;
        this.esContext = esContext;
        // Construction fails with IllegalStateException when the planner context has no field
        // capabilities cache.
        this.fieldCapabilitiesCache = this.esContext.getFieldCapabilitiesCache().asOptional()
                .orElseThrow(() -> new IllegalStateException("Failed to retrieve field capabilities cache."));
    }

    @Override
    public Void visitSearchRequest(SearchRequestNode node, List<Void> children) {
        resolveFieldCapabilities(node);
        return null;
    }

    @Override
    public Void visitEmptySearch(EmptySearchNode node, List<Void> children) {
        resolveFieldCapabilities(node);
        return null;
    }

    /**
     * For each EmptySearchNode child, yields each field's alias when it is an AliasedField with an
     * alias set, otherwise its plain name.
     */
    private Stream<String> collectProjectedFieldNames(final SearchRequestNode node) {
        return node.getChildren().stream()
                .filter(child -> child instanceof EmptySearchNode)
                .map(child -> (EmptySearchNode) child)
                .flatMap(child -> child.getFields().stream())
                .map(field -> {
                    String name = field.getName();
                    if (field instanceof AliasedField) {
                        AliasedField  aliased = (AliasedField) field;
                        name = aliased.getAlias().orElse(name);
                    }
                    return name;
                });
    }

    private void resolveFieldCapabilities(final SearchRequestNode node) {
        final String[] concreteIndices = node.getConcreteIndices();
        final Set<Projection> projectedFields = node.collectFields();
        final Set<String> fieldNames = projectedFields.stream()
                .map(Projection::getName)
                .collect(Collectors.toSet());

        // Child output names not already projected by this node are added as AliasedField
        // projections, so their capabilities are fetched as well.
        collectProjectedFieldNames(node).forEach(childProjection -> {
            if (!fieldNames.contains(childProjection)) {
                projectedFields.add(new AliasedField(childProjection));
            }
        });

        // One future per index and field pair, filled index by index: with 2 indices and 3 fields
        // the array holds 6 futures, the first 3 for the first index.
        final CompletableFuture<FieldCapabilitiesResponse>[] futureResponses =
                new CompletableFuture[concreteIndices.length * projectedFields.size()];
        // Index metadata is read from the cluster state now, when the lookups start, not when the
        // schema is built.
        final Metadata metadata = esContext.getClusterService().state().getMetadata();
        int i = 0;
        for (String concreteIndex : concreteIndices) {
            for (Projection field : projectedFields) {
                futureResponses[i++] = fieldCapabilitiesCache.getFieldCapabilities(concreteIndex, field.getName());
            }
        }
        node.setIndexSchema(CompletableFuture.allOf(futureResponses)
                .thenApplyAsync((Void aVoid) -> {
                    // Every future is already complete here, so join does not block; responses
                    // keep the array's order.
                    List<FieldCapabilitiesResponse> responses = Arrays.stream(futureResponses)
                            .map(CompletableFuture::join)
                            .collect(Collectors.toList());
                    timeReport.stop();
                    return new IndexSchema(concreteIndices, projectedFields, responses, metadata.indices(), node.getRuntimeMappings());
                }, executor));
    }
}
