package io.siren.federate.connector.provider;

import io.siren.federate.connector.jdbc.SirenJdbcConvention;

import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlDialect;
import org.elasticsearch.core.Nullable;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

/**
 * Builds the JDBC datasources, dialects, schemas and conventions used for each federated
 * datasource.
 */
public interface CalciteProvider {

	
    /**
     * Get a JDBC datasource for the current datasource.
     * 
     * @param datasource Datasource
     * @return {@link DataSource}
     */
    public DataSource getDataSource(Datasource datasource);

    /**
     * Get the sql dialect for the current datasource.
     * 
     * @param databaseMetaData JDBC database metadata
     * @return {@link SqlDialect}
     */
    public SqlDialect getDialect(DatabaseMetaData databaseMetaData);

    /**
     * Get the JDBC schema for the current datasource.
     * 
     * @param datasource Datasource
     * @param root Root virtual index
     * @param convention JDBC convention
     * @return {@link JdbcSchema}
     */
    public JdbcSchema getSchema(Datasource datasource, @Nullable VirtualIndex root, SirenJdbcConvention convention);

    /**
     * Get the convention for the current datasource.
     * 
     * @param parentSchema parent schema
     * @param datasource Datasource
     * @param dialect The SQL dialect
     * @return {@link SirenJdbcConvention}
     */
    public SirenJdbcConvention getConvention(SchemaPlus parentSchema, Datasource datasource, SqlDialect dialect);
    
    /**
     * Closes the object references
     */
    public void close();
	
}
