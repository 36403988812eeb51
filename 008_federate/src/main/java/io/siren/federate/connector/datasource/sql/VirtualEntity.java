package io.siren.federate.connector.datasource.sql;

/**
 * A virtual entity represents an entity with an optional alias that can be joined
 * 
 */
public interface VirtualEntity {
  String getName();

  /**
   * May be null. When set, it replaces the name as the column qualifier.
   */
  String getAlias();
}
