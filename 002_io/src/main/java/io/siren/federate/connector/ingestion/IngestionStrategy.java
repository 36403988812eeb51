/*
 * Decides which index an ingestion writes into and what happens to that index afterwards.
 * createStrategy picks the incremental strategy, which writes straight into the target and keeps
 * the default no-op delete and swap steps, or the replace strategy. The replace strategy fixes a
 * fresh staging index name at construction, so one instance covers a single run. It checks that
 * the name is unused, later moves the target alias onto the staging index and deletes the older
 * indices that carry its prefix, or drops the staging index through deleteStagingIndex. All steps
 * report through ActionListener callbacks, never through return values.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.jobs.JobService;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.HashSet;
import java.util.List;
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
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.client.internal.IndicesAdminClient;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;

public interface IngestionStrategy {

    /**
     * Delivers the name of the index the ingestion should write into, or a failure.
     */
    void resolveIndexName(IndicesAdminClient indicesAdminClient, ActionListener<String> listener);

    /**
     * The default completes at once with null; only ReplaceStrategy overrides this and
     * swapAliases.
     */
    default void deleteStagingIndex(IndicesAdminClient indicesAdminClient, ActionListener<Void> listener) {
        listener.onResponse(null);
    }

    default void swapAliases(IndicesAdminClient indicesAdminClient, ActionListener<Void> listener) {
        listener.onResponse(null);
    }

    static IngestionStrategy createStrategy(IngestionProperties ingestionProperties) {
        Objects.requireNonNull(ingestionProperties, "The ingestion properties are missing.");
        // A null strategy falls back to INCREMENTAL.
        switch (Optional.ofNullable(ingestionProperties.getStrategy()).orElse(IngestionProperties.Strategy.INCREMENTAL)) {
            case INCREMENTAL:
                return new IncrementalStrategy(ingestionProperties);
            case REPLACE:
                return new ReplaceStrategy(ingestionProperties);
            // Reached for any Strategy constant other than the two handled here.
            default:
                throw new ElasticsearchException("Unknown ingestion strategy: " + ingestionProperties.getStrategy());
        }
    }

    /**
     * The constructor only checks that the properties and their target are non-null; it stores
     * nothing, so subclasses read what they need themselves.
     */
    abstract class BaseStrategy implements IngestionStrategy {
        protected BaseStrategy(IngestionProperties ingestionProperties) {
            Objects.requireNonNull(ingestionProperties, "The ingestion properties are missing.");
            Objects.requireNonNull(ingestionProperties.getTarget(), "The target index is missing.");
        }
    }

    class ReplaceStrategy extends BaseStrategy implements IngestionStrategy {

        private final String stagingIndex;
        private final String alias;
        private final String indexPrefix;

        private ReplaceStrategy(IngestionProperties ingestionProperties) {
            super(ingestionProperties);
            this.alias = ingestionProperties.getTarget();
            // Example: with a blank staging prefix and target "people", indexPrefix is ".people-"
            // and the staging index is ".people-" followed by the job id. With prefix "stg" they
            // are "stg-" and "stg-" plus the id.
            StringBuilder sb = new StringBuilder();
            if (!StringUtils.isBlank(ingestionProperties.getStagingPrefix())) {
                sb.append(ingestionProperties.getStagingPrefix());
            } else {
                sb.append('.');
                sb.append(ingestionProperties.getTarget());
            }
            sb.append('-');
            this.indexPrefix = sb.toString();
            // indexPrefix is captured before the job id is appended, so it matches staging indices
            // from every run of this ingestion, which swapAliases relies on when choosing what to
            // delete.
            sb.append(JobService.newJobId());
            this.stagingIndex = sb.toString();
        }

        @Override
        public void resolveIndexName(IndicesAdminClient indicesAdminClient, ActionListener<String> listener) {
            IndicesExistsRequest indicesExistsRequest = new IndicesExistsRequest()
                .indices(new String[]{stagingIndex})
                .masterNodeTimeout(ConnectorSettings.MASTER_NODE_TIMEOUT);

            indicesAdminClient.exists(
                indicesExistsRequest,
                ActionListener.wrap(
                    (indicesExistsResponse) -> {
                        // An existing index with the staging name is reported as a failure rather
                        // than written into. ElasticsearchException fills the {} placeholder with
                        // the index name.
                        if (indicesExistsResponse.isExists()) {
                            listener.onFailure(new ElasticsearchException("The staging index {} already exists.", stagingIndex));
                        } else {
                            listener.onResponse(stagingIndex);
                        }
                    },
                    listener::onFailure
                )
            );
        }

        @Override
        public void deleteStagingIndex(IndicesAdminClient indicesAdminClient, ActionListener<Void> listener) {
            IndicesExistsRequest indicesExistsRequest = new IndicesExistsRequest()
                .indices(new String[]{stagingIndex})
                .masterNodeTimeout(ConnectorSettings.MASTER_NODE_TIMEOUT);

            indicesAdminClient.exists(
                indicesExistsRequest,
                ActionListener.wrap(
                    (indicesExistsResponse) -> {
                        // A missing staging index counts as success, so this may be called even
                        // when the run never created one.
                        if (!indicesExistsResponse.isExists()) {
                            listener.onResponse(null);
                        } else {
                            DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest()
                                .indices(new String[]{stagingIndex})
                                .masterNodeTimeout(ConnectorSettings.MASTER_NODE_TIMEOUT);

                            indicesAdminClient.delete(deleteIndexRequest,
                                ActionListener.wrap(
                                    (acknowledgedResponse) -> {
                                        listener.onResponse(null);
                                    }, listener::onFailure
                                )
                            );
                        }
                    }, listener::onFailure
                )
            );
        }

        @Override
        public void swapAliases(IndicesAdminClient indicesAdminClient, ActionListener<Void> listener) {
            GetAliasesRequest getAliasesRequest = new GetAliasesRequest()
                .aliases(alias)
                .masterNodeTimeout(ConnectorSettings.MASTER_NODE_TIMEOUT);

            indicesAdminClient.getAliases(getAliasesRequest,
                ActionListener.wrap(
                    (getAliasesResponse) -> {
                        // Collects every index that currently carries the target alias; the set
                        // holds each index name once.
                        ImmutableOpenMap<String, List<AliasMetaData>> aliasMetaDataMap = getAliasesResponse.getAliases();
                        Set<String> previousIndexesToDelete = new HashSet<>();
                        IngestionStrategy.findIndexesWithAlias(aliasMetaDataMap, alias, previousIndexesToDelete::add);
                        // Create the Indices alias request to atomically swap the index behind the alias
                        IndicesAliasesRequest indicesAliasesRequest = new IndicesAliasesRequest()
                            .timeout(ConnectorSettings.MASTER_NODE_TIMEOUT);

                        // remove the previous indices aliases
                        previousIndexesToDelete.forEach(
                            indexToDelete -> indicesAliasesRequest.addAliasAction(
                                new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE)
                                    .alias(alias)
                                    .indices(indexToDelete)
                            )
                        );

                        // When no index holds the alias yet, as on a first run, the request only
                        // adds the alias to the staging index.
                        indicesAliasesRequest.addAliasAction(
                            new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
                                .alias(alias).indices(stagingIndex)
                        );

                        indicesAdminClient.aliases(
                            indicesAliasesRequest,
                            ActionListener.wrap(
                                (acknowledgedResponse) -> {
                                    // delete only the indices created by the ingestion
                                    String[] indexesToDelete = previousIndexesToDelete.stream()
                                        .filter(indexToDelete -> indexToDelete.startsWith(indexPrefix))
                                        .collect(Collectors.toList())
                                        .toArray(new String[0]);

                                    // Only indices whose names start with indexPrefix are deleted.
                                    // Example: with prefix ".people-", an index "people-old" that
                                    // held the alias loses it but is kept, while ".people-<old
                                    // id>" is deleted.
                                    if (indexesToDelete.length == 0) {
                                        listener.onResponse(null);
                                    } else {
                                        DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest()
                                            .indices(indexesToDelete)
                                            .timeout(ConnectorSettings.MASTER_NODE_TIMEOUT);

                                        // The response is sent only after the delete is
                                        // acknowledged; a failure here is reported although the
                                        // alias has already moved.
                                        indicesAdminClient.delete(deleteIndexRequest, ActionListener.wrap(
                                            (deleteAck) -> {
                                                listener.onResponse(null);
                                            }, listener::onFailure));
                                    }
                                },
                                listener::onFailure
                            )
                        );
                    },
                    listener::onFailure
                )
            );
        }
    }

    class IncrementalStrategy extends BaseStrategy implements IngestionStrategy {

        /**
         * The target name is used as the write index directly, with no existence check.
         */
        private final String targetIndex;

        private IncrementalStrategy(IngestionProperties ingestionProperties) {
            super(ingestionProperties);
            this.targetIndex = ingestionProperties.getTarget();
        }

        @Override
        public void resolveIndexName(IndicesAdminClient indicesAdminClient, ActionListener<String> listener) {
            listener.onResponse(targetIndex);
        }
    }

    /**
     * Walks every index entry in the map, skips null alias lists, and reports an index once for
     * each matching alias entry; swapAliases collects the results into a set, which removes
     * repeats.
     */
    static void findIndexesWithAlias(
        ImmutableOpenMap<String, List<AliasMetaData>> aliasMetaDataMap, String aliasToFind, Consumer<String> foundIndexes) {
        aliasMetaDataMap.forEach((cursor) -> {

            if (cursor.value != null) {
                cursor.value.forEach(aliasMetaData -> {
                    // The match is exact and case-sensitive. aliasToFind must be non-null, which
                    // holds here because the constructors reject a null target.
                    if (aliasToFind.equals(aliasMetaData.getAlias())) {
                        foundIndexes.accept(cursor.key);
                    }
                });
            }
        });
    }
}
