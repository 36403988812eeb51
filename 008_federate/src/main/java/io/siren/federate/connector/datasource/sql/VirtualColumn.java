/*
 * A return that is a named column of one specific entity.
 */
package io.siren.federate.connector.datasource.sql;

public interface VirtualColumn extends VirtualReturn {
  VirtualEntity getEntity();

  String getName();
}
