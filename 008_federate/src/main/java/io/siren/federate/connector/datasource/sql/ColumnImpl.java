/*
 * A selectable column bound to the entity it was resolved against, with an optional return alias
 * held by AliasedReturn; SqlBuilderBase renders it through qualifiedColumn and columnWithAlias.
 */
package io.siren.federate.connector.datasource.sql;

class ColumnImpl extends AliasedReturn implements VirtualColumn {
  private final VirtualEntity entity;
  private final String name;

  ColumnImpl(final VirtualEntity virtualEntity, final String name, final String alias) {
    super(alias);
    this.entity = virtualEntity;
    this.name = name;
  }

  @Override
  public VirtualEntity getEntity() {
    return this.entity;
  }

  @Override
  public String getName() {
    return this.name;
  }
}
