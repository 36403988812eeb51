/*
 * Condition model for WHERE and JOIN ON: an IN list on a return, or raw SQL text. Both are created
 * through QueryFactory, which SqlQueryBuilder implements.
 */
package io.siren.federate.connector.sql;

public interface Query {

  interface InCondition extends Query {
    SelectableReturn column();
    Object[] values();
  }

  interface RawQuery extends Query {
    String sql();
  }

  interface QueryFactory {

    InCondition inColumn(String entity, String column, Object... values);

    InCondition inAlias(String returnAlias, Object... values);

    RawQuery raw(String sql);
  }

}
