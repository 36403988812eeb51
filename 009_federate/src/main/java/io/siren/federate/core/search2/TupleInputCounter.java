/*
 * Walks a query tree and totals the staged tuples it reads for one shard, as a count and a byte
 * estimate. Hash semi-join nodes read their input with an empty path list. Data path query nodes
 * read each stored path whose first element matches this shard's key. Other nodes go to the
 * visitor's default visit. The first failure sets both totals to -1 and blocks further reads.
 */
package io.siren.federate.core.search2;

import io.siren.federate.core.index.query.DataPathQuery;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.planner.visitor.QueryVisitor;
import io.siren.federate.core.schema.data.DataId;
import io.siren.federate.core.schema.tuple.OutputSchema;
import io.siren.federate.core.schema.tuple.TupleSetFactory;
import io.siren.federate.core.schema.tuple.partition.Partition;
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

/**
 * Traverse a query and count tuples of all data nodes.
 */
class TupleInputCounter implements QueryVisitor {
    private final Logger logger = LoggerFactory.getLogger(TupleInputCounter.class);
    private final String shardKey;
    private final DataStagingService dataStagingService;
    private final String jobId;
    private boolean failed = false;
    private int tupleCount;
    private long tupleBytes;

    public TupleInputCounter(ShardId shardId, DataStagingService dataStagingService, String jobId) {
        // The key is the ShardId's hashCode in decimal, compared with the first element of each
        // stored path.
        this.shardKey = Integer.toString(shardId.hashCode());
        this.dataStagingService = dataStagingService;
        this.jobId = jobId;
    }

    public int getTupleCount() {
        return tupleCount;
    }
    public long getTupleBytes() {
        return tupleBytes;
    }

    private void readTuples(DataId dataInputId, List<String> paths) {
        TupleSetFactory tuplesFactory = new TupleSetFactory(dataStagingService.getDataStore());
        try {
            int prevCount = tupleCount;
            Partition tuples = tuplesFactory.create(jobId, dataInputId, paths);
            tupleCount += tuples.getTupleCount();
            OutputSchema tupleSchema = tuples.getSchema();
            // Bytes grow by the newly read tuple count times the schema's tuple size; for example,
            // 100 tuples of 16 bytes add 1600.
            tupleBytes += (tupleCount-prevCount) * tupleSchema.getTupleSize();
        } catch (IOException e) {
            fail("Unable to get tuples for data input=" + dataInputId, e);
        }
    }

    @Override
    public void visit(QueryBuilder queryBuilder) {
        // Once failed, a node is neither counted nor descended into, so the -1 totals stay.
        if (failed) { return; }
        if (queryBuilder instanceof HashSemiJoinQueryBuilder) {
            DataId dataInputId = ((HashSemiJoinQueryBuilder) queryBuilder).getInputDataId();
            // No path filter is passed here, so this read is not restricted to this shard's key.
            readTuples(dataInputId, Collections.emptyList());
        } else {
            if (queryBuilder instanceof DataPathQuery) {
                DataStore dataStore = dataStagingService.getDataStore();
                DataId dataInputId = ((DataPathQuery) queryBuilder).getInputDataId();
                Optional<DataStore.DataEntry> optionalDataEntry = dataStore.findEntry(jobId, dataInputId.getId());
                // A data path query whose input has no stored entry fails the whole count.
                if (!optionalDataEntry.isPresent()) {
                    fail("Unable to get tuples for data input=" + dataInputId);
                    return;
                }

                optionalDataEntry.get().getPaths()
                        .stream()
                        .filter(path -> path.get(0).equals(shardKey))
                        .filter(path -> !failed)
                        .forEach(path -> readTuples(dataInputId, path));
            } else {
                QueryVisitor.super.visit(queryBuilder);
            }
        }
    }

    private void fail(String msg) {
        fail(msg, null);
    }
    private void fail(String msg, @Nullable Exception e) {
        if (e == null)
            logger.error(msg);
        else
            logger.error(msg, e);
        // -1 marks failure in both totals, and failed makes every later visit return at once.
        tupleCount = -1;
        tupleBytes = -1;
        failed = true;
    }
}
