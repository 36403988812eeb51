/*
 * A Calcite JDBC convention that also keeps the SQL dialect it was built with, exposed through
 * getDialect, which QueryUtils uses to render SQL.
 */
package io.siren.federate.connector.jdbc;

import org.apache.calcite.adapter.jdbc.JdbcConvention;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.sql.SqlDialect;

public class SirenJdbcConvention extends JdbcConvention {

    private SqlDialect dialect;

    public SirenJdbcConvention(SqlDialect dialect, Expression expression, String name) {
        super(dialect, expression, name);
        this.dialect = dialect;
    }

    public SqlDialect getDialect() {
        return this.dialect;
    }
}
