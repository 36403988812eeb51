package io.siren.federate.connector.provider;

import io.siren.federate.connector.datasource.DataSource2;

import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.apache.calcite.sql.SqlDialect;

/**
 * Supplies the pooled JDBC data source of a datasource and the SQL dialect of a database. close
 * releases every pool handed out.
 */
public interface ConnectionProvider {

    DataSource getDataSource(DataSource2 datasource);

    SqlDialect getDialect(DatabaseMetaData databaseMetaData);

    void close();
}
