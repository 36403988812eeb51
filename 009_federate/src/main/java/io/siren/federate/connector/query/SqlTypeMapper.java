package io.siren.federate.connector.query;

import java.sql.Types;

import org.apache.calcite.avatica.SqlType;

public class SqlTypeMapper {

    /**
     * Use this function instead of SqlType.valueOf as some specific SQLTypes are not supported by Calcite
     */
    public static SqlType toSqlType(Integer dataType) {
        try {
            return SqlType.valueOf(dataType);
        } catch (IllegalArgumentException ex) {
            // This is reached only when Calcite rejects the code. Timestamp-with-zone codes map to
            // plain TIMESTAMP, and unlisted codes fall through to null.
            switch (dataType) {
                // Vendor-specific timestamp types
                case -102:
                case -101:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    return SqlType.TIMESTAMP;
            }
        }
        return null;
    }
}
