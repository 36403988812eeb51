/*
 * Holds a point-in-time copy of a Guava cache's statistics together with the cache's entry count,
 * in a form that can be written to and read from an Elasticsearch stream. fromStats copies each
 * counter, the stream constructor fills the fields through readFrom, and EMPTY, built by the
 * private constructor, reports zero for everything.
 */
package io.siren.federate.core.planner.cache;

import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheStats;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Streamable;

public class CacheStatsSnapshot implements Streamable {
	public static final CacheStatsSnapshot EMPTY = new CacheStatsSnapshot();

	private long hitCount;

	private long missCount;

	private long loadSuccessCount;

	private long loadExceptionCount;

	/**
	 * Guava reports total load time in nanoseconds, and fromStats copies it unchanged.
	 */
	private long totalLoadTime;

	private long evictionCount;

	/**
	 * Supplied by the caller of fromStats, since CacheStats holds no entry count.
	 */
	private long size;

	private CacheStatsSnapshot(){}

	public CacheStatsSnapshot(StreamInput in) throws IOException {
		readFrom(in);
	}

	public static CacheStatsSnapshot fromStats(CacheStats stats, long size) {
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
		// Reads in the same order that writeTo writes, eviction count first and size last; the two
		// methods must change together or values land in the wrong fields.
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
		// Prints size first even though it is serialized last; the order here has no effect on the
		// stream format.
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
