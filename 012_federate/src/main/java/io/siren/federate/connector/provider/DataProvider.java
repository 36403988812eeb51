/*
 * Contract for reaching external databases over JDBC for Calcite: a pooled DataSource, the
 * database's SQL dialect, and a convention and schema per datasource, plus close to release them.
 * getSchema takes a convention, so a caller first gets one from getConvention with the parent
 * schema it will attach to. Every method except close can throw SQLException.
 */
package io.siren.federate.connector.provider;

import io.siren.federate.connector.common.JdbcConvention;
import io.siren.federate.connector.common.dialect.FederateDialect;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.index.IndexRoot;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.schema.SchemaPlus;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.settings.ClusterSettings;

public interface DataProvider {
    DataSource getDataSource(Datasource datasouce, ClusterSettings settings) throws SQLException;
    FederateDialect getDialect(Datasource datasouce, ClusterSettings settings) throws SQLException;
    JdbcSchema getSchema(Datasource datasouce, @Nullable IndexRoot root, JdbcConvention convention, ClusterSettings settings) throws SQLException;
    JdbcConvention getConvention(SchemaPlus parentSchema, Datasource datasouce, ClusterSettings settings) throws SQLException;
    void close();
}
