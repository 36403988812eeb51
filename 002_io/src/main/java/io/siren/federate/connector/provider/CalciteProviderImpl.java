/*
 * Builds and caches one pooled JDBC data source per JDBC configuration, creating the pool settings
 * while the driver class loader is the thread's context loader. getDataSource is the only entry
 * point into the cache; getSchema calls it, so a pool is created lazily the first time a schema is
 * requested. getConvention and getSchema build the Calcite objects that point at the same
 * datasource name. close disposes every cached pool, empties the cache and stops the MySQL cleanup
 * thread, after which getDataSource starts building new pools.
 */
package io.siren.federate.connector.provider;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.dialect.SqlDialectFactoryImpl;
import io.siren.federate.connector.jdbc.PrestoDataSource;
import io.siren.federate.connector.jdbc.SirenJdbcConvention;
import io.siren.federate.connector.jdbc.SirenJdbcSchema;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.datasource.JdbcConfiguration;
import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.core.util.ThreadClassLoaderUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.DatabaseMetaData;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Schemas;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlDialectFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;

/**
 * Default implementation of
 * {@link CalciteProvider}
 */
public class CalciteProviderImpl implements CalciteProvider {

    /** Classloader for the drivers */
    private final ClassLoader driverClassLoader;

    /** Logger */
    private final Logger logger;

    /** Cluster settings */
    private final ClusterSettings clusterSettings;

    /** Node settings */
    private final Settings nodeSettings;

    /** Collection of opened JDBC data sources */
    private final ConcurrentHashMap<JdbcConfiguration, DataSource> dataSources = new ConcurrentHashMap<>();

    /** Factory for the Sql Dialect */
    private final SqlDialectFactory dialectFactory;

    /**
     * Public constructor.
     * 
     * @param classLoader     Drivers classloader.
     * @param logger          Logger
     * @param clusterSettings Cluster settings.
     * @param nodeSettings    Node settings.
     */
    public CalciteProviderImpl(ClassLoader classLoader, Logger logger, ClusterSettings clusterSettings,
            Settings nodeSettings) {
        this.driverClassLoader = classLoader;
        this.logger = logger;
        this.clusterSettings = clusterSettings;
        this.nodeSettings = nodeSettings;
        // One dialect factory is shared by every getDialect call.
        this.dialectFactory = new SqlDialectFactoryImpl();
    }

    /**
     * Only called from computeIfAbsent in getDataSource, so it runs once for each configuration
     * not yet in the cache.
     */
    private DataSource createDataSource(JdbcConfiguration cfg, Datasource datasource) {
        // The current context loader is saved so the finally block can restore it, while lookups
        // made through the context loader during setup go to the driver loader.
        ClassLoader ccl = ThreadClassLoaderUtil.getContextClassLoader(Thread.currentThread());
        try {
            ThreadClassLoaderUtil.setContextClassLoader(Thread.currentThread(), this.driverClassLoader);
            HikariConfig hcfg = new HikariConfig();
            // For a datasource named "sales" the pool is "sales-pool", and its threads carry that
            // same name.
            hcfg.setPoolName(datasource.getName() + "-pool");
            hcfg.setThreadFactory(new NamedThreadFactory(hcfg.getPoolName()));
            hcfg.setMaximumPoolSize(this.clusterSettings.get(ConnectorSettings.MAX_POOL_SIZE));
            hcfg.setDriverClassName(cfg.getDriver());
            // Properties are copied only when the map is present and non-empty; each value is
            // turned into a string and its driver path placeholders are resolved against the node
            // settings.
            if (cfg.getProperties() != null && cfg.getProperties().size() > 0) {
                Properties properties = new Properties();
                for (Map.Entry<String, Object> entry : cfg.getProperties().entrySet()) {
                    String val = JdbcConfiguration.replaceDriverPath(entry.getValue().toString(), this.nodeSettings);
                    properties.setProperty(entry.getKey(), val);
                }
                hcfg.setDataSourceProperties(properties);
            }
            // The URL gets the same driver path substitution as the property values.
            hcfg.setJdbcUrl(JdbcConfiguration.replaceDriverPath(cfg.getUrl(), this.nodeSettings));
            hcfg.setUsername(cfg.getUsername());
            // An empty or null password is never passed on, so the pool keeps its own default.
            String password = cfg.getPassword();
            if (!StringUtils.isEmpty(password)) {
                hcfg.setPassword(cfg.getPassword());
            }
            // Drivers are matched by exact class name, and the SQL Server and MySQL checks exclude
            // each other, so at most one init statement is set.
            if (cfg.getDriver().equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
                hcfg.setConnectionInitSql("SET DATEFIRST 1");
            }
            if (cfg.getDriver().equals("com.mysql.jdbc.Driver")) {
                hcfg.setConnectionInitSql("SET NAMES utf8mb4");
            }
            // The jTDS and Dremio drivers get an explicit test query.
            if (cfg.getDriver().equals("net.sourceforge.jtds.jdbc.Driver")) {
                hcfg.setConnectionTestQuery("SELECT 1");
            }
            if (cfg.getDriver().equals("com.dremio.jdbc.Driver")) {
                hcfg.setConnectionTestQuery("SELECT 1");
            }
            // The setting is in seconds and the pool expects milliseconds, so 30 becomes 30000.
            hcfg.setConnectionTimeout(
                    this.clusterSettings.get(ConnectorSettings.CONNECTION_TIMEOUT_SECONDS) * 1000);
            // A threshold of zero turns off the pool's leak detection.
            hcfg.setLeakDetectionThreshold(0);

            // This still runs before the finally block, so the context loader handed over here is
            // the driver loader.
            return new PrestoDataSource(datasource, hcfg,
                    Thread.currentThread().getContextClassLoader());
        } finally {
            ThreadClassLoaderUtil.setContextClassLoader(Thread.currentThread(), ccl);
        }
    }

