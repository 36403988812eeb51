package io.siren.federate.core.index;

import io.siren.federate.core.planner.plan.DeweyPath;

import org.apache.lucene.search.Query;

/**
 * What a shard keeps in its search context for one cache key: the query that a join of a job, at
 * the given dewey path, ran on this shard. EMPTY is returned for a key that has no entry.
 */
public class ShardCacheEntry {

    public static final ShardCacheEntry EMPTY = new ShardCacheEntry(null, null, null);

    private final String jobId;
    private final DeweyPath deweyPath;
    private final Query query;

    public ShardCacheEntry(String jobId, DeweyPath deweyPath, Query query) {
        this.jobId = jobId;
        this.deweyPath = deweyPath;
        this.query = query;
    }

    public String getJobId() {
        return jobId;
    }

    public DeweyPath getDeweyPath() {
        return deweyPath;
    }

    public Query getQuery() {
        return query;
    }
}
