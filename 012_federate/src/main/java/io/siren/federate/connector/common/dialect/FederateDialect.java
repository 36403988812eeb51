/*
 * Builds a Calcite SQL dialect for a JDBC source and answers product-specific questions about it.
 * fromMetadata reads the quote string, product name and version, major version and null ordering
 * from DatabaseMetaData, picks a Handler from the product, and calls the constructor. Most product
 * checks compare the stored product name, ignoring case, while getDatabaseProduct reports Sybase
 * names as MSSQL. Because of that, Sybase follows the MSSQL branches in getMaxTimestamp and
 * getMaxIdentifierLength. The dialect also writes the per-index SELECT or Neo4j count statement
 * and the connection validation query.
 */
package io.siren.federate.connector.common.dialect;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import io.siren.federate.connector.index2.Index2;
import org.apache.calcite.config.NullCollation;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.HsqldbHandler;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.core.Nullable;

public class FederateDialect extends SqlDialect {
  public static final String SIMPLE_DUAL_QUERY = "SELECT 1 AS N";
  public static final String ORACLE_DUAL_QUERY = "SELECT 1 AS N FROM DUAL";
  public static final String NEO4J_COUNT_QUERY = "START n=NODE(*) MATCH (n) RETURN COUNT(n)";
  /**
   * Matched as a prefix by isDremio; the other product names below must match the whole product
   * name, ignoring case.
   */
  public static String DREMIO_PREFIX = "dremio";
  public static String SYBASE_PRODUCT_NAME = "ase";
  public static String MSSQL_PRODUCT_NAME = "Microsoft SQL Server";
  public static String SYBASE_ENTERPRISE_NAME = "adaptive server enterprise";
  public static String IMPALA_PRODUCT_NAME = "impala";
  public static String PRESTO_PRODUCT_NAME = "presto";
  public static String SPARK_PRODUCT_NAME = "spark sql";
  public static String NEO4J_PRODUCT_NAME = "neo4j";
  /**
   * Fallback returned by selectHandler when no product-specific handler applies.
   */
  private static final SqlDialect.Handler BASE_HANDLER = new BaseHandler();
  /**
   * The raw JDBC product name; every name-based check reads it.
   */
  private final String productName;
  /**
   * Null when the driver could not report a major version; the Oracle checks then treat the source
   * as not old.
   */
  private final Integer majorVersion;

  public FederateDialect(DatabaseProduct databaseProduct,
                         String databaseProductName,
                         String identifierQuoteString,
                         NullCollation nullCollation,
                         Handler handler, @Nullable Integer majorVersion) {
    super(databaseProduct,
        databaseProductName,
        identifierQuoteString,
        nullCollation,
        handler
    );
    this.majorVersion = majorVersion;
    this.productName = databaseProductName;
  }

  /**
   * Returns whether this dialect supports {@code FETCH} and {@code OFFSET} clauses.
   *
   * <p>Impala, Presto and Spark SQL are reported as not supporting them; all other
   * products defer to the base dialect.
   */

  @Override public boolean supportsOffsetFetch() {
    if (productName.equalsIgnoreCase(FederateDialect.IMPALA_PRODUCT_NAME)) {
      return false;
    }
    if (productName.equalsIgnoreCase(FederateDialect.PRESTO_PRODUCT_NAME)) {
      return false;
    }
    if (productName.equalsIgnoreCase(FederateDialect.SPARK_PRODUCT_NAME)) {
      return false;
    }
    return super.supportsOffsetFetch();
  }

  /**
   * Check whether we treat this as a generic JDBC SQL engine, i.e. neither
   * Sybase, Dremio nor Oracle 11.
   */
  public boolean isGeneric() {
    // Only Oracle with major version exactly 11 counts here, so Oracle 12 or an unknown version is
    // still generic.
    return !isSybase() && !isDremio() && !isOracle11();
  }

  /**
   * Denotes the Max Timestamp supported by the underlying database
   */
  public Long getMaxTimestamp() {
        /*
         Sybase and MS SQL Server have problems with Timestamps after this upper bound
         */
    if (isSybase() || getDatabaseProduct() == DatabaseProduct.MSSQL) {
      return 253402300799000L;
    } else {
      return Long.MAX_VALUE;
    }
  }

