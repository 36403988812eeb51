/*
 * Dialect that quotes identifiers in double quotes without changing case and keeps the base LIMIT
 * and OFFSET forms.
 */
package io.siren.federate.connector.sql;

public class StandardDialect extends SqlDialect2 {

  public StandardDialect() {
    super('"');
  }

  @Override
  public String quoteEntity(String entity) {
    return quoteIdentifier(entity);
  }

  @Override
  public String quoteColumn(String entity, String column) {
    return quoteIdentifier(entity) + '.' + quoteIdentifier(column);
  }
}
