/*
 * A leaf plan node that reads from a point-in-time: it has no inputs and zero self cost. It turns
 * a prepared search request into a request builder bound to the job's PIT id. While building, each
 * join query in the request's query and aggregations is replaced by a query on that join's result
 * id. Runtime fields the joins need are gathered into one map, which then overwrites the request's
 * runtime mappings. When the PIT entry carries a mapping context, runtime mappings for each join
 * side are also derived from its data identifiers and planner types.
 */
package io.siren.federate.core.planner.pit;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.JoinResultQueryBuilder;
import io.siren.federate.core.io.data.DataIdentifier;
import io.siren.federate.core.planner.EsNodeContext;
import io.siren.federate.core.planner.aqp.rel.RuntimeFieldMappingBuilder;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.planner.fields.FieldUtils;
import io.siren.federate.core.planner.physical.JoinFieldTypeResolver;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.physical.PhysicalRel;
import io.siren.federate.core.planner.statistics.StatisticsQuery;
import io.siren.federate.core.planner.visitor.JoinQueryReplacer;
import io.siren.federate.core.util.AggregationSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.d;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.tasks.TaskId;

/**
 * An {@link AbstractRelNode} that represents a read operation on a Point In Time.
 *
 * It is always a leaf of the tree (has no inputs) and encapsulates the post optimized physical search request.
 *
 */

public class PitSearchRel extends AbstractRelNode implements PhysicalRel {

    /**
     * Context used to build the runtime mappings of the join sides.
     */
    private record RuntimeMappingContext(
            String jobId,
            Map<Integer, DataIdentifier> dataIds,
            Map<String, RelDataType> plannerTypes) {
    }

    /**
     * Search operation.
     */
    private final SearchRequest searchRequest;
    private final PitExecutionContext pitContext;

    /**
     * Stays null until a join contributes mappings. As a field, it keeps its content across
     * buildSearchRequest calls on the same node, and the search request itself is changed in
     * place.
     */
    private Map<String, Object> runtimeMappings;

    /**
     * Creates a {@link PitSearchRel} search rel.
     * @param cluster Calcite cluster
     * @param searchRequest ElasticSearch search request
     * @param pitExecutionContext pit context
     */
    public PitSearchRel(
            final RelOptCluster cluster,
            final SearchRequest searchRequest,
            final PitExecutionContext pitExecutionContext) {
        super(cluster, cluster.traitSetOf(PhysicalRel.CONVENTION));
        this.searchRequest = searchRequest;
        this.pitContext = pitExecutionContext;
    }
    @Override
    public PhysicalField[] inputs() {
        // An empty array, so this node is always a leaf.
        return new PhysicalField[] {};
    }
    /**
     * Nothing to accept, since a leaf has no inputs.
     */
    @Override
    public void acceptInput(PhysicalRel rel) {
    }

