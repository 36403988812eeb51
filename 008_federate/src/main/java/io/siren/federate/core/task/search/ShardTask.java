/*
 * Holds the shard, query, runtime mappings, projected fields and optional reader context id that a
 * caller sets before open; open turns them into a search context that subclass workers read, and
 * close releases it. The report presents its pipeline stats as the task's data counts and
 * serializes them after the base report.
 */
package io.siren.federate.core.task.search;

import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.task.ShardTaskContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TimedTask;
import io.siren.federate.core.task.TimeoutTaskReport;
import io.siren.federate.core.task.stats.TaskStats;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.SearchContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.search.internal.ShardSearchRequest;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A task searching one shard. Opening it creates the search context of the shard, on the reader
 * context named by the search lock of the shard, or on a reader context of its own when the task
 * has no lock; closing it releases both.
 */
public abstract class ShardTask extends TimedTask<ShardTaskContext> {

    protected ShardId shardId;
    protected QueryBuilder query;
    protected Map<String, Object> runtimeMappings;
    protected ProjectField[] fields;
    /**
     * Null makes open create, and close later free, a reader context of the task's own for
     * shardId.
     */
    protected ShardSearchContextId contextId;

    protected SearchContext searchContext;
    /**
     * Set only when this task opened the reader context itself, so close frees only a context it
     * opened and never one found by contextId.
     */
    private ReaderContext ownReaderContext;

    /**
     * Assigned in open, so it is null until open runs.
     */
    protected Logger logger;

    public ShardTask(String jobId) {
        super(jobId);
    }

    public void setShardId(ShardId shardId) {
        this.shardId = shardId;
    }

    public void setQuery(QueryBuilder query) {
        this.query = query;
    }

    public void setRuntimeMappings(Map<String, Object> runtimeMappings) {
        this.runtimeMappings = runtimeMappings;
    }

    public void setFields(ProjectField[] fields) {
        this.fields = fields;
    }

    public void setContextId(ShardSearchContextId contextId) {
        this.contextId = contextId;
    }

    @Override
    public void open(ShardTaskContext services) {
        super.open(services);
        this.logger = LogManager.getLogger(getClass());
        // The setters must have run by now; a null query makes this call throw.
        this.searchContext = createSearchContext(services);
    }

    private SearchContext createSearchContext(ShardTaskContext services) {
        final ReaderContext readerContext;
        if (contextId != null) {
            readerContext = services.searchService.getReaderContext(contextId);
        } else {
            ownReaderContext = services.searchService.openReaderContext(shardId);
            readerContext = ownReaderContext;
        }
        // The request carries the current time and no alias filter; runtime mappings are attached
        // only when present and non-empty, so an empty map acts like null.
        ShardSearchRequest request = new ShardSearchRequest(shardId, System.currentTimeMillis(), AliasFilter.EMPTY);
        if (runtimeMappings != null && runtimeMappings.isEmpty() == false) {
            request.source(SearchSourceBuilder.searchSource().runtimeMappings(runtimeMappings));
        }
        SearchContext context = services.searchService.createSearchContext(readerContext, request, services.getTask(), false);
        try {
            // If parsing or preprocessing throws, the half-built context is closed before
            // rethrowing, so searchContext stays null and close skips it, while an own reader
            // context is still freed by close.
            context.parsedQuery(context.getSearchExecutionContext().toQuery(Objects.requireNonNull(query, "The task has no query")));
            context.preProcess();
        } catch (Throwable t) {
            context.close();
            throw t;
        }
        return context;
    }

    @Override
    public void close() {
        try {
            // Each release is null-checked so close also works after an open that failed part way
            // or never ran.
            if (searchContext != null) {
                searchContext.close();
            }
            if (ownReaderContext != null) {
                getServices().searchService.getSearchService().freeReaderContext(ownReaderContext.id());
            }
        } finally {
            // The base close runs even if closing the search context or freeing the reader context
            // throws.
            super.close();
        }
    }

    public Report getShardReport() {
        // The cast relies on the task report being the one createReport builds.
        return (Report) getTaskReport();
    }

    @Override
    protected TimeoutTaskReport createReport() {
        return new Report();
    }

    @Override
    protected TimedTaskListener newResultBuilder(TaskReport taskReport) {
        // An anonymous subclass that adds nothing to the base listener.
        return new TimedTaskListener((TimeoutTaskReport) taskReport) {
        };
    }

    /**
     * The report of a shard task: the data its pipelines read and wrote and their timings.
     */
    public static class Report extends TimeoutTaskReport {
        private final TaskStats.PipelineStats stats;

        public Report() {
            this.stats = new TaskStats.PipelineStats();
        }

        public Report(StreamInput in) throws IOException {
            super(in);
            // Reads in the order writeTo writes: the base report first, then the stats.
            this.stats = new TaskStats.PipelineStats(in);
        }

        public TaskStats.PipelineStats getStats() {
            return stats;
        }

        @Override
        public int getDataInCount() {
            return stats.getDataInCount();
        }

        @Override
        public long getDataInSize() {
            return stats.getDataInSize();
        }

        @Override
        public int getDataOutCount() {
            return stats.getDataOutCount();
        }

        @Override
        public long getDataOutSize() {
            return stats.getDataOutSize();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            stats.writeTo(out);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);
            // Every figure below comes from the stats object that the worker fills while it runs
            // the pipeline.
            builder.field("collected_hits", stats.getCollectedHits());
            builder.field("data_in_count", getDataInCount());
            builder.field("data_out_count", getDataOutCount());
            builder.field("data_out_size", getDataOutSize());
            builder.field("pipeline", stats.getTimingReport(), params);
            return builder;
        }
    }
}
