/*
 * Caches one connection pool and one SQL dialect per JDBC configuration and builds Calcite
 * conventions and schemas on top of them. getConvention asks getDialect, which first calls
 * getDataSource, so a pool exists before the first metadata read; getSchema reuses the same cached
 * pool. Both caches are concurrent maps filled with putIfAbsent, so racing callers end up sharing
 * one entry. Pool creation, dialect detection, closing and the reflective shutdown each run in a
 * privileged action after a special-permission check.
 */
package io.siren.federate.connector.provider;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.JdbcConfiguration;
import io.siren.federate.connector.virtualindex2.IndexInfo;
import io.siren.federate.connector.query.dialect.Dialect;
import io.siren.federate.connector.query.CalciteConvention;
import io.siren.federate.connector.query.DataSourceJdbcSchema;
import io.siren.federate.connector.query.PooledDataSource;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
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

public class CalciteProviderImpl extends AbstractCalciteProvider {

    /**
     * Loader that holds the JDBC drivers; it becomes the thread context loader while a pool is
     * built.
     */
    private final URLClassLoader classLoader;
    private final Logger logger;
    private final Settings settings;

    /**
     * Keyed by JdbcConfiguration, so two datasources with equal configurations share one pool;
     * equality depends on that class.
     */
    private final ConcurrentHashMap<JdbcConfiguration, DataSource> dataSources = new ConcurrentHashMap<>();
    /**
     * Dialects detected from database metadata, under the same keys as the pool cache; close does
     * not clear this map.
     */
    private final ConcurrentHashMap<JdbcConfiguration, Dialect> dialects = new ConcurrentHashMap<>();

    public CalciteProviderImpl(URLClassLoader classLoader, Logger logger, Settings nodeSettings) {
        super(classLoader, logger, nodeSettings);

        this.classLoader = classLoader;
        this.logger = logger;
        this.settings = nodeSettings;
    }
 
	@Override
    public DataSource getDataSource(final Datasource datasource, ClusterSettings clusterSettings) throws SQLException {

        final JdbcConfiguration configuration = datasource.getJdbcConfiguration();

        // Fast path with no privileged call; in the code shown, entries leave this map only in
        // close.
        if (dataSources.containsKey(configuration)) {
            return dataSources.get(configuration);
        }

        // Privileged calls are preceded by this check so that callers lacking the permission
        // cannot borrow the plugin's rights.
        final SecurityManager sm = System.getSecurityManager();
            
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }

        final DataSource dataSource = AccessController.doPrivileged((PrivilegedAction<DataSource>) () -> {
            ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
            try {
                // Driver classes are resolved through the context loader, so it is swapped for the
                // plugin loader here and restored in the finally block whatever happens.
                Thread.currentThread().setContextClassLoader(classLoader);
                HikariConfig config = new HikariConfig();
                config.setDriverClassName(configuration.getDriver());
                // The stored URL is passed through resolveDriverPath with the node settings before
                // the pool sees it.
                config.setJdbcUrl(JdbcConfiguration.resolveDriverPath(configuration.getUrl(), settings));
                config.setUsername(configuration.getUsername());

                String password = configuration.getPassword();
                // A null or empty password is left unset on the pool instead of being passed
                // through.
                if (!StringUtils.isEmpty(password)) {
                    config.setPassword(configuration.getPassword());
                }
                //Just in case of sql server to define monday will be week start day
                if (datasource.getJdbcConfiguration().getDriver().equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")){
                	config.setConnectionInitSql( "SET DATEFIRST 1");
                }
                //Just in case of mysql make utf8mb4 the default connection encoding
                if (datasource.getJdbcConfiguration().getDriver().equals("com.mysql.jdbc.Driver")){
                	config.setConnectionInitSql( "SET NAMES utf8mb4");
                }
                //Just in case of jTDS
                if (datasource.getJdbcConfiguration().getDriver().equals("net.sourceforge.jtds.jdbc.Driver")){
                	// For these two drivers a test query replaces the pool's default connection
                	// validity check; only one driver branch can match, so at most one init
                	// statement is set.
                	config.setConnectionTestQuery("SELECT 1");
                }
                if (datasource.getJdbcConfiguration().getDriver().equals("com.dremio.jdbc.Driver")){
                	config.setConnectionTestQuery("SELECT 1");
                }
                
                // The setting is multiplied by 1000 because the pool takes milliseconds; a setting
                // of 30 gives a 30000 ms wait for a connection.
                config.setConnectionTimeout(clusterSettings.get(ConnectorSettings.CONNECTION_TIMEOUT_SETTING) * 1000);
                // Zero turns off the pool's leak detection.
                config.setLeakDetectionThreshold(0L);
                // Built with the context loader current at this point, which is the plugin loader
                // set above.
                DataSource hkds =  new PooledDataSource(datasource, config, Thread.currentThread().getContextClassLoader());
                // putIfAbsent returns null when this thread stored first, otherwise the pool
                // another thread stored.
                DataSource existing = dataSources.putIfAbsent(configuration, hkds);

                // Another thread may have registered a pool meanwhile; keep that one
                if (existing == null) {
                    return hkds;
                } else {
                    ((PooledDataSource) hkds).close();
                    return existing;
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCL);
            }
        });

