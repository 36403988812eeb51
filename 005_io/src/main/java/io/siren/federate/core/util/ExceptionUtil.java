package io.siren.federate.core.util;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.NotSerializableExceptionWrapper;
import org.elasticsearch.common.util.concurrent.UncategorizedExecutionException;
import org.elasticsearch.tasks.TaskCancelledException;

public class ExceptionUtil {

  private ExceptionUtil() {
  }

  /**
   * Check whether an exception is a query cancellation.
   * @param cause The exception to analyze
   * @return true if it is a query cancellation
   */
  public static boolean isCancellation(Throwable cause) {
    if (cause instanceof ElasticsearchException) {
      Throwable rootCause = ((ElasticsearchException) cause).getRootCause();
      if (rootCause instanceof NotSerializableExceptionWrapper) {
        return rootCause.getMessage().startsWith("cancelled_job_exception") ||
            rootCause.getMessage().startsWith("task_cancelled_exception");
      } else {
        return rootCause instanceof TaskCancelledException;
      }
    }
    return false;
  }

  /**
   * Check whether an exception is, or was caused by, an error the JVM cannot recover from.
   * @param cause The exception to analyze
   * @return true if a virtual machine error is in its causes
   */
  public static boolean isFatal(Throwable cause) {
    for (Throwable t = cause; t != null; t = t.getCause()) {
      if (t instanceof VirtualMachineError) {
        return true;
      }
      if (t.getCause() == t) {
        break;
      }
    }
    return false;
  }

  /**
   * Check if an exception contains an {@link ElasticsearchException}
   * and return it.
   */
  public static RuntimeException unwrapElasticsearch(RuntimeException e) {
    if (e == null ||
        e instanceof ElasticsearchException) {
      return e;
    }
    Throwable cause = e.getCause();
    while (cause != null && !(cause instanceof ElasticsearchException)) {
      cause = cause.getCause();
    }
    return cause == null ? e : (ElasticsearchException) cause;
  }

  /**
   * If the throwable is a {@link CompletionException} unwrap it.
   */
  public static Throwable unwrapCompletion(Throwable t) {
    if (t instanceof CompletionException) {
      return t.getCause();
    }
    return t;
  }

  /**
   * Converts a throwable to an exception, first stripping a wrapping completion exception.
   * Throwables that are not exceptions are passed to the wrapper.
   */
  public static Exception toException(Throwable exception, Function<Throwable, Exception> wrapper) {
    exception = unwrapCompletion(exception);
    return (exception instanceof Exception) ? (Exception) exception :  wrapper.apply(exception);
  }

  /**
   * Convert a exception to a runtime exception, preserving elasticsearch
   * runtime exceptions.
   */
  public static RuntimeException toRuntimeException(Exception e) {
    Throwable result = null;
    if (e instanceof ExecutionException) {
      if (e.getCause() instanceof ElasticsearchException) {
        result = (ElasticsearchException) e.getCause();
      } else if (e.getCause() instanceof RuntimeException) {
        result = (RuntimeException) e.getCause();
      }
    }
    if (result == null) {
      result = (e instanceof RuntimeException) ? (RuntimeException) e : new
          UncategorizedExecutionException("Failed execution", e);
    }
    return (RuntimeException) result;
  }
}
