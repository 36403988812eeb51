package io.siren.federate.connector.provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a thread's runnable and logs what it throws, so that a pool thread does not die silently.
 */
public class RunnableWrapper implements Runnable {

    private static final Logger logger = LogManager.getLogger(RunnableWrapper.class);

    private final Runnable delegate;

    public RunnableWrapper(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        try {
            delegate.run();
        } catch (Throwable t) {
            logger.error("Uncaught exception in thread [" + Thread.currentThread().getName() + "]", t);
        }
    }
}
