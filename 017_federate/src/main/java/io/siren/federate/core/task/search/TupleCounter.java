/*
 * Walks a query builder tree to add up the count and byte size of staged tuples that its join and
 * doc-id queries read, for the task report. For the three join builders it counts the builder's
 * data input with an empty path list. For doc-id builders it looks up the staged entry and counts
 * only paths whose first element equals this shard's key. Any other builder is passed to
 * `QueryVisitor`'s default visit. Totals accumulate across calls and are never reset.
 */
package io.siren.federate.core.task.search;

import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.SemiJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinBaseQueryBuilder;
import io.siren.federate.core.io.input.DataId;
import io.siren.federate.core.io.tuple.TuplesFactory;
import io.siren.federate.core.io.tuple.source.TupleIterable;
import io.siren.federate.core.planner.join.QueryVisitor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;

class TupleCounter implements QueryVisitor {
    private final String shardKey;
    private final DataStagingService dataStagingService;
    private final String jobId;
    private int tupleCount;
    private long tupleSize;

    public TupleCounter(ShardId shardId, DataStagingService dataStagingService, String jobId) {
        // The key is the decimal string of the shard id's hash; for example, a hash of 12345 gives
        // "12345". It is compared with the first element of each staged path.
        this.shardKey = Integer.toString(shardId.hashCode());
        this.dataStagingService = dataStagingService;
        this.jobId = jobId;
    }

    public int getTupleCount() {
        return tupleCount;
    }

    public long getTupleSize() {
        return tupleSize;
    }

    private void countTuples(DataId dataInputId, List<String> paths) throws IOException {
        TuplesFactory tuplesFactory = new TuplesFactory(dataStagingService.getDataStore());
        // Tuples are read through a new factory over the staging service's data store on each
        // call; only their count and size are kept.
        TupleIterable tuples = tuplesFactory.create(jobId, dataInputId, paths);
        tupleCount += tuples.getTupleCount();
        tupleSize += tuples.getTupleSize();
    }

    @Override
    public void visitQuery(QueryBuilder queryBuilder) {
        // The hash semi-join, semi-join and index-join builders are handled identically.
        if (queryBuilder instanceof HashSemiJoinQueryBuilder) {
            countDataInput((JoinBaseQueryBuilder<?>) queryBuilder);
        } else if (queryBuilder instanceof SemiJoinQueryBuilder) {
            countDataInput((JoinBaseQueryBuilder<?>) queryBuilder);
        } else if (queryBuilder instanceof IndexJoinQueryBuilder) {
            countDataInput((JoinBaseQueryBuilder<?>) queryBuilder);
        } else if (queryBuilder instanceof DocIdsQueryBuilder) {

            DataStore dataStore = dataStagingService.getDataStore();
            DataId dataInputId = ((DocIdsQueryBuilder) queryBuilder).getDataInputId();
            // A doc-id query whose staged entry cannot be found for this job is treated as an
            // error, not as zero tuples.
            Optional<DataStore.DataEntry> optionalDataEntry = dataStore.findDataEntry(jobId, dataInputId.getId());

            if (!optionalDataEntry.isPresent()) {
                throw new ElasticsearchException("Unable to get tuples for data input=" + dataInputId);
            }

            optionalDataEntry.get().getPaths().stream()
                    .filter(path -> path.get(0).equals(shardKey))
                    .forEach(path -> {
                        try {
                            countTuples(dataInputId, path);
                        } catch (IOException e) {
                            // The lambda cannot throw a checked exception, so the `IOException` is
                            // rethrown as an unchecked `ElasticsearchException` that names the
                            // input and path.
                            throw new ElasticsearchException("Unable to get tuples: input=" + dataInputId + " path=" + path, e);
                        }
                    });
        } else {
            QueryVisitor.super.visitQuery(queryBuilder);
        }
    }

    private void countDataInput(JoinBaseQueryBuilder<?> queryBuilder) {
        DataId dataInputId = queryBuilder.getDataInputId();
        try {
            // Passes an empty path list, whereas the doc-id branch passes one stored path per
            // matching entry.
            countTuples(dataInputId, Collections.emptyList());
        } catch (IOException e) {
            throw new ElasticsearchException("Unable to get tuples for data input=" + dataInputId, e);
        }
    }

}
