/*
 * Creates SqlDialect objects with DefaultDialectFactory from a proxy DatabaseMetaData whose
 * answers each test controls. It checks that the identifier quote and the null collation come from
 * the metadata, and that metadata reporting no null ordering is refused.
 */
package io.siren.federate.connector.provider.dialect;

import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Set;

import org.apache.calcite.config.NullCollation;
import org.apache.calcite.sql.SqlDialect;
import org.elasticsearch.test.ESTestCase;

/**
 * The SQL dialect a JDBC datasource is queried with is read from its driver's metadata.
 */
public class DefaultDialectFactoryTests extends ESTestCase {

    /** Metadata whose driver reports the given null orderings as true and fails on the version numbers. */
    private static DatabaseMetaData metadata(Set<String> nullOrderings) {
        // Methods are answered by name: fixed product and quote strings, an SQLException for the
        // two version numbers, and for every other method whether its name is in the set. The last
        // case covers the boolean nullsAreSorted checks.
        return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getDatabaseProductName" -> "db";
                    case "getDatabaseProductVersion" -> "1.0";
                    case "getIdentifierQuoteString" -> "`";
                    case "getDatabaseMajorVersion", "getDatabaseMinorVersion" -> throw new SQLException("unknown");
                    default -> nullOrderings.contains(method.getName());
                });
    }

    public void testDialectTakesTheDriversQuoteAndFirstReportedNullOrdering() {
        // Dialect creation succeeds even though the version methods throw. Two orderings report
        // true and the result is FIRST, which matches nullsAreSortedAtStart.
        SqlDialect dialect = new DefaultDialectFactory().create(metadata(Set.of("nullsAreSortedAtStart", "nullsAreSortedLow")));
        assertEquals(NullCollation.FIRST, dialect.getNullCollation());
        // The driver's backquote is used when quoting identifiers.
        assertEquals("`T`", dialect.quoteIdentifier("T"));

        // When every null-ordering check is false, the factory throws instead of choosing a
        // collation.
        RuntimeException e = expectThrows(RuntimeException.class, () -> new DefaultDialectFactory().create(metadata(Set.of())));
        assertEquals("Could not deduce null collation from JDBC metadata.", e.getMessage());
    }
}
