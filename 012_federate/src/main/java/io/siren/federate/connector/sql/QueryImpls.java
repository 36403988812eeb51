/*
 * Plain holders behind the Query types that SqlQueryBuilder's factory methods return. SqlDialect2
 * reads them back through instanceof checks.
 */
package io.siren.federate.connector.sql;

interface QueryImpls extends Query {

  class InConditionImpl implements InCondition {

    private final SelectableReturn column;
    private final Object[] values;

    InConditionImpl(SelectableReturn column, Object... values) {
      this.column = column;
      // The varargs array is stored as passed. An empty array renders as IN () with nothing
      // inside.
      this.values = values;
    }

    @Override
    public SelectableReturn column() {
      return column;
    }

    @Override
    public Object[] values() {
      return values;
    }
  }

  class RawQueryImpl implements RawQuery {

    private final String sql;

    RawQueryImpl(String sql) {
      // The text is later inserted into the statement verbatim by rawCondition.
      this.sql = sql;
    }

    @Override
    public String sql() {
      return sql;
    }
  }
}
