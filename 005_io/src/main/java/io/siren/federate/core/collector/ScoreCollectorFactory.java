/*
 * Builds a ScoreCollector for one leaf and fills it by running the weight's bulk scorer over the
 * live documents, recording doc ids and scores. Start and stop marks in the worker report bracket
 * the work, and the hit count is reported. If scoring throws, the collector is closed so its score
 * vector is released before the error propagates. On success the caller receives an open collector
 * and is responsible for closing it.
 */
package io.siren.federate.core.collector;

import io.siren.federate.core.h.search.ProjectTaskReport.WorkerReport;
import io.siren.federate.core.io.memory.BufferManager;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Weight;

public class ScoreCollectorFactory implements CollectorFactory {

  private final Weight weight;
  private final WorkerReport report;
  private final BufferManager scoreSource;

  public ScoreCollectorFactory(Weight weight, WorkerReport report, BufferManager wrapper) {
    // The three dependencies are checked up front, so a missing one fails at construction with a
    // named message rather than during collection.
    this.weight = Objects.requireNonNull(weight, "weight cannot be null");
    this.report = Objects.requireNonNull(report, "report cannot be null");
    this.scoreSource = Objects.requireNonNull(wrapper, "wrapper cannot be null");
  }

  @Override
  public ResultCollector createCollector(LeafReaderContext leafReaderContext) throws IOException {
    report.markSelectStart();
    ScoreCollector collector = new ScoreCollector(leafReaderContext, scoreSource);
    // The collector already holds an allocated vector at this point, so everything that can fail
    // after allocation sits inside this block.
    try {
      BulkScorer scorer = weight.bulkScorer(leafReaderContext);
      if (scorer != null) {
        try {
          // Live docs exclude deleted documents; a null scorer leaves the collector empty.
          scorer.score(collector, leafReaderContext.reader().getLiveDocs());
        } catch (CollectionTerminatedException ignored) {
          // collection ended early
        }
      }
    } catch (Throwable t) {
      // Catching Throwable also covers runtime errors and allocation failures; the same error is
      // rethrown unchanged after the vector is freed.
      collector.close();
      throw t;
    }

    // Count is the number of collect calls, including those made before an early termination.
    report.setTotalHits(collector.getCount());
    report.markSelectStop();
    return collector;
  }

}
