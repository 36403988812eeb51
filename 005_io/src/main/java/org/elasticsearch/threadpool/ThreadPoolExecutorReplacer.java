/*
 * Swaps the work queue of a named Elasticsearch thread pool. It builds a new EsThreadPoolExecutor
 * around a queue from the caller, with the old executor's pool sizes, thread factory and thread
 * context, then points the pool's ExecutorHolder at it by reflection. The fields, Map.get and the
 * EsThreadPoolExecutor constructor are resolved once in static initialisers and shared.
 * replaceQueue installs the new executor before shutting down the old one, so new submissions
 * reach the new queue while tasks already queued on the old executor still run. Finding and
 * updating the holder run inside AccessController.doPrivileged.
 */
package org.elasticsearch.threadpool;

import static io.siren.federate.core.util.ReflectionUtil.findConstructor;
import static io.siren.federate.core.util.ReflectionUtil.findField;
import static io.siren.federate.core.util.ReflectionUtil.findMethod;
import static io.siren.federate.core.util.ReflectionUtil.getFieldValue;
import static io.siren.federate.core.util.ReflectionUtil.invokeMethod;
import static io.siren.federate.core.util.ReflectionUtil.newInstance;
import static io.siren.federate.core.util.ReflectionUtil.setFieldValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.util.concurrent.EsAbortPolicy;
import org.elasticsearch.common.util.concurrent.EsThreadPoolExecutor;
import org.elasticsearch.common.util.concurrent.SizeBlockingQueue;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import java.util.concurrent.RejectedExecutionHandler;

public class ThreadPoolExecutorReplacer {
  
  private static final Field executorsField = findField(ThreadPool.class, "executors");
  /**
   * The holder is a nested class of ThreadPool, located by its simple name among the declared
   * classes.
   */
  private static final Field executorHolderExecutorField = findExecutorField();
  private static final Field contextHolderField = findField(EsThreadPoolExecutor.class, "contextHolder");
  
  /**
   * Calling Map.get reflectively lets the executors map stay typed as Object.
   */
  private static final Method mapGetMethod = findMethod(Map.class, "get", Object.class);
  
  /**
   * Looked up by class name and nine parameter types, whose order must match the argument array
   * built in newEsThreadPoolExecutor.
   */
  private static final Constructor<EsThreadPoolExecutor> esThreadPoolExecutorConstructor =
      findConstructor(
        "org.elasticsearch.common.util.concurrent.EsThreadPoolExecutor",
        String.class,
        int.class,
        int.class,
        long.class,
        TimeUnit.class,
        BlockingQueue.class,
        ThreadFactory.class,
        RejectedExecutionHandler.class,
        ThreadContext.class);


  private static Field findExecutorField() {
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<Field>)() -> {
        for(Class innerClass : ThreadPool.class.getDeclaredClasses()) {
          if(innerClass.getSimpleName().equals("ExecutorHolder")) {
            Field f = innerClass.getDeclaredField("executor");
            f.setAccessible(true);
            return f;
          }
        }
        // If no nested class is named ExecutorHolder, null is returned rather than an exception
        // being thrown.
        return null;
      });
    } catch (PrivilegedActionException e) {
      // A missing executor field surfaces as NoSuchFieldException wrapped in
      // PrivilegedActionException, and it is unwrapped here as the cause.
      throw new ElasticsearchException("Unable to get field executor from the class ThreadPool$ExecutorHolder", e.getException());
    }
  }
  
  private static void setExecutor(ThreadPool threadPool, String name, ExecutorService executor) {
    try {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
        Object executors = getFieldValue(executorsField, threadPool);
        // The executors map is keyed by pool name, so this yields the holder for that pool, or
        // null if the name is absent.
        Object executorHolder = invokeMethod(mapGetMethod, executors, name);
        // The previous executor is shut down by replaceQueue once the holder points at the new one.
        setFieldValue(executorHolderExecutorField, executorHolder, executor);
        return null;
      });
    } catch (PrivilegedActionException e) {
      // The {} placeholders are filled in order with the field, the thread pool and the pool name.
      throw new ElasticsearchException("Unable to set the value for field={} on {} for the executor holder with name {}", 
          e.getException(), 
          executorHolderExecutorField, 
          threadPool,
          name);
    }
  }

  /**
   * Replaces the queue that backs an EsThreadPoolExecutor.
   *
   * Uses {@link ThreadPool#executor(String)} to get hold of the {@link EsThreadPoolExecutor} to replace.
   *
   * @param name name of the thread pool to replace
   * @param queueSupplier provides the new queue, passed the size of the old queue
   */
  public static void replaceQueue(ThreadPool threadPool, String name, Function<Integer, BlockingQueue<Runnable>> queueSupplier) {
    ExecutorService executorService = threadPool.executor(name);
    if (executorService instanceof EsThreadPoolExecutor) {
      EsThreadPoolExecutor esThreadPoolExecutor = (EsThreadPoolExecutor) executorService;
      int queueSize;
      // A bounded queue passes its capacity to the supplier, for example 1000 for a 1000-slot
      // queue. Any other queue type is treated as unbounded and passes Integer.MAX_VALUE.
      if (esThreadPoolExecutor.getQueue() instanceof SizeBlockingQueue) {
        // use the capacity of the bounded queue
        queueSize = ((SizeBlockingQueue)esThreadPoolExecutor.getQueue()).capacity();
      } else {
        queueSize = Integer.MAX_VALUE;
      }
      BlockingQueue<Runnable> queue = queueSupplier.apply(queueSize);
      // The private thread context is reused, so tasks on the new executor keep the same context
      // propagation.
      ThreadContext contextHolder = (ThreadContext) getFieldValue(contextHolderField, esThreadPoolExecutor);
      ExecutorService executor = 
          newEsThreadPoolExecutor(name,
              esThreadPoolExecutor.getCorePoolSize(),
              esThreadPoolExecutor.getMaximumPoolSize(),
              0L,
              TimeUnit.MILLISECONDS,
              queue,
              esThreadPoolExecutor.getThreadFactory(),
              new EsAbortPolicy(),
              contextHolder);

      // The holder must point at the new executor before the old one is shut down. Otherwise
      // submissions in between would be rejected by a terminating executor.
      setExecutor(threadPool, name, executor);
      // shutdown stops new work on the old executor but lets its queued tasks finish.
      esThreadPoolExecutor.shutdown();
    } else {
      // Any other executor type leaves the pool untouched and is reported as an argument error.
      throw new IllegalArgumentException(String.format("Expected thread pool %s to be an EsThreadPoolExecutor", name));
    }
  }

  public static EsThreadPoolExecutor newEsThreadPoolExecutor(String name, 
      int corePoolSize,
      int maximumPoolSize,
      long keepAliveTime,
      TimeUnit unit,
      BlockingQueue<Runnable> workQueue,
      ThreadFactory threadFactory,
      RejectedExecutionHandler handler,
      ThreadContext contextHolder) {
    
    // The primitive arguments are boxed into the array, in the same order as the constructor's
    // parameters.
    return newInstance(
         esThreadPoolExecutorConstructor, new Object[] {
         name,
         corePoolSize,
         maximumPoolSize,
         keepAliveTime,
         unit,
         workQueue,
         threadFactory,
         handler,
         contextHolder});
    
  }
}