    @Override
    public DataSource getDataSource(Datasource datasource) {
        // The permission check comes before the privileged block, so callers without the special
        // permission are rejected before any pool is created.
        SpecialPermission.check();
        // The cache is keyed on the configuration, so datasources with equal configurations share
        // one pool, named after whichever datasource created it first.
        return AccessController.doPrivileged((PrivilegedAction<DataSource>) () -> dataSources
                .computeIfAbsent(datasource.getConfiguration(JdbcConfiguration.class),
                        (cfg) -> createDataSource(cfg, datasource)));
    }

    @Override
    public SqlDialect getDialect(DatabaseMetaData databaseMetaData) {
        // Builds a new dialect from the connection metadata on every call.
        return this.dialectFactory.create(databaseMetaData);
    }

    @Override
    public JdbcSchema getSchema(Datasource datasource, @Nullable VirtualIndex root, SirenJdbcConvention convention) {
        String catalog;
        String schema;
        // Without a root virtual index, both catalog and schema stay null.
        if (null != root) {
            catalog = root.getCatalog();
            schema = root.getSchema();
        } else {
            catalog = null;
            schema = null;
        }
        // Goes through getDataSource, so the pool for this datasource is created here if it does
        // not exist yet.
        return new SirenJdbcSchema(getDataSource(datasource), convention, catalog, schema);
    }

    @Override
    public SirenJdbcConvention getConvention(SchemaPlus parentSchema, Datasource datasource, SqlDialect dialect) {
        // The expression refers to the sub-schema of parentSchema named after the datasource, and
        // the convention is given that same name.
        Expression expression = Schemas.subSchemaExpression(parentSchema, datasource.getName(),
                JdbcSchema.class);
        return new SirenJdbcConvention(dialect, expression, datasource.getName());
    }

    @Override
    public void close() {
        SpecialPermission.check();
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            // A failure to close one pool is only logged, so the other pools are still closed.
            dataSources.forEach((cfg, ds) -> {
                if (ds instanceof HikariDataSource) {
                    try {
                        ((PrestoDataSource) ds).close();
                    } catch (Throwable t) {
                        logger.warn("Could not close connection for JDBC url {}", cfg.getUrl());
                    }
                }
            });
            return null;
        }); // NOSONAR

        // Clearing the cache after closing means a later getDataSource builds a fresh pool rather
        // than returning a closed one.
        dataSources.clear();
        shutdownMySqlCleanupThread();
    }

    /**
     * Calls the static shutdown method through reflection when that class can be found by the
     * loader that defined this class. A missing class or method ends the call quietly, and
     * invocation errors are only logged at debug level.
     */
    private void shutdownMySqlCleanupThread() {
        SpecialPermission.check();
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            Class<?> mySqlCleanupCls;
            try {
                mySqlCleanupCls = Class.forName("com.mysql.jdbc.AbandonedConnectionCleanupThread");
            } catch (ClassNotFoundException e) {
                return null;
            }
            Method shutdownMethod;
            try {
                shutdownMethod = mySqlCleanupCls.getMethod("shutdown");
            } catch (NoSuchMethodException e) {
                return null;
            }
            if (shutdownMethod == null) {
                return null;
            }
            try {
                // The receiver is null because shutdown is a static method.
                shutdownMethod.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.debug("Could not shutdown MySQL AbandonedConnectionCleanupThread", e);
            }
            return null;
        });
    }
}
