/*
 * Immutable join made of a join type, the joined entity and its ON condition;
 * SqlBuilderBase.joinClause renders it as, for example, INNER JOIN "items" AS "i" ON <condition>.
 * The constructor rejects a null value for any of the three.
 */
package io.siren.federate.connector.datasource.sql;

import java.util.Objects;

class JoinImpl implements VirtualJoin {
  private final JoinType type;
  private final VirtualEntity entity;
  private final VirtualQuery query;

  JoinImpl(final JoinType type, final VirtualEntity entity, final VirtualQuery query) {
    this.type = Objects.requireNonNull(type, "The join type cannot be null");
    this.entity = Objects.requireNonNull(entity, "The join entity cannot be null");
    this.query = Objects.requireNonNull(query, "The join query cannot be null");
  }

  @Override
  public JoinType getType() {
    return type;
  }

  @Override
  public VirtualEntity getEntity() {
    return entity;
  }

  @Override
  public VirtualQuery getQuery() {
    return query;
  }

}
