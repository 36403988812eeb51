/*
 * Chooses the Elasticsearch field type for a JDBC column from its java.sql.Types code, first
 * grouping the code into a JdbcTypeFamily and then, for numeric columns, looking at the exact code
 * and the precision.
 */
package io.siren.federate.connector.jdbc;

import java.sql.Types;

import org.elasticsearch.index.mapper.NumberFieldMapper;

/**
 * Maps JDBC types to Elasticsearch field types.
 */
public class JdbcTypeMapper {

  public static String toEsFieldType(Integer jdbcType, Integer precision) {
    String esFieldType = null;
    JdbcTypeFamily jdbcTypeFamily = JdbcTypeFamily.fromJdbcType(jdbcType);
    // Codes with no family get null, as do families the switch does not list, so callers must
    // treat null as a column that cannot be mapped.
    if (jdbcTypeFamily == null) {
      return null;
    }

    switch (jdbcTypeFamily) {
      case TIME: // fall-through
      case CHARACTER:
        esFieldType = "keyword";
        break;

      case DATE: // fall-through
      case TIMESTAMP:
        esFieldType = "date";
        break;

      case BOOLEAN:
        esFieldType = "boolean";
        break;

      case NUMERIC:
        switch (jdbcType) {
          case Types.BIGINT:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.TINYINT:
            esFieldType = NumberFieldMapper.NumberType.LONG.typeName();
            break;
          case Types.DECIMAL:
          case Types.DOUBLE:
          case Types.FLOAT:
            esFieldType = NumberFieldMapper.NumberType.DOUBLE.typeName();
            break;
          default:
            // Other numeric codes depend on precision: a precision of 2 gives double, while null
            // or 0 gives long.
            if (null != precision && precision > 0) {
              esFieldType = NumberFieldMapper.NumberType.DOUBLE.typeName();
            } else {
              esFieldType = NumberFieldMapper.NumberType.LONG.typeName();
            }
            break;
        }
        break;
      default:
    }
    return esFieldType;
  }

}
