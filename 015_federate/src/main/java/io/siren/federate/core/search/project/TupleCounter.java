/*
 * Walks a query tree and sums the tuple count and byte size of the staged data inputs it
 * references for one job and shard. Join and filter queries count their input with an empty path
 * list. A DataInputQuery counts only the stored paths whose first element matches this shard's
 * key. Any other query goes to the QueryVisitor default. Totals accumulate in fields across
 * visits, so visiting the same query twice counts its inputs twice.
 */
package io.siren.federate.core.search.project;

import io.siren.federate.core.index.query.BaseJoinQueryBuilder;
import io.siren.federate.core.index.query.DataInputQuery;
import io.siren.federate.core.index.query.FilterQuery;
import io.siren.federate.core.index.query.MultiConditionalSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.ParentJoinQueryBuilder;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.tuple.TupleSetFactory;
import io.siren.federate.core.io.tuple.impl.TupleSet;
import io.siren.federate.core.planner.search2.QueryVisitor;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;

class TupleCounter implements QueryVisitor {
    private final DataStagingService dataStaging;
    private final String jobId;
    private final String shardKey;

    private int tupleCount;
    private long tupleSize;

    public TupleCounter(ShardId shardId, DataStagingService dataStagingService, String jobId) {
        // The key is the decimal string of shardId.hashCode(). A shard hashing to 42 gets key
        // "42".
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

    private void countTuples(DataId dataInputId, List<String> paths) throws IOException {
        var tuplesFactory = new TupleSetFactory(dataStaging.getDataStore());
        // Counts and sizes are added, not replaced, so several inputs or paths add up.
        TupleSet tuples = tuplesFactory.create(this.jobId, dataInputId, paths);
        tupleCount += tuples.getTupleCount();
        tupleSize += tuples.getTupleSize();
    }

    @Override
    public void visit(QueryBuilder queryBuilder) {
        // These three branches are handled the same way: the join's data input is counted with an
        // empty path list.
        if (queryBuilder instanceof ParentJoinQueryBuilder) {
            countInput((BaseJoinQueryBuilder<?>)queryBuilder);

        } else if (queryBuilder instanceof MultiConditionalSemiJoinQueryBuilder) {
            countInput((BaseJoinQueryBuilder<?>)queryBuilder);

        } else if (queryBuilder instanceof FilterQuery) {
            countInput((BaseJoinQueryBuilder<?>)queryBuilder);

        } else if (queryBuilder instanceof DataInputQuery) {
            DataStore dataStore = dataStaging.getDataStore();
            DataId dataInputId = ((DataInputQuery)queryBuilder).getDataInputId();
            // A data input with no stored entry for this job is an error and is not counted as
            // zero.
            Optional<DataStore.DataEntry> optionalDataEntry = dataStore.findEntry(this.jobId, dataInputId.getId());
            if (!optionalDataEntry.isPresent()) {
                throw new ElasticsearchException("Unable to get tuples for data input=" + dataInputId);
            }
            // Only paths whose first element equals shardKey are counted; with key "42", a path
            // ["42", ...] is counted and ["7", ...] is skipped.
            optionalDataEntry.get().getPaths().stream()
                    .filter(p -> p.get(0).equals(shardKey))
                    .forEach(p -> {
                        try {
                            countTuples(dataInputId, p);
                        } catch (IOException e) {
                            // The IOException is wrapped in an unchecked exception because the
                            // forEach lambda cannot throw a checked one.
                            throw new ElasticsearchException("Unable to get tuples: input=" + dataInputId + " path=" + p, e);
                        }
                    });

        } else {
            // Other query types fall back to the QueryVisitor default handling.
            QueryVisitor.super.visit(queryBuilder);
        }
    }

    private void countInput(BaseJoinQueryBuilder<?> queryBuilder) {
        final DataId dataInputId = queryBuilder.getDataInputId();
        try {
            // An empty path list is passed to the factory for join inputs.
            countTuples(dataInputId, Collections.emptyList());
        } catch (IOException e) {
            throw new ElasticsearchException("Unable to get tuples for data input=" + dataInputId, e);
        }
    }
}
