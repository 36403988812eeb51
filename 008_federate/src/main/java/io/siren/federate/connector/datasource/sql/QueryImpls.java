/*
 * Simple holders for the two condition kinds that QueryBuilder2 produces: an IN condition over a
 * resolved return and its values, and a raw SQL fragment. SqlBuilderBase.queryExpression renders
 * both kinds.
 */
package io.siren.federate.connector.datasource.sql;

interface QueryImpls extends VirtualQuery {

  class InQueryImpl implements InCondition {
    private final VirtualReturn column;
    private final Object[] values;

    InQueryImpl(final VirtualReturn virtualReturn, final Object... values) {
      this.column = virtualReturn;
      this.values = values;
    }

    @Override
    public VirtualReturn getColumn() {
      return this.column;
    }

    @Override
    public Object[] getValues() {
      return this.values;
    }
  }

  class RawQueryImpl implements RawQuery {
    private final String sql;

    RawQueryImpl(final String dialect) {
      this.sql = dialect;
    }

    @Override
    public String getSql() {
      return sql;
    }
  }
}