  /** Returns the longest allowed table or column name. */
  public Integer getMaxIdentifierLength() {
    // Oracle with major version 11 gives 30, while Oracle 13 or a null version falls through to
    // 128. Sybase is reported as MSSQL here, so it also gets 128.
    if (getDatabaseProduct().equals(DatabaseProduct.ORACLE)) {
      if (majorVersion != null && majorVersion < 13) {
        return 30;
      }
    } else if (getDatabaseProduct().equals(DatabaseProduct.POSTGRESQL)) {
      return 60;
    }
    return 128;
  }

  public boolean isSybase() {
    // Whole-name match, ignoring case: "Adaptive Server Enterprise" and "ASE" match, but "ASE 16"
    // does not.
    if (productName.equalsIgnoreCase(SYBASE_PRODUCT_NAME)
      || productName.equalsIgnoreCase(SYBASE_ENTERPRISE_NAME)) {
      return true;
    }
    return false;
  }

  public boolean isDremio() {
    // Prefix match, ignoring case, so "Dremio Server" counts as Dremio.
    return StringUtils.startsWithIgnoreCase(this.productName, DREMIO_PREFIX);
  }

  public boolean isOracle11() {
    return getDatabaseProduct().equals(DatabaseProduct.ORACLE)
            && majorVersion != null && majorVersion == 11;
  }

  public boolean isSpark() {
    if (productName.equalsIgnoreCase(SPARK_PRODUCT_NAME)) {
      return true;
    }

    return false;
  }

  /**
   * Same test as isSybase, but static, so selectHandler can use it before any dialect exists.
   */
  public static boolean isSybaseProductName(String databaseProductName) {
    if (databaseProductName.equalsIgnoreCase(SYBASE_PRODUCT_NAME)
            || databaseProductName.equalsIgnoreCase(SYBASE_ENTERPRISE_NAME)) {
      return true;
    }

    return false;
  }

  public static boolean isMssqlProductName(String databaseProductName) {
    return databaseProductName.equalsIgnoreCase(MSSQL_PRODUCT_NAME);
  }

  /**
   * A failure reading the quote string, product name, product version or null ordering aborts with
   * a RuntimeException. Only the major version is allowed to be missing.
   */
  public static FederateDialect fromMetadata(DatabaseMetaData databaseMetaData) {
    String identifierQuoteString;
    try {
      identifierQuoteString = databaseMetaData.getIdentifierQuoteString();
    } catch (SQLException e) {
      throw new RuntimeException("Could not get quoting identifier from JDBC metadata.", e);
    }
    String databaseProductName;
    try {
      databaseProductName = databaseMetaData.getDatabaseProductName();
    } catch (SQLException e) {
      throw new RuntimeException("Could not get product name from JDBC metadata.", e);
    }
    String databaseProductVersion;
    try {
      databaseProductVersion = databaseMetaData.getDatabaseProductVersion();
    } catch (SQLException e) {
      throw new RuntimeException("Could not get product version from JDBC metadata.", e);
    }
    Integer majorVersion;
    try {
      majorVersion = databaseMetaData.getDatabaseMajorVersion();
    } catch (SQLException e) {
      // A null here makes isOracle11 false and gives Oracle the default identifier length.
      majorVersion = null;
    }

    DatabaseProduct databaseProduct = getProduct(databaseProductName, databaseProductVersion);
    NullCollation nullCollation;
    try {
      // MSSQL is matched by exact, case-sensitive name before the metadata flags are consulted.
      // After that, the flags are tried in the order end, start, low, high, and the first true one
      // wins. If none is true, construction fails.
      if (databaseProductName.equals("Microsoft SQL Server")) {
        nullCollation = NullCollation.HIGH;
      } else if (databaseMetaData.nullsAreSortedAtEnd()) {
        nullCollation = NullCollation.LAST;
      } else if (databaseMetaData.nullsAreSortedAtStart()) {
        nullCollation = NullCollation.FIRST;
      } else if (databaseMetaData.nullsAreSortedLow()) {
        nullCollation = NullCollation.LOW;
      } else if (databaseMetaData.nullsAreSortedHigh()) {
        nullCollation = NullCollation.HIGH;
      } else {
        throw new RuntimeException("Could not deduce null collation from JDBC metadata.");
      }
    } catch (SQLException e) {
      throw new RuntimeException("Could not deduce null collation from JDBC metadata.", e);
    }
    // selectHandler works out the product again from the same name and version rather than taking
    // databaseProduct.
    Handler handler = selectHandler(databaseProductName, databaseProductVersion);
    return new FederateDialect(databaseProduct, databaseProductName,
        identifierQuoteString, nullCollation, handler, majorVersion);
  }

