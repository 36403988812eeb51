/*
 * Holds a fixed return alias for return types built on it, such as column references.
 */
package io.siren.federate.connector.sql;

class AliasedReturn implements SelectableReturn {

  private final String alias;

  protected AliasedReturn(String alias) {
    this.alias = alias;
  }

  @Override
  public String alias() {
    return alias;
  }
}
