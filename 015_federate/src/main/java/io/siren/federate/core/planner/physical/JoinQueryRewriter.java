/*
 * Rewrites logical join queries inside a scan's search request into physical queries that read
 * another node's cached output by data id. attachRel makes a scan the current node, runs
 * replaceQuery over its query, writes the result back and merges any runtime mappings gathered
 * while rewriting. rewriteJoin, the QueryReplacer hook for join queries, matches a join to one of
 * the current scan's inputs by dewey path, and pickRewrite chooses the physical query type from
 * the scan's class and the input's algo type. The current scan and pending mappings are mutable
 * fields, so rewriteJoin only works while attachRel has a scan set, and calls for different scans
 * must not interleave.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.index.query.BaseJoinQueryBuilder;
import io.siren.federate.core.index.query.DataInputQuery;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.FilterQuery;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.MultiConditionalSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.ParentJoinQueryBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.spi.ConditionCacheKey;
import io.siren.federate.core.io.spi.FieldCacheKey;
import io.siren.federate.core.io.spi.InputCacheKey;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join.RuntimeMappingJoiner;
import io.siren.federate.core.planner.search2.QueryReplacer;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.index.query.QueryBuilder;

public class JoinQueryRewriter implements QueryReplacer {

    /**
     * Source of the MAX_VALUES limit used by DataTermsQueryBuilder rewrites.
     */
    protected final ClusterSettings settings;
    /**
     * Passed into every physical query built here and into RuntimeMappingJoiner.
     */
    protected final String jobId;
    /**
     * Scan being rewritten; set at the start of attachRel, cleared at its end, and read by
     * rewriteJoin and pickRewrite, which fail with a NullPointerException or take the wrong branch
     * if it is unset.
     */
    private TableSearchScan currentRel;

    /**
     * Runtime mappings produced by join rewrites of the current scan; null while none are pending,
     * and passed back into each RuntimeMappingJoiner.join call so several joins in one scan add to
     * the same map.
     */
    private Map<String, Object> runtimeMappings;

    public JoinQueryRewriter(ClusterSettings settings, String jobId) {
        this.settings = settings;
        this.jobId = jobId;
    }

    public void attachRel(ElasticsearchRel rel) {
        // Relations that are not TableSearchScan are ignored entirely, leaving both fields
        // untouched.
        if (rel instanceof TableSearchScan) {
            this.currentRel = (TableSearchScan) rel;
            // Rewrite the query if any containing a join
            QueryBuilder rewritten =
                    this.replaceQuery(
                            this.currentRel.getSearchRequest().source().query(),
                            this.currentRel.getSearchRequest().source().runtimeMappings());
            this.currentRel.getSearchRequest().source().query(rewritten);
            // Consume and reset pending rt
            if (runtimeMappings != null) {
                var existingMappings =
                        this.currentRel.getSearchRequest().source().runtimeMappings();
                if (existingMappings != null) {
                    for (var entry : existingMappings.entrySet()) {
                        var prev = runtimeMappings.put(entry.getKey(), entry.getValue());
                        if (prev != null) {
                            throw new PlannerException("Unexpected field name collision");
                        }
                    }
                }
                // The merged map replaces the scan's mappings; when nothing was pending, the scan
                // keeps its own mappings unchanged.
                this.currentRel.getSearchRequest().source().runtimeMappings(runtimeMappings);
            }
            // The request has changed, and Calcite compares nodes by digest, so the digest must be
            // recomputed before the node is used again.
            currentRel.recomputeDigest();
            // Reset so the next scan starts with no current node and no pending mappings left over
            // from this one.
            this.currentRel = null;
            this.runtimeMappings = null;
        }
    }

    @Override
    public QueryBuilder rewriteJoin(
            JoinQueryBuilder joinQueryBuilder, Map<String, Object> rtMappings) {
        var joinDeweyPath = joinQueryBuilder.getDeweyPath();
        // Replace the join query with a more physical one
        return currentRel.getInputs().stream()
                .filter(
                        relNode -> {
                            // JoinRel and JoinSearchTaskRel inputs match by their own dewey path,
                            // EquiJoinRel by its right node's path, and any other input never
                            // matches; only the first match is rewritten.
                            if (relNode instanceof JoinRel) {
                                var rel = (JoinRel) relNode;
                                return joinDeweyPath.equals(rel.getDeweyPath());
                            } else if (relNode instanceof JoinSearchTaskRel) {
                                var rel = (JoinSearchTaskRel) relNode;
                                return joinDeweyPath.equals(rel.getDeweyPath());
                            } else if (relNode instanceof EquiJoinRel) {
                                var rel = (EquiJoinRel) relNode;
                                return joinDeweyPath.equals(rel.getRightNode().getDeweyPath());
                            }
                            return false;
                        })
                .findFirst()
                .map(
                        relNode -> {
                            var esRel = (ElasticsearchRel) relNode;
                            // The rewrite's own search request and the input's field classes go to
                            // RuntimeMappingJoiner, and the previous pending map is passed in, so
                            // mappings from earlier joins of the same scan are carried along.
                            var dqb = this.pickRewrite(esRel, joinQueryBuilder, rtMappings);
                            // Register the runtime mapping, to be consumed at the scan creation.
                            this.runtimeMappings =
                                    RuntimeMappingJoiner.join(
                                            joinQueryBuilder.getJoinField(),
                                            dqb.getSearchRequest(),
                                            this.jobId,
                                            fieldName -> esRel.getFieldClass(fieldName),
                                            this.runtimeMappings);
                            return (QueryBuilder) dqb;
                        })
                .orElseGet(
                        () -> {
                            // With no matching input, only SearchRel and JoinSearchTaskRel scans
                            // may keep the logical join; any other scan fails here. For those two,
                            // the join's inner query is itself passed through replaceQuery so
                            // joins nested inside it are still handled, and the same join builder
                            // is returned.
                            if (!(this.currentRel instanceof SearchRel)
                                    && !(this.currentRel instanceof JoinSearchTaskRel)) {
                                throw new ElasticsearchException(
                                        "The join query at {} couldn't be replaced with a physical one",
                                        joinDeweyPath);
                            }
                            var rewritten =
                                    this.replaceQuery(
                                            joinQueryBuilder.getSearchRequest().source().query(),
                                            joinQueryBuilder
                                                    .getSearchRequest()
                                                    .source()
                                                    .runtimeMappings());
                            joinQueryBuilder.getSearchRequest().source().query(rewritten);
                            return joinQueryBuilder;
                        });
    }

    /**
     * SearchRel and JoinSearchTaskRel scans always get a DataTermsQueryBuilder. Other scans get,
     * for a JoinRel or JoinSearchTaskRel input, a query from createTermsQuery when its algo type
     * is INDEX_JOIN and a ParentJoinQueryBuilder for any other algo type; an EquiJoinRel input
     * gets a DataInputQuery.
     */
    private BaseJoinQueryBuilder<?> pickRewrite(
            ElasticsearchRel esRel,
            JoinQueryBuilder joinQueryBuilder,
            Map<String, Object> rtMappings) {
        if (!(this.currentRel instanceof SearchRel)
                && !(this.currentRel instanceof JoinSearchTaskRel)) {
            if (esRel instanceof JoinRel || esRel instanceof JoinSearchTaskRel) {
                // Assumes both join classes are TableSearchScan subclasses carrying task settings;
                // an input with no algo type set fails with IllegalStateException.
                var algoType =
                        ((TableSearchScan) esRel)
                                .getTaskSettings()
                                .getAlgoType()
                                .orElseThrow(
                                        () ->
                                                new IllegalStateException(
                                                        "The algo type is needed by the search task"));
                if (JoinQueryBuilder.AlgoType.INDEX_JOIN.equals(algoType)) {
                    return this.createTermsQuery(esRel, joinQueryBuilder);
                }
                return this.createHashSemiJoinQuery(esRel, joinQueryBuilder, rtMappings);
            }
            return this.createIndexJoinQuery(esRel, joinQueryBuilder);
        }

        return this.createDataTermsQuery(esRel, joinQueryBuilder, rtMappings);
    }

    /**
     * Builds a ParentJoinQueryBuilder on the first condition's left field that reads the input's
     * output by its data id. The cache key includes the runtime mappings, so the same field under
     * different mappings gets distinct keys.
     */
    private BaseJoinQueryBuilder<?> createHashSemiJoinQuery(
            ElasticsearchRel input,
            JoinQueryBuilder joinQueryBuilder,
            Map<String, Object> runtimeMappings) {
        // An input without a data output id makes the rewrite fail with a PlannerException; the
        // other builders below check the same thing.
        final var inputDataId =
                input.getDataOutputId()
                        .orElseThrow(
                                () ->
                                        new PlannerException(
                                                "Input is expected to have a data output id"));
        final var cacheKey =
                new FieldCacheKey(
                        inputDataId, joinQueryBuilder.getConditions().get(0).getLeftField(), runtimeMappings);
        // Only checked when assertions are enabled; the code above and below uses just the first
        // condition either way.
        assert joinQueryBuilder.getConditions().size() == 1
                : "HashSemiJoinQueryBuilder only accepts one condition";
        var rewrite =
                new ParentJoinQueryBuilder(
                        joinQueryBuilder.getConditions().get(0).getLeftField(),
                        this.jobId,
                        inputDataId,
                        joinQueryBuilder.getDeweyPath(),
                        cacheKey);
        // Copying boost and query name keeps the rewritten query's scoring weight and name the
        // same as the original join's.
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    /**
     * The DataInputQuery is keyed only by the input's data id, with no field, so it reads the
     * input's whole output.
     */
    private BaseJoinQueryBuilder<?> createIndexJoinQuery(
            ElasticsearchRel input, JoinQueryBuilder joinQueryBuilder) {
        final var inputDataId =
                input.getDataOutputId()
                        .orElseThrow(
                                () ->
                                        new PlannerException(
                                                "Input is expected to have a data output id"));
        final var cacheKey = new InputCacheKey(inputDataId);
        var rewrite =
                new DataInputQuery(
                        this.jobId, inputDataId, joinQueryBuilder.getDeweyPath(), cacheKey);
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    private BaseJoinQueryBuilder<?> createDataTermsQuery(
            ElasticsearchRel input,
            JoinQueryBuilder joinQueryBuilder,
            Map<String, Object> runtimeMappings) {
        // The limit is read from cluster settings on every call, so a changed setting applies to
        // later rewrites.
        int maxValues = this.settings.get(ConnectorSettings.MAX_VALUES);
        final var inputDataId =
                input.getDataOutputId()
                        .orElseThrow(
                                () ->
                                        new PlannerException(
                                                "Input is expected to have a data output id"));
        assert joinQueryBuilder.getConditions().size() == 1
                : "DataTermsQueryBuilder only accepts one condition";
        final var cacheKey =
                new FieldCacheKey(
                        inputDataId, joinQueryBuilder.getConditions().get(0).getLeftField(), runtimeMappings);
        var rewrite =
                new DataTermsQueryBuilder(
                        joinQueryBuilder.getConditions().get(0).getLeftField(),
                        this.jobId,
                        inputDataId,
                        maxValues,
                        joinQueryBuilder.getDeweyPath(),
                        cacheKey);
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    /**
     * A single EQ condition becomes a FilterQuery on its left field, whose cache key carries an
     * empty runtime mapping map. Several conditions, or one with another operator, become a
     * MultiConditionalSemiJoinQueryBuilder keyed by all the conditions; one equality condition on
     * a gives a FilterQuery on a, while two conditions give the multi-condition query.
     */
    private BaseJoinQueryBuilder<?> createTermsQuery(
            ElasticsearchRel input, JoinQueryBuilder joinQueryBuilder) {
        final var inputDataId =
                input.getDataOutputId()
                        .orElseThrow(
                                () ->
                                        new PlannerException(
                                                "Input is expected to have a data output id"));
        if (joinQueryBuilder.getConditions().size() == 1
                && joinQueryBuilder.getConditions().get(0).getOperator().equals(Operator.EQ)) {
            var leftField = joinQueryBuilder.getConditions().get(0).getLeftField();
            var rewrite =
                    new FilterQuery(
                            leftField,
                            this.jobId,
                            inputDataId,
                            joinQueryBuilder.getDeweyPath(),
                            new FieldCacheKey(inputDataId, leftField, Collections.emptyMap()));
            rewrite.boost(joinQueryBuilder.boost());
            rewrite.queryName(joinQueryBuilder.queryName());
            return rewrite;
        }
        var rewrite =
                new MultiConditionalSemiJoinQueryBuilder(
                        this.jobId,
                        joinQueryBuilder.getDeweyPath(),
                        inputDataId,
                        joinQueryBuilder.getConditions(),
                        new ConditionCacheKey(inputDataId, joinQueryBuilder.getConditions()));
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

}
