package io.siren.federate.connector.jdbc;

import org.apache.calcite.avatica.SqlType;

/**
 * Maps a Jdbc type to an SQL type.
 */
public class SqlTypeMapper {

    /**
     * Returns null for codes that SqlType does not know and that are not listed below, so callers
     * must handle a null result.
     */
    public static SqlType toSqlType(Integer dataType) {
        try {
            return SqlType.valueOf(dataType);
        } catch (IllegalArgumentException ex) {
            // Vendor-specific timestamp type codes are mapped to TIMESTAMP
            switch (dataType) {
                case -101:
                case -102:
                case 2014:
                    return SqlType.TIMESTAMP;
                default:
                    return null;
            }
        }
    }
}
