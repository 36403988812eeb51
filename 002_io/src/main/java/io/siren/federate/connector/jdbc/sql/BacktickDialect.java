package io.siren.federate.connector.jdbc.sql;

import java.util.Locale;

/**
 * Dialect that uses backtick characters for identifier quoting and places all identifiers in lowercase.
 */
public class BacktickDialect extends SqlDialect2 {

    public BacktickDialect() {
        super('`');
    }

    @Override
    public String quoteEntity(String entity) {
        return quoteIdentifier(entity);
    }

    @Override
    public String quoteColumn(String entity, String column) {
        // The entity and the column both pass through quoteIdentifier, so both are lowercased.
        return quoteIdentifier(entity) + "." + quoteIdentifier(column.toLowerCase(Locale.ROOT));
    }

    @Override
    protected String quoteIdentifier(String identifier) {
        // Locale.ROOT keeps lowercasing independent of the JVM default locale, for example for the
        // Turkish dotted I.
        return super.quoteIdentifier(identifier.toLowerCase(Locale.ROOT));
    }
}
