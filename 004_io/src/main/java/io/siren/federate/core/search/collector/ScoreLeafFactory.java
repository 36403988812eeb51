/*
 * Bulk-scores one segment into a ScoreCollector, recording selection time and hit count in the
 * worker report. The collector holds allocated column memory, so it is closed on any failure
 * during scoring; on success the caller takes the collector and is responsible for closing it.
 * Deleted documents are skipped via the segment's live docs, and an early stop keeps the hits
 * already gathered.
 */
package io.siren.federate.core.search.collector;

import io.siren.federate.core.io.buffer.BufferManager;
import io.siren.federate.core.h.search.SearchReport;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Weight;

public class ScoreLeafFactory implements LeafCollectorFactory {

    private final Weight weight;
    private final SearchReport.WorkerReport report;
    private final BufferManager wrapper;

    public ScoreLeafFactory(Weight weight, SearchReport.WorkerReport report, BufferManager wrapper) {
        this.weight = Objects.requireNonNull(weight, "weight cannot be null");
        this.report = Objects.requireNonNull(report, "report cannot be null");
        this.wrapper = Objects.requireNonNull(wrapper, "wrapper cannot be null");

    }

    @Override
    public DocCollector collectLeaf(LeafReaderContext leafReaderContext) throws IOException {
        report.markSelectStart();

        // Column memory is allocated here, before scoring, so everything after this line sits
        // inside the try that frees it on failure.
        ScoreCollector collector = new ScoreCollector(leafReaderContext, wrapper);
        try {
            BulkScorer scorer = weight.bulkScorer(leafReaderContext);
            if (scorer != null) {
                try {
                    scorer.score(collector, leafReaderContext.reader().getLiveDocs());
                } catch (CollectionTerminatedException e) {
                    //ignored
                }
            }
        } catch (Throwable t) {
            // Frees the column before rethrowing, because no caller receives the collector to
            // close it.
            collector.close();
            throw t;
        }
        report.setTotalHits(collector.getCount());
        report.markSelectStop();
        return collector;
    }
}
