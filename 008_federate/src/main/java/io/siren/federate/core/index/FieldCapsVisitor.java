/*
 * Builds, for each search request node of a plan, the schema of the fields it uses, by asking a
 * shared field-capabilities cache about every concrete index of the node. Each visit gathers the
 * node's join fields plus the join fields of its JoinNode children, then starts one asynchronous
 * lookup per field and per index. Parent objects of dotted fields and the member fields of
 * "federate_object" runtime fields are looked up too. When all lookups of a node finish, a
 * FieldMetadataMap is built on the executor and set as the node's index schema future. startTime
 * and lastUpdate record when processing began and when the latest node's schema was completed.
 */
package io.siren.federate.core.index;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.cache.FieldCapabilitiesCache;
import io.siren.federate.core.planner.join.data.RuntimeMappingBuilder;
import io.siren.federate.core.planner.rewrite.JoinNode;
import io.siren.federate.core.planner.rewrite.PlanVisitor;
import io.siren.federate.core.planner.rewrite.SearchRequestNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.cluster.metadata.Metadata;

/**
 * Populate the necessary field capabilities from the shards in order to enrich the request.
 */
public class FieldCapsVisitor implements PlanVisitor<Void> {

    /**
     * Runs the step that turns a node's finished lookups into a FieldMetadataMap.
     */
    private final ExecutorService executor;
    private final PlannerContext context;
    /**
     * Resolved once, at construction; if the cache service has no cache the constructor throws
     * IllegalStateException, so a visitor never exists without one.
     */
    private final FieldCapabilitiesCache capsCache;
    // mark the start time of processing
    private long startTime;
    /**
     * Completion time of the most recently finished node schema; atomic because completion steps
     * of different nodes may run at the same time on executor threads.
     */
    private final AtomicLong lastUpdate = new AtomicLong();

    public FieldCapsVisitor(final ExecutorService executorService ,
                            final PlannerContext esContext) {
        this.executor = executorService;
        this.context = esContext;
        this.capsCache = esContext.getFieldCapabilitiesCacheService().getCache()
                .orElseThrow(() -> new IllegalStateException("Failed to retrieve field capabilities cache."));
    }

    /**
     * Resets lastUpdate to the same instant, so call this before visiting; afterwards lastUpdate
     * minus startTime covers the time spent until the latest schema was completed.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        this.lastUpdate.set(startTime);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastUpdate() {
        return lastUpdate.get();
    }

    @Override
    public Void visit(SearchRequestNode node, List<Void> list) {
        collectFieldCaps(node);
        return null;
    }

    /**
     * A JoinNode is handled by the SearchRequestNode method, so it gets lookups for its own join
     * fields and for those of its own JoinNode children.
     */
    @Override
    public Void visit(JoinNode node, List<Void> list) {
        collectFieldCaps(node);
        return null;
    }

    /**
     * Takes only direct JoinNode children; an aliased field with an alias yields the alias,
     * otherwise the field name, e.g. field "id" aliased as "user_id" gives "user_id".
     */
    private Stream<String> childFieldNames(SearchRequestNode node) {
        return node.getChildren()
                .stream()
                .filter(child -> child instanceof JoinNode)
                .map(child -> (JoinNode) child)
                .flatMap(child -> child.getJoinFields().stream())
                .map(field -> {
                    String name = field.getName();
                    if (field instanceof AliasedProjectField) {
                        name = ((AliasedProjectField) field).getAlias().orElse(name);
                    }
                    return name;
                });
    }

