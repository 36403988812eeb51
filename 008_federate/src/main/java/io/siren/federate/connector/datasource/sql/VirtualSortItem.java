/*
 * Holds a selected return and its ASC or DESC direction in final fields. The class is
 * package-private, so only this package creates it.
 */
package io.siren.federate.connector.datasource.sql;

class VirtualSortItem implements VirtualSort {
  private final VirtualReturn virtualReturn;
  private final SortOrder2 order;

  VirtualSortItem(final VirtualReturn virtualReturn, final SortOrder2 order) {
    this.virtualReturn = virtualReturn;
    this.order = order;
  }

  @Override
  public VirtualReturn getReturn() {
    return this.virtualReturn;
  }

  @Override
  public SortOrder2 getOrder() {
    return this.order;
  }
}
