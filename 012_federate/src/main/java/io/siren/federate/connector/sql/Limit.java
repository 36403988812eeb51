/*
 * Row window: skip offset rows, then return at most limit rows.
 */
package io.siren.federate.connector.sql;

public interface Limit {

  long offset();
  long limit();
}
