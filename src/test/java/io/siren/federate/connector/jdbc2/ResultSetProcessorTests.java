package io.siren.federate.connector.jdbc2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.test.ESTestCase;

/**
 * How the rows of a datasource query become document sources for ingestion and samples. The result
 * sets come from Calcite's own JDBC driver.
 */
public class ResultSetProcessorTests extends ESTestCase {

    private static List<Map<String, Object>> sample(String query, int maxRows, int maxStringSize) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:calcite:");
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            ResultSetProcessor processor = new ResultSetProcessor(resultSet, CalciteSqlDialect.DEFAULT, null);
            return processor.readRows(maxRows, maxStringSize, new ArrayList<>());
        }
    }

    public void testSampledRowsAreNormalizedTruncatedAndLimited() throws SQLException {
        List<Map<String, Object>> rows = sample("select * from (values (cast(42 as integer), cast(1.50 as decimal(5,2)), "
                + "cast(12345678901234567.25 as decimal(19,2)), 'abcdefghijklmnopqrstuvwxyz', date '2020-01-02', cast(null as integer), "
                + "array[cast(1.50 as decimal(5,2))]), (2, 2.00, 1.0, 'b', date '2020-01-03', 3, array[2.00])) as t(I, D, BIG, S, DT, N, A)", 1, 20);
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        // integral columns come back as Long, decimals as Double unless the double loses digits
        assertEquals(42L, row.get("I"));
        assertEquals(1.5d, row.get("D"));
        assertEquals("12345678901234567.25", row.get("BIG"));
        assertEquals("abcdefghijklmnopqrst", row.get("S"));
        // a date is indexed as epoch milliseconds, like a timestamp (read in the driver's time zone, which the test
        // framework's random default zone may differ from by up to a day)
        assertTrue(Math.abs(Date.valueOf("2020-01-02").getTime() - (Long) row.get("DT")) < 24 * 3600 * 1000L);
        assertTrue(row.containsKey("N"));
        assertNull(row.get("N"));
        // array elements get the conversion of their base type
        assertArrayEquals(new Object[] { 1.5d }, (Object[]) row.get("A"));
    }

    public void testUnsupportedColumnFailsOnlyWhenItIsRead() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:calcite:");
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("select * from (values (1, x'0102')) as t(ID, B)")) {
            ResultSetProcessor processor = new ResultSetProcessor(resultSet, CalciteSqlDialect.DEFAULT, null);
            // the column has no field type, so the sample's types leave it out
            assertEquals(Map.of("ID", "long"), processor.fillEsTypes(new LinkedHashMap<>()));
            assertTrue(resultSet.next());
            assertEquals(1L, processor.getValue(1));
            SQLException e = expectThrows(SQLException.class, () -> processor.fillRow(ResultSetProcessor::normalizeJdbcValue, new LinkedHashMap<>()));
            assertTrue(e.getMessage(), e.getMessage().contains("column B"));
        }
    }

    public void testNumbersNarrowToLongOrDoubleOrKeepTheirDigits() {
        assertEquals(42L, ColumnReader.narrowOrSelf(new BigDecimal("42.00")));
        assertEquals(42.5d, ColumnReader.narrowOrSelf(new BigDecimal("42.5")));
        // one more than Long.MAX_VALUE: no long holds it and its double rounds, so the digits are kept as text
        assertEquals("9223372036854775808", ColumnReader.narrowOrSelf(BigInteger.ONE.shiftLeft(63)));
        expectThrows(ElasticsearchException.class, () -> ColumnReader.normalizeNumber(new BigDecimal("1e400")));
    }
}
