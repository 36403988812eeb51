package io.siren.federate.connector.datasource.sql;

/**
 * Base of the returns that carry an optional alias.
 */
abstract class AliasedReturn implements VirtualReturn {
  private final String alias;

  protected AliasedReturn(final String alias) {
    this.alias = alias;
  }

  @Override
  public String getAlias() {
    return this.alias;
  }
}
