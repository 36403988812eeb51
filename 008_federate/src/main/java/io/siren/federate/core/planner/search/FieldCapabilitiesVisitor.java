/*
 * Requests field capabilities for every field a plan node needs and stores on the node a future of
 * the resulting FieldMetadataResolver, which the schema-building step later waits on. Before
 * asking, it adds to the node's fields the names projected by its direct join children, using each
 * child field's alias when it has one. Requests go to a shared field capabilities cache, one per
 * field and concrete index. The stopwatch is stopped once a node's responses are all in.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.cache.FieldCapabilitiesCache;
import io.siren.federate.core.planner.join.FieldMetadataResolver;
import io.siren.federate.core.planner.join.JoinRequestNode;
import io.siren.federate.core.planner.join.NodeVisitor;
import io.siren.federate.core.planner.join.PlanNodeImpl;
import io.siren.federate.core.planner.join.data.RuntimeMappingBuilder;
import io.siren.federate.core.util.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;

public class FieldCapabilitiesVisitor implements NodeVisitor<Void> {
    private final ExecutorService executor;
    private final PlannerContext context;
    private final FieldCapabilitiesCache capabilitiesCache;
    private final Stopwatch timeReport;

    public FieldCapabilitiesVisitor(final ExecutorService executorService,
                                    final PlannerContext esContext,
                                    final Stopwatch timeReport) {
        this.timeReport = timeReport;
        this.executor = executorService;
        this.context = esContext;
        // Construction fails with IllegalStateException if the cache service offers no cache.
        this.capabilitiesCache = esContext.getFieldCapabilitiesCacheService().getCache()
                .orElseThrow(() -> new IllegalStateException("Failed to retrieve field capabilities cache."));
    }

    @Override
    public Void visit(final PlanNodeImpl node, final List<Void> list) {
        fetchFieldCapabilities(node);
        return null;
    }

    @Override
    public Void visit(final JoinRequestNode node, final List<Void> list) {
        fetchFieldCapabilities(node);
        return null;
    }

    /**
     * Only direct children that are JoinRequestNode count; for an aliased field the alias replaces
     * the field name, so the parent asks for the name the child exposes.
     */
    private Stream<String> collectChildFieldNames(final PlanNodeImpl node) {
        return node.getChildren().stream()
            .filter(child -> child instanceof JoinRequestNode)
            .map(child -> (JoinRequestNode)child)
            .flatMap(child -> child.getProjectFields().stream())
            .map(field -> {
                var name = field.getName();
                if (field instanceof AliasedProjectField pBuilder) {
                    name = pBuilder.getAlias().orElse(name);
                }
                return name;
            });
    }

    private void fetchFieldCapabilities(final PlanNodeImpl node) {
        final var concreteIndices = node.getIndices();

        final Set<ProjectField> projectedFields = node.getFields();

        // Aggregate missing fields from the child join projects
        final var fieldNames = projectedFields.stream().map(ProjectField::getName).collect(Collectors.toSet());
        collectChildFieldNames(node)
            .forEach(childProjection -> {
                if (!fieldNames.contains(childProjection)) {
                    // Adds to the node's own field set, so the new names are also seen by anything
                    // that reads getFields later.
                    projectedFields.add(new AliasedProjectField(childProjection));
                }
            });

        // Retrieve the field capabilities' resources
        final Map<String, Object> runtimeMappings = node.getRuntimeFields();

        final List<CompletableFuture<FieldCapabilitiesResponse>> futureResponses = new ArrayList<>();
        final var metadata = context.getClusterService().state().getMetadata();
        for(final var field: projectedFields) {
            final Object rtObject = runtimeMappings.get(field.getName());
            // A runtime field of type federate_object is not looked up itself; each field listed
            // in its definition is looked up instead. rtObject stays null for fields with no
            // runtime mapping.
            final boolean isObjectRuntimeField = rtObject != null && "federate_object".equals(RuntimeMappingBuilder.getType(field.getName(), rtObject));
            final List<String> objectFields = isObjectRuntimeField ? RuntimeMappingBuilder.getFields(field.getName(), rtObject) : null;

            // One request per field and concrete index: 2 plain fields over 3 indices give 6
            // requests, and an object runtime field listing 4 sub-fields adds 4 more per index, 12
            // here.
            for(final var concreteIndex: concreteIndices) {
                if (isObjectRuntimeField) {
                    objectFields.forEach(oField-> {
                        futureResponses.add(capabilitiesCache.getFieldCapabilities(concreteIndex, oField, rtObject));
                    });
                } else {
                    futureResponses.add(capabilitiesCache.getFieldCapabilities(concreteIndex, field.getName(), rtObject));
                }

            }
        }

        // If any capability request fails, allOf fails and so does the schema future stored on the
        // node.
        node.setIndexSchema(CompletableFuture.allOf(futureResponses.toArray(CompletableFuture[]::new))
                .thenApplyAsync(aVoid -> {
                    final var responses = futureResponses.stream()
                            .map(CompletableFuture::join)
                            .collect(Collectors.toList());

                    timeReport.stop();

                    return new FieldMetadataResolver(concreteIndices, projectedFields, responses, metadata.indices(), node.getRuntimeFields());
                }, executor)
        );
    }
}
