/*
 * Checks that a RoutingJoin can be used and throws IllegalArgumentException with a specific
 * message when it cannot; it never rewrites the plan. On a match of a RoutingJoin with a
 * FunctionScanFactory input, validateJoin runs four checks in order: the left field is _id or an
 * alias of it, the right field has ColumnType, the search request carries no routing parameter,
 * and no concrete left index requires custom routing or is written through an alias with index
 * routing. The first failing check ends validation. The static validators are public, so they can
 * also be called outside the rule.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder.AlgoType;
import io.siren.federate.core.planner.rel.FunctionScanFactory;
import io.siren.federate.core.planner.rel.JoinPlan;
import io.siren.federate.core.planner.rel.JoinUtils;
import io.siren.federate.core.planner.rel.RoutingJoin;
import io.siren.federate.core.planner.schema.IndexTable;
import io.siren.federate.core.planner.schema.ColumnType;

import java.util.Iterator;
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
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.logging.LoggerMessageFormat;

/**
 * Validates that a {@link RoutingJoin} can be used for the matched join.
 */
public class RoutingJoinRule extends RelOptRule {
    public static final RoutingJoinRule INSTANCE = new RoutingJoinRule();

    /**
     * Each {} placeholder in these messages is filled in order by LoggerMessageFormat.format;
     * AlgoType.ROUTING_JOIN is joined in by its string form.
     */
    public static final String LEFT_FIELD_MESSAGE = "Left field is {}, but " + AlgoType.ROUTING_JOIN + " only supports _id and its aliases";

    public static final String CUSTOM_ROUTING_MESSAGE = AlgoType.ROUTING_JOIN + " does not support index {} on the left side of the join because a custom routing is used";

    public static final String ALIAS_ROUTING_MESSAGE = AlgoType.ROUTING_JOIN + " does not support index {} on the left side of the join because it is the write index for an alias with index routing";

    public static final String RIGHT_FIELD_TYPE_MESSAGE = "Right field {} must be of type " + ColumnType.class + " for " + AlgoType.ROUTING_JOIN;

    public static final String ROUTING_PARAMETER_MESSAGE = AlgoType.ROUTING_JOIN + " does not support using routing value as a parameter in the search request";

    private RoutingJoinRule() {
        super(
            operand(RoutingJoin.class,
                unordered(
                    operand(FunctionScanFactory.class, none())
                )),
            RoutingJoinRule.class.getSimpleName()
        );
    }

    public static void validateLeftField(JoinPlan join) {
        // Only the left input is tested with isIdField; getLeftField(0) just names the first left
        // field in the message.
        if (!JoinUtils.isIdField(join.getLeft())) {
            throw new IllegalArgumentException(LoggerMessageFormat.format(null, LEFT_FIELD_MESSAGE, join.getLeftField(0)));
        }
    }

    public static void validateRightField(JoinPlan join) {
        Set<String> errors = JoinUtils.checkFieldType(join.getRight(), ColumnType.class, null);
        // Any non-null result from checkFieldType counts as a failure, so only a null result lets
        // the right field pass.
        if (errors != null) {
            throw new IllegalArgumentException(LoggerMessageFormat.format(null, RIGHT_FIELD_TYPE_MESSAGE, join.getRightField(0)));
        }
    }

    public static void validateSearchRouting(SearchRequest request) {
        // An explicit routing value on the request is rejected whatever its value.
        if (request.routing() != null) {
            throw new IllegalArgumentException(ROUTING_PARAMETER_MESSAGE);
        }
    }

    public static void validateIndexRouting(JoinPlan join) {
        // Retrieve the metadata from the cluster state
        Metadata metadata = join.getCluster().getPlanner().getContext()
            .unwrap(ClusterService.class).state().metadata();

        IndexTable leftEsTable = JoinUtils.getIndexTable(join.getLeft());
        // Every concrete index behind the left table is checked, and the first failing index
        // aborts validation with its name in the message.
        for (String index : leftEsTable.getConcreteIndexes()) {
            IndexMetadata indexMetadata = metadata.index(index);

            // Make sure that there is no custom routing on the index.
            if (hasRequiredRouting(indexMetadata)) {
                throw new IllegalArgumentException(
                    LoggerMessageFormat.format(null, CUSTOM_ROUTING_MESSAGE, index)
                );
            }

            // Check if the index has an alias with index routing, and that the index is not the write index for the alias.
            if (hasIndexRoutingAlias(metadata, indexMetadata)) {
                throw new IllegalArgumentException(
                    LoggerMessageFormat.format(null, ALIAS_ROUTING_MESSAGE, index)
                );
            }
        }
    }

    private static boolean hasRequiredRouting(IndexMetadata indexMetadata) {
        MappingMetadata mapping = indexMetadata.mapping();
        // An index with no mapping has no routing requirement and passes this check.
        return mapping != null && mapping.routing().required();
    }

    private static boolean hasIndexRoutingAlias(Metadata metadata, IndexMetadata indexMetadata) {
        ImmutableOpenMap<String, AliasMetadata> aliases = indexMetadata.getAliases();

        // Walks every alias of the index and returns on the first one that disqualifies it.
        for (Iterator<Map.Entry<String, AliasMetadata>> it = aliases.stream().iterator(); it.hasNext(); ) {
            Map.Entry<String, AliasMetadata> alias = it.next();
            Boolean writeIndex = alias.getValue().writeIndex(); //can be null, true, false

            // An alias disqualifies the index when it sets index routing and writeIndex is null or
            // true; only an explicit false exempts it. Example: an alias with index routing and
            // writeIndex unset returns true, while the same alias with writeIndex false is
            // skipped.
            if (Objects.nonNull(alias.getValue().getIndexRouting()) && !Boolean.FALSE.equals(writeIndex)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        // Retrieve matched relations
        final JoinPlan logicalJoin = call.rel(0);
        final FunctionScanFactory origScan = call.rel(1);
        // The scan's search request is needed only for the routing parameter check.
        final SearchRequest searchRequest = origScan.getSearchRequest();

        // Validate
        validateJoin(logicalJoin, searchRequest);
    }

    /**
     * Each check throws on failure, so a join that breaks several rules reports only the first one
     * in this order.
     */
    public static void validateJoin(JoinPlan logicalJoin, SearchRequest searchRequest) {
        validateLeftField(logicalJoin);
        validateRightField(logicalJoin);
        validateSearchRouting(searchRequest);
        validateIndexRouting(logicalJoin);
    }
}
