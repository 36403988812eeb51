package io.siren.federate.core.util;

/**
 * Carries, unchecked, the exception that a method called by reflection threw, so that it can cross
 * code that does not declare it; the caller rethrows {@link #getCause()}.
 */
public class UncheckedInvocationException extends RuntimeException {

    public UncheckedInvocationException(Throwable cause) {
        super(cause);
    }
}
