/*
 * Builds and caches one HikariCP connection pool and one SQL dialect per JDBC configuration, and
 * from them the Calcite conventions and schemas used to query external databases. getDataSource
 * creates a pool on first use. getDialect borrows a connection from that pool to read database
 * metadata. getConvention pairs the dialect with an expression naming the datasource's sub-schema,
 * and getSchema combines the pool with a convention's dialect. Both maps are shared across threads
 * and filled through computeIfAbsent until close clears them. Work that reaches driver code runs
 * inside doPrivileged after a SpecialPermission check.
 */
package io.siren.federate.connector.provider;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.siren.federate.connector.common.JdbcConvention;
import io.siren.federate.connector.common.FederateJdbcSchema;
import io.siren.federate.connector.common.PooledDataSource;
import io.siren.federate.connector.common.dialect.FederateDialect;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.JdbcConfiguration;
import io.siren.federate.connector.index.IndexRoot;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Schemas;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;

public class CalciteProviderImpl extends ProviderBase {
    private final URLClassLoader classLoader;
    private final Logger logger;
    private final Settings nodeSettings;
    /**
     * Pools keyed by connection configuration; equal configurations share one pool, named after
     * whichever datasource first asked for it.
     */
    private final ConcurrentHashMap<JdbcConfiguration,DataSource> dataSources;
    /**
     * Dialects keyed the same way; an entry is stored only after the metadata read succeeds.
     */
    private final ConcurrentHashMap<JdbcConfiguration, FederateDialect> dialects;

    public CalciteProviderImpl(URLClassLoader classLoader, Logger logger, Settings nodeSettings) {
        super(classLoader, logger, nodeSettings);
        this.dataSources = new ConcurrentHashMap<>();
        this.dialects = new ConcurrentHashMap<>();
        this.classLoader = classLoader;
        this.logger = logger;
        this.nodeSettings = nodeSettings;
    }

    private DataSource createDataSource(JdbcConfiguration configuration, Datasource datasource, ClusterSettings settings) {
        // The context class loader is switched to the driver class loader so classes loaded by
        // name through it resolve against the driver jars; the finally block restores the caller's
        // loader even when configuration throws.
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
        HikariConfig config = new HikariConfig();
        config.setPoolName(datasource.getName() + "-pool");
        // Pool threads are daemons named after the pool, so they never keep the JVM alive.
        config.setThreadFactory(new DaemonThreadFactory(config.getPoolName()));
        config.setMaximumPoolSize(settings.get(ConnectorSettings.jdbcConnectionPoolSizeSetting));
        config.setDriverClassName(configuration.getDriver());
        if (configuration.getProperties() != null && configuration.getProperties().size() > 0) {
            Properties datasourceProperties = new Properties();
            for (Map.Entry<String, Object> entry : configuration.getProperties().entrySet()) {
                // Property values are converted with toString and resolved against the node
                // settings before they reach the driver.
                String value = JdbcConfiguration.resolveDriverPath(entry.getValue().toString(), nodeSettings);
                datasourceProperties.setProperty(entry.getKey(), value);
            }
            config.setDataSourceProperties(datasourceProperties);
        }
        config.setJdbcUrl(JdbcConfiguration.resolveDriverPath(configuration.getUrl(), nodeSettings));
        config.setUsername(configuration.getUsername());
        final String password = configuration.getPassword();
        // A null or empty password leaves the pool config without a password.
        if (!StringUtils.isEmpty(password))
            config.setPassword(configuration.getPassword());
        // Per-driver setup is keyed on the exact driver class name: two drivers get SQL run on
        // each new connection, two others get an explicit validation query.
        if (configuration.getDriver().equals("com.microsoft.sqlserver.jdbc.SQLServerDriver"))
            config.setConnectionInitSql("SET DATEFIRST 1");
        if (configuration.getDriver().equals("com.mysql.jdbc.Driver"))
            config.setConnectionInitSql("SET NAMES utf8mb4");
        if (configuration.getDriver().equals("net.sourceforge.jtds.jdbc.Driver"))
            config.setConnectionTestQuery("SELECT 1");
        if (configuration.getDriver().equals("com.dremio.jdbc.Driver"))
            config.setConnectionTestQuery("SELECT 1");
        // The setting is multiplied by 1000 because HikariConfig takes milliseconds, so a value of
        // 30 becomes 30000.
        config.setConnectionTimeout(settings.get(ConnectorSettings.connectionTimeoutSetting) * 1000);
        // leak detection is disabled
        config.setLeakDetectionThreshold(0L);
        // The loader passed here is still the driver class loader, because the restore happens
        // only in finally.
        return new PooledDataSource(datasource, config, Thread.currentThread().getContextClassLoader());
        } finally{
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }

