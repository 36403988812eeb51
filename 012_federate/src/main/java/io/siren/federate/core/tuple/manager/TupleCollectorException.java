/*
 * Checked error raised when a collector manager cannot be built or its targets are missing.
 */
package io.siren.federate.core.tuple.manager;

public class TupleCollectorException extends Exception {
    public TupleCollectorException(String message) {
        super(message);
    }

    public TupleCollectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
