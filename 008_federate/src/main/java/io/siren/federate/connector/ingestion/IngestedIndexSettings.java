/*
 * Reads the refresh interval and replica count of one index, lets a caller derive a copy holding
 * other values for both, and writes a copy's values back to that index. load sends a get-settings
 * request and builds an instance from the response. withSettings gives a new instance for the same
 * index, and applySettings sends both of its values in one update-settings request. Instances
 * never change, so the loaded one can be kept as it was while a changed copy is applied. Both
 * requests are asynchronous and report only through the given listener.
 */
package io.siren.federate.connector.ingestion;

import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequestBuilder;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequestBuilder;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.common.settings.Settings;

/**
 * Current settings of the index receiving the results of the ingestion.
 */
class IngestedIndexSettings {

    private static final String REFRESH_INTERVAL_SETTING = "index.refresh_interval";
    private static final String NUMBER_OF_REPLICAS_SETTING = "index.number_of_replicas";

    private final Logger logger;
    private final String indexName;
    /**
     * Null when the get-settings response holds no value for this index, for instance when the
     * setting was never set on the index, since load does not ask for defaults.
     */
    private final String refreshInterval;
    private final String numberOfReplicas;

    private IngestedIndexSettings(Logger logger,
                                  String ingestedIndexName,
                                  GetSettingsResponse getSettingsResponse) {
        super();
        this.logger = logger;
        this.indexName = ingestedIndexName;
        this.refreshInterval = getSettingsResponse.getSetting(ingestedIndexName, REFRESH_INTERVAL_SETTING);
        this.numberOfReplicas = getSettingsResponse.getSetting(ingestedIndexName, NUMBER_OF_REPLICAS_SETTING);
    }

    private IngestedIndexSettings(Logger logger,
                                  String ingestedIndexName,
                                  String indexRefreshInterval,
                                  String indexNumberOfReplicas) {
        this.logger = logger;
        this.indexName = ingestedIndexName;
        this.refreshInterval = indexRefreshInterval;
        this.numberOfReplicas = indexNumberOfReplicas;
    }

    /**
     * Copy the settings with different values for one or more settings.
     */
    IngestedIndexSettings withSettings(String indexRefreshInterval,
                                       String indexNumberOfReplicas) {
        // Only the two values change. The logger and index name are carried over, and this
        // instance is left as it is.
        return new IngestedIndexSettings(logger, this.indexName, indexRefreshInterval, indexNumberOfReplicas);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IngestedIndexSettings)) {
            return false;
        }
        IngestedIndexSettings o = (IngestedIndexSettings) other;
        // The logger takes part in equality, so two instances built with different loggers differ
        // even with the same index and values.
        return Objects.equals(logger, o.logger) &&
               Objects.equals(indexName, o.indexName) &&
               Objects.equals(refreshInterval, o.refreshInterval) &&
               Objects.equals(numberOfReplicas, o.numberOfReplicas);
    }

    @Override
    public int hashCode() {
        // The logger is left out here, which still keeps equal instances at equal hashes because
        // equal ones also match on these three fields.
        return Objects.hash(indexName, refreshInterval, numberOfReplicas);
    }

    /**
     * Update the existing index settings.
     */
    void applySettings(ElasticsearchClient client, ActionListener<AcknowledgedResponse> listener) {
        // Set refresh interval and number of replicas
        Settings settings = Settings.builder()
                                    .put(REFRESH_INTERVAL_SETTING, refreshInterval)
                                    .put(NUMBER_OF_REPLICAS_SETTING, numberOfReplicas)
                                    .build();
        // Both settings go in one request to the single index, so one acknowledgement or one
        // failure covers both. A null value from load is put as is, and the update settings API
        // treats a null as a reset to the default.
        UpdateSettingsRequestBuilder builder = new UpdateSettingsRequestBuilder(client)
                .setIndices(indexName)
                .setSettings(settings);
        // On failure a warning is logged and the failure is passed on to the listener.
        builder.execute(ActionListener.wrap(
            listener::onResponse,
            e -> {
                logger.warn("Cannot set the \"refresh_interval\" and \"number_of_replicas\" settings for the index " + indexName);
                listener.onFailure(e);
            }));
    }

    /**
     * Request index details.
     */
    static void load(Logger logger,
                     ElasticsearchClient client,
                     String ingestedIndexName,
                     ActionListener<IngestedIndexSettings> listener) {
        // No include-defaults flag is set, so only settings stored on the index come back.
        GetSettingsRequestBuilder builder = new GetSettingsRequestBuilder(client);
        builder.addIndices(ingestedIndexName);
        // The response is turned into an instance for the same name that was requested. A failure
        // goes to the listener unchanged.
        builder.execute(ActionListener.wrap(
            (response) -> listener.onResponse(new IngestedIndexSettings(logger, ingestedIndexName, response)),
            listener::onFailure));

    }
}
