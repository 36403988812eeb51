/*
 * Injected entry point that forwards each CalciteProvider call to a CalciteProviderImpl. When the
 * connector enabled setting is false, the constructor returns early, leaving provider and
 * clusterSettings null. close checks for that case, whereas getDataSource and getDialect call the
 * provider without a null check and so are only usable when the connector is enabled.
 */
package io.siren.federate.connector.provider;

import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.apache.calcite.sql.SqlDialect;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;

public class ProviderService implements CalciteProvider {

    private static final Logger logger = LogManager.getLogger(ProviderService.class);

    private CalciteProvider provider = null;

    private ClusterSettings clusterSettings;

    @Inject
    public ProviderService(Settings settings, Environment environment, ClusterService clusterService) {

        boolean enabled = ConnectorSettings.enabledSetting.get(settings);
        if (!enabled) {
            return;
        }

        clusterSettings = clusterService.getClusterSettings();
        // The provider is built only on the enabled path, receiving this class's logger, the
        // cluster settings and the configuration directory path.
        provider = new CalciteProviderImpl(logger, clusterSettings, environment.configFile().toString());

    }

    @Override
    public DataSource getDataSource(DataSource2 datasource) {
        return provider.getDataSource(datasource);
    }

    @Override
    public SqlDialect getDialect(DatabaseMetaData databaseMetaData) {
        return provider.getDialect(databaseMetaData);
    }

    @Override
    public void close() {
        // Guards the disabled case, where no provider was created and there is nothing to close.
        if (provider != null){
            provider.close();
        }
    }
}
