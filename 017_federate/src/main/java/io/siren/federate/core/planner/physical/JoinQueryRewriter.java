/*
 * Replaces logical join queries inside a search relation's request with physical join queries that
 * read the output data of the matching input relation. rewriteRel holds the relation being
 * rewritten, and the runtime fields gathered from join projections, as shared state while it
 * rewrites the request query. It then merges those fields into the request and clears the state.
 * rewriteJoin matches a join to an input by Dewey path and picks the physical query type from the
 * kinds of the current relation and of that input. rewriteJoin and addRuntimeFields depend on that
 * state, so they only work during a rewriteRel call.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.connector.settings.SettingsKeys;
import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.FieldName;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinBaseQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.MultiConditionIndexJoinQueryBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join.DeweyPath;
import io.siren.federate.core.planner.join.JoinQueryReplacer;
import io.siren.federate.core.planner.schema.FieldType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.query.QueryBuilder;

public class JoinQueryRewriter implements JoinQueryReplacer {

    protected final ClusterSettings settings;
    protected final String jobId;
    /**
     * Relation being rewritten. It is set only for the duration of rewriteRel, and rewriteJoin and
     * buildQuery read it.
     */
    private SearchTaskRel currentRel;
    /**
     * Runtime fields collected during one rewriteRel call. It stays null when no join projects
     * fields, so the request's mappings are then left as they are.
     */
    private Map<String, Object> runtimeMappings;

    public JoinQueryRewriter(ClusterSettings settings, String jobId) {
        this.settings = settings;
        this.jobId = jobId;
    }

    /**
     * Relations that are not SearchTaskRel pass through unchanged.
     */
    public void rewriteRel(ElasticsearchRel rel) {
        if (rel instanceof SearchTaskRel) {
            currentRel = (SearchTaskRel) rel;

            QueryBuilder rewritten = rewriteQuery(
                    currentRel.getSearchRequest().source().query(),
                    currentRel.getSearchRequest().source().runtimeMappings());
            currentRel.getSearchRequest().source().query(rewritten);

            if (runtimeMappings != null) {
                Map<String, Object> existingMappings = currentRel.getSearchRequest().source().runtimeMappings();
                if (existingMappings != null) {
                    // Copies the request's own runtime mappings into the collected ones. A name
                    // present in both fails planning instead of letting one definition replace the
                    // other.
                    for (Map.Entry<String, Object> entry : existingMappings.entrySet()) {
                        Object prev = runtimeMappings.put(entry.getKey(), entry.getValue());
                        if (prev != null) {
                            throw new PlannerException("Unexpected field name collision");
                        }
                    }
                }
                currentRel.getSearchRequest().source().runtimeMappings(runtimeMappings);
            }

            // The digest is recomputed because the request query and mappings changed, and Calcite
            // identifies equivalent nodes by their digest.
            currentRel.recomputeDigest();
            // Clearing the state here stops collected mappings from leaking into the next relation
            // that is rewritten.
            currentRel = null;
            runtimeMappings = null;
        }
    }

    @Override
    public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder, Map<String, Object> runtimeMappings) {
        DeweyPath joinDeweyPath = joinQueryBuilder.getDeweyPath();
        return currentRel.getInputs().stream()
                .filter(relNode -> {
                    if (relNode instanceof JoinRel) {
                        JoinRel broadcastRel = (JoinRel) relNode;
                        return joinDeweyPath.equals(broadcastRel.getDeweyPath());
                    } else if (relNode instanceof BroadcastRel) {
                        BroadcastRel broadcastRel = (BroadcastRel) relNode;
                        return joinDeweyPath.equals(broadcastRel.getDeweyPath());
                    } else if (relNode instanceof DistributedRel) {
                        DistributedRel distRel = (DistributedRel) relNode;
                        return joinDeweyPath.equals(distRel.getInput().getDeweyPath());
                    }
                    return false;
                })
                .findFirst()
                .<QueryBuilder>map((relNode) -> {
                    ElasticsearchRel esRel = (ElasticsearchRel) relNode;
                    JoinBaseQueryBuilder<?> dqb = buildQuery(esRel, joinQueryBuilder);
                    addRuntimeFields(joinQueryBuilder, dqb, esRel);
                    return dqb;
                })
                .orElseGet(() -> {
                    if (!(currentRel instanceof HashSearchRel) && !(currentRel instanceof BroadcastRel)) {
                        throw new ElasticsearchException(
                                "The join query at {} couldn't be replaced with a physical one",
                                joinDeweyPath);
                    }
                    QueryBuilder rewritten = rewriteQuery(joinQueryBuilder.getRequest().source().query(),
                            joinQueryBuilder.getRequest().source().runtimeMappings());
                    joinQueryBuilder.getRequest().source().query(rewritten);
                    return joinQueryBuilder;
                });
    }

    /**
     * Adds one runtime field per projected join field, keyed by the alias when there is one. Each
     * definition names the job, the input's data ID and a runtime type chosen from the planner
     * field type.
     */
    private void addRuntimeFields(JoinQueryBuilder joinQueryBuilder, JoinBaseQueryBuilder dqb, ElasticsearchRel esRel) {
        List<FieldName> fields = joinQueryBuilder.getProjectFields();
        // Created lazily, so the map stays null when no join projects any field.
        if (!fields.isEmpty() && runtimeMappings == null) {
            runtimeMappings = new HashMap<>();
        }
        for (FieldName projectField : fields) {
            String fieldName;
            if (projectField instanceof AliasedField) {
                AliasedField pfb = (AliasedField) projectField;
                // An aliased field with no alias falls back to its name. The same name is then
                // looked up in the input's row type, so it must be a column of the input.
                fieldName = pfb.getAlias().orElseGet(projectField::getName);
            } else {
                fieldName = projectField.getName();
            }
            Map<String, Object> rtFieldMap = new HashMap<>();
            rtFieldMap.put("job_id", jobId);
            rtFieldMap.put("data_id", dqb.getDataId().getValue());
            Class<? extends FieldType> plannerType = esRel.getFieldType(fieldName);
            String rtFieldType;
            // Numeric fields also record their numeric type name; for example, a floating point
            // numeric type gives type _siren_floating_point. Join and keyword fields share
            // _siren_keyword, and any other planner type fails the plan.
            if (FieldType.isNumeric(plannerType)) {
                IndexNumericFieldData.NumericType numericType = FieldType.getNumericType(plannerType);
                rtFieldMap.put("numeric_type", numericType.name());
                if (numericType.isFloatingPoint()) {
                    rtFieldType = "_siren_floating_point";
                } else {
                    rtFieldType = "_siren_fixed_point";
                }
            } else if (plannerType == FieldType.JoinFieldType.class
                    || plannerType == FieldType.KeywordFieldType.class) {
                rtFieldType = "_siren_keyword";
            } else if (plannerType == FieldType.IpFieldType.class) {
                rtFieldType = "_siren_ip";
            } else {
                throw new PlannerException("Unable to find type for field " + fieldName);
            }
            rtFieldMap.put("type", rtFieldType);
            // A later projected field with the same name overwrites the earlier entry here,
            // whereas rewriteRel rejects clashes with the request's own mappings.
            runtimeMappings.put(fieldName, rtFieldMap);
        }
    }

    /**
     * The kind of the current relation comes first: hash search and broadcast relations always get
     * a data terms query, whatever the input is. Otherwise JoinRel and BroadcastRel inputs follow
     * their search task's algorithm type, with index join giving an index join query and any other
     * type a hash semi join. All remaining inputs get a doc IDs query.
     */
    private JoinBaseQueryBuilder<?> buildQuery(
            ElasticsearchRel esRel,
            JoinQueryBuilder joinQueryBuilder) {
        if (currentRel instanceof HashSearchRel || currentRel instanceof BroadcastRel) {
            return buildDataTerms(esRel, joinQueryBuilder);
        } else if (esRel instanceof JoinRel || esRel instanceof BroadcastRel) {
            JoinQueryBuilder.AlgoType algoType = ((SearchTaskRel) esRel)
                    .getSearchTask().getAlgoType()
                    .orElseThrow(() -> new IllegalStateException("The algo type is needed by the search task"));
            if (JoinQueryBuilder.AlgoType.INDEX_JOIN.equals(algoType)) {
                return buildIndexJoin(esRel, joinQueryBuilder);
            } else {
                return buildHashSemiJoin(esRel, joinQueryBuilder);
            }
        } else {
            return buildDataJoin(esRel, joinQueryBuilder);
        }
    }

    private JoinBaseQueryBuilder<?> buildHashSemiJoin(
            ElasticsearchRel input,
            JoinQueryBuilder joinQueryBuilder) {
        DataId inputDataId = input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        // Only the left field of the first condition is used, so with assertions disabled any
        // further conditions are not read.
        assert joinQueryBuilder.getConditions().size() == 1 : "HashSemiJoinQueryBuilder only accepts one condition";
        HashSemiJoinQueryBuilder rewrite = new HashSemiJoinQueryBuilder(
                joinQueryBuilder.getConditions().get(0).getLeftField(),
                jobId,
                inputDataId,
                joinQueryBuilder.getDeweyPath());
        // Boost and query name are carried over so that scoring and named matches behave as they
        // did for the original join query.
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    private JoinBaseQueryBuilder<?> buildDataJoin(
            ElasticsearchRel input,
            JoinQueryBuilder joinQueryBuilder) {
        DataId inputDataId = input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        // No join field is needed here, only the job, the input's data ID and the Dewey path.
        DocIdsQueryBuilder rewrite = new DocIdsQueryBuilder(
                jobId,
                inputDataId,
                joinQueryBuilder.getDeweyPath());
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    private JoinBaseQueryBuilder<?> buildDataTerms(
            ElasticsearchRel input,
            JoinQueryBuilder joinQueryBuilder) {
        // Read from the cluster settings on each build, so a changed value affects later rewrites.
        int maxValues = settings.get(SettingsKeys.MAX_VALUES);
        DataId inputDataId = input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        assert joinQueryBuilder.getConditions().size() == 1 : "DataTermsQueryBuilder only accepts one condition";
        DataTermsQueryBuilder rewrite = new DataTermsQueryBuilder(
                joinQueryBuilder.getConditions().get(0).getLeftField(),
                jobId,
                inputDataId,
                maxValues,
                joinQueryBuilder.getDeweyPath());
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    private JoinBaseQueryBuilder<?> buildIndexJoin(
            ElasticsearchRel input,
            JoinQueryBuilder joinQueryBuilder) {
        DataId inputDataId = input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        // A single equality condition uses the index join on its left field. Several conditions,
        // or one condition with any other operator, go to the multi-condition form, which receives
        // every condition.
        if (joinQueryBuilder.getConditions().size() == 1
                && joinQueryBuilder.getConditions().get(0).getOperator().equals(Operator.EQ)) {
            IndexJoinQueryBuilder rewrite = new IndexJoinQueryBuilder(
                    joinQueryBuilder.getConditions().get(0).getLeftField(),
                    jobId,
                    inputDataId,
                    joinQueryBuilder.getDeweyPath());
            rewrite.boost(joinQueryBuilder.boost());
            rewrite.queryName(joinQueryBuilder.queryName());
            return rewrite;
        } else {
            MultiConditionIndexJoinQueryBuilder rewrite = new MultiConditionIndexJoinQueryBuilder(
                    jobId,
                    joinQueryBuilder.getDeweyPath(),
                    inputDataId,
                    joinQueryBuilder.getConditions());
            rewrite.boost(joinQueryBuilder.boost());
            rewrite.queryName(joinQueryBuilder.queryName());
            return rewrite;
        }
    }

}
