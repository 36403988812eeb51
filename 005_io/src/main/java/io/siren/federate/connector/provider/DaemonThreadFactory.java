package io.siren.federate.connector.provider;

import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory which creates threads with the daemon flag set.
 */
public class DaemonThreadFactory implements ThreadFactory {

    private final String threadName;

    /**
     * Constructor for the ThreadFactory.
     */
    public DaemonThreadFactory(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Creates a daemon thread named with the provided name.
     *
     * @param   runnable    runnable within the created thread
     * @return  daemon thread
     */
    @Override
    public Thread newThread(Runnable runnable) {

        // Every thread gets the same name, so threads of one pool cannot be told apart by name.
        final Runnable r = new RunnableWrapper(runnable);

        final Thread thread = new Thread(r, threadName);
        // Daemon threads do not keep the JVM from exiting.
        thread.setDaemon(true);

        return thread;
    }
}
