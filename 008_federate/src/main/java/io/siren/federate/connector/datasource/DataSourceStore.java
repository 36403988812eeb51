/*
 * Reads datasource documents from the index named by the datasources index setting and turns each
 * source map into a DataSource2. The source must hold an entry keyed by a configuration type id
 * whose value is a map. The matching ConfigurationType then parses that map into a configuration.
 */
package io.siren.federate.connector.datasource;

import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;

import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.configdocument.ConfigDocumentService;
import io.siren.federate.connector.settings.ConnectorSettings;

public class DataSourceStore extends ConfigDocumentService<DataSource2, Configuration> {

    @Inject
    public DataSourceStore(
        final Settings settings,
        final AuthClient clientService
    ) {
        super(settings, clientService.getClient());
    }

    @Override
    protected Map<String, Object> getMapping() {
        return null;
    }

    @Override
    protected String getIndexName() {
        return ConnectorSettings.datasourcesIndexSetting.get(settings);
    }

    @Override
    protected DataSource2 create(String id, long seqNo, long primaryTerm, @Nullable Map<String, Object> source) {
        if (source == null || source.isEmpty()) {
            throw new ElasticsearchException(String.format("The datasource [%s] is empty.", id));
        }

        // The first type in enum declaration order whose id is a key of the source wins, e.g.
        // {"elastic": {...}} gives ELASTIC; a source with none of these keys is rejected.
        var type = ConfigurationType.find(source.keySet());
        if (type == null) {
            throw new ElasticsearchException(String.format("The datasource [%s] has no known type.", id));
        }

        var sourceProperties = source.get(type.getId());
        // A null or non-map value under the type key is rejected here before the cast below.
        if (!(sourceProperties instanceof Map)) {
            throw new ElasticsearchException(String.format("The datasource [%s] does not contain a JDBC configuration object.", id));
        }

        return new DataSource2(id, seqNo, primaryTerm, type.newConfiguration((Map) sourceProperties));
    }
}
