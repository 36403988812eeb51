/*
 * Holds the row offset and row count of a query; SqlBuilderBase emits LIMIT, and adds OFFSET only
 * when the offset is nonzero.
 */
package io.siren.federate.connector.datasource.sql;

class OffsetLimit implements VirtualLimit {
  private final long offset;
  private final long limit;
  
  OffsetLimit(long offset, long limit) {
    this.offset = offset;
    this.limit = limit;    
  }

  @Override
  public long getOffset() {
    return this.offset;
  }

  @Override
  public long getLimit() {
    return this.limit;
  }

}
