/*
 * Validates joins whose algorithm is already set to `ROUTING_JOIN`. `validate` runs three checks
 * in a fixed order: the broadcast-join check, a check that the left side is an `_id` node, and a
 * check that no left index uses required routing or is the write target of an alias with index
 * routing. The first failing check reports to the supplied consumer and stops the rest. `apply`
 * supplies a consumer that throws `IllegalArgumentException`, so on success the join comes back
 * unchanged.
 */
package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder.AlgoType;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.PlanInspector;
import io.siren.federate.core.planner.types.PlannerTypes;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.logging.LoggerMessageFormat;
import org.elasticsearch.index.Index;

public class RoutingJoinRule implements PlanRule {

    /**
     * Each `{}` in these messages is filled by `LoggerMessageFormat.format` with the offending
     * key, field or index.
     */
    public static final String LEFT_FIELD_ERROR = "Left field is {}, but " + AlgoType.ROUTING_JOIN + " only supports _id and its aliases";

    public static final String ROUTING_CUSTOM_ROUTING_ERROR = AlgoType.ROUTING_JOIN + " does not support index {} on the left side of the join because a custom routing is used";

    public static final String ROUTING_WRITE_INDEX_ERROR = AlgoType.ROUTING_JOIN + " does not support index {} on the left side of the join because it is the write index for an alias with index routing";

    public static final String RIGHT_FIELD_TYPE_ERROR = "Right field {} must be of type " + PlannerTypes.ByteArrayType.class + " for " + AlgoType.ROUTING_JOIN;

    public static final String ROUTING_PARAMETER_ERROR = AlgoType.ROUTING_JOIN + " does not support using routing value as a parameter in the search request";

    @Override
    public boolean matches(FederatedRelNode node) {
        return node instanceof LogicalJoin logicalJoin && logicalJoin.getAlgoType() == AlgoType.ROUTING_JOIN;
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        final LogicalJoin logicalJoin = (LogicalJoin) node;

        // The consumer throws on any reported error. Its messages are joined with `", "`, so in
        // this path `validate` never returns false.
        validate(logicalJoin, (Consumer<Set<String>>) errors -> {
            throw new IllegalArgumentException(String.join(", ", errors));
        });

        return node;
    }

    /**
     * Public so that callers can pass their own consumer and use the boolean result instead of an
     * exception. Later checks assume the earlier ones passed.
     */
    public static boolean validate(final LogicalJoin logicalJoin, final Consumer<Set<String>> onErrors) {
        if (!BroadcastJoinRule.checkBroadcastJoin(logicalJoin, onErrors)) {
            return false;
        }

        if (!checkLeftIsId(logicalJoin, onErrors)) {
            return false;
        }

        return checkRoutingIndices(logicalJoin, onErrors);
    }

    private static boolean checkLeftIsId(final LogicalJoin join, final Consumer<Set<String>> onErrors) {
        boolean isId = PlanInspector.isIdNode(join.getLeft());
        if (!isId) {
            // The message names the left key that is not an `_id` node.
            onErrors.accept(Set.of(LoggerMessageFormat.format(null, LEFT_FIELD_ERROR, join.getLeftKey())));
        }
        return isId;
    }

    private static boolean checkRoutingIndices(final LogicalJoin join, final Consumer<Set<String>> onErrors) {
        // The cluster metadata comes from the `ClusterService` unwrapped from the planner context,
        // so that context has to provide one.
        Metadata metadata = join.getCluster().getPlanner().getContext().unwrap(ClusterService.class).state().metadata();

        // Only the table under the left input is inspected. The loop stops at the first index that
        // fails a check, so at most one index is reported.
        var leftEsTable = PlanInspector.getEsTable(join.getLeft().getInput(0));
        for (String index: leftEsTable.getIndices()) {

            IndexMetadata indexMetadata = metadata.index(index);
            if (hasRoutingRequired(indexMetadata)) {
                onErrors.accept(Set.of(LoggerMessageFormat.format(null, ROUTING_CUSTOM_ROUTING_ERROR, index)));
                return false;
            }

            if (hasRoutingAlias(metadata, indexMetadata)) {
                onErrors.accept(Set.of(LoggerMessageFormat.format(null, ROUTING_WRITE_INDEX_ERROR, index)));
                return false;
            }
        }

        return true;
    }

    private static boolean hasRoutingRequired(IndexMetadata indexMetadata) {
        MappingMetadata mapping = indexMetadata.mapping();
        // If the index has no mapping, routing is treated as not required.
        return mapping != null && mapping.routingRequired();
    }

    private static boolean hasRoutingAlias(Metadata metadata, IndexMetadata indexMetadata) {
        Map<String, AliasMetadata> aliases = indexMetadata.getAliases();
        for (Map.Entry<String, AliasMetadata> alias : aliases.entrySet()) {
            Set<Index> indices = metadata.aliasedIndices(alias.getKey());
            Boolean writeIndex = alias.getValue().writeIndex();
            // An alias counts when it has index routing and either points to exactly one index
            // whose write flag is not explicitly false, or points to several indices and this one
            // is explicitly the write index. For example, a routed alias on a single index with a
            // null flag counts; the same alias over two indices with a null flag does not.
            if (Objects.nonNull(alias.getValue().getIndexRouting()) &&
                (indices.size() == 1 && !Boolean.FALSE.equals(writeIndex) ||
                 indices.size() > 1 && Boolean.TRUE.equals(writeIndex))) {
                return true;
            }
        }
        return false;
    }
}
