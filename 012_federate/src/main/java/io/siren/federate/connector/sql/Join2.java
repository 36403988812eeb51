/*
 * Join description: the join kind, the joined entity and its ON condition.
 */
package io.siren.federate.connector.sql;

public interface Join2 {

  enum JoinType {
    LEFT_OUTER,
    INNER
  }

  JoinType type();
  EntityReference entity();
  Query query();
}
