/*
 * Walks a query and sums the number and byte size of the staged tuples that the query refers to. A
 * DataIdQuery counts every tuple of its data input. A DataPathQuery counts only the stored paths
 * whose first element matches this shard's key. Any other query is passed to the interface's
 * default collect. The totals accumulate across collect calls.
 */
package io.siren.federate.core.search;

import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.input.TupleInputs;
import io.siren.federate.core.input.TupleMetadata;
import io.siren.federate.core.data.tuple.batch.TupleBatchesInput;
import io.siren.federate.core.index.query.DataIdQuery;
import io.siren.federate.core.index.query.DataPathQuery;
import io.siren.federate.core.planner.query.QueryCollector;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TuplesInputCounter implements QueryCollector {
  private final DataStagingService dataStagingService;
  private final String jobId;
  private final Logger logger = LoggerFactory.getLogger(TuplesInputCounter.class);

  private final String shardKey;
  private int tuplesCount;
  private long tuplesSize;

  public TuplesInputCounter(final ShardId shardId, final DataStagingService dataStagingService, final String jobId) {
    // The shard key is the decimal string of the shard id's hash code, which is compared with the
    // first element of each stored path.
    this.shardKey = Integer.toString(shardId.hashCode());
    this.dataStagingService = dataStagingService;
    this.jobId = jobId;
  }

  public int getTuplesCount() {
    return tuplesCount;
  }

  public long getTuplesSize() {
    return tuplesSize;
  }

  private void loadTuples(final DataId dataInputId, final List<String> paths) throws IOException {
    final TupleInputs tuplesFactory = new TupleInputs(dataStagingService.getDataStore());
    final int prevCount = tuplesCount;
    final TupleBatchesInput tuples = tuplesFactory.createInput(jobId, dataInputId, paths);
    // The count and size stay in step: only the tuples added by this call are multiplied by the
    // tuple size of this input.
    tuplesCount += tuples.getTuplesCount();
    final TupleMetadata tupleSchema = tuples.getMetadata();
    // For example, with a previous count of 10, an input of 5 tuples and a tuple size of 16, the
    // count becomes 15 and the size grows by 5 * 16 = 80.
    tuplesSize += (tuplesCount - prevCount) * tupleSchema.getTupleSize();
  }

  @Override
  public void collect(final QueryBuilder queryBuilder) {
    if (queryBuilder instanceof DataIdQuery) {
      final DataId dataInputId = ((DataIdQuery) queryBuilder).getDataId();
      try {
        // An empty path list asks for the whole data input rather than a single path.
        loadTuples(dataInputId, Collections.emptyList());
      } catch (IOException e) {
        throw new ElasticsearchException("Unable to get tuples for data input=" + dataInputId, e);
      }
    }
    // only the paths that belong to this shard are counted
    else if (queryBuilder instanceof DataPathQuery) {
      final DataStore dataStore = dataStagingService.getDataStore();
      final DataId dataInputId = ((DataPathQuery) queryBuilder).getDataId();
      final Optional<DataStore.DataEntry> optionalDataEntry = dataStore.getEntry(jobId, dataInputId.getId());
      // A data id with no entry in the data store is reported as an error instead of being counted
      // as zero.
      if (!optionalDataEntry.isPresent()) {
        throw new ElasticsearchException("Unable to get tuples for data input=" + dataInputId);
      }
      optionalDataEntry.get().getPaths()
          .stream()
          .filter(path -> path.get(0).equals(shardKey))
          .forEach(path -> {
            try {
              loadTuples(dataInputId, path);
            }
            catch (IOException e) {
              // IOException is checked and cannot leave the lambda, so it is wrapped in an
              // unchecked ElasticsearchException that names the input and the path.
              throw new ElasticsearchException(String.format("Unable to get tuples: input=%s path=%s", dataInputId, path), e);
            }
          });
    }
    else {
      QueryCollector.super.collect(queryBuilder);
    }
  }
}