        // Either the new pool or the one already cached for this configuration.
        return dataSource;

    }

    @Override
    public Dialect getDialect(final Datasource datasource, ClusterSettings clusterSettings) throws SQLException {
        
        // Called before the cache check, so the pool is created even when the dialect is already
        // cached; the dialect is read from one of its connections.
        final DataSource sqlDataSource = getDataSource(datasource, clusterSettings);
        final JdbcConfiguration configuration = datasource.getJdbcConfiguration();

        if (dialects.containsKey(configuration)) {
            return dialects.get(configuration);
        }
 
        final SecurityManager sm = System.getSecurityManager();
            
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }

        return AccessController.doPrivileged((PrivilegedAction<Dialect>) () -> {
            // try-with-resources hands the connection back to the pool once metadata has been
            // read.
            try (Connection connection = sqlDataSource.getConnection()) {
                DatabaseMetaData metaData = connection.getMetaData();

                final Dialect dialect = Dialect.create(metaData);
                // Concurrent first calls may each detect a dialect, but all of them return the one
                // stored first.
                final Dialect existing = dialects.putIfAbsent(configuration, dialect);

                if(existing != null) {
                    return existing;
                }	
                
                // Returns the dialect this thread just stored, since its putIfAbsent succeeded.
                return dialects.get(configuration);
            } catch (Throwable t) {
                // Any failure, including a failed connection or metadata read, is rethrown
                // unchecked with the cause attached.
                throw new ElasticsearchException("Could not get dialect for datasource.", t);
            }
        });

    }

    @Override
    public JdbcSchema getSchema(Datasource datasource, @Nullable IndexInfo root, CalciteConvention convention, ClusterSettings clusterSettings) throws SQLException {
        String rootCatalog;
        String rootSchema;
        // With no root index info the schema is built with a null catalog and a null schema.
        if(null!=root) {
            rootCatalog = root.getCatalog();
            rootSchema = root.getSchema();
        } else {
            rootCatalog = null;
            rootSchema = null; 
        }

        // The dialect comes from the convention passed in, not from the dialect cache; the data
        // source is the cached pool for this datasource.
        return new DataSourceJdbcSchema(getDataSource(datasource, clusterSettings), convention.getDialect(), convention, rootCatalog, rootSchema);

    }
    
    @Override
    public CalciteConvention getConvention(SchemaPlus parentSchema, Datasource datasource, ClusterSettings clusterSettings) throws SQLException {

        Dialect dialect = getDialect(datasource, clusterSettings);
        // Builds an expression that fetches the sub-schema named by the datasource id from
        // parentSchema, typed as JdbcSchema, for use in generated code.
        Expression expression = Schemas.subSchemaExpression(parentSchema, datasource.getId(), JdbcSchema.class);
        
        return new CalciteConvention(dialect, expression, datasource.getId());
        
    }
    
    @Override
    public void close() {
        
        final SecurityManager sm = System.getSecurityManager();
            
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }

        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            // Every cached pool that is a HikariDataSource is closed; a failure on one is logged
            // with its URL and does not stop the others.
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

        // Cleared after the privileged block; the dialect cache is kept.
        dataSources.clear();

        // Runs only after the pools are closed.
        shutdownMysqlCleanupThread();
    }

    /**
     * Stops a driver's background cleanup thread when that driver class can be loaded; the class
     * and its method are looked up by name, and if either is missing the method returns quietly.
     */
    private void shutdownMysqlCleanupThread() {
        final SecurityManager sm = System.getSecurityManager();
            
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }

        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            Class<?> cleanupThreadClass;
            try {
                // Class.forName with one argument resolves through this class's own loader, not
                // the context loader.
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
            if (shutdownMethod == null) {
                return null;
            }
            try {
                // The receiver is null because shutdown is invoked as a static method; failures
                // are only logged at debug level.
                shutdownMethod.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.debug("Could not shutdown MySQL AbandonedConnectionCleanupThread", e);
            }
            return null;
        });
    }

}
