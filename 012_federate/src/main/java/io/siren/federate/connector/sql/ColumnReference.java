/*
 * A return that names one column of a known entity.
 */
package io.siren.federate.connector.sql;

public interface ColumnReference extends SelectableReturn {

  EntityReference entity();

  String columnName();
}
