/*
 * Scores one index segment with a query weight and marks every matching live document in a bit set
 * sized to the segment's maxDoc. The work is timed on the shared pipeline stats, and the number of
 * hits is recorded there.
 */
package io.siren.federate.core.task.collect;

import io.siren.federate.core.task.stats.TaskStats;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Weight;

public class CollectingTap implements CollectorSource {
    private final Weight weight;
    private final TaskStats.PipelineStats report;

    public CollectingTap(Weight weight, TaskStats.PipelineStats report) {
        this.weight = weight;
        this.report = report;
    }


    @Override
    public DocSet collectLeaf(LeafReaderContext leafReaderContext) throws IOException {
        report.startCollect();
        var collector = new DocBitSetCollector(
                leafReaderContext.reader().maxDoc()
        );
        var scorer = weight.bulkScorer(leafReaderContext);
        // A null scorer means nothing in the segment can match, so an empty set with zero hits is
        // returned. Early termination is caught, so the hits collected before it are kept.
        if (scorer != null) {
            try {
                scorer.score(collector, leafReaderContext.reader().getLiveDocs());
            } catch (
                    @SuppressWarnings("unused")
                    CollectionTerminatedException e) {
            }
        }
        report.setCollectedHits(collector.size());
        report.stopCollect();
        return collector;
    }

}
