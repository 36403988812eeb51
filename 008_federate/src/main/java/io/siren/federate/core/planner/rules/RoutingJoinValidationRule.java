/*
 * Validates a MultiIndexJoin for routing-join use whenever it has a scan child, using that scan's
 * search request. validateJoin runs four checks in a fixed order (left key, right key type,
 * request routing, left index routing). The first failure throws an IllegalArgumentException, so
 * later checks never run. The checks are public and static, so they can be invoked without a rule
 * match.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.elasticsearch.FieldType2.KeywordFieldType;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.join2.BaseJoin;
import io.siren.federate.core.planner.join2.MultiIndexJoin;
import io.siren.federate.core.planner.join2.RelValidationUtils;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;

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

/**
 * Validates that the routing join can be used for the left side of a join.
 */
public class RoutingJoinValidationRule extends RelOptRule {

    public final static RoutingJoinValidationRule INSTANCE = new RoutingJoinValidationRule();

    /**
     * The {} placeholder is filled by LoggerMessageFormat.format; with left key title, the message
     * starts "Left field is title".
     */
    public final static String LEFT_FIELD_MESSAGE = "Left field is {}, but " + JoinQueryBuilder.AlgoType.ROUTING_JOIN + " only supports _id and its aliases";

    public final static String CUSTOM_ROUTING_INDEX_MESSAGE =
            JoinQueryBuilder.AlgoType.ROUTING_JOIN + " does not support index {} on the left side of the join because a custom routing is used";

    public final static String WRITE_INDEX_ROUTING_MESSAGE =
            JoinQueryBuilder.AlgoType.ROUTING_JOIN + " does not support index {} on the left side of the join because it is the write index for an alias with index routing";


    public final static String RIGHT_FIELD_TYPE_MESSAGE = "Right field {} must be of type " + KeywordFieldType.class + " for " +
            JoinQueryBuilder.AlgoType.ROUTING_JOIN;

    public final static String ROUTING_PARAMETER_MESSAGE = JoinQueryBuilder.AlgoType.ROUTING_JOIN + " does not support using routing value as a parameter in the search request";

    private RoutingJoinValidationRule() {
        super(
            operand(MultiIndexJoin.class, unordered(operand(SirenTableFunctionScan.class, none()))),
            RoutingJoinValidationRule.class.getSimpleName());
    }

    public static void checkLeftField(BaseJoin join) {
        // The failure message names only the first left key, even for a multi-key join.
        if (!RelValidationUtils.hasRangeField(join.getLeft())) {
            throw new IllegalArgumentException(LoggerMessageFormat.format(null, LEFT_FIELD_MESSAGE, join.leftFieldName(0)));
        }
    }

    public static void checkRightField(BaseJoin join) {
        Set<String> errors = RelValidationUtils.validateExactType(join.getRight(), KeywordFieldType.class, null);
        // Any non-null result counts as failure, even an empty set; only null means the right side
        // passed.
        if (errors != null) {
            throw new IllegalArgumentException(LoggerMessageFormat.format(null, RIGHT_FIELD_TYPE_MESSAGE, join.rightFieldName(0)));
        }
    }

    public static void checkNoRouting(SearchRequest request) {
        // A routing value set on the request itself is rejected regardless of the index settings.
        if (request.routing() != null) {
            throw new IllegalArgumentException(ROUTING_PARAMETER_MESSAGE);
        }
    }

    public static void checkLeftIndexRouting(BaseJoin join) {
        // The cluster service is unwrapped from the planner context, so it must be available there
        // when this check runs.
        Metadata metadata = join.getCluster().getPlanner().getContext().unwrap(ClusterService.class).state().metadata();
        IndexTable leftEsTable = RelValidationUtils.getTableDefinition(join.getLeft());
        // Every concrete index behind the left table is checked; the first one with required or
        // alias index routing aborts the check.
        for (String index : leftEsTable.getIndices()) {
            IndexMetadata indexMetadata = metadata.index(index);
            if (hasRoutingRequired(indexMetadata)) {
                throw new IllegalArgumentException(LoggerMessageFormat.format(null, CUSTOM_ROUTING_INDEX_MESSAGE, index));
            }
            if (hasAliasRouting(metadata, indexMetadata)) {
                throw new IllegalArgumentException(LoggerMessageFormat.format(null, WRITE_INDEX_ROUTING_MESSAGE, index));
            }
        }
    }

    private static boolean hasRoutingRequired(IndexMetadata indexMetadata) {
        MappingMetadata mapping = indexMetadata.mapping();
        // An index without a mapping is treated as not requiring routing.
        return mapping != null && mapping.routingRequired();
    }

    private static boolean hasAliasRouting(Metadata metadata, IndexMetadata indexMetadata) {

        Map<String, AliasMetadata> aliases = indexMetadata.getAliases();
        // An alias counts only if it sets index routing and this index is the one that writes
        // through the alias go to.
        for (Map.Entry<String, AliasMetadata> alias : aliases.entrySet()) {
            Set<Index> indices = metadata.aliasedIndices(alias.getKey());
            Boolean writeIndex = alias.getValue().writeIndex();
            // A single-index alias is a write target unless write_index is explicitly false, so
            // null counts; a multi-index alias is a write target only when write_index is
            // explicitly true. Example: an alias with index routing over one index and no write
            // flag returns true, while the same alias over three indices with no flag does not.
            if (Objects.nonNull(alias.getValue().getIndexRouting()) &&
                    ((indices.size() == 1 && !Boolean.FALSE.equals(writeIndex)) ||
                            (indices.size() > 1 && Boolean.TRUE.equals(writeIndex)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        BaseJoin logicalJoin = call.rel(0);
        SirenTableFunctionScan origScan = call.rel(1);
        SearchRequest searchRequest = origScan.getSearchRequest();
        validateJoin(logicalJoin, searchRequest);
    }

    public static void validateJoin(BaseJoin logicalJoin, SearchRequest searchRequest) {
        // The order decides which message is reported: a request with routing and a bad left key
        // fails on the left key first.
        checkLeftField(logicalJoin);
        checkRightField(logicalJoin);
        checkNoRouting(searchRequest);
        checkLeftIndexRouting(logicalJoin);
    }

}
