/*
 * Stores data source configurations as documents of type datasource in the index named by the
 * connector settings. Each one is built from the stored source by detecting its type from the
 * top-level keys.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.document.AbstractDocumentRepository;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

public class DataSourceRepository extends AbstractDocumentRepository<Datasource, DataSourceProperties> {

	@Inject
	public DataSourceRepository(Settings settings, ClientService clientService) {
		super(settings, clientService.getClient());
	}


	@Override
	protected Map<String, Object> getMapping() {
		// No mapping is supplied, so the base repository's index() skips its create-if-missing
		// step.
		return null;
	}

	@Override
	protected String getIndexName() {
		return ConnectorSettings.DATASOURCE_INDEX.get(settings);
	}

	@Override
	protected String getType() {
		return "datasource";
	}

	@Override
	protected Datasource createDocument(String id, @Nullable Long version, @Nullable Map<String, Object> source) {
		if ((source == null) || source.isEmpty()) {
			throw new ElasticsearchException(String.format("The datasource [%s] is empty.", id));
		}
		DataSourceType type = DataSourceType.fromKeys(source.keySet());
		if (type == null) {
			throw new ElasticsearchException(String.format("The datasource [%s] has no known type.", id));
		}
		// The properties sit under the entry keyed by the detected type's name and must be a map;
		// a scalar or list there fails with the error below.
		Object sourceProperties = source.get(type.getType());
		if (sourceProperties instanceof Map == false) {
			throw new ElasticsearchException(String.format("The datasource [%s] does not contain a JDBC configuration object.", id));
		}
		return new Datasource(id, type.parseProperties((Map<String, Object>) sourceProperties), version);
	}
}