    private void collectFieldCaps(SearchRequestNode node) {
        String[] concreteIndices = node.getResolvedIndices();
        Set<ProjectField> projectedFields = node.collectJoinFields();

        // add the join field names of child join nodes, using their alias if any
        Set<String> fieldNames = projectedFields.stream().map(ProjectField::getName).collect(Collectors.toSet());
        // A child name not already projected is added to the set returned by collectJoinFields, so
        // it takes part in the lookups and in the resulting FieldMetadataMap.
        childFieldNames(node).forEach(childProjection -> {
            if (!fieldNames.contains(childProjection)) {
                projectedFields.add(new AliasedProjectField(childProjection));
            }
        });

        Map<String, Object> runtimeMappings = node.getRuntimeFields();

        List<CompletableFuture<FieldCapabilitiesResponse>> futureResponses = new ArrayList<>();
        // Index metadata is read from the cluster state now, before the lookups start, and this
        // snapshot is what the completion step uses.
        final Metadata metadata = context.getClusterService().state().getMetadata();
        // get field capabilities from cache
        for (ProjectField field : projectedFields) {
            collectFieldCapsFor(concreteIndices, field.getName(), runtimeMappings, futureResponses);
        }

        // allOf completes only when every lookup has completed, so join() below does not wait; if
        // any lookup fails, the schema future fails as well.
        node.setIndexSchemaFuture(CompletableFuture
                .allOf(futureResponses.toArray(CompletableFuture[]::new))
                .thenApplyAsync(aVoid -> {
                    List<FieldCapabilitiesResponse> responses =
                            futureResponses.stream()
                                    .map(CompletableFuture::join)
                                    .collect(Collectors.toList());
                    long end = System.currentTimeMillis();
                    // updateAndGet with max keeps lastUpdate from moving back when an
                    // earlier-finishing node completes after a later one.
                    lastUpdate.updateAndGet(prev -> Math.max(prev, end));

                    return new FieldMetadataMap(projectedFields, responses, metadata.indices(), runtimeMappings);
                }, executor));
    }

    /**
     * Collect the relevant capabilities fields for the given [fieldName].
     * Note: If a runtime mapping exists for the provided [fieldName], the runtime object is associated with the
     * capabilities, and the fields mentioned in it are processed only for "federate_object" runtime fields.
     */
    private void collectFieldCapsFor(String[] concreteIndices, final String fieldName,
                                     final Map<String, Object> runtimeMappings,
                                     List<CompletableFuture<FieldCapabilitiesResponse>> futureResponses) {
        // A null lookup result means the field has no runtime mapping in this request and is
        // treated as a mapped field.
        switch (runtimeMappings.get(fieldName)) {
            case null:
                // process root object
                int dotIndex = fieldName.indexOf(".");
                // Only the top-level segment is looked up as well, e.g. "user.address.city" adds a
                // lookup for "user" but not for "user.address"; if "user" is itself a runtime
                // field it goes through the runtime branch.
                if (dotIndex >= 0) {
                    String parentField = fieldName.substring(0, dotIndex);
                    collectFieldCapsFor(concreteIndices, parentField, runtimeMappings, futureResponses);
                }

                // initiate field capabilities lookups
                for (String concreteIndex : concreteIndices) {
                    // One future per concrete index, e.g. two fields on three indices add six
                    // futures besides any parent lookups.
                    futureResponses.add(capsCache.getFieldCapabilities(concreteIndex, fieldName, null));
                }
                break;

            case Object rtObject:
                // add runtime object's fields
                boolean isObjectRuntimeField = "federate_object".equals(RuntimeMappingBuilder.getType(fieldName, rtObject));

                if (isObjectRuntimeField) {
                    List<String> objectFields = RuntimeMappingBuilder.getFields(fieldName, rtObject);

                    objectFields.forEach(oField ->
                            collectFieldCapsFor(concreteIndices, oField, runtimeMappings, futureResponses)
                    );
                }

                // initiate field capabilities lookups
                for (String concreteIndex : concreteIndices) {
                    // The runtime definition is passed to the cache with the field, unlike the
                    // null passed for mapped fields.
                    futureResponses.add(capsCache.getFieldCapabilities(concreteIndex, fieldName, rtObject));
                }
                break;
        }
    }
}
