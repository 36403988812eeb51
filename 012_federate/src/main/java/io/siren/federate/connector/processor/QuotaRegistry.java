package io.siren.federate.connector.processor;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Settings;

/**
 * The {@link QuotaRegistry} is a singleton which is used to "store" and throttle the quota.
 */
public class QuotaRegistry implements ProcessorServices.ManagedSingleton {
    private static final Logger LOGGER = LogManager.getLogger(QuotaRegistry.class);
    private final ConcurrentHashMap<String, Quota> quotas = new ConcurrentHashMap<>();

    public QuotaRegistry(final Settings settings) {
        // ProcessorServices creates singletons through a constructor taking Settings
    }

    public Quota getQuota(final String resourceName) {
        return quotas.computeIfAbsent(resourceName, rs -> {
            return new Quota();
        });
    }

    /**
     * The inner class used to throttle the number of requests.
     * <p>
     * throttle() must be called before each request.
     */
    public class Quota {
        private volatile long lastRequestTime = 0;

        /**
         * Returns the minimum spacing between the request in millisecond to support the requests per seconds
         * @param requestsPerSecond maximum number of requests per second. A value of 0 is not throttled.
         * @return the spacing in milliseconds.
         */
        public int spacingMillis(final int requestsPerSecond) {
            if (requestsPerSecond <= 0) {
                return 0;
            }
            return 1000/requestsPerSecond;
        }

        /**
         * Block this thread until at least the given spacing has elapsed since the previous request.
         * @param timeSpaceMs number of millisecond between each request is allowed. An negative or 0
         *                  value disables the throttling.
         *                  The spacing can be derived from the number of requests per seconds using
         *               {@link QuotaRegistry.Quota#spacingMillis(int)}.
         */
        public final synchronized void throttle(final int timeSpaceMs) {
            if (timeSpaceMs > 0) {
                long sleepMs = lastRequestTime + timeSpaceMs - System.currentTimeMillis();
                if (sleepMs > 0) {
                    try {
                        LOGGER.debug(() -> "SLEEP " + Thread.currentThread().getId() + ": " + sleepMs);
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException e) {
                        throw new ElasticsearchException("Quota pause has been interrupted.", e);
                    }
                }
            }
            lastRequestTime = System.currentTimeMillis();
        }
    }
}
