/*
 * A thread factory that wraps each task and runs it on a daemon thread, with every thread sharing
 * the name given at construction.
 */
package io.siren.federate.connector.provider;

import java.util.concurrent.ThreadFactory;

/**
 * Creates daemon threads with a specific name
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String threadName;

    public NamedThreadFactory(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final Runnable wrappedRunnable = new RunnableWrapper(runnable);
        final Thread thread = new Thread(wrappedRunnable, threadName);
        // As daemon threads, these threads never keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    }
}
