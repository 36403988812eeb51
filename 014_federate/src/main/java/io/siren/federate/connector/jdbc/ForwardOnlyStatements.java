/*
 * Creates JDBC statements that are forward-only and read-only when the driver allows it, and wraps
 * each one in a dynamic proxy so every method call on it runs inside
 * AccessController.doPrivileged. Exceptions thrown by the driver reach the caller unchanged,
 * because they are carried out of the privileged block in a WrappedException and rethrown.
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

public class ForwardOnlyStatements {
  public static Statement createStatement(final Logger logger, final Connection targetConnection)
      throws SQLException {
    try {
      return privilegedProxy(
          targetConnection.createStatement(
              ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_READ_ONLY));
    } catch (final SQLException e) {
      // A driver that rejects these options gets a second try with its default type and
      // concurrency instead of making the call fail.
      logger.debug(
          "The JDBC driver does not support TYPE_FORWARD_ONLY and/or CONCUR_READ_ONLY",
          e);
      return privilegedProxy(targetConnection.createStatement());
    }
  }

  /** Wraps the statement so that every call on it runs with elevated privileges. */
  private static Statement privilegedProxy(
      final Statement statement
  ) {
    SpecialPermission.check();
    // The proxy implements only Statement, so it cannot be cast to a driver class, and values such
    // as result sets are returned as the statement gives them, without a proxy.
    return AccessController.doPrivileged(
        (PrivilegedAction<Statement>)
            () -> (Statement) Proxy.newProxyInstance(statement.getClass().getClassLoader(),
                new Class<?>[]{Statement.class},
                (proxy, method, args) -> {
                  try {
                    return AccessController.doPrivileged(
                        (PrivilegedAction<Object>)
                            () -> {
                              try {
                                return method.invoke(statement, args);
                              } catch (final InvocationTargetException e) {
                                // PrivilegedAction cannot throw checked exceptions, so the
                                // driver's own exception leaves the block unchecked and the outer
                                // catch unwraps it.
                                throw new WrappedException(e.getCause());
                              } catch (final IllegalAccessException e) {
                                throw new ElasticsearchException(
                                    "Could not invoke method with elevated privileges.",
                                    e);
                              }
                            });
                  } catch (final WrappedException e) {
                    throw e.getCause();
                  }
                }
            ));
  }
}
