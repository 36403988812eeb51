/*
 * Runs the weight's bulk scorer over one segment into a BitSetCollector and records the selection
 * time and hit count in the worker report. Deleted documents are excluded by passing the segment's
 * live docs to the scorer.
 */
package io.siren.federate.core.search.collector;

import io.siren.federate.core.h.search.SearchReport;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Weight;

public class BitSetLeafFactory implements LeafCollectorFactory {

    private final Weight weight;
    private final SearchReport.WorkerReport report;

    public BitSetLeafFactory(Weight weight, SearchReport.WorkerReport report) {
        this.weight = weight;
        this.report = report;
    }

    @Override
    public DocCollector collectLeaf(LeafReaderContext leafReaderContext) throws IOException {
        report.markSelectStart();
        BitSetCollector collector = new BitSetCollector(leafReaderContext);
        BulkScorer scorer = weight.bulkScorer(leafReaderContext);
        // A null scorer means nothing in the segment can match, so an empty collector with a count
        // of 0 is returned.
        if (scorer != null) {
            try {
                // An early stop through CollectionTerminatedException keeps the hits gathered so
                // far and still reports them.
                scorer.score(collector, leafReaderContext.reader().getLiveDocs());
            } catch (CollectionTerminatedException e) {
                //ignored
            }
        }
        report.setTotalHits(collector.getCount());
        report.markSelectStop();
        return collector;
    }
}
