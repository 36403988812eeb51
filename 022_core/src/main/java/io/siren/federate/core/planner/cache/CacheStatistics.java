/*
 * Carries a snapshot of Guava cache counters plus the entry count, so they can be sent between
 * nodes and rendered as XContent. The StreamInput constructor reads seven variable-length longs in
 * exactly the order writeTo writes them, so adding or reordering a component means changing both
 * methods. toXContent reports the same numbers, with the load time converted to milliseconds.
 */
package io.siren.federate.core.planner.cache;

import com.google.common.cache.CacheStats;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public record CacheStatistics(
        long hitCount,
        long missCount,
        long loadSuccessCount,
        long loadExceptionCount,
        long totalLoadTime,
        long evictionCount,
        long size
) implements Writeable, ToXContentObject {
    /**
     * All counters are zero, for use where no cache numbers are available.
     */
    public static final CacheStatistics EMPTY = new CacheStatistics(0L, 0L, 0L, 0L, 0L, 0L, 0L);

    private static final String HIT_COUNT_KEY = "hit_count";
    private static final String MISS_COUNT_KEY = "miss_count";
    private static final String LOAD_SUCCESS_COUNT_KEY = "load_success_count";
    private static final String LOAD_EXCEPTION_COUNT_KEY = "load_exception_count";
    private static final String TOTAL_LOAD_TIME_KEY = "total_load_time";
    private static final String EVICTION_COUNT_KEY = "eviction_count";
    private static final String SIZE_KEY = "size";

    /**
     * The read order must mirror writeTo: hits, misses, load successes, load exceptions, total
     * load time, evictions, then size.
     */
    public CacheStatistics(StreamInput in) throws IOException {
        this(
                in.readVLong(), in.readVLong(), in.readVLong(),
                in.readVLong(), in.readVLong(), in.readVLong(), in.readVLong()
        );
    }

    /**
     * Size comes from the caller because Guava's CacheStats holds counters only, not the current
     * entry count.
     */
    public CacheStatistics(CacheStats stats, long size) {
        this(
                stats.hitCount(),
                stats.missCount(),
                stats.loadSuccessCount(),
                stats.loadExceptionCount(),
                stats.totalLoadTime(),
                stats.evictionCount(),
                size);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVLong(hitCount);
        out.writeVLong(missCount);
        out.writeVLong(loadSuccessCount);
        out.writeVLong(loadExceptionCount);
        out.writeVLong(totalLoadTime);
        out.writeVLong(evictionCount);
        out.writeVLong(size);
    }

    /**
     * The millisecond value uses integer division and truncates, so 2,500,000 ns becomes 2 ms. The
     * numeric millis field is always written, while the "total_load_time" string appears only when
     * human-readable output is requested.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The total load time is kept in nanoseconds.
        return builder.startObject()
                .field(SIZE_KEY, size)
                .field(HIT_COUNT_KEY, hitCount)
                .field(MISS_COUNT_KEY, missCount)
                .field(EVICTION_COUNT_KEY, evictionCount)
                .field(LOAD_EXCEPTION_COUNT_KEY, loadExceptionCount)
                .field(LOAD_SUCCESS_COUNT_KEY, loadSuccessCount)
                .humanReadableField("total_load_time_in_millis", TOTAL_LOAD_TIME_KEY,
                        new TimeValue(totalLoadTime / TimeValue.NSEC_PER_MSEC))
                .endObject();
    }

    /**
     * These bean-style getters return the same values as the record accessors such as hitCount().
     */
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
}
