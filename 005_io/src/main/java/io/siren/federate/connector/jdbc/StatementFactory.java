/*
 * Creates a JDBC Statement whose calls all run with this code's own permissions. It asks first for
 * a forward-only, read-only result set type and falls back to the driver's defaults when that is
 * refused.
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

public class StatementFactory {

  public static Statement createStatement(Logger logger, Connection _connection) throws SQLException {
    Statement statement;
    try {
      statement = _connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    } catch (SQLException ex) {
      logger.debug("The JDBC driver does not support TYPE_FORWARD_ONLY and/or CONCUR_READ_ONLY", ex);
      // A failure of this plain call is not caught and reaches the caller.
      statement = _connection.createStatement();
    }
    return createPrivilegedStatement(statement);
  }

  /**
   * Wraps the statement in a proxy that invokes every method with elevated privileges.
   */
  private static Statement createPrivilegedStatement(Statement statement) {
    SpecialPermission.check();
    return AccessController.doPrivileged((PrivilegedAction<Statement>) () -> {
      // The proxy implements only the Statement interface, so it cannot be cast to the driver's
      // own class or to PreparedStatement.
      return (Statement) Proxy.newProxyInstance(statement.getClass().getClassLoader(),
        new Class[]{Statement.class},
        (proxy, method, args) -> {
          try {
            return AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
              try {
                return method.invoke(statement, args);
              } catch (InvocationTargetException ex) {
                // PrivilegedAction cannot throw checked exceptions, so the exception raised by the
                // driver's method is carried out of doPrivileged in a WrappedException, and the
                // handler below rethrows its cause.
                throw new WrappedException(ex.getCause());
              } catch (IllegalAccessException th) {
                throw new ElasticsearchException("Could not invoke method with elevated privileges.", th);
              }
            });
          } catch (WrappedException ex) {
            throw ex.getCause();
          }
        });
    });
  }

}
