/*
 * Swaps the work queue of one named executor in an Elasticsearch ThreadPool. replaceQueue reads
 * the capacity of the current queue, asks the caller's supplier for a new queue of that size, and
 * builds a new EsThreadPoolExecutor with the same pool sizes, thread factory and thread context.
 * It then writes that executor into ThreadPool's private holder for the name and shuts the old one
 * down. Reflective handles are resolved once in static initializers, and the private field lookups
 * and writes run inside AccessController.doPrivileged.
 */
package org.elasticsearch.threadpool;

import io.siren.federate.core.support.ReflectionUtils;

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
import org.elasticsearch.common.util.concurrent.EsThreadPoolExecutor;
import org.elasticsearch.common.util.concurrent.SizeBlockingQueue;
import org.elasticsearch.common.util.concurrent.ThreadContext;

public class ThreadPoolQueueReplacer {

  /**
   * executors is ThreadPool's private map from pool name to holder; the holder's executor field is
   * the one rewritten.
   */
  private static final Field executorsField = ReflectionUtils.getField(ThreadPool.class, "executors");
  private static final Field executorHolderExecutorField = findExecutorHolderField();
  private static final Field contextHolderField = ReflectionUtils.getField(EsThreadPoolExecutor.class, "contextHolder");
  private static final Method mapGetMethod = ReflectionUtils.getMethod(Map.class, "get", Object.class);
  /**
   * Looked up by class name with this exact parameter list, so it must match the
   * EsThreadPoolExecutor constructor in use.
   */
  private static final Constructor<EsThreadPoolExecutor> esThreadPoolExecutorConstructor = ReflectionUtils.getConstructorByName(
      "org.elasticsearch.common.util.concurrent.EsThreadPoolExecutor", String.class, int.class, int.class, long.class, TimeUnit.class,
      BlockingQueue.class, ThreadFactory.class, ThreadContext.class);

  // Looks up the executor field of the ThreadPool$ExecutorHolder inner class.
  private static Field findExecutorHolderField() {
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<Field>) () -> {
        // The holder class is private, so it is found among ThreadPool's declared inner classes by
        // simple name; null is returned if none matches.
        for (Class<?> c : ThreadPool.class.getDeclaredClasses()) {
          if (c.getSimpleName().equals("ExecutorHolder")) {
            Field f = c.getDeclaredField("executor");
            f.setAccessible(true);
            return f;
          }
        }
        return null;
      });
    } catch (PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get field executor from the class ThreadPool$ExecutorHolder", e.getException());
    }
  }

  /**
   * Replaces the executor held by the executor holder registered under the given name in the thread pool.
   * The access is wrapped inside a PrivilegedAction.
   */
  private static void setExecutor(ThreadPool threadPool, String name, ExecutorService executor) {
    try {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
        Object executors = ReflectionUtils.getObjectVolatile(executorsField, threadPool);
        // Map.get is called reflectively with the pool name as the key to fetch that pool's
        // holder.
        Object executorHolder = ReflectionUtils.invokeMethod(mapGetMethod, executors, name);
        ReflectionUtils.putObjectVolatile(executorHolderExecutorField, executorHolder, executor);
        return null;
      });
    } catch (PrivilegedActionException exc) {
      // A failure inside the privileged block is reported with its own cause, the field, the
      // thread pool and the pool name.
      throw new ElasticsearchException(
          "Unable to set the value for field={} on {} for the executor holder with name {}", exc.getException(),
          executorHolderExecutorField, threadPool, name);
    }
  }

  public static void replaceQueue(ThreadPool threadPool, String name,
      Function<Integer, BlockingQueue<Runnable>> queueSupplier) {
    ExecutorService executorService = threadPool.executor(name);
    if (executorService instanceof EsThreadPoolExecutor) {
      EsThreadPoolExecutor esThreadPoolExecutor = (EsThreadPoolExecutor) executorService;
      // We first need to get the queue size in order to properly initialize the new queue.
      // Queues other than SizeBlockingQueue are treated as unbounded.
      int queueSize;
      if (esThreadPoolExecutor.getQueue() instanceof SizeBlockingQueue) {
        // The new queue gets the old bound: a SizeBlockingQueue with capacity 1000 makes the
        // supplier receive 1000.
        queueSize = ((SizeBlockingQueue<?>) esThreadPoolExecutor.getQueue()).capacity();
      } else {
        queueSize = Integer.MAX_VALUE;
      }

      BlockingQueue<Runnable> queue = queueSupplier.apply(queueSize);
      // The new executor reuses the old one's thread context, read from its private field.
      ThreadContext contextHolder = (ThreadContext) ReflectionUtils.getObjectVolatile(contextHolderField, esThreadPoolExecutor);
      // Keep-alive is set to 0 ms here and is not taken from the old executor.
      EsThreadPoolExecutor executor = ThreadPoolQueueReplacer.newEsThreadPoolExecutor(name, esThreadPoolExecutor.getCorePoolSize(),
          esThreadPoolExecutor.getMaximumPoolSize(), 0L, TimeUnit.MILLISECONDS, queue, esThreadPoolExecutor.getThreadFactory(),
          contextHolder);
      // Only the registry entry is replaced. The old executor is then shut down; tasks already
      // queued on it still run.
      setExecutor(threadPool, name, executor);
      esThreadPoolExecutor.shutdown();
    } else {
      // Nothing is replaced when the pool is of another executor type.
      throw new IllegalArgumentException(String.format("Expected thread pool %s to be an EsThreadPoolExecutor", name));
    }
  }

  public static EsThreadPoolExecutor newEsThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime,
      TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, ThreadContext contextHolder) {
    // Arguments follow the constructor's declared order; the int and long values are boxed here
    // and unboxed by reflection to match int.class and long.class.
    return ReflectionUtils.newInstance(esThreadPoolExecutorConstructor,
        new Object[] { name, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, contextHolder });
  }

}
