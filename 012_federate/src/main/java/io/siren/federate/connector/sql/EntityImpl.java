/*
 * Immutable entity with a required name and an optional alias. A null name throws
 * NullPointerException at construction.
 */
package io.siren.federate.connector.sql;

import java.util.Objects;

class EntityImpl implements EntityReference {

  private final String name;
  private final String alias;

  EntityImpl(String name, String alias) {
    this.name = Objects.requireNonNull(name, "The entity name cannot be null");
    this.alias = alias;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String alias() {
    return alias;
  }
}
