/*
 * Exposes the Calcite provider only on nodes whose settings enable the JDBC connector attribute.
 * On such nodes every call is forwarded to a CalciteProviderImpl built from the cluster settings
 * and the absolute configuration directory. On other nodes no delegate is built and close does
 * nothing.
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

public class SettingsAwareProvider implements CalciteProvider {
    private static final Logger logger = LogManager.getLogger(SettingsAwareProvider.class);
    /**
     * Stays null when the connector setting is off on this node.
     */
    private CalciteProvider delegate = null;

    private ClusterSettings clusterSettings;

    @Inject
    public SettingsAwareProvider(Settings settings, Environment environment, ClusterService clusterService) {

        // The flag is read from the node settings once, at construction, so a later change does
        // not affect this instance.
        if (!ConnectorSettings.jdbcNodeAttributeSetting.get(settings)) {
            // Do nothing here, the delegate will be null
            return;
        }

        this.clusterSettings = clusterService.getClusterSettings();
        // The absolute path lets <config-dir> placeholders in JDBC properties expand to absolute
        // file paths.
        delegate = new CalciteProviderImpl(logger, clusterSettings, environment.configFile().toAbsolutePath().toString());
    }

    @Override
    public DataSource getDataSource(DataSource2 datasource) {
        return delegate.getDataSource(datasource);
    }

    @Override
    public SqlDialect getDialect(DatabaseMetaData databaseMetaData) {
        return delegate.getDialect(databaseMetaData);
    }

    @Override
    public void close() {
        // The null check covers nodes where the connector is disabled.
        if (delegate != null) {
            delegate.close();
        }
    }
}
