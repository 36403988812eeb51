/*
 * Plain holder for an offset and a limit with no range checks. The dialect uses both values
 * exactly as given.
 */
package io.siren.federate.connector.sql;

class OffsetLimit implements Limit {

  private final long offset;
  private final long limit;

  OffsetLimit(long offset, long limit) {
    this.offset = offset;
    this.limit = limit;
  }

  @Override
  public long offset() {
    return offset;
  }

  @Override
  public long limit() {
    return limit;
  }
}
