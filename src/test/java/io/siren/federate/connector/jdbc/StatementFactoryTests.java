/*
 * Checks StatementFactory.createStatement against a driver that refuses forward-only statements.
 * Two JDK dynamic proxies play the JDBC connection and its statement. The connection records each
 * method name with its argument count, so the test can see the order in which statements were
 * requested.
 */
package io.siren.federate.connector.jdbc;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.elasticsearch.test.ESTestCase;

/**
 * The statements an ingestion runs its query with.
 */
public class StatementFactoryTests extends ESTestCase {

    public void testDriverWithoutForwardOnlyStatementsGetsItsDefaultAndItsErrorsComeThroughUnwrapped() throws SQLException {
        Statement driverStatement = (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] { Statement.class },
                (proxy, method, args) -> {
                    // Every call on the driver's statement fails with its first argument in the
                    // message, which shows that the query reached that statement.
                    throw new SQLException("bad query: " + args[0]);
                });
        List<String> calls = new ArrayList<>();
        Connection connection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    calls.add(method.getName() + "/" + (args == null ? 0 : args.length));
                    // Only the createStatement that takes arguments fails; the one without
                    // arguments returns the driver's statement.
                    if (args != null) {
                        throw new SQLException("forward only is not supported");
                    }
                    return driverStatement;
                });

        Statement statement = StatementFactory.createStatement(LogManager.getLogger(getClass()), connection);
        // The factory first asks for a statement with a result-set type and concurrency. When that
        // fails, it falls back to the driver's default statement.
        assertEquals(List.of("createStatement/2", "createStatement/0"), calls);
        SQLException e = expectThrows(SQLException.class, () -> statement.executeQuery("select"));
        // The driver's SQLException keeps its own message, so whatever createStatement returns
        // does not rewrite query errors.
        assertEquals("bad query: select", e.getMessage());
    }
}
