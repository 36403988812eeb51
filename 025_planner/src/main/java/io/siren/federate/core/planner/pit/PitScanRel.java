/*
 * Turns a prepared search request into a point-in-time search action as a leaf of the physical
 * plan, with no inputs, zero cost and an estimated cardinality of 0. buildRequest first copies any
 * runtime-mapping context from the execution context. It then walks the request's query, replacing
 * every join with a resolved placeholder and gathering runtime mappings into a field. Finally it
 * writes the rewritten query and mappings back into the same request and wraps it in a builder
 * bound to the point in time and the job.
 */
package io.siren.federate.core.planner.pit;

import io.siren.federate.core.action.pit.PitSearchRequestBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.ResolvedJoinQueryBuilder;
import io.siren.federate.core.io.data.DataIdentifier;
import io.siren.federate.core.planner.logical.mapping.JoinMappingResolver;
import io.siren.federate.core.planner.walk.JoinQueryReplacer;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.planner.util.FieldNameUtils;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.physical.PhysicalImplementor;
import io.siren.federate.core.planner.physical.PhysicalRel;
import io.siren.federate.core.planner.statistics.StatisticsQuery;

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
import org.elasticsearch.index.query.QueryBuilder;

public class PitScanRel extends AbstractRelNode implements PhysicalRel {

    /**
     * Owned by this node and changed in place by buildRequest, so a second build sees the already
     * rewritten query.
     */
    private final SearchRequest request;
    private final PitExecutionContext executionContext;
    /**
     * Stays null until a join brings runtime mappings; a null value leaves the request's own
     * mappings untouched.
     */
    private Map<String, Object> runtimeMappings;

    public PitScanRel(RelOptCluster cluster, SearchRequest searchRequest, PitExecutionContext pitExecutionContext) {
        super(cluster, cluster.traitSetOf(PhysicalRel.CONVENTION));
        request = searchRequest;
        executionContext = pitExecutionContext;
    }

    @Override
    public PhysicalField[] getInputs() {
        return new PhysicalField[0];
    }

    @Override
    public void replaceInput(PhysicalRel rel) {
        //do nothing
    }

    /**
     * Holds what join resolution needs: the job id, data identifiers keyed by the first dewey-path
     * element, and planner field types keyed by field name.
     */
    private record RuntimeMappingContext(String jobId, Map<Integer, DataIdentifier> dataIds,
                                         Map<String, RelDataType> plannerTypes) {
    }

    @Override
    public ActionRequestBuilder buildRequest(PhysicalImplementor implementor) {
        var pointInTime = executionContext.pointInTime();

        Optional<RuntimeMappingContext> runtimeMappingContext;

        // The mapping context is used only when a pit context exists and carries a runtime-mapping
        // context; otherwise joins are replaced without resolving mappings.
        if (!executionContext.pitContext().isEmpty() && executionContext.pitContext().get().runtimeMappingContext() != null) {
            var pitContext = executionContext.pitContext().get();
            var jobId = pitContext.jobId();
            var dataIds = pitContext.runtimeMappingContext().dataIds();
            // The planner types are copied into a new map that the resolver lambda reads later.
            Map<String, RelDataType> plannerTypes = new HashMap<>();
            pitContext.runtimeMappingContext().plannerTypes().forEach(
                    (k, v) -> plannerTypes.put(k, v)
            );
            runtimeMappingContext = Optional.of(new RuntimeMappingContext(
                    jobId,
                    dataIds,
                    plannerTypes
            ));
        } else {
            runtimeMappingContext = Optional.empty();
        }

        final JoinQueryReplacer joinQueryReplacer = new JoinQueryReplacer() {
            @Override
            public QueryBuilder replaceJoin(JoinQueryBuilder joinQueryBuilder,
                                            Map<String, Object> rtMappings
            ) {
                // Join paths must already be resolved, because the dewey path is read below.
                assert joinQueryBuilder.joinPath().isResolved();

                if (!rtMappings.isEmpty()) {
                    if (runtimeMappings == null) {
                        runtimeMappings = new HashMap<>();
                    }
                    // With putIfAbsent the first definition seen for a key wins over later joins.
                    rtMappings.forEach((k, v) -> runtimeMappings.putIfAbsent(k, v));
                }

                if (runtimeMappingContext.isPresent()) {
                    var deweyPath = joinQueryBuilder.joinPath().deweyPath()[0];
                    var plannerTypes = runtimeMappingContext.get().plannerTypes;
                    // The field is replaced by the resolver's result, which receives the mappings
                    // gathered so far, so each join builds on those before it.
                    runtimeMappings = JoinMappingResolver.resolve(
                            joinQueryBuilder,
                            runtimeMappingContext.get().dataIds.get(deweyPath),
                            runtimeMappingContext.get().jobId(),
                            (path, fieldName) -> plannerTypes.get(fieldName),
                            runtimeMappings
                    );
                }
                // Each join is swapped for a placeholder that keeps only its first dewey-path
                // element.
                return new ResolvedJoinQueryBuilder(joinQueryBuilder.joinPath().deweyPath()[0]);
            }
        };

        // Apply JoinQueryReplacer on join query
        QueryBuilder queryBuilder = joinQueryReplacer.replace(request.source().query(), request.source().runtimeMappings());
        request.source().query(queryBuilder);
        // The request's runtime mappings are set to what the replacer collected, unless no join
        // contributed any.
        if (runtimeMappings != null) {
            request.source().runtimeMappings(runtimeMappings);
        }

        // The point in time and job id are set only after prepare().
        final PitSearchRequestBuilder pitBuilder = new PitSearchRequestBuilder(implementor.client(), request);
        pitBuilder.prepare();
        pitBuilder.pointInTime(pointInTime);
        pitBuilder.jobId(implementor.context().jobId());
        // Results of this search are kept out of the shard request cache.
        pitBuilder.request().requestCache(false);
        return pitBuilder;
    }

    @Override
    public Optional<DataIdentifier> findDataIds() {
        return Optional.empty();
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, StatisticsQuery mq) {
        return planner.getCostFactory().makeZeroCost();
    }

    @Override
    public double estimateCardinality(StatisticsQuery smq) {
        // getInputs() returns an empty array here, so the loop never runs and the estimate is 0.
        double cardinality = 0d;
        for (PhysicalField field : getInputs()) {
            if (!FieldNameUtils.isInternalField(field.fieldName())) {
                cardinality = Math.max(cardinality, smq.distinctCount(this, field.fieldName()));
            }
        }
        return cardinality;
    }
}
