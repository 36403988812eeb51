package io.siren.federate.connector.jdbc;

import java.sql.Types;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * The families of the JDBC types (java.sql.Types) that the connector reads, each handled the same
 * way when values are converted.
 */
public enum JdbcTypeFamily {
    CHARACTER(Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR,
        Types.CLOB, Types.NCLOB),
    NUMERIC(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.FLOAT, Types.REAL, Types.DOUBLE,
        Types.NUMERIC, Types.DECIMAL),
    DATE(Types.DATE),
    TIME(Types.TIME, Types.TIME_WITH_TIMEZONE),
    TIMESTAMP(Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE),
    BOOLEAN(Types.BOOLEAN, Types.BIT),
    ARRAY(Types.ARRAY),
    STRUCT(Types.STRUCT),
    JAVA_OBJECT(Types.JAVA_OBJECT);

    private final int[] jdbcTypes;

    JdbcTypeFamily(int... jdbcTypes) {
        this.jdbcTypes = jdbcTypes;
    }

    /**
     * @return the family of the JDBC type, or null when the type belongs to none
     */
    public static JdbcTypeFamily fromJdbcType(int jdbcType) {
        for (JdbcTypeFamily family : values()) {
            for (int type : family.jdbcTypes) {
                if (type == jdbcType) {
                    return family;
                }
            }
        }
        return null;
    }

    /**
     * Whether the SQL type of a row type field belongs to this family.
     */
    public boolean matches(RelDataType type) {
        SqlTypeName typeName = type.getSqlTypeName();
        return typeName != null && fromJdbcType(typeName.getJdbcOrdinal()) == this;
    }
}
