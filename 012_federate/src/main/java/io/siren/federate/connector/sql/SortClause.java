/*
 * One ORDER BY entry: the return to sort by and its direction.
 */
package io.siren.federate.connector.sql;

public interface SortClause {

  enum SortOrder2 {
    ASC,
    DESC
  }

  SelectableReturn target();

  SortOrder2 order();
}
