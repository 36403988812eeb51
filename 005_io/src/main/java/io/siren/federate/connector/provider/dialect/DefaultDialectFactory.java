/*
 * Builds a ConnectorSqlDialect from the JDBC DatabaseMetaData of a connection. create gathers the
 * product name, major and minor version numbers, version string, identifier quote string and null
 * collation into a Calcite dialect context, then wraps that context in the dialect. Each value is
 * read by its own helper, which also decides how a SQLException is handled: the version numbers
 * fall back to -1, while the other lookups throw unchecked exceptions, so dialect creation fails
 * if the name, version string, quote string or null ordering cannot be read.
 */
package io.siren.federate.connector.provider.dialect;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.apache.calcite.config.NullCollation;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlDialectFactory;

public class DefaultDialectFactory implements SqlDialectFactory {
    public DefaultDialectFactory() {
    }

    @Override
    public SqlDialect create(DatabaseMetaData databaseMetaData) {
        SqlDialect.Context context = this.buildContext(databaseMetaData);
        return new ConnectorSqlDialect(context);
    }

    private SqlDialect.Context buildContext(DatabaseMetaData databaseMetaData) {
        String databaseProductName = this.getProductName(databaseMetaData);
        int databaseMajorVersion = this.getMajorVersion(databaseMetaData);
        int databaseMinorVersion = this.getMinorVersion(databaseMetaData);
        String databaseVersion = this.getProductVersion(databaseMetaData);
        String quoteString = this.getIdentifierQuoteString(databaseMetaData);
        NullCollation nullCollation = this.getNullCollation(databaseMetaData);

        // Each with call returns a new context, so chaining from EMPTY_CONTEXT leaves the shared
        // empty context unchanged.
        return SqlDialect.EMPTY_CONTEXT.withDatabaseProductName(databaseProductName).withDatabaseMajorVersion(databaseMajorVersion).withDatabaseMinorVersion(databaseMinorVersion).withDatabaseVersion(databaseVersion).withIdentifierQuoteString(quoteString).withNullCollation(nullCollation);
    }

    private String getProductVersion(DatabaseMetaData databaseMetaData) {
        try {
            return databaseMetaData.getDatabaseProductVersion();
        } catch (SQLException e) {
            throw new RuntimeException("Could not get product version from JDBC metadata.", e);
        }
    }

    private int getMinorVersion(DatabaseMetaData databaseMetaData) {
        try {
            return databaseMetaData.getDatabaseMinorVersion();
        } catch (SQLException e) {
            // -1 marks an unreadable version number instead of failing, e.g. a driver that throws
            // on both version calls yields major -1 and minor -1 while the product name is still
            // set.
            return -1;
        }
    }

    private int getMajorVersion(DatabaseMetaData databaseMetaData) {
        try {
            return databaseMetaData.getDatabaseMajorVersion();
        } catch (SQLException e) {
            return -1;
        }
    }

    private String getProductName(DatabaseMetaData databaseMetaData) {
        try {
            return databaseMetaData.getDatabaseProductName();
        } catch (SQLException e) {
            throw new RuntimeException("Could not get product name from JDBC metadata.", e);
        }
    }

    private NullCollation getNullCollation(DatabaseMetaData databaseMetaData) {
        try {
            // Absolute placement (at end, at start) is tested before placement relative to sort
            // order (low, high), so a driver reporting both at end and sorted low yields LAST.
            if (databaseMetaData.nullsAreSortedAtEnd()) {
                return NullCollation.LAST;
            } else if (databaseMetaData.nullsAreSortedAtStart()) {
                return NullCollation.FIRST;
            } else if (databaseMetaData.nullsAreSortedLow()) {
                return NullCollation.LOW;
            } else if (databaseMetaData.nullsAreSortedHigh()) {
                return NullCollation.HIGH;
            } else {
                // A driver that answers false to all four questions makes dialect creation fail
                // here.
                throw new RuntimeException("Could not deduce null collation from JDBC metadata.");
            }
        } catch (SQLException e) {
            throw new RuntimeException("Could not deduce null collation from JDBC metadata.", e);
        }
    }

    private String getIdentifierQuoteString(DatabaseMetaData databaseMetaData) {
        try {
            return databaseMetaData.getIdentifierQuoteString();
        } catch (SQLException e) {
            // This lookup throws IllegalArgumentException instead of the plain RuntimeException
            // used by the other helpers; both are unchecked.
            throw new IllegalArgumentException("Could not deduce identifier quote string from JDBC metadata", e);
        }
    }
}
