/*
 * Produces daemon threads that all carry the one name given at construction, each running its task
 * wrapped in a RunnableWrapper, so pool threads do not hold the JVM open.
 */
package io.siren.federate.connector.provider;

import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {
    private final String threadName;

    public DaemonThreadFactory(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public Thread newThread(Runnable r) {
        Runnable wrapped = new RunnableWrapper(r);
        Thread thread = new Thread(wrapped, threadName);
        thread.setDaemon(true);
        return thread;
    }
}
