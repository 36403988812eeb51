/*
 * Catalogue of supported JDBC database kinds, one constant per product, each carrying fixed
 * connection defaults. Each constant holds a display name, the driver class name, a connection URL
 * template, a default port and a default query. It also holds an HTML disclaimer pointing to the
 * driver's documentation, and two capability flags. The values are set when the class loads and
 * are only read back, through the static lookups all and fromName or through toXContent, which
 * writes one constant as a JSON object named after its display name. Nothing in this type fills
 * the URL placeholders.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;

import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public enum DatabaseDriver implements ToXContentObject {
    /**
     * Arguments follow the constructor order: display name, driver class, URL template, default
     * port, default query, disclaimer, virtualIndexSupported, ingestionSupported. Templates use
     * {{host}} and {{port}} placeholders, and most put {{databasename}} directly after the port
     * with no separator, so any leading slash or other separator has to be part of the value that
     * replaces it.
     */
    DREMIO("Dremio", "com.dremio.jdbc.Driver", "jdbc:dremio:direct={{host}}:{{port}}{{databasename}}", 31010, "SELECT 1 AS N",
            "This is a sample connection string, see the <a target=\"_blank\" href=\"https://docs.dremio.com/drivers/dremio-jdbc-driver.html\">Dremio JDBC documentation</a> for further information.",
            true,
            true),
    IMPALA("Impala", "com.cloudera.impala.jdbc41.Driver", "jdbc:impala://{{host}}:{{port}}/default;UseNativeQuery=1", 21050, "SELECT 1 AS N",
            "This is a sample connection string, see the <a target=\"_blank\" href=\"https://www.cloudera.com/documentation/enterprise/5-9-x/topics/impala_jdbc.html\">Impala JDBC documentation</a> for further information.",
            true,
            true),
    MYSQL("MySQL", "com.mysql.jdbc.Driver", "jdbc:mysql://{{host}}:{{port}}{{databasename}}?useLegacyDatetimeCode=false&useCursorFetch=true", 3306, "SELECT 1 AS N",
            "This is a sample connection string, see the <a target=\"_blank\" href=\"https://dev.mysql.com/doc/connector-j/5.1/en/connector-j-reference.html\">MySQL Connector/J documentation</a> for further information.",
            true,
            true),
    POSTGRESQL("PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql://{{host}}:{{port}}{{databasename}}", 5432, "SELECT 1 AS N",
            "This is a sample connection string, see the <a target=\"_blank\" href=\"https://jdbc.postgresql.org/documentation/94/connect.html\">PostgreSQL JDBC documentation</a> for further information.",
            true,
            true),
    SQL_SERVER_2017("SQL Server 2017", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://{{host}}:{{port}}{{databasename}}", 1433, "SELECT 1 AS N",
            "This is a sample connection string, see the <a target=\"_blank\" href=\"https://docs.microsoft.com/en-us/sql/connect/jdbc/building-the-connection-url\">SQL Server JDBC documentation</a> for further information.",
            true,
            true),
    SAP_ASE_15_7("SAP ASE 15.7", "net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sybase://{{host}}:{{port}}{{databasename}}", 5000, "SELECT 1 AS N",
            "This is a sample connection string, see the <a target=\"_blank\" href=\"http://jtds.sourceforge.net/faq.html#urlFormat\">jTDS documentation</a> for further information." +
            "If your setup is using the jConnect JDBC Driver, see the <a target =\"_blank\" href=\"https://wiki.scn.sap.com/wiki/display/SYBCON/jConnect+Driver+Overview\">jConnect documentation</a> for further information.",
            true,
            true),
    /**
     * This constant's default query appends FROM DUAL to the SELECT 1 AS N shared by most other
     * constants.
     */
    ORACLE_12C("Oracle Database 12c", "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@//{{host}}:{{port}}{{databasename}}", 1521, "SELECT 1 AS N FROM DUAL",
            "This is a sample connection string, see the <a target=\"_blank\" href=\"https://docs.oracle.com/cd/E11882_01/java.112/e16548/urls.htm#JJDBC08200\">Oracle JDBC documentation</a> for further information.",
            true,
            true),
    SPARL_SQL_22("Spark SQL 2.2", "com.simba.spark.jdbc41.Driver", "jdbc:spark://{{host}}:{{port}}{{databasename}};UseNativeQuery=1", 10000, "SELECT 1 AS N",
            "This is a sample connection string, see the <a target=\"_blank\" href=\"https://www.simba.com/products/Spark/doc/JDBC_InstallGuide/content/jdbc/sp/using/connectionurl.htm\">Simba Spark JDBC documentation</a> for further information.",
            true,
            true),
    PRESTO("Presto", "com.facebook.presto.jdbc.PrestoDriver", "jdbc:presto://{{host}}:{{port}}{{databasename}}", 8080, "SELECT 1 AS N",
            "This is a sample connection string, see the <a target=\"_blank\" href=\"https://prestodb.io/docs/current/installation/jdbc.html\">Presto JDBC documentation</a> for further information.",
            true,
            true),
    /**
     * This is the only constant with virtualIndexSupported set to false, and its default query is
     * not a SELECT statement; like the IMPALA template, its URL has no {{databasename}}
     * placeholder. Every constant sets ingestionSupported to true.
     */
    NEO4J("Neo4j", "org.neo4j.jdbc.http.HttpDriver", "jdbc:neo4j:http://{{host}}:{{port}}", 7474, "START n=NODE(*) MATCH (n) RETURN COUNT(n)",
            "This is a sample connection string, see the <a target=\"_blank\" href=\"http://neo4j-contrib.github.io/neo4j-jdbc/\">Neo4j JDBC Driver Documentation</a> for further information.",
            false,
            true);

    /**
     * JSON keys written by toXContent, so renaming one changes the serialized form that readers of
     * that output see.
     */
    private static final String DRIVER_CLASS_NAME_KEY = "driverClassName";
    private static final String DEFAULT_URL_KEY = "defaultURL";
    private static final String DEFAULT_PORT_KEY = "defaultPort";
    private static final String DEFAULT_QUERY_KEY = "defaultQuery";
    private static final String DISCLAIMER_KEY = "disclaimer";
    private static final String VIRTUAL_INDEX_SUPPORTED_KEY = "virtualIndexSupported";
    private static final String INGESTION_SUPPORTED_KEY = "ingestionSupported";

    private final String displayName;
    private final String driverClassName;
    private final String defaultUrl;
    private final int defaultPort;
    private final String defaultQuery;
    private final String disclaimer;
    private final boolean virtualIndexSupported;
    private final boolean ingestionSupported;

    /**
     * Returns a copy of the constants in declaration order, so a caller that writes into the array
     * leaves later calls unaffected.
     */
    public static DatabaseDriver[] all() {
        return DatabaseDriver.values().clone();
    }

    /**
     * Looks up by constant name, not display name: "MYSQL" resolves, "MySQL" throws
     * IllegalArgumentException, and null throws NullPointerException, as Enum.valueOf does.
     */
    public static DatabaseDriver fromName(String name) {
        return valueOf(DatabaseDriver.class, name);
    }

    /**
     * The first argument is stored as displayName, which toXContent uses as a field name, so
     * display names need to stay distinct for entries written into one object not to collide.
     */
    DatabaseDriver(final String name,
                   final String driverClassName,
                   final String defaultURL,
                   final int defaultPort,
                   final String defaultQuery,
                   final String disclaimer,
                   final boolean virtualIndexSupported,
                   final boolean ingestionSupported) {
        this.displayName = name;
        this.driverClassName = driverClassName;
        this.defaultUrl = defaultURL;
        this.defaultPort = defaultPort;
        this.defaultQuery = defaultQuery;
        this.disclaimer = disclaimer;
        this.virtualIndexSupported = virtualIndexSupported;
        this.ingestionSupported = ingestionSupported;
    }

    /**
     * Writes a named object, so the builder must already be inside an open object; the output has
     * the form {"<display name>": {"driverClassName": ..., "defaultURL": ..., "defaultPort": 3306,
     * ...}}, and writing several constants into one object gives one field per display name.
     * Params are not used.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject(this.displayName)
                .field(DRIVER_CLASS_NAME_KEY, this.driverClassName)
                .field(DEFAULT_URL_KEY, this.defaultUrl)
                .field(DEFAULT_PORT_KEY, this.defaultPort)
                .field(DEFAULT_QUERY_KEY, this.defaultQuery)
                .field(DISCLAIMER_KEY, this.disclaimer)
                .field(VIRTUAL_INDEX_SUPPORTED_KEY, this.virtualIndexSupported)
                .field(INGESTION_SUPPORTED_KEY, this.ingestionSupported)
                .endObject();
        return builder;
    }
}
