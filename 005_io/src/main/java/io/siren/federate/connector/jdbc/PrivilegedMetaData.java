/*
 * Runs each DatabaseMetaData lookup inside AccessController.doPrivileged, so the JDBC driver works
 * with this code's own permissions instead of those of its callers. Each method first calls
 * SpecialPermission.check, so the caller must itself hold that permission, and turns SQLException
 * into ElasticsearchException, because a PrivilegedAction cannot throw checked exceptions. The
 * returned ResultSet is left open for the caller to close, for instance through
 * PrivilegedResultSet.close.
 */
package io.siren.federate.connector.jdbc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;

/**
 * Wrappers around {@link DatabaseMetaData} calls that run with elevated privileges.
 */
public class PrivilegedMetaData {

  public static java.sql.ResultSet getColumns(DatabaseMetaData metaData,
                                              String catalog,
                                              String schemaPattern,
                                              String tableNamePattern,
                                              String columnNamePattern) {
    SpecialPermission.check();
    return AccessController.doPrivileged((PrivilegedAction<java.sql.ResultSet>) () -> {
      try {
        // Runtime exceptions from the driver are wrapped too, with the catalog in the message,
        // which may be null when no catalog filter is given.
        return metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
      } catch (RuntimeException | SQLException e) {
        throw new ElasticsearchException(
            "Could not retrieve columns description for catalog [{}].", e, catalog);
      }
    });
  }

  public static java.sql.ResultSet getCatalogs(DatabaseMetaData metaData) {
    SpecialPermission.check();
    return AccessController.doPrivileged((PrivilegedAction<java.sql.ResultSet>) () -> {
      try {
        // Only SQLException is wrapped here; a runtime exception from the driver propagates
        // unchanged, as it also does in getTables and getPrimaryKeys.
        return metaData.getCatalogs();
      } catch (SQLException e) {
        throw new ElasticsearchException("Could not retrieve catalog names in database.", e);
      }
    });
  }

  public static java.sql.ResultSet getSchemasInCatalog(DatabaseMetaData metaData,
                                                       String catalog,
                                                       String schemaPattern) {
    SpecialPermission.check();
    return AccessController.doPrivileged((PrivilegedAction<java.sql.ResultSet>) () -> {
      try {
        // Both arguments follow the DatabaseMetaData rules, where the schema pattern may use % and
        // _ wildcards and null means that filter is not applied.
        return metaData.getSchemas(catalog, schemaPattern);
      } catch (RuntimeException | SQLException e) {
        throw new ElasticsearchException(
            "Could not retrieve the schema names for catalog [{}].", e, catalog);
      }
    });
  }

  public static java.sql.ResultSet getSchemas(DatabaseMetaData metaData) {
    SpecialPermission.check();
    return AccessController.doPrivileged((PrivilegedAction<java.sql.ResultSet>) () -> {
      try {
        // Lists every schema the driver reports, wrapping both runtime and SQL failures.
        return metaData.getSchemas();
      } catch (RuntimeException | SQLException e) {
        throw new ElasticsearchException("Could not retrieve schema names in database.", e);
      }
    });
  }

  public static java.sql.ResultSet getTables(DatabaseMetaData metaData,
                                             String catalog,
                                             String schemaPattern,
                                             String tableNamePattern,
                                             String[] types) {
    SpecialPermission.check();
    return AccessController.doPrivileged((PrivilegedAction<java.sql.ResultSet>) () -> {
      try {
        // A null types array asks the driver for tables of every type.
        return metaData.getTables(catalog, schemaPattern, tableNamePattern, types);
      } catch (SQLException e) {
        throw new ElasticsearchException(
            "Could not retrieve tables description for catalog [{}].", e, catalog);
      }
    });
  }

  public static java.sql.ResultSet getPrimaryKeys(DatabaseMetaData metaData,
                                                  String catalog,
                                                  String schema,
                                                  String table) {
    SpecialPermission.check();
    return AccessController.doPrivileged((PrivilegedAction<java.sql.ResultSet>) () -> {
      try {
        // The table name is matched exactly, not as a pattern, as getPrimaryKeys requires.
        return metaData.getPrimaryKeys(catalog, schema, table);
      } catch (SQLException e) {
        throw new ElasticsearchException(
            "Could not retrieve primary keys for catalog [{}] table [{}].", e, catalog, table);
      }
    });
  }

}
