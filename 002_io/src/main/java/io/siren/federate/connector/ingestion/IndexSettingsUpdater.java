/*
 * Reads an index's current refresh interval and replica count and can write a pair of such values
 * back to the index. fetchSettings is the entry point: it sends a get-settings request and hands
 * its listener an instance holding the two values just read. withSettings returns a copy for the
 * same index with other values, and applySettings sends both values in one update-settings
 * request. Instances are immutable, and both requests run asynchronously, reporting through
 * ActionListener callbacks.
 */
package io.siren.federate.connector.ingestion;

import java.util.Objects;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequestBuilder;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequestBuilder;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.settings.Settings;
import org.slf4j.Logger;

/**
 * Utility to update "index.refresh_interval" and "index.number_of_replicas" setting
 */
class IndexSettingsUpdater {
    /**
     * These two keys are used both to read the values in fetchSettings and to write them in
     * applySettings, so what is read and what is written always refer to the same settings.
     */
    private final static String REFRESH_INTERVAL_SETTING = "index.refresh_interval";
    private final static String REPLICAS_SETTING = "index.number_of_replicas";

    private final Logger logger;
    private final String indexName;
    private final String refreshInterval;
    private final String numberOfReplicas;

    /**
     * Used only by fetchSettings; both values are looked up in the response under the index name
     * the request was made for.
     */
    private IndexSettingsUpdater(final Logger logger, final String ingestedIndexName, final GetSettingsResponse getSettingsResponse) {
        this.logger = logger;
        this.indexName = ingestedIndexName;
        this.refreshInterval = getSettingsResponse.getSetting(ingestedIndexName, REFRESH_INTERVAL_SETTING);
        this.numberOfReplicas = getSettingsResponse.getSetting(ingestedIndexName, REPLICAS_SETTING);
    }

    /**
     * Used by withSettings to build a copy that keeps the logger and index but carries the given
     * values.
     */
    private IndexSettingsUpdater(final Logger logger, final String ingestedIndexName, final String refreshInterval, final String numberOfReplicas) {
        this.logger = logger;
        this.indexName = ingestedIndexName;
        this.refreshInterval = refreshInterval;
        this.numberOfReplicas = numberOfReplicas;
    }

    /**
     * Create a copy of this IndexSettingsUpdater with new settings.
     *
     * @param refreshInterval new value for {@link #refreshInterval} setting.
     * @param numberOfReplicas new value for {@link #numberOfReplicas} setting
     * @return a new {@link IndexSettingsUpdater} for the same index with the given settings
     */
    IndexSettingsUpdater withSettings(final String refreshInterval, final String numberOfReplicas) {
        return new IndexSettingsUpdater(this.logger, this.indexName, refreshInterval, numberOfReplicas);
    }

    /**
     * The logger takes part in equality here, while hashCode leaves it out; that is still
     * consistent, because equal instances agree on every field that hashCode uses.
     */
    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof IndexSettingsUpdater)) {
            return false;
        }

        final IndexSettingsUpdater o = (IndexSettingsUpdater) other;
        return Objects.equals(this.logger, o.logger) &&
                Objects.equals(this.indexName, o.indexName) &&
                Objects.equals(this.refreshInterval, o.refreshInterval) &&
                Objects.equals(this.numberOfReplicas, o.numberOfReplicas);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.indexName, this.refreshInterval, this.numberOfReplicas);
    }

    /**
     * @param client    upstream caller client
     * @param listener listener with the result.
     */
    void applySettings(final ElasticsearchClient client, final ActionListener<AcknowledgedResponse> listener) {
        // Both settings go into a single request, so the index receives them together rather than
        // one at a time.
        final Settings settings = Settings.builder().put(REFRESH_INTERVAL_SETTING, this.refreshInterval)
                .put(REPLICAS_SETTING, this.numberOfReplicas).build();
        new UpdateSettingsRequestBuilder(client)
                .setIndices(this.indexName)
                .setSettings(settings)
                .execute(ActionListener.wrap(
                        listener::onResponse,
                        exception -> {
                            // Failures are logged with the index name before being passed on
                            // unchanged; a success is forwarded with no extra work.
                            logger.warn("Cannot set the \"refresh_interval\" and \"number_of_replicas\" settings for the index " + this.indexName, exception);
                            listener.onFailure(exception);
                        }));
    }

    /**
     * Fetch the current values of "index.refresh_interval" and "index.number_of_replicas" for an index and pass them to the next listener.
     */
    static void fetchSettings(final Logger logger, final ElasticsearchClient client, final String ingestedIndexName, final ActionListener<IndexSettingsUpdater> listener) {
        // The instance is built only when the response arrives, and a failure goes straight to the
        // caller's listener without logging.
        new GetSettingsRequestBuilder(client).addIndices(ingestedIndexName).execute(
                ActionListener.wrap(
                        response -> listener.onResponse(
                                new IndexSettingsUpdater(logger, ingestedIndexName, response)
                        ),
                        listener::onFailure
                )
        );
    }
}
