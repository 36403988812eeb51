/*
 * Normalizes exceptions coming back from Elasticsearch calls and futures. It detects cancellation
 * by inspecting root causes, digs an ElasticsearchException out of a cause chain, strips one
 * CompletionException layer, and converts arbitrary throwables into checked or runtime exceptions.
 * Callers pick the helper that matches the exception type they must rethrow.
 */
package io.siren.federate.core.support;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.NotSerializableExceptionWrapper;
import org.elasticsearch.common.util.concurrent.UncategorizedExecutionException;
import org.elasticsearch.tasks.TaskCancelledException;

public class ExceptionHelper {

    private ExceptionHelper() {
    }

    /**
     * Cancellation is judged on the root cause. A NotSerializableExceptionWrapper is matched by
     * the prefix of its message, and any other root cause must be a TaskCancelledException.
     * Throwables that are not ElasticsearchException are never treated as cancellations.
     */
    public static boolean isCancellation(Throwable cause) {
        if (cause instanceof ElasticsearchException) {
            Throwable rootCause = ((ElasticsearchException) cause).getRootCause();
            if (rootCause instanceof NotSerializableExceptionWrapper) {
                return rootCause.getMessage().startsWith("cancelled_job_exception")
                        || rootCause.getMessage().startsWith("task_cancelled_exception");
            }
            return rootCause instanceof TaskCancelledException;
        } else {
            return false;
        }
    }

    /**
     * Returns the nearest ElasticsearchException in the cause chain. It returns e itself when e is
     * null, is already an ElasticsearchException, or has no such exception among its causes.
     */
    public static RuntimeException unwrapElasticsearch(RuntimeException e) {
        if (e == null || e instanceof ElasticsearchException) {
            return e;
        }

        // try to lookup an EsException in the causal chain
        Throwable cause = e.getCause();
        while (cause != null && !(cause instanceof ElasticsearchException)) {
            cause = cause.getCause();
        }

        return cause == null ? e : (ElasticsearchException) cause;
    }

    /**
     * Removes only one CompletionException layer. A CompletionException whose cause is null yields
     * null.
     */
    public static Throwable unwrapCompletion(Throwable t) {
        if (t instanceof CompletionException) {
            return t.getCause();
        }

        return t;
    }

    /**
     * After unwrapping, an Exception is returned as is, while other throwables such as Errors are
     * passed to the wrapper function.
     */
    public static Exception toException(Throwable exception, Function<Throwable, Exception> wrapper) {
        exception = unwrapCompletion(exception);
        return exception instanceof Exception ? (Exception) exception : wrapper.apply(exception);
    }

    public static RuntimeException toRuntimeException(Exception e) {
        RuntimeException e1 = null;

        // An ExecutionException is replaced by its cause when that cause is a RuntimeException,
        // ElasticsearchException included. A checked cause leaves e1 null, so the
        // ExecutionException itself gets wrapped below.
        if (e instanceof ExecutionException) {
            if (e.getCause() instanceof ElasticsearchException) {
                e1 = (ElasticsearchException) e.getCause();
            } else if (e.getCause() instanceof RuntimeException) {
                e1 = (RuntimeException) e.getCause();
            }
        }

        //generic failure
        if (e1 == null) {
            //dont wrap cause in case of RuntimeException
            e1 = e instanceof RuntimeException
                    ? (RuntimeException) e
                    : new UncategorizedExecutionException("Failed execution", e);
        }
        return e1;
    }
}
