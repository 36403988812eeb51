/*
 * Keeps one pooled JDBC DataSource per ConnectionConfig, built lazily with HikariCP settings taken
 * from the connection configuration plus cluster settings for pool size and connection timeout.
 * getDataSource creates or reuses a pool inside a privileged action, getDialect hands the metadata
 * to a DefaultDialectFactory, and close shuts down the cached pools and then empties the cache, so
 * a later getDataSource call builds a new pool.
 */
package io.siren.federate.connector.provider;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.siren.federate.connector.datasource.ConnectionConfig;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.pool.PooledDataSource;
import io.siren.federate.connector.provider.dialect.DefaultDialectFactory;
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

    /**
     * Cache of pools keyed by ConnectionConfig, so lookups depend on that type's equals and
     * hashCode; configurations that compare equal share a single pool.
     */
    private final ConcurrentHashMap<ConnectionConfig, DataSource> dataSources = new ConcurrentHashMap<>();


    public CalciteProviderImpl(Logger logger, ClusterSettings clusterSettings) {
        this.logger = logger;
        this.clusterSettings = clusterSettings;
        this.dialectFactory = new DefaultDialectFactory();
    }

    private DataSource createDataSource(final ConnectionConfig configuration, DataSource2 datasource) {
        final HikariConfig config = new HikariConfig();
        // The pool name also becomes the name of every pool thread, e.g. a data source id "sales"
        // gives pool and threads named "sales-pool".
        config.setPoolName(datasource.getId() + "-pool");
        // Daemon threads keep idle pool threads from holding the JVM open at shutdown.
        config.setThreadFactory(new DaemonThreadFactory(config.getPoolName()));

        config.setMaximumPoolSize(clusterSettings.get(ConnectorSettings.MAX_POOL_SIZE));

        // DataSource settings
        config.setDriverClassName(configuration.getDriverClassName());
        if (configuration.getDataSourceProperties() != null && configuration.getDataSourceProperties().size() > 0) {
            final Properties datasourceProperties = new Properties();

            // Convert all properties to String
            for (Map.Entry<String, Object> entry :
                    configuration.getDataSourceProperties().entrySet()) {
                // Properties only carries strings, so each value is turned into text with
                // toString, e.g. an Integer 50 is stored as "50".
                String value = entry.getValue().toString();
                datasourceProperties.setProperty(entry.getKey(), value);
            }
            config.setDataSourceProperties(datasourceProperties);
        }

        config.setJdbcUrl(configuration.getJdbcUrl());
        config.setUsername(configuration.getUsername());
        String password = configuration.getPassword();
        // A null or empty password leaves the Hikari password unset rather than sending an empty
        // one.
        if (!StringUtils.isEmpty(password)) {
            config.setPassword(configuration.getPassword());
        }

        // The setting is in seconds and Hikari expects milliseconds, e.g. 5 seconds becomes 5000.
        config.setConnectionTimeout(1000 * clusterSettings.get(ConnectorSettings.CONNECTION_TIMEOUT_SECONDS));
        // A threshold of 0 turns off Hikari leak detection.
        config.setLeakDetectionThreshold(0);

        return new PooledDataSource(config);
    }

    @Override
    public DataSource getDataSource(DataSource2 datasource) {

        // Pooled DataSource creation runs as a privileged action, one pool per configuration
        SpecialPermission.check();
        // computeIfAbsent runs createDataSource at most once per configuration even under
        // concurrent calls; only the first caller's data source id names the pool, and later
        // callers with an equal configuration get that same pool.
        return AccessController.doPrivileged((PrivilegedAction<DataSource>) () -> dataSources.computeIfAbsent(
                datasource.getConfiguration(ConnectionConfig.class), configuration -> createDataSource(configuration, datasource)));
    }

    @Override
    public SqlDialect getDialect(DatabaseMetaData databaseMetaData) {
        return dialectFactory.create(databaseMetaData);
    }


    @Override
    public void close() {

        // Pools are closed as a privileged action
        SpecialPermission.check();
        // The map is cleared only after this loop finishes, so every entry is visited before the
        // cache is emptied.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                dataSources.forEach((configuration, dataSource) -> {
                    // Entries that are not HikariDataSource instances are skipped and not closed.
                    if (dataSource instanceof HikariDataSource) {
                        try {
                            ((PooledDataSource) dataSource).close();
                        } catch (Throwable t) {
                            // A failure on one pool is only logged with its JDBC URL and does not
                            // stop the remaining pools from being closed.
                            logger.warn("Could not close connection for JDBC url {}", configuration.getJdbcUrl());
                        }
                    }
                });
                return null;
            }
        });

        // Now we can clear the map
        dataSources.clear();
    }

}
