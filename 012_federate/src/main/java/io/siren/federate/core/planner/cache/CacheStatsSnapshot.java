/*
 * Captures the counters of a Guava CacheStats plus a cache size in a holder that can be sent over
 * an Elasticsearch stream. A snapshot is built either from live stats with of, or by reading seven
 * longs from a StreamInput. writeTo and readFrom use the same fixed order, so the two must change
 * together. The getters only expose the captured values.
 */
package io.siren.federate.core.planner.cache;

import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheStats;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Streamable;

/**
 * A serializable snapshot of a {@link CacheStats} together with the size of the cache.
 */
public class CacheStatsSnapshot implements Streamable {

    /**
     * Shared instance built by the private constructor, so every counter and the size are zero.
     */
    public static final CacheStatsSnapshot EMPTY = new CacheStatsSnapshot();

    private long hitCount;
    private long missCount;
    private long loadSuccessCount;
    private long loadExceptionCount;
    private long totalLoadTime;
    private long evictionCount;
    private long size;

    /**
     * Leaves all fields at zero; it is used for EMPTY and by of before the fields are filled.
     */
    private CacheStatsSnapshot() {
    }

    /**
     * Fills the fields by delegating to readFrom, so it reads the seven longs in wire order.
     */
    public CacheStatsSnapshot(StreamInput in) throws IOException {
        readFrom(in);
    }

    /**
     * Size is a separate argument because CacheStats holds no size; for example of(stats, 42)
     * gives a snapshot whose getSize is 42 and whose counters equal those of stats at this call.
     */
    public static CacheStatsSnapshot of(CacheStats stats, long size) {
        CacheStatsSnapshot stream = new CacheStatsSnapshot();
        stream.evictionCount = stats.evictionCount();
        stream.hitCount = stats.hitCount();
        stream.loadExceptionCount = stats.loadExceptionCount();
        stream.loadSuccessCount = stats.loadSuccessCount();
        stream.missCount = stats.missCount();
        stream.totalLoadTime = stats.totalLoadTime();
        stream.size = size;
        return stream;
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

    /**
     * Summed load time as reported by CacheStats, which Guava counts in nanoseconds.
     */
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
    public void readFrom(StreamInput in) throws IOException {
        // The order must match writeTo exactly: eviction, hit, load exception, load success, miss,
        // total load time, size.
        evictionCount = in.readLong();
        hitCount = in.readLong();
        loadExceptionCount = in.readLong();
        loadSuccessCount = in.readLong();
        missCount = in.readLong();
        totalLoadTime = in.readLong();
        size = in.readLong();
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
