/*
 * Starts, for each visited plan node, asynchronous field-mapping lookups for every concrete index
 * and every projected field, and attaches the combined result to the node as a future. Field names
 * projected by composite children are added to the node's projections first, so their mappings are
 * fetched too. Lookups go through a shared field-mappings cache, and combining runs on the given
 * executor. setStartTime should be called before visiting, since it seeds the completion clock
 * that each finished lookup only pushes forward.
 */
package io.siren.federate.core.index;

import io.siren.federate.core.index.query.FieldDescriptor;
import io.siren.federate.core.index.query.FieldProjection;
import io.siren.federate.core.planner.ElasticsearchContext;
import io.siren.federate.core.planner.cache.FieldMappingsCache;
import io.siren.federate.core.planner.tree.CompositeNode;
import io.siren.federate.core.planner.tree.IndexNode;
import io.siren.federate.core.planner.tree.NodeVisitor;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;

public class FieldMappingVisitor implements NodeVisitor<Void> {

    private final ExecutorService executor;
    private final FieldMappingsCache mappingsCache;
    /**
     * Set only by setStartTime; nothing in the visitor reads it apart from the getter.
     */
    private long startTime;
    // updated from executor threads as mapping responses complete
    private final AtomicLong latestTime = new AtomicLong();

    public FieldMappingVisitor(ExecutorService executor, ElasticsearchContext esContext) {
        this.executor = executor;
        // Fails construction when the context cannot provide a mappings cache, so visiting never
        // runs without one.
        this.mappingsCache = esContext.getFieldMappingsCacheSupplier().get()
                .orElseThrow(() -> new IllegalStateException("Failed to retrieve field mappings cache."));
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // Seeds the latest time with the start so that, if nothing completes, getLatestTime equals
        // the start time.
        this.latestTime.set(startTime);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLatestTime() {
        return latestTime.get();
    }

    @Override
    public Void visit(IndexNode node, List<Void> list) {
        fetchMappings(node);
        return null;
    }

    @Override
    public Void visit(CompositeNode node, List<Void> list) {
        fetchMappings(node);
        return null;
    }

    /**
     * A child's field is reported under its alias when it is a FieldProjection with one, otherwise
     * under its own name, because that is the name the child expects from this node.
     */
    private Stream<String> collectChildFieldNames(final IndexNode node) {
        return node.getChildren()
                .stream()
                .filter(child -> child instanceof CompositeNode)
                .map(child ->(CompositeNode) child)
                .flatMap(child -> child.getProjections().stream())
                .map(field -> {
                    String name = field.getName();
                    if (field instanceof FieldProjection) {
                        FieldProjection projection = (FieldProjection) field;
                        name = projection.getAlias().orElse(name);
                    }
                    return name;
                });
    }

    private void fetchMappings(final IndexNode node) {
        final String[] concreteIndices = node.getConcreteIndices();
        final Set<FieldDescriptor> projectedFields = node.getProjectedFields();

        // Snapshot of the names projected before child fields are merged in; children are checked
        // against this set.
        final Set<String> fieldNames = projectedFields.stream().map(FieldDescriptor::getName).collect(Collectors.toSet());

        collectChildFieldNames(node)
                .forEach(childProjection -> {
                    // avoid duplicating down stream field projections
                    if (!fieldNames.contains(childProjection)) {
                        projectedFields.add(new FieldProjection(childProjection));
                    }
                });

         // Sized after child fields are merged so every index and field pair gets a slot; for
         // example 2 indices and 3 fields give 6 requests.
         final CompletableFuture<GetFieldMappingsResponse>[] futureResponses = new CompletableFuture[concreteIndices.length * projectedFields
                 .size()];
         int i = 0;
         for (final String concreteIndex : concreteIndices) {
             for (final FieldDescriptor field : projectedFields) {
                // Every lookup uses "*" as its second argument, so one request per index and field
                // covers all mapping types.
                futureResponses[i++] = mappingsCache.getFieldMappings(concreteIndex, "*", field.getName());
             }
         }

         node.setFieldMappingsFuture(CompletableFuture.allOf(futureResponses)
                 .thenApplyAsync(aVoid -> {
                     List<GetFieldMappingsResponse> responses = Arrays.stream(futureResponses)
                             .map(CompletableFuture::join)
                             .collect(Collectors.toList());
                     long end = System.currentTimeMillis();
                     // Several nodes finish on different threads, so the maximum is taken
                     // atomically and the value never moves backwards.
                     latestTime.updateAndGet(prev -> Math.max(prev, end));
                     return new FieldMappings(concreteIndices, projectedFields, responses);
                 }, executor));

    }
}
