/*
 * Checked exception for collector errors, carrying a message and optionally the underlying cause.
 */
package io.siren.federate.core.io.upload;

public class TupleCollectorException extends Exception {

    public TupleCollectorException(String message) {
        super(message);
    }

    public TupleCollectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
