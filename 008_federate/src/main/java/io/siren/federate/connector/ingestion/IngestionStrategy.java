package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.IndicesAdminClient;
import org.elasticsearch.cluster.metadata.AliasMetadata;

public interface IngestionStrategy {

    /**
     * Returns the index to which the documents should be put.
     *
     * @param client
     *            A client to access the cluster.
     * @param listener
     *            The listener to notify once the index is ready.
     */
    void prepareIndex(IndicesAdminClient client, ActionListener<String> listener);

    /**
     * Deletes the staging index, if the strategy uses one.
     *
     * @param client
     *            A client to access the cluster.
     * @param listener
     *            The listener to notify once the deletion is done.
     */
    default void deleteStagingIndex(IndicesAdminClient client, ActionListener<Void> listener) {
        listener.onResponse(null);
    }

    /**
     * Applies the changes of the ingestion (e.g. performs a switch of an alias from one index to another).
     *
     * @param client
     *            A client to access the cluster.
     * @param listener
     *            The listener to notify once the swapping is done.
     */
    default void swapAlias(IndicesAdminClient client, ActionListener<Void> listener) {
        listener.onResponse(null);
    }

    static IngestionStrategy forProperties(IngestionProperties ingestionProperties) {
        Objects.requireNonNull(ingestionProperties, "The ingestion properties are missing.");
        // A missing strategy falls back to INCREMENTAL.
        return switch (Optional.ofNullable(ingestionProperties.getStrategy()).orElse(IngestionProperties.Strategy.INCREMENTAL)) {
            case INCREMENTAL -> new IncrementalIngestionStrategy(ingestionProperties);
            case REPLACE -> new ReplaceIngestionStrategy(ingestionProperties);
            default -> throw new ElasticsearchException("Unknown ingestion strategy: " + ingestionProperties.getStrategy());
        };
    }

    /**
     * Every strategy needs a target. The constructor fails with NullPointerException when the
     * properties or their target are null.
     */
    public static abstract class AbstractIngestionStrategy implements IngestionStrategy {

        protected AbstractIngestionStrategy(IngestionProperties ingestionProperties) {
            Objects.requireNonNull(ingestionProperties, "The ingestion properties are missing.");
            Objects.requireNonNull(ingestionProperties.getTarget(), "The target index is missing.");
        }
    }

    static class IncrementalIngestionStrategy extends AbstractIngestionStrategy {

        // The index we must put the documents into.
        private final String targetIndex;

        private IncrementalIngestionStrategy(IngestionProperties ingestionProperties) {
            super(ingestionProperties);
            this.targetIndex = ingestionProperties.getTarget();
        }

        @Override
        public void prepareIndex(IndicesAdminClient client, ActionListener<String> listener) {
            // Documents go straight into the target, so there is no staging index to delete and no
            // alias to swap.
            listener.onResponse(targetIndex);
        }
    }

    /**
     * This strategy replaces an existing index instead of appending to it.
     *
     * The documents are put into a new staging index. When the alias is swapped, the target alias is moved from the
     * indexes it pointed to onto the staging index, and the previous staging indexes are deleted.
     */
    static class ReplaceIngestionStrategy extends AbstractIngestionStrategy {

        private final String stagingIndex;

        private final String targetIndex;

        /**
         * Holds the staging prefix without the id. swapAlias deletes only indexes whose names
         * start with it.
         */
        private final String indexPrefix;

        /**
         * With target "logs" and no staging prefix, indexPrefix is ".logs-" and the staging index
         * is ".logs-" followed by a generated id. With staging prefix "stg", they are "stg-" and
         * "stg-" plus the id. A blank prefix counts as missing.
         */
        private ReplaceIngestionStrategy(IngestionProperties ingestionProperties) {
            super(ingestionProperties);
            this.targetIndex = ingestionProperties.getTarget();

            // Create the name of the staging index.
            StringBuilder sb = new StringBuilder();
            if (!StringUtils.isBlank(ingestionProperties.getStagingPrefix())) {
                sb.append(ingestionProperties.getStagingPrefix());
            } else {
                sb.append('.');
                // By default the staging index is the target name prefixed with a ".".
                sb.append(ingestionProperties.getTarget());
            }
            sb.append('-');
            indexPrefix = sb.toString();
            sb.append(JobService.generateId());
            stagingIndex = sb.toString();
        }

