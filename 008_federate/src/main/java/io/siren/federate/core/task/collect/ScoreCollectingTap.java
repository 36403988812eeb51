/*
 * Scores one segment with a query weight into a ScoreCollector. That collector marks matching doc
 * ids in a bit set and stores each hit's score in a vector allocated through the buffer manager.
 * Collect timing and the hit count are recorded on the shared pipeline stats.
 */
package io.siren.federate.core.task.collect;

import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.task.stats.TaskStats;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Weight;

public class ScoreCollectingTap implements CollectorSource {

    private final Weight weight;
    private final TaskStats.PipelineStats report;
    private final BufferManager wrapper;


    public ScoreCollectingTap(Weight weight, TaskStats.PipelineStats report, BufferManager wrapper) {
        // All three arguments are required, so a null fails here rather than during collection.
        this.weight = Objects.requireNonNull(weight, "weight cannot be null");
        this.report = Objects.requireNonNull(report, "report cannot be null");
        this.wrapper = Objects.requireNonNull(wrapper, "wrapper cannot be null");
    }


    @Override
    public DocSet collectLeaf(LeafReaderContext leafReaderContext) throws IOException {
        report.startCollect();
        var collector = new ScoreCollector(
                leafReaderContext.reader().maxDoc(),
                wrapper
        );
        // On any failure the collector is closed so its score vector is released before the
        // exception propagates. On success the vector stays open inside the returned set, and
        // closing that set releases it.
        try {
            var scorer = weight.bulkScorer(
                    leafReaderContext
            );
            if (scorer != null) {
                try {
                    scorer.score(
                            collector,
                            leafReaderContext.reader().getLiveDocs()
                    );
                } catch (
                        @SuppressWarnings("unused")
                        CollectionTerminatedException e) {
                }
            }
        } catch (Throwable th) {
            collector.close();
            throw th;
        }

        report.setCollectedHits(collector.size());
        report.stopCollect();
        return collector;
    }
}
