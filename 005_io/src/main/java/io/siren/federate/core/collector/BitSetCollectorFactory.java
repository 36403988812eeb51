/*
 * Builds a BitSetCollector for one leaf and fills it right away by running the weight's bulk
 * scorer over the leaf's live documents. The total hit count goes to the worker report, and the
 * select start and stop marks bracket the work.
 */
package io.siren.federate.core.collector;

import io.siren.federate.core.h.search.ProjectTaskReport.WorkerReport;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Weight;

public class BitSetCollectorFactory implements CollectorFactory {

  private final Weight weight;
  private final WorkerReport report;

  public BitSetCollectorFactory(Weight weight, WorkerReport report) {
    this.weight = weight;
    this.report = report;
  }

  @Override
  public ResultCollector createCollector(LeafReaderContext leafReaderContext) throws IOException {
    report.markSelectStart();
    BitSetCollector collector = new BitSetCollector(leafReaderContext);
    BulkScorer scorer = weight.bulkScorer(leafReaderContext);
    // A null bulk scorer means nothing in this leaf can match, so the collector is returned empty
    // with count 0.
    if(scorer != null) {
      try {
        // Passing the live docs skips deleted documents; when the leaf has no deletions this is
        // null and every document is eligible.
        scorer.score(collector, leafReaderContext.reader().getLiveDocs());
      } catch (CollectionTerminatedException ignored) {
        // collection ended early
      }
    }
    // Collection that ended early still reports and returns the hits gathered up to that point.
    report.setTotalHits(collector.getCount());
    report.markSelectStop();
    return collector;
  }
}
