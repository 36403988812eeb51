/*
 * Persists datasources through the generic configuration repository, in the index named by the
 * datasources index setting, using the client from ClientService. create rebuilds a Datasource
 * from a stored source map that has a key naming a known configuration type and, under that key,
 * the type's properties map, such as {"jdbc": {"driver": ..., "url": ...}}, the shape
 * Datasource.toXContent writes.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.config.AbstractConfigRepository;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

public class DatasourceService extends AbstractConfigRepository<Datasource, Configuration> {

    @Inject
    public DatasourceService(final Settings settings, final ClientService clientService) {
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

    protected String typeName() {
        return "datasource";
    }

    @Override
    protected Datasource create(final String id, @Nullable final Map<String, Object> source) {

        // Checked first so the type lookup always receives a non-empty key set; a null source and
        // {} both fail here, with the id in the message.
        if (source == null || source.isEmpty()) {
            throw new ElasticsearchException(String.format("The datasource [%s] is empty.", id));
        }

        final ConfigurationType type = ConfigurationType.find(source.keySet());
        if (type == null) {
            throw new ElasticsearchException(String.format("The datasource [%s] has no known type.", id));
        }

        // The type key must hold a nested object; a scalar such as "jdbc": "x" is rejected here,
        // and this check is what makes the unchecked cast below hold at the top level.
        final Object sourceProperties = source.get(type.getId());
        if (!(sourceProperties instanceof Map)) {
            throw new ElasticsearchException(String.format("The datasource [%s] does not contain a JDBC configuration object.", id));
        }

        // For JDBC, newConfiguration can also throw IllegalArgumentException, for an unknown
        // attribute or a bad properties map.
        return new Datasource(id, type.newConfiguration((Map<String, Object>) sourceProperties));
    }
}
