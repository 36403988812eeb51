/*
 * Rewrites the search request of a DeweyPathNode so that each logical join query in it becomes a
 * physical data query reading the data output of the matching input relation, and merges the
 * federate_object runtime mappings those joins produce into the request. rewrite sets currentRel,
 * rewrites the query and aggregations, then merges the runtime mappings gathered by
 * rewriteJoinQuery. rewriteJoinQuery finds the input whose dewey path matches the join and picks a
 * doc-ids, hash semi-join or index join query from the input's kind and algorithm. currentRel and
 * mergedRuntimeMappings are per-call state reset at the end of rewrite, so calls must not overlap
 * on one instance.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.index.query.AlternateIndexJoinQueryBuilder;
import io.siren.federate.core.index.query.DataQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.data.CacheKey;
import io.siren.federate.core.io.data.ConditionsCacheKey;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.io.data.DocIdsCacheKey;
import io.siren.federate.core.io.data.FieldCacheKey;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.aqp.runtime.FederateObjectFields;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.rewrite.QueryRewriter;
import io.siren.federate.core.support.AggregationFieldClearer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;

public class JoinQueryRewriter implements QueryRewriter {

    /**
     * Source of the index lookup limit read when an alternate index join query is built.
     */
    private final ClusterSettings settings;
    /**
     * Job identifier passed to every physical query and runtime mapping built here.
     */
    private final String jobId;
    /**
     * Node being rewritten; set only while rewrite runs, and read by rewriteJoinQuery and
     * rewriteAggregations, which fail with a NullPointerException if it is unset.
     */
    private DeweyPathNode currentRel;

    /**
     * Runtime mappings gathered across all join queries replaced in the current node; null until
     * the first join is replaced, then passed back into each buildRuntimeMappings call so that
     * every join adds to one map.
     */
    private Map<String, Object> mergedRuntimeMappings;

    public JoinQueryRewriter(final ClusterSettings settings,
                             final String jobId) {
        this.settings = settings;
        this.jobId = jobId;
    }

    /**
     * Rels that are not DeweyPathNodes are left untouched.
     */
    public void rewrite(final ElasticsearchRel rel) {
        if (rel instanceof DeweyPathNode) {
            currentRel = (DeweyPathNode) rel;
            // The query is rewritten against the request's own runtime mappings, before any join's
            // mappings are merged in.
            final QueryBuilder rewritten = rewriteQuery(currentRel.getSearchRequest().source().query(),
                    currentRel.getSearchRequest().source().runtimeMappings());
            // The rewritten tree replaces the original query in the request.
            currentRel.getSearchRequest().source().query(rewritten);
            // Aggregations are rewritten with the request's runtime mappings.
            rewriteAggregations(currentRel.getSearchRequest().source().runtimeMappings());

            // Merge all runtime mappings for the query
            if (mergedRuntimeMappings != null) {
                // There are multiple join queries, each time a join query is replaced by a physical node, we need to merge its runtime
                // mapping with the others.
                final Map<String, Object> existingMappings = currentRel.getSearchRequest().source().runtimeMappings();
                // The request's own mappings are added into the join-produced map, so the result
                // holds both; joins producing field a and a request holding b give {a, b}, while a
                // request that also holds a throws.
                if (existingMappings != null) {
                    for (var entry : existingMappings.entrySet()) {
                        final var prev = mergedRuntimeMappings.put(entry.getKey(), entry.getValue());
                        if (prev != null) {
                            // Sanity check: should never be a field name collision
                            throw new PlannerException("Unexpected field name collision");
                        }
                    }
                }
                // The merged map replaces the request's mappings only when at least one join
                // contributed; otherwise the request keeps its own.
                currentRel.getSearchRequest().source().runtimeMappings(mergedRuntimeMappings);
            }
            // The request has changed, so the node's digest is refreshed to match it.
            currentRel.recomputeDigest();
            // Clearing both fields keeps this node's state out of the next rel passed to rewrite.
            currentRel = null;
            mergedRuntimeMappings = null;
        }
    }

    /**
     * Make sure that the aggregation query supports the new runtime mappings
     */
    private void rewriteAggregations(final Map<String, Object> runtimeMappings) {
        // Requests without aggregations are skipped.
        if (currentRel.getSearchRequest().source().aggregations() != null) {
            final AggregatorFactories.Builder aggregations = rewriteAggregationFactories(
                    currentRel.getSearchRequest().source().aggregations(), runtimeMappings);
            // The old aggregations are cleared from the source before the rewritten builder is
            // installed in their place.
            AggregationFieldClearer.clearAggregations(currentRel.getSearchRequest().source());
            currentRel.getSearchRequest().source().aggregationsBuilder(aggregations);
        }
    }

    @Override
    public QueryBuilder rewriteJoinQuery(final JoinQueryBuilder joinQueryBuilder,
                                         final Map<String, Object> rtMappings) {
        // The join's dewey path identifies which input of currentRel produced the data the join
        // will read.
        final DeweyPath joinDeweyPath = joinQueryBuilder.getDeweyPath();
        return currentRel.getInputs().stream()
                .filter(relNode -> {
                    // A JoinRel input matches on its own dewey path and an ElasticsearchJoin on
                    // its target rel's path; other inputs never match, and only the first match is
                    // used.
                    if (relNode instanceof final JoinRel broadcastRel) {
                        return joinDeweyPath.equals(broadcastRel.getDeweyPath());
                    } else if (relNode instanceof final ElasticsearchJoin distRel) {
                        return joinDeweyPath.equals(distRel.getTargetRel().getDeweyPath());
                    }
                    return false;
                })
                .findFirst()
                .map(relNode -> {
                    final ElasticsearchRel esRel = (ElasticsearchRel) relNode;
                    final Map<DeweyPath, RelDataType> dataTypes = new HashMap<>();
                    // Walks currentRel and its descendants, recording each ElasticsearchJoin's row
                    // type under its target rel's dewey path; the type resolver looks field types
                    // up in this map.
                    currentRel.accept(new RelShuttleImpl() {
                        @Override
                        public RelNode visit(final RelNode other) {
                            if (other instanceof final ElasticsearchJoin distRel) {
                                final DeweyPath deweyPath = distRel.getTargetRel().getDeweyPath();
                                final RelDataType relDataType = distRel.getRowType();
                                dataTypes.put(deweyPath, relDataType);
                            }
                            return super.visit(other);
                        }
                    });
                    final DataQueryBuilder<?> dataQuery = buildSearchQuery(esRel, joinQueryBuilder, rtMappings);
                    final FederateObjectFields rmu = new FederateObjectFields(
                            new RuntimeFieldUpdater(
                                    joinQueryBuilder,
                                    plannerTypeResolver(dataTypes, esRel)
                            )
                    );
                    // This join's mappings are added to those from earlier joins of the same node,
                    // with field types resolved under this join's own dewey path.
                    mergedRuntimeMappings = rmu.buildRuntimeMappings(
                            joinQueryBuilder.getProjectFields(),
                            dataQuery.getDataId(),
                            jobId,
                            fieldName -> plannerTypeResolver(dataTypes, esRel).apply(joinQueryBuilder.getDeweyPath(), fieldName),
                            mergedRuntimeMappings
                    );
                    return dataQuery;
                })
                .orElseThrow(() -> new ElasticsearchException(
                        "The join query at {} couldn't be replaced with a physical one", joinDeweyPath));
    }

    /**
     * Builds a lookup from a dewey path and field name to a planner type: the path selects a
     * recorded row type and esRel finds the field in it; a path with no recorded ElasticsearchJoin
     * throws IllegalArgumentException.
     */
    private static BiFunction<DeweyPath, String, RelDataType> plannerTypeResolver(
            final Map<DeweyPath, RelDataType> dataTypes, final ElasticsearchRel esRel) {
        return (path, fieldName) -> {
            final RelDataType relDataType = dataTypes.get(path);
            if (relDataType == null) {
                throw new IllegalArgumentException(
                        "Unexpected null RelDataType for path %s when looking for planner type of %s".formatted(path,
                                fieldName));
            }
            return esRel.findFieldType(relDataType, fieldName);
        };
    }

    /**
     * A JoinRel input yields an index join query when its task settings say INDEX_JOIN and a hash
     * semi-join otherwise; any other input, which after the filter is an ElasticsearchJoin, yields
     * a doc-ids query. A JoinRel without an algo type throws IllegalStateException.
     */
    private DataQueryBuilder<?> buildSearchQuery(final ElasticsearchRel esRel,
                                                 final JoinQueryBuilder joinQueryBuilder,
                                                 final Map<String, Object> rtMappings) {
        if (esRel instanceof JoinRel) {
            final JoinQueryBuilder.AlgoType algoType =
                    ((DeweyPathNode) esRel).getTaskSettings()
                            .getAlgoType()
                            .orElseThrow(() -> new IllegalStateException(
                                    "The algo type is needed by the search task"));
            if (JoinQueryBuilder.AlgoType.INDEX_JOIN.equals(algoType)) {
                return buildJoinQuery(esRel, joinQueryBuilder);
            } else {
                return buildHashSemiJoin(esRel, joinQueryBuilder, rtMappings);
            }
        } else {
            return buildDataQuery(esRel, joinQueryBuilder);
        }
    }


    /**
     * The cache key combines the input's data id, the first condition's left field and the runtime
     * mappings.
     */
    private DataQueryBuilder<?> buildHashSemiJoin(final ElasticsearchRel input,
                                                  final JoinQueryBuilder joinQueryBuilder,
                                                  final Map<String, Object> runtimeMappings) {
        final DataId inputDataId = input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        final CacheKey cacheKey = new FieldCacheKey(inputDataId,
                joinQueryBuilder.getConditions().get(0).getLeftField(), runtimeMappings);
        // Only the first condition is used; this assertion, checked only when assertions are
        // enabled, requires it to be the sole one.
        assert joinQueryBuilder.getConditions().size() == 1 : "HashSemiJoinQueryBuilder only accepts one condition";
        final HashSemiJoinQueryBuilder rewrite = new HashSemiJoinQueryBuilder(
                joinQueryBuilder.getConditions().get(0).getLeftField(), jobId, inputDataId,
                joinQueryBuilder.getDeweyPath(), cacheKey);
        // Copying boost and query name keeps the original join's scoring weight and name on the
        // replacement; the other builders do the same.
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    private DataQueryBuilder<?> buildDataQuery(final ElasticsearchRel input,
                                               final JoinQueryBuilder joinQueryBuilder) {
        final DataId inputDataId = input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        // Keyed by the input data id alone, since no join field is involved.
        final CacheKey cacheKey = new DocIdsCacheKey(inputDataId);
        final DocIdsQueryBuilder rewrite = new DocIdsQueryBuilder(jobId, inputDataId, joinQueryBuilder.getDeweyPath(),
                cacheKey);
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    private DataQueryBuilder<?> buildJoinQuery(final ElasticsearchRel input,
                                               final JoinQueryBuilder joinQueryBuilder) {
        final DataId inputDataId = input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));

        if (isIndexJoin(joinQueryBuilder)) {
            // Upper bound on lookups, read from the cluster settings each time an alternate index
            // join is built.
            long indexJoinMaxLookups = settings.get(PlannerSettings.indexLookupLimit);
            final AlternateIndexJoinQueryBuilder rewrite = new AlternateIndexJoinQueryBuilder(
                    jobId, joinQueryBuilder.getDeweyPath(), inputDataId,
                    joinQueryBuilder.getConditions(),
                    new ConditionsCacheKey(inputDataId, joinQueryBuilder.getConditions()),
                    indexJoinMaxLookups);
            rewrite.boost(joinQueryBuilder.boost());
            rewrite.queryName(joinQueryBuilder.queryName());
            return rewrite;
        } else {
            // Single equality condition on a regular field: only its left field is used, and the
            // cache key carries an empty runtime mapping map.
            final String leftField = joinQueryBuilder.getConditions().get(0).getLeftField();
            final IndexJoinQueryBuilder rewrite = new IndexJoinQueryBuilder(
                    leftField,
                    jobId, inputDataId,
                    joinQueryBuilder.getDeweyPath(), new FieldCacheKey(inputDataId,
                    leftField,
                    Collections.emptyMap()));
            rewrite.boost(joinQueryBuilder.boost());
            rewrite.queryName(joinQueryBuilder.queryName());
            return rewrite;
        }
    }

    /**
     * True when the alternate builder is needed: more than one condition, a non-equality operator,
     * or a left field of exactly "_index". One EQ condition on "user_id" gives false; one EQ
     * condition on "_index", or two EQ conditions, give true. Conditions must be non-empty, since
     * the first one is read.
     */
    private boolean isIndexJoin(JoinQueryBuilder joinQueryBuilder) {
        return joinQueryBuilder.getConditions().size() > 1 ||
                !joinQueryBuilder.getConditions().get(0).getOperator()
                        .equals(Operator.EQ) ||
                joinQueryBuilder.getConditions().get(0).getLeftField().compareTo("_index") ==
                        0;
    }
}
