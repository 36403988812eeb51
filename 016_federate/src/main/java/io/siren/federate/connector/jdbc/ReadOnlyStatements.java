/*
 * Creates JDBC statements that ask for forward-only, read-only cursors, and falls back to the
 * driver's default statement if those settings are rejected. Each statement is wrapped in a
 * dynamic proxy, so every call on it runs inside AccessController.doPrivileged. Exceptions from
 * the driver are carried out of the privileged block and rethrown unwrapped.
 */
package io.siren.federate.connector.jdbc;

import io.siren.federate.core.util.WrappedException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;

/**
 * Creates JDBC Statements with performance settings considering the constraints of the driver.
 */
public class ReadOnlyStatements {

    public static Statement createReadOnlyStatement(Logger logger, Connection targetConnection) throws SQLException {
        try {
            return wrapWithPrivilegedProxy(targetConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY));
        } catch (SQLException e) {
            // This path runs only when createStatement with both flags throws SQLException.
            logger.debug("The JDBC driver does not support TYPE_FORWARD_ONLY and/or CONCUR_READ_ONLY", e);
            return wrapWithPrivilegedProxy(targetConnection.createStatement());
        }
    }

    private static Statement wrapWithPrivilegedProxy(Statement in) {
        // Checks that the caller holds the special permission before any privileged code runs.
        SpecialPermission.check();

        // The proxy implements only Statement, so casting it to a subinterface such as
        // PreparedStatement fails.
        return AccessController.doPrivileged((PrivilegedAction<Statement>) () -> (Statement) Proxy.newProxyInstance(in.getClass().getClassLoader(),
                new Class<?>[]{Statement.class}, (proxy, method, args) -> {
                    try {
                        return AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                            try {
                                return method.invoke(in, args);
                            } catch(InvocationTargetException e) {
                                // PrivilegedAction cannot throw checked exceptions, so the
                                // driver's real cause is wrapped in an unchecked exception.
                                throw new WrappedException(e.getCause());
                            } catch (IllegalAccessException e) {
                                throw new ElasticsearchException("Could not invoke method with elevated privileges.", e);
                            }
                        });
                    } catch(WrappedException e) {
                        // Rethrows the driver's own exception, so an SQLException from
                        // executeQuery reaches the caller as-is.
                        throw e.getCause();
                    }
                }));
    }
}
