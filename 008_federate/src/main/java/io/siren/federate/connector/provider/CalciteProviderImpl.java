/*
 * Builds and caches one Hikari connection pool per distinct JDBC configuration, and supplies
 * Calcite SQL dialects from database metadata. getDataSource creates a pool the first time it sees
 * a configuration and returns the cached pool on later calls. close shuts every cached pool and
 * empties the cache, so a later getDataSource builds fresh pools. Pool size and connection timeout
 * are read from cluster settings only when a pool is created, so a change to them affects only
 * pools built afterwards.
 */
package io.siren.federate.connector.provider;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.datasource.JdbcConfiguration;
import io.siren.federate.connector.provider.dialect.DefaultDialectFactory;
import io.siren.federate.connector.remote.PooledDataSource;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.DatabaseMetaData;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlDialectFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.common.settings.ClusterSettings;

public class CalciteProviderImpl implements CalciteProvider {

    private final Logger logger;
    private final ClusterSettings clusterSettings;
    private final SqlDialectFactory dialectFactory;
    private final String configurationPath;

    /**
     * Keyed by configuration equality; computeIfAbsent on this map makes concurrent first calls
     * for the same configuration build only one pool.
     */
    private final ConcurrentHashMap<JdbcConfiguration, DataSource> dataSources = new ConcurrentHashMap<>();

    public CalciteProviderImpl(Logger logger, ClusterSettings clusterSettings, String configurationPath) {
        this.logger = logger;
        this.clusterSettings = clusterSettings;
        this.dialectFactory = new DefaultDialectFactory();
        this.configurationPath = configurationPath;
    }

    private DataSource createDataSource(JdbcConfiguration configuration, DataSource2 datasource) {
        final HikariConfig config = new HikariConfig();
        // The name comes from the datasource that first triggered creation; another datasource
        // with an equal configuration reuses this pool and its name.
        config.setPoolName(datasource.getId() + "-pool");
        // Daemon pool threads do not keep the JVM alive at shutdown.
        config.setThreadFactory(new DaemonThreadFactory(config.getPoolName()));
        config.setMaximumPoolSize(this.clusterSettings.get(ConnectorSettings.jdbcPoolSizeSetting));
        config.setDriverClassName(configuration.getDriver());
        if (configuration.getProperties() != null && configuration.getProperties().size() > 0) {
            // replace placeholder with expected value
            Properties datasourceProperties = new Properties();
            for (Map.Entry<String, Object> entry : configuration.getProperties().entrySet()) {
                // Each property value is turned into a string and every <config-dir> in it becomes
                // the node's configuration path, e.g. <config-dir>/ca.pem with path /opt/conf
                // becomes /opt/conf/ca.pem.
                String value = StringUtils.replace(entry.getValue().toString(), "<config-dir>", configurationPath);
                datasourceProperties.setProperty(entry.getKey(), value);
            }
            config.setDataSourceProperties(datasourceProperties);
        }
        config.setJdbcUrl(configuration.getUrl());
        config.setUsername(configuration.getUsername());
        // Set the password only if the password is not empty
        String password = configuration.getPassword();
        // Null and empty passwords are both skipped, leaving the pool's password unset.
        if (!StringUtils.isEmpty(password)) {
            config.setPassword(configuration.getPassword());
        }
        // Hikari expects milliseconds, so a setting of 30 becomes 30000.
        config.setConnectionTimeout(this.clusterSettings.get(ConnectorSettings.connectionTimeoutSetting) * 1000);
        // Zero turns Hikari leak detection off.
        config.setLeakDetectionThreshold(0L);
        return new PooledDataSource(config);
    }

    @Override
    public DataSource getDataSource(DataSource2 datasource) {
        // Callers need SpecialPermission; the pool and its driver are then created with this
        // code's own privileges instead of the caller's.
        SpecialPermission.check();
        return AccessController.doPrivileged((PrivilegedAction<DataSource>)
                () -> this.dataSources.computeIfAbsent(datasource.getConfiguration(JdbcConfiguration.class),
                        (x) -> createDataSource(x, datasource)));
    }

    @Override
    public SqlDialect getDialect(DatabaseMetaData databaseMetaData) {
        return this.dialectFactory.create(databaseMetaData);
    }

    @Override
    public void close() {
        SpecialPermission.check();
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            // A failure closing one pool is only logged, and the loop goes on to the remaining
            // pools.
            this.dataSources.forEach((configuration, dataSource) -> {
                if (dataSource instanceof HikariDataSource) {
                    try {
                        ((PooledDataSource) dataSource).close();
                    } catch (Throwable t) {
                        this.logger.warn("Could not close connection for JDBC url {}", configuration.getUrl());
                    }
                }
            });
            return null;
        });
        // Clearing after closing stops later calls from being handed closed pools.
        this.dataSources.clear();
    }


}
