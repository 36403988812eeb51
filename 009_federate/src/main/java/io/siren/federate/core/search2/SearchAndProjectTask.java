/*
 * Runs a query on one shard and turns its hits into tuples of the projected fields, recording
 * counts and timings in a SearchTaskReport. initialize must run before the task executes. It
 * builds the search context, parses the query into it, wraps it with the timeout check in a
 * SearchExecutionState, attaches a tuple collector manager, and counts the staged tuples the query
 * reads. The executed task runs the search executor's query and hit collection, then the projector
 * on the "federate.task.worker" pool, then completes or aborts the collector manager depending on
 * the time limit. close releases the state's collector manager and context reference before the
 * base job closes.
 */
package io.siren.federate.core.search2;

import io.siren.federate.core.schema.convert.VectorMetadata;
import io.siren.federate.core.schema.tuple.OutputSchema;
import io.siren.federate.core.schema.tuple.collector.CollectorManager;
import io.siren.federate.core.schema.tuple.collector.TupleCollectionException;
import io.siren.federate.core.schema.tuple.collector.TupleCollectorFactory;
import io.siren.federate.core.search.request.LocalShardSearchRequest;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TimeoutReport;
import io.siren.federate.core.task.search.executor.QueryExecutor;
import io.siren.federate.core.task.search.executor.SearchExecutor;
import io.siren.federate.core.task.search.projection.DefaultProjector;
import io.siren.federate.core.task.search.projection.Projector;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.SearchContext;

/**
 * This task implements the select and project operation.
 */
public class SearchAndProjectTask extends ShardSearchTask {
    /**
     * Must be set before initialize: the state and the collector manager's OutputSchema both take
     * this array there, so a later call reaches neither of them.
     */
    private VectorMetadata[] projectedFields;
    /**
     * Null until initialize runs; close checks for null so that a task that was never initialized
     * only runs the base close.
     */
    SearchExecutionState state;

    /**
     * Package-visible and not final, so the query and projection steps can be swapped before the
     * task executes.
     */
    SearchExecutor searchExecutor = new QueryExecutor();
    Projector projector = new DefaultProjector();

    public SearchAndProjectTask(String jobId) {
        super(jobId);
    }

    public void setProjectedFields(VectorMetadata[] projectedFields) {
        this.projectedFields = projectedFields;
    }

    @Override
    public void initialize(TaskContext taskContext) {
        super.initialize(taskContext);
        SearchContext searchContext = createSearchContext(taskContext);
        // The state holds the context together with the timeout check, which executor steps can
        // reach through getCancellableStatus.
        state = new SearchExecutionState(searchContext, createTimeoutCheck());
        state.setJobId(getJobId());
        state.setProjectedFields(projectedFields);
        state.setTupleCollectorManager(createTupleCollectorManager(taskContext));
        // The counter walks the query tree and totals the staged tuples read for this shard; both
        // totals are -1 if any read fails, and the report takes them as they are.
        TupleInputCounter tuplesInputCounter = new TupleInputCounter(shardId, getDataStagingService(), getJobId());
        tuplesInputCounter.visit(query);
        getTimeoutReport().setTuplesIn(tuplesInputCounter.getTupleCount());
        getTimeoutReport().setTuplesInBytes(tuplesInputCounter.getTupleBytes());
    }

    /**
     * The incRef taken here is released by SearchExecutionState.close through decRef, or here if
     * the query fails to parse. An IOException while creating the context is rethrown as a
     * TaskException.
     */
    private SearchContext createSearchContext(TaskContext taskContext) {
        // Built from the current cluster state for this shard's index and the requested indices,
        // so the local request carries their alias filters.
        AliasFilter aliasFilter = taskContext.searchService.buildAliasFilter(taskContext.clusterService.state(), shardId.getIndexName(), indices);

        LocalShardSearchRequest shardSearchLocalRequest = new LocalShardSearchRequest(shardId,
                types, System.currentTimeMillis(), aliasFilter);
        shardSearchLocalRequest.setContextId(contextId);
        SearchContext searchContext;
        try {
            searchContext = taskContext.searchService.createSearchContext(shardSearchLocalRequest);
            searchContext.incRef();
        } catch (IOException e) {
            throw new TaskException(getJobId(), getJobName(), e);
        }
        // The context is not on the state yet, so close would not release it if parsing throws.
        try {
            // The QueryBuilder is turned into a Lucene query against this shard's context; an
            // error here reaches the catch below while the context still holds the extra
            // reference.
            searchContext.parsedQuery(searchContext.getQueryShardContext().toQuery(query));
        } catch (Throwable t) {
            searchContext.decRef();
            // The rethrow compiles without a throws clause because precise rethrow sees only
            // unchecked exceptions from the try block.
            throw t;
        }
        return searchContext;
    }