        @Override
        public void prepareIndex(IndicesAdminClient client, ActionListener<String> listener) {
            // Fail if the staging index already exists.
            client.prepareGetIndex().setIndices(stagingIndex).setIndicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN_CLOSED)
                .execute(ActionListener.wrap(indexResponse -> {
                    if (indexResponse.getIndices().length > 0) {
                        listener.onFailure(
                                new ElasticsearchException("The staging index {} already exists.", stagingIndex));
                        return;
                    }
                    listener.onResponse(stagingIndex);
                }, listener::onFailure));
        }

        // Delete the staging index (if it exists).
        @Override
        public void deleteStagingIndex(IndicesAdminClient client, ActionListener<Void> listener) {
            // The index is looked up first, so calling this when the staging index was never
            // created completes without error.
            client.prepareGetIndex().setIndices(stagingIndex).setIndicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN_CLOSED)
                    .execute(ActionListener.wrap(indexResponse -> {
                        if (indexResponse.getIndices().length == 0) {
                            listener.onResponse(null);
                            return;
                        }
                        DeleteIndexRequest deleteRequest = new DeleteIndexRequest()
                                .indices(stagingIndex).masterNodeTimeout(ConnectorSettings.defaultActionTimeout);
                        client.delete(deleteRequest, ActionListener.wrap(deleteAck -> {
                            listener.onResponse(null);
                        }, listener::onFailure));
                    }, listener::onFailure));
        }

        /**
         * Moves the target alias onto the staging index, then deletes the old staging indexes it
         * pointed to.
         */
        @Override
        public void swapAlias(IndicesAdminClient client, ActionListener<Void> listener) {
            // First retrieve the current index associated to the alias.
            GetAliasesRequest getAliasesRequest =
                new GetAliasesRequest().aliases(targetIndex).masterNodeTimeout(ConnectorSettings.defaultActionTimeout);
            client.getAliases(getAliasesRequest, ActionListener.wrap(getAliasesResponse -> {
                Map<String, List<AliasMetadata>> aliasMetadataMap =
                    getAliasesResponse.getAliases();
                Set<String> previousIndexesToDelete = new HashSet<>();
                collectAliasIndexes(aliasMetadataMap, targetIndex, previousIndexesToDelete::add);

                // Reassign the alias.
                IndicesAliasesRequest indicesAliasesRequest = new IndicesAliasesRequest()
                        .timeout(ConnectorSettings.defaultActionTimeout);
                // All REMOVE actions and the ADD go in one aliases request. Elasticsearch applies
                // them together, so searches on the alias never find it missing or spread over old
                // and new indexes.
                previousIndexesToDelete.forEach(indexToDelete -> {
                    indicesAliasesRequest.addAliasAction(
                            new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE)
                            .alias(targetIndex).indices(indexToDelete));
                });
                indicesAliasesRequest.addAliasAction(new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
                        .alias(targetIndex).indices(stagingIndex));
                client.aliases(indicesAliasesRequest, ActionListener.wrap(acknowledgedResponse -> {
                    // Indexes that lost the alias but lack indexPrefix are kept with their data.
                    // Deletion starts only after the alias change succeeds.
                    String[] indexesToDelete = previousIndexesToDelete.stream()
                            // Only delete indexes that carry the staging prefix of the target.
                            .filter(index -> index.startsWith(indexPrefix)).collect(Collectors.toList())
                            .toArray(new String[0]);

                    if (indexesToDelete.length == 0) {
                        listener.onResponse(null);
                        return;
                    }
                    client.delete(new DeleteIndexRequest().indices(indexesToDelete).timeout(ConnectorSettings.defaultActionTimeout),
                        ActionListener.wrap(deleteAck -> listener.onResponse(null), listener::onFailure));
                }, listener::onFailure));
            }, listener::onFailure));
        }
    }

    /**
     * Passes each index that carries aliasToFind to foundIndexes. Indexes with a null alias list
     * are skipped. An index can be reported more than once, so callers should collect into a set.
     */
    static void collectAliasIndexes(Map<String, List<AliasMetadata>> aliasMetadataMap, String aliasToFind,
            Consumer<String> foundIndexes) {
        aliasMetadataMap.entrySet().forEach(cursor -> {
            if (cursor.getValue() != null) {
                cursor.getValue().forEach(alias -> {
                    if (aliasToFind.equals(alias.getAlias())) {
                        foundIndexes.accept(cursor.getKey());
                    }
                });
            }
        });
    }
}
