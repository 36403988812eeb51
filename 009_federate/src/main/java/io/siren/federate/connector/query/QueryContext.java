/*
 * Bundles what one connector query needs against a single datasource: the Calcite schema and
 * convention, the session time zone, and a few values read once from cluster settings when the
 * context is built. Callers get a JDBC connection from the schema's data source, create statements
 * through createStatement so each carries the configured timeout, and run SQL through
 * executeStatement, which turns failures into Elasticsearch errors. Relational plans are started
 * with newBuilder and rendered to SQL text with toSql.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.tools.FrameworkConfig;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.settings.ClusterSettings;

public class QueryContext {
    private final Datasource datasource;
    private final CalciteConvention convention;
    private final JdbcSchema schema;
    private final ZoneId zoneId;
    private final FrameworkConfig frameworkConfig;
    private final VirtualIndexResolver virtualIndexResolver;
    private final Integer queryTimeout;
    private final Boolean booleanSetting;
    private final Integer pageSize;
    private final Long lastModified;
    private final Integer maxRowCount;

    public QueryContext(FrameworkConfig frameworkConfig, Datasource datasource, JdbcSchema schema, CalciteConvention convention, VirtualIndexResolver virtualIndexResolver, ClusterSettings clusterSettings) {
        this.datasource = datasource;
        this.schema = schema;
        this.convention = convention;
        this.frameworkConfig = frameworkConfig;
        // ZoneId.of rejects malformed or unknown zone ids with a DateTimeException, so a
        // datasource with a bad timezone setting fails when the context is built rather than when
        // a query runs.
        this.zoneId = ZoneId.of(this.datasource.getJdbcConfiguration().getTimezone());
        this.virtualIndexResolver = virtualIndexResolver;
        this.queryTimeout = clusterSettings.get(ConnectorSettings.QUERY_TIMEOUT_SETTING);
        // The union-aggregations flag is honoured only when the convention's info reports itself
        // enabled; otherwise it is forced to false whatever the cluster setting says.
        if (convention.getInfo().isEnabled()) {
            this.booleanSetting = clusterSettings.get(ConnectorSettings.UNION_AGGREGATIONS_SETTING);
        } else {
            this.booleanSetting = false;
        }
        // All settings are read once here, so later cluster setting changes do not reach an
        // existing context.
        this.pageSize = clusterSettings.get(ConnectorSettings.MAX_BUCKET_QUERIES_SETTING);
        this.lastModified = convention.getInfo().getLastModified();
        this.maxRowCount = convention.getInfo().getMaxRowCount();
    }

    public Datasource getDatasource() {
        return datasource;
    }

    public JdbcSchema getSchema() {
        return this.schema;
    }

    public CalciteConvention getConvention() {
        return this.convention;
    }

    /**
     * Each call asks the schema's data source for a connection; nothing in this class closes it,
     * so the caller owns it.
     */
    public Connection getConnection() throws SQLException {
        return this.schema.getDataSource().getConnection();
    }

    public VirtualIndexResolver getVirtualIndexResolver() {
        return this.virtualIndexResolver;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public boolean isBooleanSetting() {
        return this.booleanSetting;
    }

    public Integer getPageSize() {
        return this.pageSize;
    }


    public Long getLastModified() {
        return this.lastModified;
    }

    public Integer getMaxRowCount() {
        return this.maxRowCount;
    }

    public AggregateRelBuilder newBuilder() {
        return AggregateRelBuilder.create(this.frameworkConfig);
    }

    public Statement createStatement(Connection connection) throws SQLException {
        Statement statement = connection.createStatement();
        // JDBC interprets this value in seconds, and zero means no limit.
        statement.setQueryTimeout(this.queryTimeout);
        return statement;
    }

    public void executeStatement(Statement statement, String sqlQuery) throws SQLException {
        try {
            statement.execute(sqlQuery);
        } catch (Exception e) {
            throw new ElasticsearchException("Could not execute query: {}", e, DateKeyFormatter.formatQuery(sqlQuery));
        }
    }

    public String toSql(RelNode node, @Nullable RelFieldCollation.NullDirection sortNullDirection) throws SQLException {
        return DateKeyFormatter.toSql(node, this.convention, sortNullDirection);
    }
}