  @Override
  public DatabaseProduct getDatabaseProduct() {
    // Reporting Sybase as MSSQL makes every branch keyed on MSSQL apply to Sybase too. This
    // includes quoteIdentifier and any caller that switches on the product.
    if(isSybase()) {
      return DatabaseProduct.MSSQL;
    }
    return super.getDatabaseProduct();
  }

  private static Handler selectHandler(String databaseProductName, String databaseProductVersion) {
    DatabaseProduct databaseProduct = getProduct(databaseProductName, databaseProductVersion);
    // Checked before the switch, so a Sybase name gets the union/AVG handler whatever product
    // getProduct returns for it.
    if(isSybaseProductName(databaseProductName)) {
      return MssqlUnionAvgHandler.INSTANCE;
    }

    switch (databaseProduct) {
      case ORACLE:
        return OracleDialectHandler.INSTANCE;
      case MSSQL:
        return MssqlDialectHandler.INSTANCE;
      case MYSQL:
        return MysqlDialectHandler.INSTANCE;
      case POSTGRESQL:
        return PostgresqlDialectHandler.INSTANCE;
      case HSQLDB:
        return HsqldbHandler.INSTANCE;
      // For products Calcite does not map, Impala, Presto and Spark SQL are told apart by whole
      // name, ignoring case. Any other name gets the base handler.
      default:
        if(databaseProductName.equalsIgnoreCase(FederateDialect.IMPALA_PRODUCT_NAME)) {
          return ImpalaDialectHandler.INSTANCE;
        }
        if(databaseProductName.equalsIgnoreCase(FederateDialect.PRESTO_PRODUCT_NAME)) {
          return PrestoDialectHandler.INSTANCE;
        }
        if(databaseProductName.equalsIgnoreCase(FederateDialect.SPARK_PRODUCT_NAME)) {
          return SparkDialectHandler.INSTANCE;
        }
        return BASE_HANDLER;
    }
  }

  /**
   * Builds catalog.schema.table from the non-blank parts only. A repeated part stays: catalog
   * "db", schema "db", table "t" gives SELECT * FROM "db"."db"."t". If all parts are blank,
   * nothing follows FROM.
   */
  private String buildSelectFrom(Index2 virtualIndex) {

    final StringBuilder sb = new StringBuilder();
    sb.append("SELECT * FROM ");
    final ArrayList<String> fromPath = new ArrayList<>();
    if (!StringUtils.isBlank(virtualIndex.getCatalog())) {
      fromPath.add(quoteIdentifier(virtualIndex.getCatalog()));
    }
    if (!StringUtils.isBlank(virtualIndex.getSchema())) {
      fromPath.add(quoteIdentifier(virtualIndex.getSchema()));
    }
    if (!StringUtils.isBlank(virtualIndex.getTable())) {
      fromPath.add(quoteIdentifier(virtualIndex.getTable()));
    }
    // Each part is already quoted, so the dots join quoted identifiers, for example catalog "c"
    // and table "t" give "c"."t".
    sb.append(StringUtils.join(fromPath, '.'));

    return sb.toString();
  }

  @Override
  public String quoteIdentifier(final String identifier) {
    // Sybase goes to the default branch, because getDatabaseProduct reports it as MSSQL, not
    // MYSQL.
    switch (getDatabaseProduct()) {

      case MYSQL:
        // MySQL identifiers are always lower-cased before quoting.
        return super.quoteIdentifier(identifier.toLowerCase());
      default:
        return super.quoteIdentifier(identifier);
    }
  }

  private String neo4jCountQuery() {
    return  NEO4J_COUNT_QUERY;
  }

  public String buildSelectStatement(Index2 virtualIndex) {
    // For Neo4j the index is ignored and the fixed count query is returned.
    if(productName.equalsIgnoreCase(NEO4J_PRODUCT_NAME)) {
      return neo4jCountQuery();
    }
    return buildSelectFrom(virtualIndex);
  }

  public String getValidationQuery() {
    // Oracle is checked first and needs the FROM DUAL form. Neo4j gets its count query, and every
    // other product uses the plain SELECT 1 AS N.
    if (this.getDatabaseProduct() == DatabaseProduct.ORACLE) {
      return FederateDialect.ORACLE_DUAL_QUERY;
    } else if(productName.equalsIgnoreCase(NEO4J_PRODUCT_NAME)) {
      return NEO4J_COUNT_QUERY;
    }
    return FederateDialect.SIMPLE_DUAL_QUERY;
  }
}
