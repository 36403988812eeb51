/*
 * Contract for handing out a JDBC DataSource per connector data source, deriving a Calcite SQL
 * dialect from JDBC metadata, and releasing held resources.
 */
package io.siren.federate.connector.provider;

import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import io.siren.federate.connector.datasource.DataSource2;

import org.apache.calcite.sql.SqlDialect;

public interface CalciteProvider {

    DataSource getDataSource(DataSource2 datasource);

    SqlDialect getDialect(DatabaseMetaData databaseMetaData);

    void close();
}
