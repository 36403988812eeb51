/*
 * Builds the search request for a point-in-time scan of an index and exposes no fields, zero cost
 * and no data output to the planner. `buildRequest` first decides whether the PIT context carries
 * runtime mapping info. It then walks the stored request's query with a `QueryReplacer` that turns
 * each join into a Dewey path filter and gathers runtime mappings into the `runtimeMappings`
 * field. The rewritten query and mappings are written back into the same `SearchRequest`, which is
 * then wrapped in a request builder bound to the point in time and the request context's
 * preference.
 */
package io.siren.federate.core.planner.pit;

import io.siren.federate.core.index.query.DeweyPathFilterQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.join.RuntimeMappingJoiner;
import io.siren.federate.core.planner.search2.QueryReplacer;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.Implementor;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.schema.IndexTable;
import io.siren.federate.core.planner.statistics.QueryStatistics;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.AbstractRelNode;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.e;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Physical operation for retrieving data using the point in time search.
 */
public class PitScanRel extends AbstractRelNode implements ElasticsearchRel {

    private final SearchRequest searchRequest;
    private final PitExecutionContext pitExecutionContext;
    /**
     * Stays null until a join contributes mappings or `RuntimeMappingJoiner` returns a map. It is
     * an instance field, so values gathered by one `buildRequest` call remain for the next.
     */
    private Map<String, Object> runtimeMappings;

    public PitScanRel(RelOptCluster cluster,
                      SearchRequest searchRequest,
                      PitExecutionContext pitExecutionContext) {
        super(cluster, cluster.traitSetOf(ElasticsearchRel.CONVENTION));
        this.searchRequest = searchRequest;
        this.pitExecutionContext = pitExecutionContext;
    }

    @Override
    public PhysicalField[] getFields() {
        // With no fields, the loop in `estimateTransferCost` never runs, so the transfer cost is
        // always 0.
        return new PhysicalField[0];
    }

    @Override
    public void connectInput(ElasticsearchRel rel) {

    }

    /**
     * Holds the job id, the data ids keyed by the first element of a join's Dewey path, and the
     * planner types resolved from class names.
     */
    private record RuntimeMappingContext(String jobId, Map<Integer, DataId> dataIds,
                                         Map<String, Class> plannerTypes) {
    }

    @Override
    public ActionRequestBuilder buildRequest(Implementor implementor) {
        String pointInTime = pitExecutionContext.getPointInTime();
        Optional<RuntimeMappingContext> runtimeMappingContext;

        // Without a PIT context, or with one that has no runtime mapping info, the context is left
        // empty and `replaceJoin` skips the `RuntimeMappingJoiner` step.
        if (pitExecutionContext.getOptionalPitContext().isEmpty() ||
            pitExecutionContext.getOptionalPitContext().get().getRuntimeMappingInfo() == null) {
            runtimeMappingContext = Optional.empty();
        } else {
            var pitContext = pitExecutionContext.getOptionalPitContext().get();
            String jobId = pitContext.getJobId();
            Map<Integer, DataId> dataIds = pitContext.getRuntimeMappingInfo().getDataIds();
            Map<String, Class> plannerTypes = new HashMap<>();
            pitContext.getRuntimeMappingInfo().getPlannerTypeNames().forEach((k, v) -> {
                try {
                    // Each type name is loaded with `Class.forName`, and an unknown class name
                    // aborts the whole build with an `ElasticsearchException`.
                    plannerTypes.put(k, Class.forName(v));
                } catch (ClassNotFoundException e) {
                    throw new ElasticsearchException(e);
                }
            });
            runtimeMappingContext = Optional.of(new RuntimeMappingContext(jobId, dataIds, plannerTypes));
        }

        QueryReplacer joinQueryReplacer = new QueryReplacer() {
            @Override
            public QueryBuilder replaceJoin(JoinQueryBuilder joinQueryBuilder, Map<String, Object> rtMappings) {
                assert joinQueryBuilder.getDeweyPath().isValid();

                // The merge uses `putIfAbsent`, so the first value wins; if "f" already maps to A
                // and `rtMappings` brings "f" to B, A is kept.
                if (rtMappings.size() > 0) {
                    if (runtimeMappings == null) {
                        runtimeMappings = new HashMap<>();
                    }
                    rtMappings.forEach((k, v) -> {
                        runtimeMappings.putIfAbsent(k, v);
                    });
                }

                if (runtimeMappingContext.isPresent()) {
                    // Only the first path element selects the data id; a path of [2, 5] looks up
                    // `dataIds.get(2)`, and a missing key passes null to the joiner.
                    final int deweyPath = joinQueryBuilder.getDeweyPath().getPath()[0];
                    final var plannerTypes = runtimeMappingContext.get().plannerTypes;
                    // The joiner's result replaces the whole field, and null is passed in when
                    // nothing was gathered before.
                    runtimeMappings = RuntimeMappingJoiner.join(
                        joinQueryBuilder.getExtraFields(),
                        runtimeMappingContext.get().dataIds.get(deweyPath),
                        runtimeMappingContext.get().jobId,
                        plannerTypes::get,
                        runtimeMappings);
                }

                // The join is removed from the query and a filter keyed on the first Dewey path
                // element takes its place.
                return new DeweyPathFilterQueryBuilder(joinQueryBuilder.getDeweyPath().getPath()[0]);
            }
        };

        QueryBuilder queryBuilder = joinQueryReplacer.replaceQuery(searchRequest.source().query(),
                                                                   searchRequest.source().runtimeMappings());

        // Writes the rewritten query into the same request object that the builder below wraps.
        searchRequest.source().query(queryBuilder);
        // Replaces the runtime mappings the source held with the collected map, unless none was
        // collected.
        if (runtimeMappings != null) {
            searchRequest.source().runtimeMappings(runtimeMappings);
        }

        e builder = new e(
            implementor.getClient(), SearchAction.INSTANCE, searchRequest);
        builder.a();
        builder.b(pointInTime);
        builder.a(implementor.getRequestContext().getPreference());
        // Turns off the request cache for every PIT scan.
        builder.request().requestCache(false);

        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        return Optional.empty();
    }

    @Override
    public RelOptCost computeCost(RelOptPlanner planner, QueryStatistics mq) {
        // Zero cost, whatever the statistics show.
        return planner.getCostFactory().makeZeroCost();
    }

    @Override
    public double estimateTransferCost(QueryStatistics smq) {
        double cardinality = 0;
        for (final PhysicalField field : this.getFields()) {
            if (!IndexTable.isMetadataField(field.getColumnName())) {
                cardinality = Math.max(cardinality, smq.estimateCardinality(this, field.getColumnName()));
            }
        }
        return cardinality;
    }
}