    @Override
    public ActionRequestBuilder buildSearchRequest(final EsNodeContext esContext, final RequestContext reqContext,
            final TaskId plannerTaskId) {
        final String pointInTime = pitContext.getPitId();
        final Optional<RuntimeMappingContext> runtimeMappingContext;
        // The mapping context is used only when the PIT entry exists and carries one; otherwise
        // joins are replaced without building side mappings.
        if (pitContext.getEntry().isEmpty() || pitContext.getEntry().get().getMappingContext() == null) {
            runtimeMappingContext = Optional.empty();
        } else {
            final PitExecutionContext.Entry entry = pitContext.getEntry().get();
            final String jobId = entry.getJobId();
            final Map<Integer, DataIdentifier> dataIds = entry.getMappingContext().getDataIds();
            final Map<String, RelDataType> plannerTypes = new HashMap<>();
            // The planner types are copied into a new map, so lookups during replacement use the
            // entry's types as they were at build time.
            entry.getMappingContext().getPlannerTypes().forEach((k, v) -> plannerTypes.put(k, v));
            runtimeMappingContext = Optional.of(new RuntimeMappingContext(jobId, dataIds, plannerTypes));
        }

        // Add query
        final JoinQueryReplacer joinQueryReplacer = new JoinQueryReplacer() {
            @Override
            public QueryBuilder replaceJoin(JoinQueryBuilder joinQueryBuilder, Map<String, Object> rtMappings) {

                // The replacement below needs the join's result id, so the join must already be
                // resolved.
                assert (joinQueryBuilder.getJoinContext().isResolved());


                // Since the query has been extracted from the search request, add any new unique runtime fields that need to be filtered
                if (rtMappings != null && !rtMappings.isEmpty()) {
                    // putIfAbsent keeps the first mapping seen for a field name when several joins
                    // contribute the same field.
                    if (runtimeMappings == null) {
                        runtimeMappings = new HashMap<>();
                    }
                    rtMappings.forEach((k, v) -> runtimeMappings.putIfAbsent(k, v));
                }

                if (runtimeMappingContext.isPresent()) {
                    // Only the first element of the Dewey path is used to pick the data identifier
                    // for this join side.
                    int deweyPath = joinQueryBuilder.getJoinContext().getDeweyPath()[0];

                    // Create runtime mappings for the join side as appropriate
                    final Map<String, RelDataType> plannerTypes = runtimeMappingContext.get().plannerTypes;
                    RuntimeFieldMappingBuilder rmu =
                            new RuntimeFieldMappingBuilder (new JoinFieldTypeResolver(joinQueryBuilder, (path, fieldName) -> plannerTypes.get(fieldName)));

                    // The current map is passed to the builder and replaced by the map it returns.
                    runtimeMappings = rmu.buildRuntimeMappingsFromFields(joinQueryBuilder.getFields(),
                            runtimeMappingContext.get().dataIds.get(deweyPath), runtimeMappingContext.get().jobId(),
                            plannerTypes::get,
                            runtimeMappings);
                }

                // The whole join subtree is replaced by a query on the join's result id.
                return new JoinResultQueryBuilder(joinQueryBuilder.getJoinContext().getResultId());
            }
        };
        // Replacing in the query runs first and fills runtimeMappings, which the aggregation pass
        // below then receives.
        QueryBuilder queryBuilder = joinQueryReplacer.replaceInQuery(searchRequest.source().query(), searchRequest.source().runtimeMappings());
        searchRequest.source().query(queryBuilder);
        // This overwrites the source's runtime mappings with the accumulated map, if any.
        if (runtimeMappings != null) {
            searchRequest.source().runtimeMappings(runtimeMappings);
        }

        // Add aggregations
        final AggregatorFactories.Builder aggregations = searchRequest.source().aggregations();
        if (aggregations != null) {
            // Aggregations get the same join replacement, using the mappings gathered so far, and
            // the rebuilt factories are set back on the source.
            final AggregatorFactories.Builder rAggregations = joinQueryReplacer.replaceInAggregations(aggregations, runtimeMappings);
            AggregationSupport.setAggregations(searchRequest.source(), rAggregations);
        }

        final org.elasticsearch.action.search.e searchRequestBuilder = new org.elasticsearch.action.search.e(esContext.getClient(), searchRequest);
        searchRequestBuilder.a();
        searchRequestBuilder.a_6(pointInTime);
        searchRequestBuilder.a(reqContext.getRequestOptions());
        searchRequestBuilder.a(plannerTaskId);
        ((d) searchRequestBuilder.request()).requestCache(false);
        return searchRequestBuilder;
    }

    @Override
    public Optional<DataIdentifier> getResultMapping() {
        // A PIT read produces no new data identifier.
        return Optional.empty();
    }

    @Override
    public RelOptCost computeSelfCost(final RelOptPlanner planner, final StatisticsQuery mq) {
        // The cost is always zero, so this node adds nothing to a plan's cost.
        return planner.getCostFactory().makeZeroCost();
    }

    @Override
    public double estimateRowCount(final StatisticsQuery smq) {
        // The estimate is the largest distinct count over non-meta input fields. With inputs()
        // empty, the loop never runs and the result is 0.
        double cardinality = 0;
        for (final PhysicalField field : inputs()) {
            if (!FieldUtils.isMetaField(field.getName())) {
                cardinality = Math.max(cardinality, smq.getDistinctCount(this, field.getName()));
            }
        }
        return cardinality;
    }


}
