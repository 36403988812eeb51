/*
 * Checks, without changing the plan, that a logical join tagged ROUTING_JOIN can use that
 * algorithm. rewrite runs validate with an error handler that throws IllegalArgumentException;
 * validate itself accepts any handler and reports success as a boolean. The checks run in a fixed
 * order and stop at the first failure. First the generic JoinValidator runs, then a check that the
 * left join field is the _id field. The last check reads the current cluster state and rejects any
 * left-side index that requires custom routing or is the write index of an alias with index
 * routing.
 */
package io.siren.federate.core.planner.plan.logical.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.plan.logical.JoinInputs;
import io.siren.federate.core.planner.plan.logical.LogicalJoin;
import io.siren.federate.core.planner.plan.logical.PlanNode;
import io.siren.federate.core.planner.schema.ColumnType;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.logging.LoggerMessageFormat;

/**
 * Validates joins that use the routing join algorithm
 */
public class RoutingJoinRule implements JoinRule {
    /**
     * The {} placeholders are filled by LoggerMessageFormat.format; the algorithm name is
     * concatenated in through its string form.
     */
    public static final String LEFT_FIELD_MESSAGE = "Left field is {}, but " + JoinQueryBuilder.AlgoType.ROUTING_JOIN
            + " only supports _id and its aliases";
    public static final String ROUTING_CUSTOM_MESSAGE = JoinQueryBuilder.AlgoType.ROUTING_JOIN
            + " does not support index {} on the left side of the join because a custom routing is used";
    public static final String WRITE_INDEX_MESSAGE = JoinQueryBuilder.AlgoType.ROUTING_JOIN
            + " does not support index {} on the left side of the join because it is the write index for an alias with index routing";
    /**
     * Concatenating a Class inserts its toString form: the word class followed by the fully
     * qualified name.
     */
    public static final String RIGHT_FIELD_TYPE_MESSAGE = "Right field {} must be of type " + ColumnType.StringType.class + " for "
            + JoinQueryBuilder.AlgoType.ROUTING_JOIN;
    public static final String ROUTING_PARAM_MESSAGE = JoinQueryBuilder.AlgoType.ROUTING_JOIN
            + " does not support using routing value as a parameter in the search request";

    @Override
    public boolean matches(PlanNode node) {
        return node instanceof LogicalJoin logicalJoin && logicalJoin.getAlgoType() == JoinQueryBuilder.AlgoType.ROUTING_JOIN;
    }

    @Override
    public PlanNode rewrite(PlanNode node) {
        var logicalJoin = ((LogicalJoin) node);
        validate(logicalJoin, errors -> {
            // The error set is joined with commas into one message. Since the handler throws, the
            // false returns of validate never reach this method.
            throw new IllegalArgumentException(String.join(", ", errors));
        });
        return node;
    }

    /**
     * Validates that a join with ROUTING_JOIN algorithm meets all requirements
     *
     * @param logicalJoin Join to validate
     * @param onErrors Handler for errors
     *
     * @return true if all checks pass, false otherwise
     */
    public static boolean validate(LogicalJoin logicalJoin, Consumer<Set<String>> onErrors) {
        // Each check returns false after reporting, so later checks run only when earlier ones
        // pass.
        if (!JoinValidator.validate(logicalJoin, onErrors)) {
            return false;
        }

        if (!checkLeftIsId(logicalJoin, onErrors)) {
            return false;
        }

        return checkRoutingIndices(logicalJoin, onErrors);
    }

    /**
     * Ensure left field is either _id or an alias to it
     */
    private static boolean checkLeftIsId(LogicalJoin join, Consumer<Set<String>> onErrors) {
        boolean isId = JoinInputs.isIdField(join.getLeft());

        if (!isId) {
            onErrors.accept(Set.of(LoggerMessageFormat.format(null, LEFT_FIELD_MESSAGE, join.getLeftFieldName())));
        }

        return isId;
    }

    /**
     * Check that routing is not custom
     */
    private static boolean checkRoutingIndices(LogicalJoin join, Consumer<Set<String>> onErrors) {
        // Index metadata comes from the live cluster state, read through the ClusterService that
        // the planner context must be able to unwrap.
        var metadata = join.getCluster()
            .getPlanner()
            .getContext()
            .unwrap(ClusterService.class)
            .state()
            .metadata();

        // The index table is taken from the first input of the left side.
        var leftEsTable = JoinInputs.getIndexTable(join.getLeft().getInput(0));
        // The loop stops at the first offending index, so the error names only that index.
        for (var index : leftEsTable.getIndices()) {
            var indexMetadata = metadata.index(index);
            if (hasRequiredRouting(indexMetadata)) {
                onErrors.accept(Set.of(LoggerMessageFormat.format(null, ROUTING_CUSTOM_MESSAGE, index)));
                return false;
            }

            if (hasWriteIndexRouting(metadata, indexMetadata)) {
                onErrors.accept(Set.of(LoggerMessageFormat.format(null, WRITE_INDEX_MESSAGE, index)));
                return false;
            }
        }

        return true;
    }

    /**
     * Helper to validate custom routing
     */
    private static boolean hasRequiredRouting(IndexMetadata indexMetadata) {
        var mapping = indexMetadata.mapping();
        // An index without a mapping counts as not requiring routing.
        return mapping != null && mapping.routing().required();
    }

    /**
     * Helper to validate index routing
     */
    private static boolean hasWriteIndexRouting(Metadata metadata, IndexMetadata indexMetadata) {
        var aliases = indexMetadata.getAliases();
        for (Iterator<Map.Entry<String, AliasMetadata>> it = aliases.stream().iterator(); it.hasNext();) {
            var alias = it.next();
            var writeIndex = alias.getValue().writeIndex();
            // An alias counts when it sets index routing and its write index flag is true or
            // unset; only an explicit false excludes it. For example, an alias with index routing
            // 1 and no write index flag makes the index fail the check.
            if (Objects.nonNull(alias.getValue().getIndexRouting()) && !Boolean.FALSE.equals(writeIndex)) {
                return true;
            }
        }
        return false;
    }
}
