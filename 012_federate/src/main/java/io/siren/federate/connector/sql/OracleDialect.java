/*
 * Dialect that quotes with double quotes and swaps LIMIT and OFFSET for ROWNUM filters around
 * subqueries.
 */
package io.siren.federate.connector.sql;

public class OracleDialect extends SqlDialect2 {

  /**
   * Resolves to _SIREN_INTERNAL_RN, the name the offset wrapper gives to the ROWNUM column.
   */
  private static final String ROW_NUMBER_ALIAS = String.format("%s_RN", "_SIREN_INTERNAL");

  public OracleDialect() {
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

  @Override
  protected String offsetStatement(PreparedClauses preparedClauses, Limit virtualLimit) {

    return "SELECT * FROM ( SELECT \"_SIREN_INNER\"" +
      ".*, ROWNUM \"" + ROW_NUMBER_ALIAS + "\" FROM ( SELECT " + statementBody(preparedClauses) +
      ") \"_SIREN_INNER\" WHERE ROWNUM <= " + (virtualLimit.offset() + virtualLimit.limit()) + ") WHERE \"" +
      ROW_NUMBER_ALIAS + "\" > " + virtualLimit.offset();
  }

  @Override
  protected String limitStatement(PreparedClauses preparedClauses, Limit virtualLimit) {
    return "SELECT * FROM ( SELECT " + statementBody(preparedClauses) +
      ") WHERE ROWNUM <= " + virtualLimit.limit();
  }
}
