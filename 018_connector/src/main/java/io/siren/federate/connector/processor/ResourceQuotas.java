/*
 * Hands out one ResourceQuota per resource name and uses each to space calls to that resource by a
 * minimum interval. A caller first turns a requests-per-second rate into an interval with
 * computeIntervalMs, then calls throttle with it before every request. throttle is synchronized,
 * so callers sharing a quota queue up and each waits until the interval since the previous call
 * has passed.
 */
package io.siren.federate.connector.processor;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Settings;

/**
 * A process-wide registry of resource rate controls.
 */
public class ResourceQuotas implements ProcessSingletonRegistry.Singleton {

	private final Logger logger;
	private final ConcurrentHashMap<String, ResourceQuota> quotas = new ConcurrentHashMap<>();

	public ResourceQuotas(final Settings settings) {
		this.logger = LogManager.getLogger(ResourceQuotas.class);
	}

	public ResourceQuota getQuota(final String resourceName) {
		return quotas.computeIfAbsent(resourceName, rs -> new ResourceQuota());
	}

	public class ResourceQuota {

		private volatile long lastRequestTime = 0;

		public int computeIntervalMs(final int requestsPerSecond) {
			// Integer division: 3 per second gives 333 ms, and any rate above 1000 gives 0, which
			// disables pacing just like a non-positive rate.
			if (requestsPerSecond <= 0) return 0;
			return 1000 / requestsPerSecond;
		}

		public final synchronized void throttle(final int timeSpaceMs) {
			if (timeSpaceMs > 0) {
				// Wait until the interval since the last request has elapsed.
				long sleepMs = lastRequestTime + timeSpaceMs - System.currentTimeMillis();
				if (sleepMs > 0) {
					try {
						logger.debug(() -> "SLEEP " + Thread.currentThread().getId() + ": " + sleepMs);
						Thread.sleep(sleepMs);
					} catch (InterruptedException e) {
						throw new ElasticsearchException("Quota pause has been interrupted.", e);
					}
				}
			}
			// Recorded after any sleep, and also when pacing is off, so the next caller measures
			// from this call.
			lastRequestTime = System.currentTimeMillis();
		}

	}

}
