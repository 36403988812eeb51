/*
 * Contract for turning a datasource definition into what a Calcite-based query layer needs: a
 * connection source, a SQL dialect, a convention and a JDBC schema.
 */
package io.siren.federate.connector.provider;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.virtualindex2.IndexInfo;
import io.siren.federate.connector.query.dialect.Dialect;
import io.siren.federate.connector.query.CalciteConvention;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.schema.SchemaPlus;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.settings.ClusterSettings;

public interface CalciteProvider {

    DataSource getDataSource(final Datasource datasource, ClusterSettings clusterSettings) throws SQLException;

    Dialect getDialect(final Datasource datasource, ClusterSettings clusterSettings) throws SQLException;

    /**
     * The root index info may be null, as the annotation marks.
     */
    JdbcSchema getSchema(Datasource datasource, @Nullable IndexInfo root, CalciteConvention convention, ClusterSettings clusterSettings) throws SQLException;
    
    CalciteConvention getConvention(SchemaPlus parentSchema, Datasource datasource, ClusterSettings clusterSettings) throws SQLException;

    /**
     * In the implementation shown, closes every cached pool and empties the pool cache.
     */
    void close();

}
