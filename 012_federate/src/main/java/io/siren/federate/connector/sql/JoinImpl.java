/*
 * Immutable Join2 whose constructor rejects a null type, entity or condition with
 * NullPointerException. Because of that check, joinClause can read all three values without
 * testing for null.
 */
package io.siren.federate.connector.sql;

import java.util.Objects;

class JoinImpl implements Join2 {

  private final JoinType type;
  private final EntityReference entity;
  private final Query query;

  JoinImpl(JoinType type, EntityReference entity, Query query) {
    this.type = Objects.requireNonNull(type, "The join type cannot be null");
    this.entity = Objects.requireNonNull(entity, "The join entity cannot be null");
    this.query = Objects.requireNonNull(query, "The join query cannot be null");
  }

  @Override
  public JoinType type() {
    return type;
  }

  @Override
  public EntityReference entity() {
    return entity;
  }

  @Override
  public Query query() {
    return query;
  }
}