    @Override
    public DataSource getDataSource(Datasource datasource, ClusterSettings settings) {
        // Callers need SpecialPermission before the privileged block runs code with this plugin's
        // permissions.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        // computeIfAbsent creates at most one pool per configuration even under concurrent calls;
        // later calls return the cached pool whatever settings they pass.
        return AccessController.doPrivileged((PrivilegedAction<DataSource>)() ->
            dataSources.computeIfAbsent(datasource.getConfiguration(JdbcConfiguration.class), (cfg) -> createDataSource(cfg, datasource, settings))
        );
    }

    @Override
    public FederateDialect getDialect(Datasource datasource, ClusterSettings settings) {

        // The pool is obtained first; getDataSource performs its own permission check and
        // privileged block.
        final DataSource sqlDataSource = getDataSource(datasource, settings);
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        return AccessController.doPrivileged((PrivilegedAction<FederateDialect>)() ->
            dialects.computeIfAbsent(datasource.getConfiguration(JdbcConfiguration.class), cfg -> {
            // The borrowed connection is used only for metadata and goes back to the pool through
            // try-with-resources.
            try (final Connection connection = sqlDataSource.getConnection()) {
                return FederateDialect.fromMetadata(connection.getMetaData());
            } catch (Throwable t) {
                throw new ElasticsearchException("Could not get dialect for datasource.", t);
            }
        })
        );
    }

    @Override
    public JdbcSchema getSchema(Datasource datasource, @Nullable IndexRoot root, JdbcConvention convention, ClusterSettings settings) {
        final String rootCatalog;
        final String rootSchema;

        if (null != root) {
            rootCatalog = root.getCatalog();
            rootSchema = root.getSchema();
        } else {
            rootCatalog = null;
            rootSchema = null;
        }

        // The dialect comes from the convention rather than getDialect, so the convention should
        // belong to the same datasource.
        return new FederateJdbcSchema(getDataSource(datasource, settings),convention.getDialect(), convention, rootCatalog, rootSchema);
    }

    @Override
    public JdbcConvention getConvention(SchemaPlus parentSchema, Datasource datasource, ClusterSettings settings) throws SQLException {
        final FederateDialect dialect = getDialect(datasource, settings);
        // The expression points Calcite at a JdbcSchema sub-schema named after the datasource
        // under parentSchema, so the schema should be registered under that same name.
        final Expression expression = Schemas.subSchemaExpression(parentSchema, datasource.getName(), JdbcSchema.class);
        return new JdbcConvention(dialect, expression, datasource.getName());
    }

    @Override
    public void close() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
            // Each pool is closed on its own; a failure is logged with its URL, and the loop goes
            // on to the rest.
            dataSources.forEach((configuration, dataSource) -> {
                if (dataSource instanceof HikariDataSource) {
                    try {
                        ((PooledDataSource) dataSource).close();
                    } catch (Throwable t) {
                        logger.warn("Could not close connection for JDBC url {}", configuration.getUrl());
                    }
                }
            });
            return null;
        });

        // Clearing after closing makes any later call build fresh pools and dialects instead of
        // reusing closed ones.
        dataSources.clear();
        dialects.clear();

        // The cleanup thread is stopped last, after every pool has been closed.
        shutdownMysqlCleanupThread();
    }

    private void shutdownMysqlCleanupThread() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
            Class<?> cleanupThreadClass;
            try {
                // If this class cannot be found, there is no cleanup thread to stop.
                cleanupThreadClass = Class.forName("com.mysql.jdbc.AbandonedConnectionCleanupThread");
            } catch (ClassNotFoundException e) {
                return null;
            }

            Method shutdownMethod;
            try {
                shutdownMethod = cleanupThreadClass.getMethod("shutdown");
            } catch (NoSuchMethodException e) {
                return null;
            }

            if (null == shutdownMethod)
                return null;

            try {
                // shutdown is static, so it is invoked with a null target; failures are logged
                // only at debug level, so close still completes.
                shutdownMethod.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.debug("Could not shutdown MySQL AbandonedConnectionCleanupThread", e);
            }
            return null;
        });
    }
}
