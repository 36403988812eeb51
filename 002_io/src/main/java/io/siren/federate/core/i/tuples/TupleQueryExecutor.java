/*
 * Counts the tuples and estimated bytes staged for one shard by visiting query nodes. A
 * DataInputQuery loads every tuple of its data id. A DataPathQuery looks up the job's staged entry
 * and loads only the partitions whose first key matches this shard's key. Every load adds to
 * tupleCount and byteCount, which are never reset, so the getters report the sum over all visited
 * queries.
 */
package io.siren.federate.core.i.tuples;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.data.tuples.TupleFactory;
import io.siren.federate.core.data.tuples.TupleSchema;
import io.siren.federate.core.tuples.input.TupleInput2;
import io.siren.federate.core.index.query.DataInputQuery;
import io.siren.federate.core.index.query.DataPathQuery;
import io.siren.federate.core.planner.plan.QueryVisitor;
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

class TupleQueryExecutor implements QueryVisitor {
    private final DataStagingService dataStagingService;
    private final String jobId;
    private final Logger logger = LoggerFactory.getLogger(TupleQueryExecutor.class);
    /**
     * Decimal text of the shard id's hash; a partition is loaded here only when the first element
     * of its key equals this string.
     */
    private final String shardKey;

    private int tupleCount;
    private long byteCount;

    public TupleQueryExecutor(final ShardId shardId, final DataStagingService dataStagingService, final String jobId) {
        this.shardKey = Integer.toString(shardId.hashCode());
        this.dataStagingService = dataStagingService;
        this.jobId = jobId;
    }

    public int getTupleCount() {
        return tupleCount;
    }

    public long getByteCount() {
        return byteCount;
    }

    /**
     * New tuples are added to tupleCount, and bytes grow by new tuples times the schema row size:
     * for example, 10 new tuples with a 24-byte row add 240 bytes. Data inputs pass an empty paths
     * list.
     */
    private void loadTuples(final DataId dataId, final List<String> paths) throws IOException {
        final TupleFactory tupleFactory = new TupleFactory(this.dataStagingService.getDataStore());
        final int prevCount = this.tupleCount;
        final TupleInput2 tuples = tupleFactory.createTuples(this.jobId, dataId, paths);
        this.tupleCount += tuples.getCount();

        final TupleSchema tupleSchema = tuples.getSchema();
        // The difference is cast to long before multiplying, so the product is computed in long
        // arithmetic rather than int.
        this.byteCount += (long) (this.tupleCount - prevCount) * tupleSchema.getRowSize();
    }

    @Override
    public void visit(final QueryBuilder queryBuilder) {
        if (queryBuilder instanceof DataInputQuery) {
            final DataId dataId = ((DataInputQuery) queryBuilder).getDataId();
            try {
                loadTuples(dataId, Collections.emptyList());
            } catch (final IOException e) {
                throw new ElasticsearchException("Unable to get tuples for data input=" + dataId, e);
            }
        } else if (queryBuilder instanceof DataPathQuery) {
            final DataStore dataStore = this.dataStagingService.getDataStore();
            final DataId dataId = ((DataPathQuery) queryBuilder).getDataId();

            // Entries are looked up by job id and the data id's type name; a missing entry raises
            // an error rather than counting zero tuples.
            final Optional<DataStore.DataEntry> optionalDataEntry = dataStore.findEntry(this.jobId, dataId.getTypeName());
            if (!optionalDataEntry.isPresent()) {
                throw new ElasticsearchException("Unable to get tuples for data input=" + dataId);
            }

            optionalDataEntry.get().getPartitionKeys().stream()
                    // Filter out partition keys that are not meant for this shard
                    .filter(path -> path.get(0).equals(this.shardKey))
                    .forEach(path -> {
                        // IOException cannot escape the lambda, so it is wrapped in an unchecked
                        // exception; the first failing partition stops the stream, and totals
                        // already added remain.
                        try {
                            loadTuples(dataId, path);
                        } catch (final IOException e) {
                            throw new ElasticsearchException(String.format("Unable to get tuples: input=%s path=%s", dataId, path), e);
                        }
                    });
        } else {
            // Any other query kind goes to the interface's default visit.
            QueryVisitor.super.visit(queryBuilder);
        }

    }

}
