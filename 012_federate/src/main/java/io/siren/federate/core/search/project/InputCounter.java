/*
 * Walks a query tree and totals how many staged tuples, and how many bytes, feed it on one shard.
 * visit picks out data-input and broadcast query nodes, loads their tuple sets through
 * TupleInputFactory, and adds each set's count, and that count times the schema's row length, to
 * running totals. The first failure logs, sets both totals to -1 and latches failed, so later
 * visits do nothing. Callers read the totals through the getters after visit returns.
 */
package io.siren.federate.core.search.project;

import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.tuple.TupleInputFactory;
import io.siren.federate.core.tuple.TupleSchema;
import io.siren.federate.core.data.tuple.batch.TupleSet;
import io.siren.federate.core.index.query.BroadcastQueryBuilder;
import io.siren.federate.core.index.query.DataInputQuery;
import io.siren.federate.core.planner.visitor.QueryVisitor;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InputCounter implements QueryVisitor {

  private final DataStagingService dataStagingService;
  private final String jobId;

  private final Logger logger = LoggerFactory.getLogger(InputCounter.class);
  /**
   * Hash code of the shard id as a decimal string. A broadcast path belongs to this shard only
   * when its first element equals it; for example, a hashCode of 42 gives "42".
   */
  private final String shardKey;

  /**
   * Once true it stays true: visit and the remaining broadcast paths are skipped, so the -1 totals
   * are not overwritten.
   */
  private boolean failed = false;

  private int tupleCount;
  
  private long tupleSize;

  public InputCounter(ShardId shardId, DataStagingService dataStagingService, String jobId){
      this.shardKey = Integer.toString(shardId.hashCode());
      this.dataStagingService = dataStagingService;
      this.jobId = jobId;
  }
  
  public int getTupleCount(){
    return this.tupleCount;
  }
  
  public long getTupleSize(){
    return this.tupleSize;
  }
  
  /**
   * Example: a set of 100 tuples with a schema totalLength of 24 raises the count by 100 and the
   * size by 2400. On IOException both totals become -1 instead.
   */
  private void countTuples(DataId dataInputId, List<String> paths) {
    TupleInputFactory tuplesFactory = new TupleInputFactory(dataStagingService.getDataStore());
    try {
      int prevCount = tupleCount;
      TupleSet tuples = tuplesFactory.createTupleBatchesInput(jobId, dataInputId, paths);
      tupleCount += tuples.getTupleCount();
      
      TupleSchema tupleSchema = tuples.getTupleSchema();
      int countDiff = tupleCount - prevCount;
      tupleSize += countDiff * tupleSchema.totalLength();

    } catch (IOException e) {
      reportError("Unable to get tuples for data input=" + dataInputId, e);
    }
  }

  @Override
  public void visit(QueryBuilder queryBuilder) {
    if (failed){
      return;
    }

    // Data-input nodes are counted over an empty path list. Broadcast nodes are counted once for
    // each stored path that matches this shard.
    if (queryBuilder instanceof DataInputQuery) {
      DataId dataInputId = ((DataInputQuery) queryBuilder).getDataId();
      countTuples(dataInputId, Collections.emptyList());
    } else if (queryBuilder instanceof BroadcastQueryBuilder) {
      DataStore dataStore = dataStagingService.getDataStore();
      DataId dataInputId = ((BroadcastQueryBuilder) queryBuilder).getDataId();
      Optional<DataStore.DataEntry> optionalDataEntry = dataStore.getDataEntry(jobId, dataInputId.getId());
      if (!optionalDataEntry.isPresent()) {
        reportError("Unable to get tuples for data input=" + dataInputId);
        return;
      }
      // Each path must hold at least one element, because get(0) is read. If a path fails midway,
      // the failed check skips the rest.
      optionalDataEntry.get()
          .getPaths()
          .stream()
          .filter(path -> path.get(0).equals(shardKey))
          .forEach(path -> {
            if (!failed) {
              countTuples(dataInputId, path);
            }
          });

    } else {
      // Any other node goes to the interface's default handling.
      QueryVisitor.super.visit(queryBuilder);
    }
  }

  private void reportError(String msg) {
    reportError(msg, null);
  }

  private void reportError(String msg, @Nullable Exception e) {
    if (e == null) {
      logger.error(msg);
    } else {
      logger.error(msg, e);
    }
    tupleCount = -1;
    tupleSize = -1;
    failed = true;
  }

}
