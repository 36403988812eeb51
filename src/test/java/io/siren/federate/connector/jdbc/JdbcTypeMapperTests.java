package io.siren.federate.connector.jdbc;

import java.sql.Types;

import org.elasticsearch.test.ESTestCase;

/**
 * The field type a virtual index gives each column of a JDBC result.
 */
public class JdbcTypeMapperTests extends ESTestCase {

    public void testColumnsMapToTheFieldTypeOfTheirFamily() {
        assertEquals("keyword", JdbcTypeMapper.toEsFieldType(Types.VARCHAR, 10));
        assertEquals("keyword", JdbcTypeMapper.toEsFieldType(Types.TIME, null));
        assertEquals("date", JdbcTypeMapper.toEsFieldType(Types.DATE, null));
        assertEquals("date", JdbcTypeMapper.toEsFieldType(Types.TIMESTAMP_WITH_TIMEZONE, null));
        assertEquals("boolean", JdbcTypeMapper.toEsFieldType(Types.BIT, null));
        assertEquals("long", JdbcTypeMapper.toEsFieldType(Types.SMALLINT, 5));
        assertEquals("double", JdbcTypeMapper.toEsFieldType(Types.DECIMAL, 0));
        // a NUMERIC column is double only when it has a precision
        assertEquals("double", JdbcTypeMapper.toEsFieldType(Types.NUMERIC, 10));
        assertEquals("long", JdbcTypeMapper.toEsFieldType(Types.NUMERIC, 0));
        assertEquals("long", JdbcTypeMapper.toEsFieldType(Types.NUMERIC, null));
        // families without a field type, and types of no family
        assertNull(JdbcTypeMapper.toEsFieldType(Types.ARRAY, null));
        assertNull(JdbcTypeMapper.toEsFieldType(Types.OTHER, null));
    }
}
