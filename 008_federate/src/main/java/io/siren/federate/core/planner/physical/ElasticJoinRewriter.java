/*
 * Rewrites the join queries embedded in a TableSearchScan's search request into physical
 * data-driven queries that read the output of the scan's inputs. rewriteRel is the entry point: it
 * records the scan in currentRel, rewrites the query and then the aggregations through
 * rewriteQuery and rewriteAggregations from QueryRewriter2, and afterwards merges the runtime
 * mappings collected for replaced joins into the request. rewriteJoin handles one join: it finds
 * the input whose Dewey path matches the join, picks a query type in chooseJoinQuery and
 * accumulates runtime mappings in pendingRuntimeMappings. Both fields are cleared at the end of
 * rewriteRel, so rewriteJoin dereferences a null currentRel if called outside a rewriteRel call.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.index.query.DataQueryBuilder;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.PassThroughQueryBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.cache.BroadcastJoinCacheKey;
import io.siren.federate.core.io.cache.CacheKey;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.cache.DataIdCacheKey;
import io.siren.federate.core.io.cache.MultiConditionalJoinCacheKey;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.join.data.RuntimeMappingBuilder;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.rewrite.QueryRewriter2;
import io.siren.federate.core.util.AggregationsReset;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;

public class ElasticJoinRewriter implements QueryRewriter2 {

    /**
     * Source of the project max size and the multi-conditional index lookup limit, read each time
     * a query that needs them is built.
     */
    private final ClusterSettings clusterSettings;
    /**
     * Job id stamped into every physical query built here and passed to the runtime mapping
     * builder.
     */
    private final String jobId;
    /**
     * Scan being rewritten; set at the start of rewriteRel, cleared at its end, and null
     * otherwise.
     */
    private TableSearchScan currentRel;
    /**
     * Runtime mappings collected from the replaced joins of the current scan; null until a join is
     * replaced, and reset after each rewriteRel.
     */
    private Map<String, Object> pendingRuntimeMappings;

    /**
     * @param settings used to get ConnectorSettings.projectMaxSizeSetting and
     *                 PlannerSettings.multiConditionalIndexLookupLimit
     */
    public ElasticJoinRewriter(ClusterSettings settings, String jobId) {
        this.clusterSettings = settings;
        this.jobId = jobId;
    }

    /**
     * Only TableSearchScan nodes are rewritten; any other rel is left untouched. The order
     * matters: the query and the aggregations are both rewritten against the request's original
     * runtime mappings, and only after both are the mappings built for replaced joins merged in.
     */
    public void rewriteRel(ElasticsearchRel rel) {
        if (rel instanceof TableSearchScan) {
            currentRel = (TableSearchScan) rel;
            org.elasticsearch.index.query.QueryBuilder rewritten =
                rewriteQuery(
                    currentRel.getSearchRequest().source().query(),
                    currentRel.getSearchRequest().source().runtimeMappings());
            currentRel.getSearchRequest().source().query(rewritten);
            // Aggregations are rewritten with the request's runtime mappings.
            applyAggregations(currentRel.getSearchRequest().source().runtimeMappings());
            // pendingRuntimeMappings is only assigned in rewriteJoin. It can be non-null below
            // only if the query or aggregation rewrite replaced a join.
            if (pendingRuntimeMappings != null) {
                // The request's own mappings are added to the collected ones, and a name present
                // in both is rejected with a PlannerException. For example, collected mappings {a}
                // plus existing {b} give {a, b}, while existing {a} fails.
                Map<String, Object> existingMappings = currentRel.getSearchRequest().source().runtimeMappings();
                if (existingMappings != null) {
                    for (Map.Entry<String, Object> entry : existingMappings.entrySet()) {
                        Object prev = pendingRuntimeMappings.put(entry.getKey(), entry.getValue());
                        if (prev != null) {
                            throw new PlannerException("Unexpected field name collision");
                        }
                    }
                }
                // The merged map becomes the request's runtime mappings.
                currentRel.getSearchRequest().source().runtimeMappings(pendingRuntimeMappings);
            }
            // Calcite identifies equivalent nodes by their digest, so it is recomputed after the
            // request was changed.
            currentRel.recomputeDigest();
            // Clearing the state here stops the next scan from seeing this scan's rel or mappings.
            currentRel = null;
            pendingRuntimeMappings = null;
        }
    }

    /**
     * Does nothing when the request has no aggregations. Otherwise the existing aggregations are
     * cleared from the source before the rewritten builder is installed.
     */
    private void applyAggregations(Map<String, Object> runtimeMappings) {
        if (currentRel.getSearchRequest().source().aggregations() != null) {
            AggregatorFactories.Builder aggregations =
                rewriteAggregations(
                    currentRel.getSearchRequest().source().aggregations(),
                    runtimeMappings);
            AggregationsReset.clearAggregations(currentRel.getSearchRequest().source());
            currentRel.getSearchRequest().source().aggregationsBuilder(aggregations);
        }
    }

    /**
     * Replaces one join query found in the current scan's request. The matching input is the first
     * of currentRel's inputs whose request info equals the join's Dewey path; for a
     * DistributedJoin the path of its right input is compared, and inputs of any other type never
     * match.
     */
    @Override
    public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder,
                                    Map<String, Object> rtMappings) {
        final DeweyPath joinDeweyPath = joinQueryBuilder.getDeweyPath();
        return currentRel.getInputs().stream()
            .filter(relNode -> {
                if (relNode instanceof SearchRel2) {
                    SearchRel2 broadcastRel = (SearchRel2) relNode;
                    return joinDeweyPath.equals(broadcastRel.getRequestInfo());
                } else if (relNode instanceof JoinRel) {
                    JoinRel broadcastRel = (JoinRel) relNode;
                    return joinDeweyPath.equals(broadcastRel.getRequestInfo());
                } else if (relNode instanceof DistributedJoin) {
                    DistributedJoin distRel = (DistributedJoin) relNode;
                    return joinDeweyPath.equals(distRel.getRightInput().getRequestInfo());
                }
                return false;
            })
            .findFirst()
            .<QueryBuilder>map(relNode -> {
                ElasticsearchRel esRel = (ElasticsearchRel) relNode;
                // Row types of every DistributedJoin reachable from the current scan, keyed by the
                // Dewey path of its right input, are gathered for the field type lookup below;
                // calling super.visit makes the shuttle descend into children too.
                Map<DeweyPath, RelDataType> dataTypes = new HashMap<>();
                currentRel.accept(new RelShuttleImpl() {
                    @Override
                    public RelNode visit(RelNode other) {
                        if (other instanceof DistributedJoin) {
                            DistributedJoin distRel = (DistributedJoin) other;
                            DeweyPath deweyPath = distRel.getRightInput().getRequestInfo();
                            RelDataType relDataType = distRel.getRowType();
                            dataTypes.put(deweyPath, relDataType);
                        }
                        return super.visit(other);
                    }
                });
                DataQueryBuilder<?> dqb = chooseJoinQuery(esRel, joinQueryBuilder, rtMappings);
                // The mappings collected for earlier joins of this scan are passed in and the
                // returned map replaces them. The type lookup throws IllegalArgumentException when
                // the requested path was not collected above, that is when no DistributedJoin has
                // that path.
                pendingRuntimeMappings =
                    RuntimeMappingBuilder.buildRuntimeMappings(
                        joinQueryBuilder,
                        dqb.getInputDataId(),
                        jobId,
                        (path, fieldName) -> {
                            RelDataType relDataType = dataTypes.get(path);
                            if (relDataType == null) {
                                throw new IllegalArgumentException("Unexpected null RelDataType for path " + path +
                                    " when looking for planner type of " + fieldName);
                            }
                            return esRel.findFieldType(relDataType, fieldName);
                        },
                        pendingRuntimeMappings);
                return dqb;
            })
            .orElseGet(() -> {
                // Without a matching input, a SearchRel or JoinRel keeps the join query but
                // rewrites the query nested in the join's own search request in place; for any
                // other scan the join is reported as not replaceable.
                if (currentRel instanceof SearchRel || currentRel instanceof JoinRel) {
                    org.elasticsearch.index.query.QueryBuilder rewritten =
                        rewriteQuery(
                            joinQueryBuilder.getSearchRequest().source().query(),
                            joinQueryBuilder.getSearchRequest().source().runtimeMappings());
                    joinQueryBuilder.getSearchRequest().source().query(rewritten);
                    return joinQueryBuilder;
                }
                throw new ElasticsearchException(
                    "The join query at {} couldn't be replaced with a physical one",
                    joinDeweyPath);
            });
    }

    /**
     * Returns the physical join query that replaces the given join query.
     *
     * @return the join query builder
     */
    private DataQueryBuilder<?> chooseJoinQuery(ElasticsearchRel esRel,
                                             JoinQueryBuilder joinQueryBuilder,
                                             Map<String, Object> rtMappings) {
        // The type of the current scan is checked first, then the type of the matched input. For
        // example, a current ScanRel with a SearchRel2 input whose algo type is HASH_JOIN yields a
        // hash semi join query, while a DistributedJoin input always yields the doc ids query.
        if (currentRel instanceof SearchRel || currentRel instanceof JoinRel) {
            return buildDataTermsQuery(esRel, joinQueryBuilder, rtMappings);
        } else if (esRel instanceof SearchRel2 || esRel instanceof JoinRel) {
            // A missing algo type on the input's task settings is an IllegalStateException; every
            // algo type other than INDEX_JOIN leads to the hash semi join.
            final JoinQueryBuilder.AlgoType algoType =
                ((TableSearchScan)esRel).getTaskSettings().getAlgoType()
                    .orElseThrow(() -> new IllegalStateException("The algo type is needed by the search task"));
            if (JoinQueryBuilder.AlgoType.INDEX_JOIN.equals(algoType)) {
                return buildIndexJoinQuery(esRel, joinQueryBuilder);
            }
            return buildHashSemiJoinQuery(esRel, joinQueryBuilder, rtMappings);
        }
        return buildBroadcastJoinQuery(esRel, joinQueryBuilder);
    }

    /**
     * Builds the {@link HashSemiJoinQueryBuilder} based on the provide parameters.
     *
     * @param input           the input rel
     * @param joinQueryBuilder the join query in the tree
     *
     * @return the hash semi join query
     */
    private DataQueryBuilder<?> buildHashSemiJoinQuery(ElasticsearchRel input,
                                                    JoinQueryBuilder joinQueryBuilder,
                                                    Map<String, Object> runtimeMappings) {
        // Each builder here requires the input to expose a data output id, which is passed to the
        // query it builds.
        DataId inputDataId =
            input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        // Only the first condition's left field is used. The cache key is built before the
        // assertion, so an empty condition list fails with IndexOutOfBoundsException, and with
        // assertions disabled any extra conditions are ignored.
        CacheKey cacheKey =
            new BroadcastJoinCacheKey(
                inputDataId,
                joinQueryBuilder.getConditions().get(0).getLeftField(),
                runtimeMappings);
        // NOTE: We make the HashSemiJoin to work with a single condition
        assert joinQueryBuilder.getConditions().size() == 1
            : "HashSemiJoinQueryBuilder only accepts one condition";
        HashSemiJoinQueryBuilder rewrite =
            new HashSemiJoinQueryBuilder(
                joinQueryBuilder.getConditions().get(0).getLeftField(),
                jobId,
                inputDataId,
                joinQueryBuilder.getDeweyPath(),
                cacheKey);
        // Boost and query name are copied so the replacement scores and is named like the join it
        // replaces.
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    /**
     * Builds the {@link DocIdsQueryBuilder} based on the provide parameters.
     *
     * @param input           the input rel
     * @param joinQueryBuilder the join query in the tree
     *
     * @return the doc_ids query
     */
    private DataQueryBuilder<?> buildBroadcastJoinQuery(ElasticsearchRel input,
                                                     JoinQueryBuilder joinQueryBuilder) {
        DataId inputDataId =
            input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        // The doc ids query takes no join condition, so its cache key depends on the input data id
        // alone.
        CacheKey cacheKey =
            new DataIdCacheKey(inputDataId);
        DocIdsQueryBuilder rewrite =
            new DocIdsQueryBuilder(jobId, inputDataId, joinQueryBuilder.getDeweyPath(), cacheKey);
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    /**
     * Builds the {@link DataTermsQueryBuilder} based on the provide parameters.
     *
     * @param input           the input rel
     * @param joinQueryBuilder the join query in the tree
     *
     * @return the terms query of data ids
     */
    private DataQueryBuilder<?> buildDataTermsQuery(ElasticsearchRel input,
                                                 JoinQueryBuilder joinQueryBuilder,
                                                 Map<String, Object> runtimeMappings) {
        // The cluster's project max size setting is handed to the query as its maxValues.
        int maxValues = clusterSettings.get(ConnectorSettings.projectMaxSizeSetting);
        DataId inputDataId =
            input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        assert joinQueryBuilder.getConditions().size() == 1
            : "DataTermsQueryBuilder only accepts one condition";

        CacheKey cacheKey =
            new BroadcastJoinCacheKey(
                inputDataId,
                joinQueryBuilder.getConditions().get(0).getLeftField(),
                runtimeMappings);
        DataTermsQueryBuilder rewrite =
            new DataTermsQueryBuilder(
                joinQueryBuilder.getConditions().get(0).getLeftField(),
                jobId,
                inputDataId,
                maxValues,
                joinQueryBuilder.getDeweyPath(),
                cacheKey);
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    private DataQueryBuilder<?> buildIndexJoinQuery(ElasticsearchRel input,
                                                 JoinQueryBuilder joinQueryBuilder) {
        DataId inputDataId =
            input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        // A single equality condition becomes an index join on its left field, with a cache key
        // that carries no runtime mappings. Anything else, including several conditions, one
        // non-EQ condition or an empty list, becomes a pass-through query over all conditions,
        // bounded by the multi-conditional index lookup limit.
        if (joinQueryBuilder.getConditions().size() == 1 &&
            joinQueryBuilder.getConditions().get(0).getOperator().equals(Operator.EQ)) {
            String leftField = joinQueryBuilder.getConditions().get(0).getLeftField();
            IndexJoinQueryBuilder rewrite =
                new IndexJoinQueryBuilder(
                    leftField,
                    jobId,
                    inputDataId,
                    joinQueryBuilder.getDeweyPath(),
                    new BroadcastJoinCacheKey(inputDataId, leftField, Collections.emptyMap()));
            rewrite.boost(joinQueryBuilder.boost());
            rewrite.queryName(joinQueryBuilder.queryName());
            return rewrite;
        }
        long indexJoinMaxLookups = clusterSettings.get(PlannerSettings.multiConditionalIndexLookupLimit);
        PassThroughQueryBuilder rewrite =
            new PassThroughQueryBuilder(
                jobId, joinQueryBuilder.getDeweyPath(), inputDataId, joinQueryBuilder.getConditions(),
                new MultiConditionalJoinCacheKey(inputDataId, joinQueryBuilder.getConditions()),
                indexJoinMaxLookups);
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }
}