    private CollectorManager createTupleCollectorManager(TaskContext taskContext) {
        // The collector factory gets this task's listener, and the collectors are built from the
        // base job's collector settings and buffer.
        TupleCollectorFactory tupleCollectorFactory = new TupleCollectorFactory(taskContext, getListener());
        // The shard id's string form names the source of the produced tuples.
        String sourceId = shardId.toString();
        OutputSchema tupleSchema = new OutputSchema(projectedFields);
        try {
            return tupleCollectorFactory.create(getCollectorSettings(), tupleSchema, getJobId(), getJobName(), sourceId, getBuffer());
        } catch (TupleCollectionException e) {
            throw new TaskException(getJobId(), getJobName(), e);
        }
    }

    @Override
    protected TimeoutTask<SearchTaskReport> createTask() {
        return new TimeoutTask<SearchTaskReport>(getTimeoutReport()) {
            @Override
            protected void doExecute() {
                logger.debug("[{}][{}] Start execution of task", state.getJobId(), getJobName());
                // report is the TimeoutTask's own report; it is put on the state so the executor
                // and projector steps can update it.
                state.setTaskReport(report);

                try {
                    // disable context expiration check
                    state.getSearchContext().accessed(-1L);
                    // Timestamps are taken in nanoseconds and turned into milliseconds only when
                    // the report is set.
                    long startTimestamp = System.nanoTime();
                    // run query
                    searchExecutor.executeQuery(state);
                    searchExecutor.collectHits(state);

                    // Each timestamp is cut to whole milliseconds before subtracting. For example,
                    // a start of 1,999,999 ns and an end of 2,000,001 ns give 2 - 1 = 1 ms,
                    // although only 2 ns passed.
                    report.setSelectTookMillis(System.nanoTime() / 1000000L - startTimestamp / 1000000L);
                    // set activity timestamp to bypass context expiration check
                    state.getSearchContext().accessed(getThreadPool().relativeTimeInMillis());
                    // Requires the executor steps above to have put a hit stream on the state.
                    report.totalHits = state.getHitStream().getTotalHits();

                    logger.debug("[{}][{}] Found {} hits", state.getJobId(), getJobName(), report.totalHits);

                    startTimestamp = System.nanoTime();
                    // join blocks the task thread until the projection finishes on the worker
                    // pool; an exception thrown inside it arrives wrapped in a
                    // CompletionException.
                    CompletableFuture.runAsync(() -> projector.project(state), getThreadPool().executor("federate.task.worker"))
                            .join(); // wait for the projection on the worker pool to complete
                    report.setProjectTookMillis(System.nanoTime() / 1000000L - startTimestamp / 1000000L);
                    // set activity timestamp to bypass context expiration check
                    state.getSearchContext().accessed(getThreadPool().relativeTimeInMillis());
                    // The time limit is checked only after projection has finished; a run that
                    // overran aborts the collectors instead of completing them.
                    if (isTimedOut()) {
                        state.getTupleCollectorManager().abort();
                    } else {
                        state.getTupleCollectorManager().complete();
                    }
                } catch (Throwable t) {
                    // Unwrapping makes the TaskException carry the projector's own exception
                    // rather than the join wrapper; failures from the search steps are wrapped
                    // unchanged.
                    if (t instanceof CompletionException) { t = t.getCause(); }
                    throw new TaskException(getJobId(), getJobName(), "Could not search and project", t);
                }
            }
        };
    }

    @Override
    public void close() {
        // Each step sits in a finally block, so state.close and super.close still run if an
        // earlier step throws; the result of isContextActive is not used.
        try {
            if (state != null) {
                try {
                    isContextActive(state.getSearchContext());
                } finally {
                    state.close();
                }
            }
        } finally {
            super.close();
        }
    }

    @Override
    protected TimeLimitedListener createListener(TaskReport taskReport) {
        // On finish the listener logs duration and total hits; its cast relies on the report being
        // the SearchTaskReport that createTimeoutReport builds.
        return new TimeLimitedListener((TimeoutReport) taskReport) {
            @Override
            public void finish() {
                super.finish();
                SearchTaskReport report = (SearchTaskReport) getReport();
                logger.debug("[{}][{}] Completed in {} ms with totalHits={}", getJobId(), getJobName(), report.getDurationMillis(), report.getTotalHits());
            }
        };
    }

    @Override
    public SearchTaskReport getTimeoutReport() {
        // The cast holds as long as the base job stores the object returned by
        // createTimeoutReport.
        return (SearchTaskReport) super.getTimeoutReport();
    }

