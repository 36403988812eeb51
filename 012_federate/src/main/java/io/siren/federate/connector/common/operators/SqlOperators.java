/*
 * Holds one shared instance of each custom operator, so callers reuse these objects instead of
 * constructing their own.
 */
package io.siren.federate.connector.common.operators;

import org.apache.calcite.sql.SqlOperator;

public final class SqlOperators {
  public static final SqlOperator IN_OPERATOR = new InOperator();
  public static final SqlOperator SECOND_OPERATOR = new SecondOperator();
  public static final SqlOperator TIMESTAMP_OPERATOR = new TimestampOperator();
}
