package io.siren.federate.core.codec;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.common.breaker.CircuitBreakingException;

/**
 * Reduces the failures of asynchronous stages to the failure that caused them. The classify
 * overloads keep the static type of their argument, so a caller can rethrow the result as it
 * rethrew the argument.
 */
public final class ErrorClassifier {

    private ErrorClassifier() {
    }

    /**
     * Strips the CompletionException and ExecutionException layers that futures add around a
     * failure. A wrapper without a cause is returned as is.
     */
    public static Throwable unwrap(Throwable t) {
        Throwable current = t;
        while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * As unwrap, then also strips the wrappers of Elasticsearch, such as a remote transport
     * exception.
     */
    public static Throwable unwrapCause(Throwable t) {
        return ExceptionsHelper.unwrapCause(unwrap(t));
    }

    /**
     * The cause of an unchecked failure, when that cause is itself unchecked; otherwise the failure
     * as given.
     */
    public static RuntimeException classify(RuntimeException e) {
        Throwable cause = unwrap(e);
        return cause instanceof RuntimeException ? (RuntimeException) cause : e;
    }

    /**
     * The cause of a failure, when that cause is an exception; otherwise the failure as given.
     */
    public static Exception classify(Exception e) {
        Throwable cause = unwrap(e);
        return cause instanceof Exception ? (Exception) cause : e;
    }

    /**
     * The cause of a failure, errors included.
     */
    public static Throwable classify(Throwable t) {
        return unwrap(t);
    }

    /**
     * True when the failure, once unwrapped, reports that memory ran out: an OutOfMemoryError or a
     * tripped circuit breaker.
     */
    public static boolean isResourceExhausted(Throwable t) {
        Throwable cause = unwrapCause(t);
        return cause instanceof OutOfMemoryError || cause instanceof CircuitBreakingException;
    }
}
