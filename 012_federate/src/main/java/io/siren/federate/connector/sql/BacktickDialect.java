/*
 * Dialect that quotes identifiers with backticks and lowercases each one first, so entity, alias
 * and column names all come out lowercase.
 */
package io.siren.federate.connector.sql;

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
    return quoteIdentifier(entity) + '.' + quoteIdentifier(column.toLowerCase());
  }

  @Override
  protected String quoteIdentifier(String identifier) {
    return super.quoteIdentifier(identifier.toLowerCase());
  }
}
