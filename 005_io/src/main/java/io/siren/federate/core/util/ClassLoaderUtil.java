/*
 * Reads and replaces a thread's context class loader inside privileged blocks, so the calls run
 * with this code's own permissions rather than those of every caller on the stack.
 */
package io.siren.federate.core.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;

public class ClassLoaderUtil {

  public static ClassLoader getContextClassLoader(Thread thread) {
    try {
      // Fails with a security exception if the caller lacks Elasticsearch's special permission,
      // before any privilege is raised.
      SpecialPermission.check();
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<ClassLoader>) thread::getContextClassLoader
      );
    } catch (PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get context class loader",
          e);
    }
  }

  public static void setContextClassLoader(Thread thread, ClassLoader cl) {
    try {
      SpecialPermission.check();
      AccessController.doPrivileged(
          (PrivilegedExceptionAction<Void>) () -> {
            thread.setContextClassLoader(cl);
            return null;
          }
      );
    } catch (PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to set class loader", e);
    }
  }

}
