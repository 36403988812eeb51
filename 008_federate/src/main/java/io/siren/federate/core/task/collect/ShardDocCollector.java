/*
 * Feeds each collected doc id into an XxHash32IntStream built with the shard's numeric id.
 * getCount returns that stream's digest, and reset restarts the stream for reuse.
 */
package io.siren.federate.core.task.collect;

import io.siren.federate.core.hash.XxHash32IntStream;

import java.io.IOException;

import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.elasticsearch.index.shard.ShardId;

public final class ShardDocCollector implements LeafCollector {
    private final XxHash32IntStream collector;

    public ShardDocCollector(ShardId shardId) {
        this.collector = new XxHash32IntStream(shardId.id());
    }

    public int getCount() {
        return collector.digest();
    }

    @Override
    public void setScorer(Scorable scorer) throws IOException {
    }

    @Override
    public void collect(int doc) throws IOException {
        collector.update(doc);
    }

    public void reset() {
        collector.reset();
    }

}
