/*
 * ANSI Calcite dialect built from a supplied context, carrying the DialectFeatures defaults:
 * fallback off, Long.MAX_VALUE rows, 128-character identifiers.
 */
package io.siren.federate.connector.provider.dialect;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.AnsiSqlDialect;

public class ConnectorSqlDialect extends AnsiSqlDialect implements DialectFeatures {

    public ConnectorSqlDialect(SqlDialect.Context context) {
        super(context);
    }
}
