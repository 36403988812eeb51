package io.siren.federate.connector.datasource.sql;

/**
 * A join of an entity to the query, on a condition.
 */
public interface VirtualJoin {

  enum JoinType {
    INNER,
    LEFT_OUTER
  }

  JoinType getType();

  VirtualEntity getEntity();

  VirtualQuery getQuery();
}
