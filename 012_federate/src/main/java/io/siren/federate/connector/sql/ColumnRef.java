/*
 * Immutable column return that binds a column name to its entity and an optional alias.
 * SqlDialect2 renders it with the entity prefix, adding AS only when the alias is non-blank.
 */
package io.siren.federate.connector.sql;

class ColumnRef extends AliasedReturn implements ColumnReference {

  private final EntityReference entity;
  private final String columnName;

  ColumnRef(EntityReference virtualEntity, String name, String alias) {
    super(alias);

    this.entity = virtualEntity;
    this.columnName = name;
  }

  @Override
  public EntityReference entity() {
    return entity;
  }

  @Override
  public String columnName() {
    return columnName;
  }
}
