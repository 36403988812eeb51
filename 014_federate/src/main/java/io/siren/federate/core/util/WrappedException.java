/*
 * Unchecked carrier letting a checked exception leave a PrivilegedAction.
 */
package io.siren.federate.core.util;

public class WrappedException extends RuntimeException {
  public WrappedException(final Throwable cause) {
    super(cause);
  }
}
