package io.siren.federate.connector.datasource.sql;

import java.util.Objects;

/**
 * NamedEntity is an entity, identified by its name with an alias.
 * 
 */
class NamedEntity implements VirtualEntity {
  private final String name;
  private final String alias;

  NamedEntity(final String name, final String alias) {
    // The name is required. With a null or blank alias, the builder identifies this entity by its
    // name.
    this.name = Objects.requireNonNull(name, "The entity name cannot be null");
    this.alias = alias;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getAlias() {
    return this.alias;
  }
}