    @Override
    protected TimeoutReport createTimeoutReport() {
        return new SearchTaskReport();
    }

    @Override
    protected TaskReport createTaskReport() {
        // Both report factories build a SearchTaskReport, and getReport is routed to the timeout
        // report, so callers see the counters set during execution.
        return createTimeoutReport();
    }

    @Override
    public TaskReport getReport() {
        return getTimeoutReport();
    }

    /**
     * Holds the hit total, tuple counts and byte sizes in and out, and the select and project
     * times, alongside the base TimeoutReport fields.
     */
    public static class SearchTaskReport extends TimeoutReport {
        int totalHits;
        /**
         * Tuple counts are stored and serialized as int but widened to long by the getters.
         */
        private int counterTuplesIn = 0;
        private long counterTuplesInSize;
        private int counterTuplesOut = 0;
        private long counterTuplesOutSize;
        private long selectTookMillis;
        private long projectTookMillis;
        public int getTotalHits() {
            return totalHits;
        }

        @Override
        public long getTuplesIn() {
            return counterTuplesIn;
        }

        @Override
        public long getTuplesInSize() {
            return counterTuplesInSize;
        }

        public void setTuplesIn(int counterTuplesIn) {
            this.counterTuplesIn = counterTuplesIn;
        }

        public void setTuplesInBytes(long tuplesInInBytes) {
            counterTuplesInSize = tuplesInInBytes;
        }

        public void setTuplesOutBytes(long tuplesOutSize) {
            counterTuplesOutSize = tuplesOutSize;
        }

        @Override
        public long getTuplesOutSize() {
            return counterTuplesOutSize;
        }

        public void setTuplesOutCount(int tuplesOutCount) {
            counterTuplesOut = tuplesOutCount;
        }

        @Override
        public long getTuplesOut() {
            return counterTuplesOut;
        }

        public void setSelectTookMillis(long tookInMillis) {
            selectTookMillis = tookInMillis;
        }

        public long getSelectTookMillis() {
            return selectTookMillis;
        }

        public void setProjectTookMillis(long tookInMillis) {
            this.projectTookMillis = tookInMillis;
        }

        public long getProjectTookMillis() {
            return projectTookMillis;
        }

        public String getThroughput() {
            // Bytes out per millisecond, scaled to seconds. For example, 10,485,760 bytes over
            // 5000 ms gives 2,097,152 bytes/s, which prints as "2.00 MB/s".
            double tuplesOutInBytesPerMillis = counterTuplesOutSize / (double) getDurationMillis();
            double tuplesOutInBytesPerSecond = tuplesOutInBytesPerMillis * 1000.0;

            // A zero duration makes the division infinite, or NaN when no bytes were written, so
            // "0.00 MB/s" is returned instead.
            if (Double.isFinite(tuplesOutInBytesPerSecond)) {
                // Locale.US keeps the decimal point a '.' whatever the default locale; MB here
                // means 1024 * 1024 bytes.
                return String.format(Locale.US, "%.2f MB/s", tuplesOutInBytesPerSecond / (1024.0*1024.0));
            } else
                return "0.00 MB/s";
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            // Fields must be read in exactly the order writeTo writes them, after the base fields:
            // int, int, long, int, long, long, long.
            super.readFrom(in);
            this.totalHits = in.readInt();
            this.counterTuplesIn = in.readInt();
            this.counterTuplesInSize = in.readLong();
            this.counterTuplesOut = in.readInt();
            this.counterTuplesOutSize = in.readLong();
            this.selectTookMillis = in.readLong();
            this.projectTookMillis = in.readLong();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeInt(totalHits);
            out.writeInt(counterTuplesIn);
            out.writeLong(counterTuplesInSize);
            out.writeInt(counterTuplesOut);
            out.writeLong(counterTuplesOutSize);
            out.writeLong(selectTookMillis);
            out.writeLong(projectTookMillis);
        }

        @Override
        public XContentBuilder innerToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.innerToXContent(builder, params);
            builder.field("total_hits", totalHits);

            builder.field("tuples_in_count", counterTuplesIn);
            // byteSizeField and timeValueField write the raw number and, when human-readable
            // output is requested, also the formatted value under the second name.
            builder.byteSizeField("tuples_in_size_bytes", "tuples_in_size", counterTuplesInSize);

            builder.field("tuples_out_count", counterTuplesOut);
            builder.byteSizeField("tuples_out_size_bytes", "tuples_out_size", counterTuplesOutSize);

            builder.timeValueField("select_took_in_millis", "select_took", selectTookMillis);
            builder.timeValueField("project_took_in_millis", "project_took", projectTookMillis);

            builder.field("throughput", getThroughput());

            return builder;
        }
    }
}
