package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder.AlgoType;
import io.siren.federate.core.planner.elasticsearch.FieldType2.KeywordFieldType;
import io.siren.federate.core.planner.sql.logical.ElasticsearchJoinUtils;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;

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

/**
 * Validates a join that uses {@link AlgoType#ROUTING_JOIN}.<br>
 * The following criteria are validated:-
 * <ul>
 *     <li>The left join field, it must reference either the {@code _id} field or one of its aliases</li>
 *     <li>The indices on the left side of the join do not use custom routing</li>
 *     <li>The indices on the left side are not the write indices for routed aliases</li>
 * </ul>
 */
public class RoutingJoinRule implements PlanRule {

    /**
     * The templates use {} placeholders, which LoggerMessageFormat.format fills with the offending
     * field or index name.
     */
    public static final String LEFT_FIELD_MESSAGE = "Left field is {}, but " + AlgoType.ROUTING_JOIN +
        " only supports _id and its aliases";
    public static final String CUSTOM_ROUTING_MESSAGE = AlgoType.ROUTING_JOIN +
        " does not support index {} on the left side of the join because a custom routing is used";
    public static final String WRITE_INDEX_MESSAGE = AlgoType.ROUTING_JOIN +
        " does not support index {} on the left side of the join because it is the write index for an alias with index routing";
    public static final String RIGHT_FIELD_TYPE_MESSAGE = "Right field {} must be of type " + KeywordFieldType.class + " for " +
        AlgoType.ROUTING_JOIN;
    public static final String ROUTING_PARAMETER_MESSAGE = AlgoType.ROUTING_JOIN +
        " does not support using routing value as a parameter in the search request";

    /**
     * Match if the join algorithm is {@link AlgoType#ROUTING_JOIN}
     *
     * @param rel The current plan.
     * @return {@code true} if a match was found, {@code false} otherwise
     */
    @Override
    public boolean matches(PlanNode rel) {
        return rel instanceof LogicalJoin &&
           ((LogicalJoin) rel).getAlgoType() == AlgoType.ROUTING_JOIN;
    }

    /**
     * Throw an error if the join does not respect the criteria.
     *
     * @param rel The current plan.
     * @return The unchanged plan if the criteria were met
     */
    @Override
    public PlanNode apply(PlanNode rel) {
        LogicalJoin join = (LogicalJoin) rel;
        // The callback always throws, so apply never returns after a failed check. All reported
        // errors are joined with ", " into a single IllegalArgumentException.
        validate(join, errors -> {
            throw new IllegalArgumentException(String.join(", ", errors));
        });
        return rel;
    }

    /**
     * Validate the join
     *
     * @param join The logical join to validate
     * @param onErrors The callback function to call when validation errors occur
     * @return True if valid, false otherwise
     */
    public static boolean validate(LogicalJoin join, Consumer<Set<String>> onErrors) {
        // The checks run in a fixed order and each returns early. Only the first failing stage
        // reports errors; later stages are never evaluated.
        if (!BroadcastJoinRule.validateBroadcastJoin(join, onErrors)) {
            return false;
        }

        if (!validateLeftField(join, onErrors)) {
            return false;
        }

        // Despite its name, this checks the concrete indices of the left input's search table.
        return validateRightIndices(join, onErrors);
    }

    /**
     * Validate the left field. All references must be to the metadata _id field (or aliases)
     *
     * @param join The logical join to validate
     * @param onErrors The callback function to call when validation errors occur
     * @return True if valid, false otherwise
     */
    private static boolean validateLeftField(LogicalJoin join, Consumer<Set<String>> onErrors) {
        boolean isId = ElasticsearchJoinUtils.isIdJoin(join.getLeft());

        if (!isId) {
            onErrors.accept(Set.of(LoggerMessageFormat.format(null, LEFT_FIELD_MESSAGE, join.getLeftJoinField())));
        }

        return isId;
    }

    /**
     * Validate there are no custom routings or write indices involved on the left side
     *
     * @param join The logical join to validate
     * @param onErrors The callback function to call when validation errors occur
     * @return True if valid, false otherwise
     */
    private static boolean validateRightIndices(LogicalJoin join, Consumer<Set<String>> onErrors) {
        // Index and alias metadata come from the current cluster state at planning time.
        Metadata metadata = join.getCluster().getPlanner().getContext().unwrap(ClusterService.class).state().metadata();
        ElasticsearchTable leftEsTable = ElasticsearchJoinUtils.getElasticsearchTable(join.getLeft().getInput(0));

        // The scan stops at the first offending index, so at most one index is named in the error.
        for (String index : leftEsTable.getConcreteIndexes()) {
            IndexMetadata indexMetadata = metadata.index(index);

            // Required routing is checked before alias routing. An index that fails both is
            // reported only for its custom routing.
            if (hasRoutingRequired(indexMetadata)) {
                onErrors.accept(Set.of(LoggerMessageFormat.format(null, CUSTOM_ROUTING_MESSAGE, index)));
                return false;
            }
            if (isWriteIndexOfRoutedAlias(metadata, indexMetadata)) {
                onErrors.accept(Set.of(LoggerMessageFormat.format(null, WRITE_INDEX_MESSAGE, index)));
                return false;
            }
        }

        return true;
    }

    /**
     * Whether the index has a custom routing
     *
     * @param indexMetadata The index metadata
     * @return True if using a custom routing, false otherwise
     */
    private static boolean hasRoutingRequired(IndexMetadata indexMetadata) {
        MappingMetadata mapping = indexMetadata.mapping();

        // An index without a mapping counts as having no required routing.
        return mapping != null && mapping.routingRequired();
    }

    /**
     * Whether the index is the write index of an alias with index routing.
     *
     * @param metadata The cluster metadata
     * @param indexMetadata The index metadata
     * @return True if the index is the write index of a routed alias, false otherwise
     */
    private static boolean isWriteIndexOfRoutedAlias(Metadata metadata, IndexMetadata indexMetadata) {
        Map<String, AliasMetadata> aliases = indexMetadata.getAliases();

        for (Map.Entry<String, AliasMetadata> alias : aliases.entrySet()) {
            // This counts every index in the cluster that carries the alias, not just those joined
            // here.
            Set<Index> indices = metadata.aliasedIndices(alias.getKey());
            Boolean writeIndex = alias.getValue().writeIndex();

            // Aliases without index routing never disqualify the index.
            if (Objects.nonNull(alias.getValue().getIndexRouting())) {
                // An alias over a single index makes it the write index unless writeIndex is
                // explicitly false; an unset value counts as true. With several indices, only an
                // explicit true counts.
                if ((indices.size() == 1 && !Boolean.FALSE.equals(writeIndex)) ||
                    (indices.size() > 1 && Boolean.TRUE.equals(writeIndex))) {
                    return true;
                }
            }
        }

        return false;
    }

}
