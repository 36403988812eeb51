/*
 * Immutable SortClause. The builder resolves the target before building it, and orderClause
 * renders it as a name followed by ASC or DESC.
 */
package io.siren.federate.connector.sql;

class SortImpl implements SortClause {

  private final SelectableReturn target;
  private final SortOrder2 order;

  SortImpl(SelectableReturn target, SortOrder2 order) {
    this.target = target;
    this.order = order;
  }

  @Override
  public SelectableReturn target() {
    return target;
  }

  @Override
  public SortOrder2 order() {
    return order;
  }
}
