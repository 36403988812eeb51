/*
 * Moves a result set's cursor and closes it with this code's own permissions, after checking that
 * the caller holds SpecialPermission, and rethrows SQLException as ElasticsearchException.
 */
package io.siren.federate.connector.jdbc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;

/**
 * Wrappers around the {@link java.sql.ResultSet} that require elevated privileges.
 */
public class PrivilegedResultSet {

  public static boolean next(ResultSet resultSet) {
    SpecialPermission.check();
    return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> {
      try {
        // Returns false once the cursor has passed the last row.
        return resultSet.next();
      } catch (SQLException e) {
        throw new ElasticsearchException("Exception while parsing resultSet", e);
      }
    });
  }

  public static void close(ResultSet resultSet) {
    SpecialPermission.check();
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      try {
        // Closing releases the driver resources behind the result set; JDBC makes a second close a
        // no-op.
        resultSet.close();
        return null;
      } catch (SQLException e) {
        throw new ElasticsearchException("Exception while closing resultSet", e);
      }
    });
  }
}
