package io.siren.federate.connector.datasource.sql;

/**
 * A condition for WHERE or join ON clauses. SqlBuilderBase renders only InCondition and RawQuery
 * and throws for any other subtype.
 */
public interface VirtualQuery {

  interface QueryFactory {
    /**
     * Creates a <b>in</b> operator condition for the <i>entity/column</i>.
     *
     * @param entityIdentifier
     *        the entity alias or name.
     * @param column
     *        the column name.
     * @param values
     *        the values to compare with the column.
     * 
     * @return the in operator query subject.
     */
    InCondition inColumn(String entityIdentifier, String column, Object... values);

    /**
     * Creates a <b>in</b> operator condition for a previously declared return alias .
     *
     * @param returnAlias
     *        the alias given to a return.
     * @param values
     *        the values to compare with the return.
     * 
     * @return the in operator query subject.
     */
    InCondition inAlias(String returnAlias, Object... values);    

    /**
     * An uninterpreted raw query.
     * This query may be added to join and where conditions.
     * The expression is added as is and no interpretation is made.
     *
     * @param sql
     *        the raw expression to add.
     *
     * @return the raw query.
     */
    RawQuery raw(final String sql);
  }

  interface InCondition extends VirtualQuery {
    /**
     * When this is an aliased return, the IN renders against the quoted alias.
     */
    VirtualReturn getColumn();

    Object[] getValues();
  }

  interface RawQuery extends VirtualQuery {
    String getSql();
  }
}
