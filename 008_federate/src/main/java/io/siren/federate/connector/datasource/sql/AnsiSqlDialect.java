/*
 * ANSI SQL dialect that quotes identifiers with double quotes and qualifies columns as
 * "entity"."column", for example "o"."id".
 */
package io.siren.federate.connector.datasource.sql;

public class AnsiSqlDialect extends SqlBuilderBase {
  public AnsiSqlDialect() {
    super('\"');
  }

  @Override
  public String quoteEntity(final String entity) {
    return quoteIdentifier(entity);
  }

  @Override
  public String quoteColumn(final String entity, final String column) {
    return quoteIdentifier(entity) + "." + quoteIdentifier(column);
  }

}
