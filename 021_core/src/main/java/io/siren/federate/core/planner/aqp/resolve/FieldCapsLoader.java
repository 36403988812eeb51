/*
 * Starts asynchronous field-capability lookups for each search node and stores the resulting
 * future registry on the node. The lookups cover every field the node references plus the names
 * projected by its direct join children. They go through the field caps statistics cache, one per
 * field and concrete index. Dotted names also fetch their top-level parent, and federate object
 * runtime fields also fetch their inner fields. When every lookup is complete, a task on the
 * executor joins them, marks a time-report step and builds a FieldCapsRegistry with the cluster's
 * index metadata and the node's runtime mappings. Concrete indices must already be set on the
 * node.
 */
package io.siren.federate.core.planner.aqp.resolve;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.fields.FederateObjectFields;
import io.siren.federate.core.planner.aqp.parser.AggsJoinRequestNode;
import io.siren.federate.core.planner.aqp.parser.FieldCapsRegistry;
import io.siren.federate.core.planner.aqp.parser.IndexedSearchNode;
import io.siren.federate.core.planner.aqp.parser.JoinRequestNode;
import io.siren.federate.core.planner.aqp.parser.PlanVisitor;
import io.siren.federate.core.planner.aqp.parser.SearchNode;
import io.siren.federate.core.planner.aqp.cache.StatsCache.FieldCapsStatsCache;
import io.siren.federate.core.support.TimeReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.cluster.metadata.Metadata;

/**
 * Resolve which fields the query depends on and loads the field capabilities from each index.
 */
public class FieldCapsLoader implements PlanVisitor<Void> {

    private final ExecutorService executor;
    private final PlannerServices context;
    private final FieldCapsStatsCache capsCache;
    private final TimeReport timeReport;

    public FieldCapsLoader(ExecutorService executorService,
                           PlannerServices esContext,
                           TimeReport timeReport) {
        this.timeReport = timeReport;
        this.executor = executorService;
        this.context = esContext;
        // Construction fails with IllegalStateException when the planner services expose no cache.
        // The cast requires that cache to be a FieldCapsStatsCache.
        this.capsCache = (FieldCapsStatsCache) esContext.getFieldCapsCache().getCache()
                .orElseThrow(() -> new IllegalStateException("Failed to retrieve field capabilities cache."));
    }

    @Override
    public Void finishSearch(IndexedSearchNode node, List<Void> list) {
        loadFieldCaps(node);
        return null;
    }

    @Override
    public Void finishQueryJoin(SearchNode node, List<Void> list) {
        loadFieldCaps(node);
        return null;
    }

    @Override
    public Void finishAggsJoin(AggsJoinRequestNode node, List<Void> list) {
        loadFieldCaps(node);
        return null;
    }

    /**
     * Yields the names exposed by direct JoinRequestNode children only, using a field's alias when
     * it has one. A child projecting "a" aliased as "b" yields "b", so the parent also gets
     * capabilities for "b".
     */
    private Stream<String> flattenProjections(IndexedSearchNode node) {
        return node.getChildren().stream()
                .filter(child -> child instanceof JoinRequestNode)
                .map(child -> (JoinRequestNode) child)
                .flatMap(child -> child.getProjectFields().stream())
                .map(field -> {
                    String name = field.getName();
                    if (field instanceof AliasedProjectField aliased) {
                        name = aliased.getAlias().orElse(name);
                    }
                    return name;
                });
    }

    private void loadFieldCaps(IndexedSearchNode node) {
        String[] concreteIndices = node.getConcreteIndices();
        // Child projections are added to this same set below, and the set is later handed to the
        // registry.
        Set<ProjectField> projectedFields = node.getReferencedFields();
        Set<String> fieldNames = projectedFields.stream().map(ProjectField::getName).collect(Collectors.toSet());

        flattenProjections(node).forEach(childProjection -> {
            // Checked against the names taken before any additions, so a name the node already
            // references is not added again.
            if (!fieldNames.contains(childProjection)) {
                projectedFields.add(new AliasedProjectField(childProjection));
            }
        });
        Map<String, Object> runtimeMappings = node.getRuntimeFields();

        List<CompletableFuture<FieldCapabilitiesResponse>> futureResponses = new ArrayList<>();
        // Read at scheduling time, so the registry uses the index metadata seen when the lookups
        // started, not when they finish.
        Metadata metadata = context.getClusterService().state().getMetadata();
        // Each field adds one future per concrete index, plus more for parents and inner fields.
        // For example, 3 undotted mapped fields over 2 indices give 6 futures.
        for (ProjectField field : projectedFields) {
            requestFieldCaps(concreteIndices, field.name(), runtimeMappings, futureResponses);
        }

        // allOf completes once every lookup is done. If any lookup failed, the mapping is skipped
        // and the node's future fails too. With no lookups at all, the registry is built at once
        // from an empty response list.
        node.setIndexSchema(
                CompletableFuture.allOf(futureResponses.toArray(CompletableFuture[]::new))
                        .thenApplyAsync(
                                ignored -> {
                                    List<FieldCapabilitiesResponse> responses = futureResponses.stream()
                                            .map(CompletableFuture::join)
                                            .collect(Collectors.toList());
                                    timeReport.markStep();
                                    return new FieldCapsRegistry(projectedFields, responses, metadata.indices(), runtimeMappings);
                                },
                                executor
                        )
        );
    }

    private void requestFieldCaps(String[] concreteIndices,
                                  String fieldName,
                                  Map<String, Object> runtimeMappings,
                                  List<CompletableFuture<FieldCapabilitiesResponse>> futureResponses) {
        // Looks up a runtime mapping under this exact name. null means the field is not a runtime
        // field of the node, and any other value is its runtime definition.
        switch (runtimeMappings.get(fieldName)) {
            case null -> {
                // Only the part before the first dot is requested, and that part has no dot, so
                // the recursion is one level deep. "user.name.first" also requests "user", but not
                // "user.name".
                int dotIndex = fieldName.indexOf(".");
                if (dotIndex >= 0) {
                    String parentField = fieldName.substring(0, dotIndex);
                    requestFieldCaps(concreteIndices, parentField, runtimeMappings, futureResponses);
                }
                for (String concreteIndex : concreteIndices) {
                    futureResponses.add(capsCache.getFieldCaps(concreteIndex, fieldName, null));
                }
            }
            case Object rtObject -> {
                // For a federate_object runtime field, each inner field goes back through this
                // method, so an inner field can itself be a runtime field or a dotted name.
                boolean isObjectRuntimeField = "federate_object".equals(FederateObjectFields.typeOf(fieldName, rtObject));
                if (isObjectRuntimeField) {
                    List<String> objectFields = FederateObjectFields.childNames(fieldName, rtObject);
                    objectFields.forEach(oField -> {
                        requestFieldCaps(concreteIndices, oField, runtimeMappings, futureResponses);
                    });
                }
                for (String concreteIndex : concreteIndices) {
                    // The runtime definition is passed to the cache alongside the name, whereas
                    // mapped fields above pass null.
                    futureResponses.add(capsCache.getFieldCaps(concreteIndex, fieldName, rtObject));
                }
            }
        }
    }

}
