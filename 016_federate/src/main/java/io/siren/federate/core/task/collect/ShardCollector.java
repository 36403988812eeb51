/*
 * Hashes the segment-relative ids of collected documents into one stream seeded with the shard
 * number; getHashCount reads the current digest, and flush resets it before the next run. Scores
 * are ignored.
 */
package io.siren.federate.core.task.collect;

import java.io.IOException;

import io.siren.federate.core.hash.XxHash32IntStream;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.elasticsearch.index.shard.ShardId;

public final class ShardCollector implements LeafCollector {

    private final XxHash32IntStream hasher;

    public ShardCollector(ShardId shardId) {
        // Seeding with the shard number lets the same doc ids on different shards give different
        // digests.
        hasher = new XxHash32IntStream(shardId.id());
    }

    public int getHashCount() {
        return hasher.digest();
    }

    public void setScorer(Scorable scorer) throws IOException {
    }

    public void collect(int doc) throws IOException {
        hasher.update(doc);
    }

    public void flush() {
        hasher.reset();
    }
}
