/*
 * One sort key of a query: a selected return and its direction.
 */
package io.siren.federate.connector.datasource.sql;

public interface VirtualSort {

  enum SortOrder2 {
    ASC,
    DESC
  }

  VirtualReturn getReturn();

  SortOrder2 getOrder();
}
