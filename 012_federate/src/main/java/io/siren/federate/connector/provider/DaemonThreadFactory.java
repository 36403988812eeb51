/*
 * Makes daemon threads that all carry the one given name and run each task inside a
 * WrappedRunnable, so its threads never keep the JVM from exiting.
 */
package io.siren.federate.connector.provider;

import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {
    private final String threadName;

    public DaemonThreadFactory(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public Thread newThread(final Runnable r) {
        Runnable wrapped = new WrappedRunnable(r);
        Thread thread = new Thread(wrapped, threadName);
        thread.setDaemon(true);
        return thread;
    }
}
