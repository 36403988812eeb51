package io.siren.federate.core.planner.cache;

import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheStats;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * This class contains point-in-time statistics about the {@link SearchResponseCache}
 * <p>
 * The cache exposes the following metrics :
 * </p>
 * <ul>
 * <li>the number of entries in the cache
 * <li>the number of times that cache lookups were served by an existing entry (hits)
 * <li>the number of times that cache lookups were not served by an existing entry (misses)
 * <li>the number of new entries in the cache that were loaded successfully
 * <li>the number of new entries in the cache that were not loaded successfully
 * <li>the number of nanoseconds spent loading new values since cache creation
 * <li>the number of entries evicted from the cache
 * </ul>
 */
public class CacheStatsSnapshot implements Writeable {

    /**
     * Fields are only assigned during construction and no setters exist, so this shared instance
     * stays at zero for every counter.
     */
    public static final CacheStatsSnapshot EMPTY = new CacheStatsSnapshot();

    private long hitCount;
    private long missCount;
    private long loadSuccessCount;
    private long loadExceptionCount;
    private long totalLoadTime;
    private long evictionCount;
    private long size;

    private CacheStatsSnapshot() { }

    /**
     * Read order must match writeTo exactly: eviction, hit, load exception, load success, miss,
     * total load time, size. Reordering one side alone silently swaps counters between nodes
     * without any error.
     */
    public CacheStatsSnapshot(StreamInput in) throws IOException {
        this.evictionCount = in.readLong();
        this.hitCount = in.readLong();
        this.loadExceptionCount = in.readLong();
        this.loadSuccessCount = in.readLong();
        this.missCount = in.readLong();
        this.totalLoadTime = in.readLong();
        this.size = in.readLong();
    }

    /**
     * Guava CacheStats has no entry count, so the size is passed in separately. totalLoadTime is
     * in nanoseconds, as Guava reports it.
     */
    public static CacheStatsSnapshot from(CacheStats stats, long size) {
        CacheStatsSnapshot writeable = new CacheStatsSnapshot();

        writeable.evictionCount = stats.evictionCount();
        writeable.hitCount = stats.hitCount();
        writeable.loadExceptionCount = stats.loadExceptionCount();
        writeable.loadSuccessCount = stats.loadSuccessCount();
        writeable.missCount = stats.missCount();
        writeable.totalLoadTime = stats.totalLoadTime();
        writeable.size = size;

        return writeable;
    }

    public long getHitCount() {
        return hitCount;
    }

    public long getMissCount() {
        return missCount;
    }

    public long getLoadSuccessCount() {
        return loadSuccessCount;
    }

    public long getLoadExceptionCount() {
        return loadExceptionCount;
    }

    public long getTotalLoadTime() {
        return totalLoadTime;
    }

    public long getEvictionCount() {
        return evictionCount;
    }

    public long getSize() {
        return size;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeLong(evictionCount);
        out.writeLong(hitCount);
        out.writeLong(loadExceptionCount);
        out.writeLong(loadSuccessCount);
        out.writeLong(missCount);
        out.writeLong(totalLoadTime);
        out.writeLong(size);
    }

    @Override
    public String toString() {
        // Field order here is for display only and differs from the wire order.
        return MoreObjects.toStringHelper(this)
                          .add("size", size)
                          .add("hitCount", hitCount)
                          .add("missCount", missCount)
                          .add("loadSuccessCount", loadSuccessCount)
                          .add("loadExceptionCount", loadExceptionCount)
                          .add("totalLoadTime", totalLoadTime)
                          .add("evictionCount", evictionCount)
                          .toString();
    }
}
