package io.siren.federate.connector.datasource.sql;

/**
 * Something a query selects: a column or a function, with an optional alias.
 */
public interface VirtualReturn {

  /**
   * May be null or blank when the return has no alias.
   */
  String getAlias();
}
