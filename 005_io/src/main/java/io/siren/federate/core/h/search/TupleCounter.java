/*
 * Adds up how many tuples, and how many bytes, the join inputs named in a query hold for one
 * shard. SearchProjectTask2.start calls collect on the shard's query. Join queries are opened from
 * the data store by their data id, and every other query goes to QueryCollector's default collect.
 * Totals accumulate over every matching query and path and are read through the getters once
 * collect returns.
 */
package io.siren.federate.core.h.search;

import io.siren.federate.core.data.DataStagingService;
import io.siren.federate.core.data.DataStore;
import io.siren.federate.core.data.DataStore.DataEntry;
import io.siren.federate.core.index.query.BroadcastJoinQuery;
import io.siren.federate.core.index.query.IndexJoinQuery;
import io.siren.federate.core.index.query.JoinByIdsQuery;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.io.tuple.DataService;
import io.siren.federate.core.planner.query.QueryCollector;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TupleCounter implements QueryCollector {
    private final Logger logger = LoggerFactory.getLogger(TupleCounter.class);

    private final String shardKey;
    private final DataStagingService dataStaging;
    private final String jobId;
    private int tupleCount;
    private long tupleSize;

    public TupleCounter(ShardId shardId, DataStagingService dataStagingService, String jobId) {
        // The key is the decimal text of the ShardId's hash code, so a hash code of 42 gives "42";
        // broadcast join paths whose first element equals it belong to this shard.
        this.shardKey = Integer.toString(shardId.hashCode());
        this.dataStaging = dataStagingService;
        this.jobId = jobId;
    }

    public int getTupleCount() {
        return tupleCount;
    }

    public long getTupleSize() {
        return tupleSize;
    }

    private void collectTuples(DataId dataId, List<String> paths) throws IOException {
        // Each call opens one partition of this job's data through a new DataService over the
        // staging store and adds that partition's size and byte size to the totals.
        DataService tuplesFactory = new DataService(dataStaging.getDataStore());
        PacketGroup tuples = tuplesFactory.openPartition(jobId, dataId, paths);
        tupleCount += tuples.size();
        tupleSize += tuples.sizeInBytes();
    }

    @Override
    public void collect(QueryBuilder queryBuilder) {
        if (queryBuilder instanceof JoinByIdsQuery) {
            DataId dataInputId = ((JoinByIdsQuery) queryBuilder).getDataId();
            try {
                // Join-by-ids inputs are opened with an empty path list rather than a shard path.
                collectTuples(dataInputId, Collections.emptyList());
            } catch (IOException e) {
                throw new ElasticsearchException("Unable to get tuples for data input=" + dataInputId, e);
            }
        } else if (queryBuilder instanceof IndexJoinQuery) {
            DataId dataInputId = ((IndexJoinQuery) queryBuilder).getDataId();
            try {
                // Index-join inputs are treated like join-by-ids inputs: one partition, opened
                // with an empty path list.
                collectTuples(dataInputId, Collections.emptyList());
            } catch (IOException e) {
                throw new ElasticsearchException("Unable to get tuples for data input=" + dataInputId, e);
            }
        } else if (queryBuilder instanceof BroadcastJoinQuery) {
            DataStore dataStore = dataStaging.getDataStore();
            DataId dataInputId = ((BroadcastJoinQuery) queryBuilder).getDataId();
            // The entry is looked up by the inner id of the data id; if it is missing, nothing is
            // counted and collect fails.
            Optional<DataEntry> optionalDataEntry = dataStore.findEntry(jobId, dataInputId.getDataId());

            if (!optionalDataEntry.isPresent()) {
                throw new ElasticsearchException("Unable to get tuples for data input=" + dataInputId);
            }

            // Only paths starting with this shard's key are opened, one partition each; with paths
            // [42, x] and [7, y] and key "42", only the first is counted.
            optionalDataEntry.get().getPaths().stream()
                    .filter(path -> path.get(0).equals(shardKey))
                    .forEach(path -> {
                        try {
                            collectTuples(dataInputId, path);
                        } catch (IOException e) {
                            // The lambda cannot throw the checked IOException, so it is rethrown
                            // as an unchecked ElasticsearchException.
                            throw new ElasticsearchException(String.format("Unable to get tuples: input=%s path=%s", dataInputId, path), e);
                        }
                    });
        } else {
            QueryCollector.super.collect(queryBuilder);
        }
    }
}
