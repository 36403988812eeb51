/*
 * Hikari connection pool that hands out connections wrapped in a proxy whose every call runs with
 * elevated privileges. When the configured driver is the Presto JDBC driver, it also sets each
 * connection's time zone to UTC. Both getConnection variants pass the pool's connection through
 * applyUtcTimeZone inside wrapConnection. The PrestoConnection class is looked up lazily and
 * cached in a field. Failures surface as unchecked ElasticsearchException rather than
 * SQLException.
 */
package io.siren.federate.connector.jdbc;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.JdbcConfiguration;
import io.siren.federate.core.util.UncheckedInvocationException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrestoDataSource extends HikariDataSource {
    private final Datasource datasource;
    private final ClassLoader driverClassLoader;
    /**
     * Cached after the first successful lookup. It stays null when the lookup fails, so a later
     * connection tries again.
     */
    private Class prestoConnectionClass = null;

    private static final String PRESTO_CONNECTION_CLASS_NAME = "com.facebook.presto.jdbc.PrestoConnection";

    private static final Logger LOG = LoggerFactory.getLogger(PrestoDataSource.class);

    public PrestoDataSource(final Datasource datasource, final HikariConfig configuration, final ClassLoader driverClassLoader) {
        super(configuration);
        this.datasource = datasource;
        this.driverClassLoader = driverClassLoader;
    }

    @Override
    public Connection getConnection() {
        return wrapConnection(() -> {
            try {
                return applyUtcTimeZone(super.getConnection());
            } catch (final SQLException e) {
                // The SQLException is wrapped because the supplier cannot throw checked
                // exceptions.
                throw new ElasticsearchException("Unable to initialize a connection to the datasource.", e);
            }
        });
    }

    @Override
    public Connection getConnection(final String username, final String password) {
        return wrapConnection(() -> {
            try {
                return applyUtcTimeZone(super.getConnection(username, password));
            } catch (final SQLException e) {
                throw new ElasticsearchException("Unable to initialize a connection to the datasource.", e);
            }
        });
    }

    private Connection applyUtcTimeZone(final Connection connection) {
        // This is an exact string match on the configured driver class; with any other driver the
        // connection passes through unchanged.
        if (datasource.getConfiguration(JdbcConfiguration.class).getDriver().equals("com.facebook.presto.jdbc.PrestoDriver")) {
            if (null == prestoConnectionClass) {
                SpecialPermission.check();
                // Tries Class.forName first, then the driver's class loader; any Throwable from
                // either attempt yields null instead of propagating.
                prestoConnectionClass = AccessController.doPrivileged((PrivilegedAction<Class>) () -> {
                    try {
                        return Class.forName(PRESTO_CONNECTION_CLASS_NAME);
                    } catch (Throwable t) {
                        try {
                            return driverClassLoader.loadClass(PRESTO_CONNECTION_CLASS_NAME);
                        } catch (Throwable h) {
                            return null;
                        }
                    }
                });
            }

            if (null == prestoConnectionClass) {
                // On each failure path the connection is closed before throwing so it is not left
                // checked out of the pool.
                closeQuietly(connection);
                throw new ElasticsearchException("Could not find PrestoConnection class, please ensure that Presto JDBC drivers are available.");
            }

            final Method setTimeZoneIdMethod;
            try {
                setTimeZoneIdMethod = prestoConnectionClass.getMethod("setTimeZoneId", String.class);
            } catch (final NoSuchMethodException e) {
                closeQuietly(connection);
                throw new ElasticsearchException("Could not find setTimeZoneId method on PrestoConnection class.");
            }

            try {
                // The pool hands back its own connection wrapper, so unwrap is needed to reach the
                // Presto connection the method is invoked on.
                setTimeZoneIdMethod.invoke(connection.unwrap(prestoConnectionClass), "UTC");
            } catch (final IllegalAccessException | InvocationTargetException | SQLException e) {
                closeQuietly(connection);
                throw new ElasticsearchException("Could not set UTC TimeZone on Presto connection.", e);
            }
        }
        return connection;
    }

    private static void closeQuietly(final Connection connection) {
        try {
            connection.close();
        } catch (final SQLException e) {
            // Close failures are logged and swallowed so that the caller's original error is the
            // one thrown.
            LOG.warn("Could not close connection.", e);
        }
    }

    private Connection wrapConnection(final Supplier<Connection> connectionSupplier) {
        SpecialPermission.check();
        return AccessController.<Connection>doPrivileged((PrivilegedAction<Connection>) () -> {
            // The supplier runs inside the privileged block, and with it the pool checkout and the
            // time-zone setup.
            final Connection connection = connectionSupplier.get();
            // The proxy exposes only Connection. Exceptions thrown by the connection are tunnelled
            // through UncheckedInvocationException and rethrown as the original cause, so callers
            // see the driver's SQLException.
            return (Connection) Proxy.newProxyInstance(connection.getClass().getClassLoader(), new Class[] {Connection.class}, new InvocationHandler() {
                @Override
                public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                    try {
                        return AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                            try {
                                return method.invoke(connection, args);
                            } catch (final InvocationTargetException e) {
                                throw new UncheckedInvocationException(e.getCause());
                            } catch (final IllegalAccessException e) {
                                throw new ElasticsearchException("Could not invoke method with elevated privileges.", e);
                            }
                        });
                    } catch (final UncheckedInvocationException e) {
                        throw e.getCause();
                    }
                }
            });
        });
    }
}
