/*
 * Catalogues the JDBC drivers the connector knows. Each constant holds a display name, driver
 * class, connection URL template, default port, HTML disclaimer and two capability flags.
 * toXContent publishes one constant as a named object carrying those defaults plus its validation
 * query. Validation queries come either from the constant itself or, for code that holds only a
 * Calcite SqlDialect, from the dialect's class. selectQueryFor builds a SELECT over a virtual
 * index's table path, except for Neo4jSqlDialect, which gets a fixed query.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.sql.dialect.Neo4jSqlDialect;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.OracleSqlDialect;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public enum JdbcDriverType implements ToXContentObject
{
    /**
     * The arguments follow the constructor order: display name, driver class, URL template with
     * {{host}}, {{port}} and {{databasename}} placeholders, default port, disclaimer HTML, then
     * the virtual-index and ingestion flags.
     */
    DREMIO("Dremio",
           "com.dremio.jdbc.Driver",
           "jdbc:dremio:direct={{host}}:{{port}}{{databasename}}",
           31010,
           "This is a sample connection string, see the "+
                   "<a target=\"_blank\" href=\"https://docs.dremio.com/drivers/dremio-jdbc-driver.html\">"+
                   "Dremio JDBC documentation</a> for further information.",
           true,
           true),
    /**
     * Unlike most entries, this template hard-codes the text after the port instead of a
     * {{databasename}} placeholder, and it appends a semicolon-separated driver option.
     */
    IMPALA("Impala",
           "com.cloudera.impala.jdbc41.Driver",
           "jdbc:impala://{{host}}:{{port}}/default;UseNativeQuery=1",
           21050,
           "This is a sample connection string, see the "+
                   "<a target=\"_blank\" href=\"https://www.cloudera.com/documentation/enterprise/5-9-x/topics/impala_jdbc.html\">"+
                   "Impala JDBC documentation</a> for further information.",
           true,
           true),
    /**
     * Driver options follow '?', so whatever replaces {{databasename}} sits between the port and
     * the query string.
     */
    MYSQL("MySQL",
          "com.mysql.jdbc.Driver",
          "jdbc:mysql://{{host}}:{{port}}{{databasename}}?useLegacyDatetimeCode=false&useCursorFetch=true",
          3306,
          "This is a sample connection string, see the "+
                  "<a target=\"_blank\" href=\"https://dev.mysql.com/doc/connector-j/5.1/en/connector-j-reference.html\">"+
                  "MySQL Connector/J documentation</a> for further information.",
          true,
          true),
    POSTGRESQL("PostgreSQL",
             "org.postgresql.Driver",
             "jdbc:postgresql://{{host}}:{{port}}{{databasename}}",
             5432,
             "This is a sample connection string, see the "+
                     "<a target=\"_blank\" href=\"https://jdbc.postgresql.org/documentation/94/connect.html\">"+
                     "PostgreSQL JDBC documentation</a> for further information.",
             true,
             true),
    SQL_SERVER_2017("SQL Server 2017",
             "com.microsoft.sqlserver.jdbc.SQLServerDriver",
             "jdbc:sqlserver://{{host}}:{{port}}{{databasename}}",
             1433,
             "This is a sample connection string, see the "+
                     "<a target=\"_blank\" href=\"https://docs.microsoft.com/en-us/sql/connect/jdbc/building-the-connection-url\">"+
                     "SQL Server JDBC documentation</a> for further information.",
             true,
             true),
    /**
     * The disclaimer joins two HTML paragraphs that cover two different drivers; the driver class
     * given here belongs to the first one.
     */
    SAP_ASE_15_7("SAP ASE 15.7",
             "net.sourceforge.jtds.jdbc.Driver",
             "jdbc:jtds:sybase://{{host}}:{{port}}{{databasename}}",
             5000,
             "This is a sample connection string, see the "+
                     "<a target=\"_blank\" href=\"http://jtds.sourceforge.net/faq.html#urlFormat\">jTDS documentation</a> for further information."+
                             "If your setup is using the jConnect JDBC Driver, see the "+
                     "<a target =\"_blank\" href=\"https://wiki.scn.sap.com/wiki/display/SYBCON/jConnect+Driver+Overview\">jConnect documentation</a> for further information.",
             true,
             true),
    /**
     * getValidationQuery gives this constant a query with FROM DUAL instead of the default query,
     * which has no FROM clause.
     */
    ORACLE_12C("Oracle Database 12c",
              "oracle.jdbc.OracleDriver",
             "jdbc:oracle:thin:@//{{host}}:{{port}}{{databasename}}",
             1521,
             "This is a sample connection string, see the "+
             "<a target=\"_blank\" href=\"https://docs.oracle.com/cd/E11882_01/java.112/e16548/urls.htm#JJDBC08200\">"+
                     "Oracle JDBC documentation</a> for further information.",
             true,
              true),
    SPARL_SQL_22("Spark SQL 2.2",
             "com.simba.spark.jdbc41.Driver",
             "jdbc:spark://{{host}}:{{port}}{{databasename}};UseNativeQuery=1",
             10000,
             "This is a sample connection string, see the "+
             "<a target=\"_blank\" href=\"https://www.simba.com/products/Spark/doc/JDBC_InstallGuide/content/jdbc/sp/using/connectionurl.htm\">"+
                     "Simba Spark JDBC documentation</a> for further information.",
             true,
             true),
    PRESTO("Presto",
             "com.facebook.presto.jdbc.PrestoDriver",
             "jdbc:presto://{{host}}:{{port}}{{databasename}}",
             8080,
             "This is a sample connection string, see the <a target=\"_blank\" href=\"https://prestodb.io/docs/current/installation/jdbc.html\">Presto JDBC documentation</a> for further information.",
             true,
             true),
    /**
     * The only constant with virtualIndexSupported false. Its template has no {{databasename}}
     * placeholder, and its validation query is a graph query rather than a SELECT.
     */
    NEO4J("Neo4j",
          "org.neo4j.jdbc.http.HttpDriver",
          "jdbc:neo4j:http://{{host}}:{{port}}",
          7474,
          "This is a sample connection string, see the <a target=\"_blank\" href=\"http://neo4j-contrib.github.io/neo4j-jdbc/\">Neo4j JDBC Driver Documentation</a> for further information.",
          false,
          true);

    /**
     * Field names inside each constant's object in the toXContent output.
     */
    private static final String DRIVER_CLASS_NAME_KEY = "driverClassName";
    private static final String DEFAULT_URL_KEY = "defaultURL";
    private static final String DEFAULT_PORT_KEY = "defaultPort";
    private static final String VALIDATION_QUERY_KEY = "validationQuery";
    private static final String DISCLAIMER_KEY = "disclaimer";
    private static final String VIRTUAL_INDEX_SUPPORTED_KEY = "virtualIndexSupported";
    private static final String INGESTION_SUPPORTED_KEY = "ingestionSupported";

    /**
     * Per-constant metadata set once in the constructor. The validation query is not stored;
     * getValidationQuery derives it.
     */
    private final String displayName;
    private final String driverClassName;
    private final String defaultUrl;
    private final int defaultPort;
    private final String disclaimer;
    private final boolean virtualIndexSupported;
    private final boolean ingestionSupported;

    /**
     * Shared by getValidationQuery and validationQueryFor, so the per-constant and per-dialect
     * choices return the same strings.
     */
    private final static String DEFAULT_VALIDATION_QUERY = "SELECT 1 AS N";
    private final static String ORACLE_VALIDATION_QUERY = "SELECT 1 AS N FROM DUAL";
    private final static String NEO4J_VALIDATION_QUERY = "START n=NODE(*) MATCH (n) RETURN COUNT(n)";

    public static JdbcDriverType[] copyValues()
    {
        return values().clone();
    }

    /**
     * Looks up by constant name such as "ORACLE_12C", not by display name; unknown names throw
     * IllegalArgumentException.
     */
    public static JdbcDriverType fromName(String name)
    {
        return Enum.valueOf(JdbcDriverType.class, name);
    }

    JdbcDriverType(String name,
                   String driverClassName,
                   String defaultURL,
                   int defaultPort,
                   String disclaimer,
                   boolean virtualIndexSupported,
                   boolean ingestionSupported)
    {
        this.displayName = name;
        this.driverClassName = driverClassName;
        this.defaultUrl = defaultURL;
        this.defaultPort = defaultPort;
        this.disclaimer = disclaimer;
        this.virtualIndexSupported = virtualIndexSupported;
        this.ingestionSupported = ingestionSupported;
    }

    /**
     * Starts an object named by the display name, so it must be called while an enclosing object
     * is open. For example, POSTGRESQL yields an object holding driverClassName, defaultURL,
     * defaultPort 5432, validationQuery "SELECT 1 AS N", its disclaimer, and both flags true.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(displayName)
                .field(DRIVER_CLASS_NAME_KEY,
                        driverClassName)
                .field(DEFAULT_URL_KEY,
                        defaultUrl)
                 .field(DEFAULT_PORT_KEY,
                         defaultPort)
                .field(VALIDATION_QUERY_KEY,
                        getValidationQuery())
                .field(DISCLAIMER_KEY,
                        disclaimer)
                .field(VIRTUAL_INDEX_SUPPORTED_KEY,
                        virtualIndexSupported)
                .field(INGESTION_SUPPORTED_KEY,
                        ingestionSupported)
                .endObject();
        return builder;
    }

    /**
     * ORACLE_12C and NEO4J get their own queries; every other constant falls back to SELECT 1 AS
     * N.
     */
    public String getValidationQuery() {
        switch (this) {
            case ORACLE_12C:
                return ORACLE_VALIDATION_QUERY;
            case NEO4J:
                return NEO4J_VALIDATION_QUERY;
            default:
                return DEFAULT_VALIDATION_QUERY;
        }
    }

    /**
     * Makes the same choice as getValidationQuery but keys it on the dialect class, subclasses
     * included through instanceof. Any other dialect, and null, yields the default query.
     */
    public static String validationQueryFor(SqlDialect sqlDialect) {
        if(sqlDialect instanceof OracleSqlDialect) {
            return ORACLE_VALIDATION_QUERY;
        } else if(sqlDialect instanceof Neo4jSqlDialect) {
            return NEO4J_VALIDATION_QUERY;
        } else {
            return DEFAULT_VALIDATION_QUERY;
        }

    }

    /**
     * For a Neo4jSqlDialect the validation query is returned as it is and the virtual index is
     * ignored. Other dialects get a SELECT over the index's table path.
     */
    public static String selectQueryFor(SqlDialect sqlDialect, VirtualIndex virtualIndex) {
        if(sqlDialect instanceof Neo4jSqlDialect) {
            return NEO4J_VALIDATION_QUERY;
        } else {
            return buildSelectFrom(sqlDialect, virtualIndex);
        }
    }

    /**
     * Suppose a dialect quotes with double quotes, the catalog is blank, the schema is "public"
     * and the table is "users": the result is SELECT * FROM "public"."users". Blank parts are
     * dropped without leaving empty dots. If all three are blank, the query ends at "FROM " with
     * no table.
     */
    private static String buildSelectFrom(SqlDialect sqlDialect, VirtualIndex virtualIndex) {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");

        // quoted, non-blank path parts joined with dots
        ArrayList<String> fromPath = new ArrayList<>();
        // ArrayList keeps insertion order, so parts always come out as catalog, schema, table.
        if (!StringUtils.isBlank(virtualIndex.getCatalog())) {
            fromPath.add(sqlDialect.quoteIdentifier(virtualIndex.getCatalog()));
        }
        if (!StringUtils.isBlank(virtualIndex.getSchema())) {
            fromPath.add(sqlDialect.quoteIdentifier(virtualIndex.getSchema()));
        }
        if (!StringUtils.isBlank(virtualIndex.getTable())) {
            fromPath.add(sqlDialect.quoteIdentifier(virtualIndex.getTable()));
        }

        // A single remaining part is emitted with no separator, and each quoted part keeps the
        // escaping the dialect applied.
        sb.append(StringUtils.join(fromPath, '.'));
        return sb.toString();
    }

}
