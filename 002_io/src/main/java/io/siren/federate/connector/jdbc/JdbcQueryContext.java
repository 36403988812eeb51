/*
 * Holds what a JDBC query run needs: the datasource, the Calcite JDBC schema and convention, the
 * framework config and the resolver. It also keeps limits that are read once, at construction,
 * from cluster settings and the dialect. Callers open a connection through the schema's data
 * source and create a statement with createStatement. That call disables auto-commit where
 * possible, requests a forward-only read-only statement, wraps it so every call runs with elevated
 * privileges, registers it with the task and sets the query timeout. The statement is then passed
 * to executeStatement. checkCancelled lets long loops stop once the optional task is cancelled.
 */
package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.JdbcConfiguration;
import io.siren.federate.connector.dialect.ConnectorDialect;
import io.siren.federate.connector.statement.StatementWrapper;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;
import io.siren.federate.core.action.exception.CancelledException;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.util.UncheckedInvocationException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.tasks.CancellableTask;

/**
 * Class encapsulating the necessary configuration and context objects needed to perform a
 * JDBC query.
 */
public class JdbcQueryContext {
    private final Datasource datasource;
    private final JdbcSchema jdbcSchema;
    private final SirenJdbcConvention convention;
    private final FrameworkConfig frameworkConfig;
    private final ZoneId zoneId;
    private final VirtualIndexResolver virtualIndexResolver;
    private final Boolean featureFlag;
    private final Integer queryTimeout;
    private final Integer maxBucketQueries;
    private final Integer fetchLimit;
    private final Long rowLimit;
    private final Integer batchSize;
    private final CancellableTask task;
    private final Logger logger;

    public JdbcQueryContext(final FrameworkConfig frameworkConfig,
                            final Datasource datasource,
                            final JdbcSchema jdbcSchema,
                            final SirenJdbcConvention convention,
                            final VirtualIndexResolver virtualIndexResolver,
                            final ClusterSettings clusterSettings,
                            final Logger logger,
                            @Nullable final CancellableTask task
    ) {
        this.datasource = datasource;
        this.jdbcSchema = jdbcSchema;
        this.convention = convention;
        this.frameworkConfig = frameworkConfig;
        // The datasource's configured timezone must be a valid zone id; ZoneId.of throws
        // otherwise, so construction fails.
        this.zoneId = ZoneId.of(this.datasource.getConfiguration(JdbcConfiguration.class).getTimezone());
        this.virtualIndexResolver = virtualIndexResolver;
        this.queryTimeout = clusterSettings.get(ConnectorSettings.queryTimeoutSetting);
        this.maxBucketQueries = clusterSettings.get(ConnectorSettings.maxBucketQueriesSetting);
        // The convention's dialect must be a ConnectorDialect or these casts throw. When the
        // dialect lacks support, the flag is forced to false whatever the cluster setting says.
        if (((ConnectorDialect) convention.getDialect()).supportsFeatureFlag()) {
            this.featureFlag = clusterSettings.get(ConnectorSettings.FEATURE_FLAG);
        } else {
            this.featureFlag = false;
        }
        this.fetchLimit = clusterSettings.get(ConnectorSettings.FETCH_LIMIT);
        // Row limit and batch size come from the dialect, not from cluster settings.
        this.rowLimit = ((ConnectorDialect) convention.getDialect()).getRowLimit();
        this.batchSize = ((ConnectorDialect) convention.getDialect()).getBatchSize();
        this.logger = logger;
        this.task = task;
    }

    public Datasource getDatasource() {
        return datasource;
    }

    public JdbcSchema getJdbcSchema() {
        return jdbcSchema;
    }

    public SirenJdbcConvention getConvention() {
        return this.convention;
    }

    public Connection openConnection() throws SQLException {
        return this.jdbcSchema.getDataSource().getConnection();
    }

