/*
 * Turns stored datasource documents into Datasource objects and takes the index name from the
 * connector settings. create expects a source whose top-level keys name a configuration type, with
 * that type's properties nested under its key as a map. Any other shape is rejected with an
 * ElasticsearchException that names the datasource id.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.auth.AuthorizedClientProvider;
import io.siren.federate.connector.config.AbstractConfigRepository;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

public class DatasourceFactory extends AbstractConfigRepository<Datasource,Configuration> {

  @Inject
  public DatasourceFactory(Settings settings, AuthorizedClientProvider clientService) {
    super(settings, clientService.getClient());
  }

  @Override
  protected Map<String, Object> getMapping() {
      // Returns null, so this repository supplies no explicit mapping of its own.
      return null;
  }

  @Override
  protected String getIndexName() {
    return ConnectorSettings.datasourcesIndexSetting.get(settings);
  }

  @Override
  protected Datasource create(String id, @Nullable Map<String,Object> source) {
    // Null and empty sources both end in the same "is empty" error at the bottom.
    if(source != null && !source.isEmpty()) {
      ConfigurationType type = ConfigurationType.find(source.keySet());
      if(type == null) {
        throw new ElasticsearchException(String.format("The datasource [%s] has no known type.", id));
      } 
      // The value under the type key must be a map; a string or list there goes to the error
      // branch below.
      Object sourceProperties = source.get(type.getId());
      if(sourceProperties instanceof Map) {
        // The cast is unchecked: only the outer Map type was tested, and String keys with Object
        // values are assumed.
        Map<String,Object> properties = (Map<String,Object>)sourceProperties;
        return new Datasource(id, type.newConfiguration(properties));
      }
      else {
        throw new ElasticsearchException(String.format("The datasource [%s] does not contain a JDBC configuration object.", id));
      }
    }
    else {
      throw new ElasticsearchException(String.format("The datasource [%s] is empty.", id));
    }
  }
  
}
