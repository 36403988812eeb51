/*
 * Checks that a RoutingJoin with an EsScan input meets the routing join constraints, and throws
 * IllegalArgumentException on the first one that fails. The left field must pass
 * JoinUtils.isIdField, and the right field must be of ByteArrayType. The search request must carry
 * no routing value. None of the left table's indices may require custom routing or be a write
 * target of an alias with index routing. The static validate runs these checks in that order, and
 * the rule calls it on each match.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join.AbstractEsJoin;
import io.siren.federate.core.planner.join.EsScan;
import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.planner.join.RoutingJoin;
import io.siren.federate.core.planner.types.ElasticsearchTable;
import io.siren.federate.core.planner.types.PlannerTypes;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.logging.LoggerMessageFormat;
import org.elasticsearch.index.Index;

public class RoutingJoinValidationRule extends RelOptRule {
    public static final RoutingJoinValidationRule INSTANCE = new RoutingJoinValidationRule();


    /**
     * The {} placeholders in these messages are filled by LoggerMessageFormat.format.
     */
    public static final String LEFT_FIELD_ERROR =
            "Left field is {}, but " + JoinQueryBuilder.AlgoType.ROUTING_JOIN + " only supports _id and its aliases";

    public static final String CUSTOM_ROUTING_ERROR =
            JoinQueryBuilder.AlgoType.ROUTING_JOIN + " does not support index {} on the left side of the join because a " +
                    "custom routing is used";

    public static final String WRITE_INDEX_ERROR =
            JoinQueryBuilder.AlgoType.ROUTING_JOIN + " does not support index {} on the left side of the join " +
                    "because it is the write index for an alias with index routing";

    /**
     * Concatenating the Class object embeds its toString in the message text.
     */
    public static final String RIGHT_FIELD_TYPE_ERROR =
            "Right field {} must be of type " + PlannerTypes.ByteArrayType.class + " for " + JoinQueryBuilder.AlgoType.ROUTING_JOIN;

    public static final String ROUTING_PARAM_ERROR =
            JoinQueryBuilder.AlgoType.ROUTING_JOIN + " does not support using routing value as a parameter in the search request";

    private RoutingJoinValidationRule() {
        super(
                operand(RoutingJoin.class,
                        unordered(operand(EsScan.class,
                                none()))),
                RoutingJoinValidationRule.class.getSimpleName());
    }

    public static void validateLeftField(AbstractEsJoin join) {
        if (!JoinUtils.isIdField(join.getLeft())) {
            throw new IllegalArgumentException(
                    LoggerMessageFormat.format(null, LEFT_FIELD_ERROR, join.getLeftFieldName(0)));
        }
    }

    public static void validateRightField(AbstractEsJoin join) {
        // A non-null set means the type check failed. The message names only the first right
        // field.
        Set<String> errors = JoinUtils.checkFieldType(join.getRight(), PlannerTypes.ByteArrayType.class, null);
        if (errors != null) {
            throw new IllegalArgumentException(
                    LoggerMessageFormat.format(null, RIGHT_FIELD_TYPE_ERROR, join.getRightFieldName(0)));
        }
    }

    public static void validateRouting(SearchRequest request) {
        // Any routing value on the request is rejected.
        if (request.routing() != null) {
            throw new IllegalArgumentException(ROUTING_PARAM_ERROR);
        }
    }

    public static void validateIndices(AbstractEsJoin join) {
        // Cluster metadata is read from the ClusterService unwrapped from the planner context at
        // validation time.
        Metadata metadata =
                join.getCluster().getPlanner().getContext().unwrap(ClusterService.class).state().metadata();
        ElasticsearchTable leftEsTable = JoinUtils.getEsTable(join.getLeft());
        // Each left index is checked in turn, and the first failing one ends validation.
        for (String index : leftEsTable.getIndices()) {
            IndexMetadata indexMetadata = metadata.index(index);

            if (isRoutingRequired(indexMetadata)) {
                throw new IllegalArgumentException(LoggerMessageFormat.format(null, CUSTOM_ROUTING_ERROR, index));
            }

            if (hasWriteAliasRouting(metadata, indexMetadata)) {
                throw new IllegalArgumentException(LoggerMessageFormat.format(null, WRITE_INDEX_ERROR, index));
            }
        }
    }

    private static boolean isRoutingRequired(IndexMetadata indexMetadata) {
        MappingMetadata mapping = indexMetadata.mapping();
        // An index without a mapping counts as not requiring routing.
        return mapping != null && mapping.routingRequired();
    }

    private static boolean hasWriteAliasRouting(Metadata metadata, IndexMetadata indexMetadata) {
        Map<String, AliasMetadata> aliases = indexMetadata.getAliases();
        for (Map.Entry<String, AliasMetadata> alias : aliases.entrySet()) {
            // All indices the alias points to; their count decides whether the alias is
            // single-target.
            Set<Index> indices = metadata.aliasedIndices(alias.getKey());
            // A Boolean that may be null when the write flag is unset.
            Boolean writeIndex = alias.getValue().writeIndex();
            // has index routing and alias have only one target index and it is not a write alias or alias have multiple target index, but it is write alias.
            if (Objects.nonNull(alias.getValue().getIndexRouting())
                    && (indices.size() == 1 && !Boolean.FALSE.equals(writeIndex) || indices.size() > 1 && Boolean.TRUE.equals(writeIndex))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        AbstractEsJoin logicalJoin = call.rel(0);
        EsScan origScan = call.rel(1);

        SearchRequest searchRequest = origScan.getSearchRequest();

        validate(logicalJoin, searchRequest);
    }

    /**
     * Field and routing-parameter checks run before the index metadata check, so a bad field is
     * reported before cluster state is read.
     */
    public static void validate(AbstractEsJoin logicalJoin, SearchRequest searchRequest) {
        validateLeftField(logicalJoin);

        validateRightField(logicalJoin);

        validateRouting(searchRequest);

        validateIndices(logicalJoin);
    }
}