    public VirtualIndexResolver getVirtualIndexResolver() {
        return virtualIndexResolver;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public boolean isFeatureFlag() {
        return featureFlag;
    }

    public Long getRowLimit() {
        return rowLimit;
    }

    public Integer getMaxBucketQueries() {
        return maxBucketQueries;
    }

    public Integer getFetchLimit() {
        return fetchLimit;
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public CancellableTask getTask() {
        return task;
    }

    public boolean hasTask() {
        return task != null;
    }

    public void checkCancelled() {
        // Without a task this never throws; with one, it throws only once the task reports
        // cancellation.
        if (this.hasTask() && this.getTask().isCancelled()) {
            throw new CancelledException();
        }
    }

    public SimplifyingRelBuilder createDialect() {
        return SimplifyingRelBuilder.create(frameworkConfig);
    }

    /**
     * Create a new statement using the given connection, with the following options:
     * <ul>
     *     <li>Disabled auto-commit</li>
     *     <li>Forward-only</li>
     *     <li>Read-only</li>
     * </ul>
     * <p>
     * If the JDBC driver does not support a feature, we keep the driver's defaults for it.
     * The statement is wrapped so that its methods run with elevated privileges.
     *
     * @param logger logger for unsupported driver features
     * @param targetConnection connection used to create the statement
     * @return new {@link Statement} with the options described above
     * @throws SQLException if something went wrong creating the {@link Statement}
     */
    static Statement createStatementWithFallback(Logger logger, Connection targetConnection) throws SQLException {
        // Each option is tried on its own so that a driver lacking one still gets the others;
        // failures are only logged at debug level.
        try {
            targetConnection.setAutoCommit(false);
        } catch (SQLException sqlException) {
            logger.debug("The JDBC driver does not support autocommit disabling", sqlException);
        }
        try {
            return wrapWithPrivilegedProxy(
                targetConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
        } catch (SQLException sqlException) {
            logger.debug("The JDBC driver does not support TYPE_FORWARD_ONLY and/or CONCUR_READ_ONLY", sqlException);
        }
        // Fallback is a plain statement with the driver's default type and concurrency, still
        // wrapped in the privileged proxy.
        return wrapWithPrivilegedProxy(targetConnection.createStatement());
    }

    public Statement createStatement(Connection connection) throws SQLException {
        // createStatementWithFallback already returns the privileged proxy, so StatementWrapper
        // wraps the proxy, not the driver's statement.
        final StatementWrapper statement = new StatementWrapper(createStatementWithFallback(logger, connection));
        if (hasTask()) {
            // The cast requires any task given to this context to be a FederateTask.
            FederateTask federateTask = (FederateTask) getTask();
            federateTask.registerStatement(statement);
        }
        statement.setQueryTimeout(queryTimeout);
        return statement;
    }

    public void executeStatement(final Statement statement, final String sqlQuery) throws ElasticsearchException {
        try {
            statement.execute(sqlQuery);
        } catch (final Exception e) {
            // Any failure, checked or unchecked, becomes an ElasticsearchException. It keeps the
            // original as its cause and puts a truncated copy of the SQL in the message.
            throw new ElasticsearchException("Could not execute query: {}", e, ElasticSqlUtils.truncateSql(sqlQuery));
        }
    }

    public String toSqlString(RelNode node, @Nullable final RelFieldCollation.NullDirection sortNullDirection, final String idField) {
        // Renders the relational plan as native SQL through the convention, passing the null
        // direction for sorting and the id field name.
        return ElasticSqlUtils.buildNativeQuery(node, convention, sortNullDirection, idField);
    }

    private static Statement wrapWithPrivilegedProxy(final Statement statement) {
        SpecialPermission.check();
        // The proxy implements only Statement, so callers cannot cast it to driver-specific types;
        // it is defined in the statement's own class loader.
        return AccessController.<Statement>doPrivileged((PrivilegedAction<Statement>) () -> {
            return (Statement) Proxy.newProxyInstance(statement.getClass().getClassLoader(), new Class[] {Statement.class}, new InvocationHandler() {
                @Override
                public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                    try {
                        // Every call is re-run inside doPrivileged. A PrivilegedAction cannot
                        // throw checked exceptions, so the driver's exception is carried out
                        // inside UncheckedInvocationException and rethrown as its cause below, and
                        // callers see the driver's original SQLException.
                        return AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                            try {
                                return method.invoke(statement, args);
                            } catch (final InvocationTargetException e) {
                                throw new UncheckedInvocationException(e.getCause());
                            } catch (final IllegalAccessException e) {
                                throw new ElasticsearchException("Could not invoke method with elevated privileges.", e);
                            }
                        });
                    } catch (final UncheckedInvocationException e) {
                        throw e.getCause();
                    }
                }
            });
        });
    }
}
