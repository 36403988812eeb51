/*
 * A planner node that runs a search request against a point in time. It declares no fields,
 * ignores inputs, has zero self cost, and estimates 0 rows. buildRequest rewrites cached join
 * queries in the query and in the aggregations into point-in-time cache queries. It then merges
 * the runtime mappings those rewrites collect into the request. Finally it wraps the request in a
 * profiled point-in-time search builder with the request cache turned off.
 */
package io.siren.federate.core.planner.pit;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.PointInTimeCacheQueryBuilder;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.join.data.RuntimeMappingBuilder;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.planner.rewrite.QueryRewriter2;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;
import io.siren.federate.core.searchcontext.PointInTimeSearchRequestBuilder;
import io.siren.federate.core.util.AggregationsReset;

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
import org.elasticsearch.search.aggregations.AggregatorFactories;

public class PitRel extends AbstractRelNode implements ElasticsearchRel {

	private final SearchRequest searchRequest;
	private final PitExecutionContext pitContext;
	/**
	 * Filled by rewriteJoin during buildRequest, and null until some join contributes mappings. It
	 * is held on the node, not created per call.
	 */
	private Map<String, Object> runtimeMappings;

	public PitRel(RelOptCluster cluster, SearchRequest searchRequest, PitExecutionContext pitExecutionContext) {
		super(cluster, cluster.traitSetOf(ElasticsearchRel.CONVENTION));
		this.searchRequest = searchRequest;
		this.pitContext = pitExecutionContext;
	}

	@Override
	public ProjectField[] createFieldNodes() {
		return new ProjectField[]{};
	}

	@Override
	public void addInput(ElasticsearchRel rel) {
	}
	
	/**
	 * Holds what is needed to build typed runtime mappings from cached join data: the stored pit's
	 * job id, data ids keyed by the first dewey path element, and planner types keyed by field
	 * name.
	 */
	private record RuntimeMappingContext(String jobId, Map<Integer, DataId> dataIds, Map<String, RelDataType> plannerTypes) {
		public String getJobId() {
			return jobId;
		}
		public Map<Integer, DataId> getDataIds() {
			return dataIds;
		}
		public Map<String, RelDataType> getPlannerTypes() {
			return plannerTypes;
		}
	}

	@Override
	public ActionRequestBuilder buildRequest(PlannerContext esContext, RequestContext reqContext) {
		String pointInTime = pitContext.getPointInTimeId();

		Optional<RuntimeMappingContext> runtimeMappingContext;
		// Without a stored pit context or its pit info, joins are rewritten without typed
		// mappings, and only the passed-in mappings are merged.
		if (pitContext.getPitContext().isEmpty() || pitContext.getPitContext().get().getPitInfo() == null) {
			runtimeMappingContext = Optional.empty();
		} else {
			PitExecutionContext.PitContext pctx = pitContext.getPitContext().get();
			String jobId = pctx.getJobId();
			Map<Integer, DataId> dataIds = pctx.getPitInfo().getDataIds();
			Map<String, RelDataType> plannerTypes = new HashMap<>();
			// The planner types are copied into a new HashMap, which the rewrite reads by field
			// name.
			pctx.getPitInfo().getPlannerTypes().forEach((k, v) -> plannerTypes.put(k, v));
			runtimeMappingContext = Optional.of(new RuntimeMappingContext(jobId, dataIds, plannerTypes));
		}

		// The rewriter collects runtime mappings into the runtimeMappings field as a side effect.
		// The query and the aggregations must therefore be rewritten before that field is written
		// back to the source.
		QueryRewriter2 joinQueryReplacer = new QueryRewriter2() {

			@Override
			public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder, Map<String, Object> rtMappings) {
				// The assertion only runs when assertions are enabled. Otherwise an uncached join
				// is rewritten the same way.
				assert joinQueryBuilder.getCacheReference().isCached();
				// rewrite the join>cache to cache query builder
				if (rtMappings != null && !rtMappings.isEmpty()) {
					if (runtimeMappings == null) {
						runtimeMappings = new HashMap<>();
					}
					rtMappings.forEach((k, v) -> runtimeMappings.putIfAbsent(k, v));
				}
				if (runtimeMappingContext.isPresent()) {
					// Only the first dewey path element selects the data id. A missing entry
					// passes null to the mapping builder.
					int deweyPath = joinQueryBuilder.getCacheReference().getDeweyPath()[0];
					Map<String, RelDataType> plannerTypes = runtimeMappingContext.get().plannerTypes;
					// The builder receives the current mappings as its last argument, and its
					// result replaces the field.
					runtimeMappings = RuntimeMappingBuilder.buildRuntimeMappings(joinQueryBuilder, runtimeMappingContext.get().dataIds.get(deweyPath), runtimeMappingContext.get().getJobId(), (path, fieldName) -> plannerTypes.get(fieldName), runtimeMappings);
				}
				// The join is replaced by a query that carries only its cache id.
				return new PointInTimeCacheQueryBuilder(joinQueryBuilder.getCacheReference().getCacheId());

			}

		};

		// The query is rewritten with the runtime mappings the request already has.
		final QueryBuilder queryBuilder = joinQueryReplacer.rewriteQuery(searchRequest.source().query(), searchRequest.source().runtimeMappings());
		searchRequest.source().query(queryBuilder);

		// Aggregations are rewritten with the request's runtime mappings, and the mappings that
		// their joins collect are written back with those of the query below.
		// The old aggregations are cleared before the rewritten builder is set.
		final AggregatorFactories.Builder aggregations = searchRequest.source().aggregations();
		if (aggregations != null) {
			final AggregatorFactories.Builder rAggregations = joinQueryReplacer.rewriteAggregations(aggregations, searchRequest.source().runtimeMappings());
			AggregationsReset.clearAggregations(searchRequest.source());
			searchRequest.source().aggregationsBuilder(rAggregations);
		}
		// The request's mappings are overwritten only when some rewrite set the field. Otherwise
		// the request keeps its own mappings.
		if (runtimeMappings != null) {
			searchRequest.source().runtimeMappings(runtimeMappings);
		}

		PointInTimeSearchRequestBuilder builder = new PointInTimeSearchRequestBuilder(esContext.getClient(), searchRequest);
		builder.withProfile();
		// The search runs against the pit id from the execution context, not against the index
		// names.
		builder.withPointInTime(pointInTime);
		builder.withJobId(reqContext.getJobId());
		// Request caching is turned off for this search.
		builder.request().requestCache(false);
		return builder;
	}

	@Override
	public Optional<DataId> getDataOutputId() {
		return Optional.empty();
	}

	@Override
	public RelOptCost computeSelfCost2(RelOptPlanner planner, StatisticsMetadata mq) {
		// This node always reports zero cost to the planner.
		return planner.getCostFactory().makeZeroCost();
	}

	@Override
	public double estimateRowCount(StatisticsMetadata smq) {
		// createFieldNodes returns an empty array, so the loop never runs and the estimate stays
		// 0.
		double cardinality = 0;
		for (ProjectField field : createFieldNodes()) {
			if (!IndexTable.isInternalField(field.getName2())) {
				cardinality = Math.max(cardinality, smq.getCardinality(this, field.getName2()));
			}
		}
		return cardinality;
	}

}
