/*
 * Runs one search job that queries indices through the virtual index service and streams the hits
 * out as tuples. initialize takes the service and task from the SearchTaskContext and builds the
 * tuple collector. The setters, above all setProjectedFields, must be called before it, because
 * the collector's schema and the fetched source fields both come from projectedFields. The
 * action's process method blocks on the search, feeds each hit through CartesianProduct into the
 * collector, then finishes the collector and records counts and the connector response in a
 * SearchJobReport. release closes the collector, and the report is serialized and rendered for
 * callers.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.connector.action.search.SearchConnectorResponse;
import io.siren.federate.connector.action.search.VirtualSearchRequest;
import io.siren.federate.connector.virtualindex2.VirtualIndexService;
import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.action.task.FederateTask;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.vector.read.VectorMetadata;
import io.siren.federate.core.vector.tuple.TupleSchema;
import io.siren.federate.core.vector.tuple.collector.CollectorException;
import io.siren.federate.core.vector.tuple.collector.TupleCollector;
import io.siren.federate.core.vector.tuple.collector.TupleCollector2;
import io.siren.federate.core.vector.tuple.collector.TupleCollectorFactory;
import io.siren.federate.core.task2.Job;
import io.siren.federate.core.task2.Task;
import io.siren.federate.core.task2.TaskContext;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.task2.TaskReport;
import io.siren.federate.core.task2.TimedOutReport;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchJob extends Job<SearchTaskContext> {

    /**
     * Passed along with every search request so the connector sees the caller's context.
     */
    FederateContext federateContext;
    String[] indices;

    private String[] types;
    QueryBuilder query;
    /**
     * Defines both the tuple columns and, through each label, the source fields requested from the
     * search.
     */
    VectorMetadata[] projectedFields;

    /**
     * Built in initialize; stays null if initialization fails before it, which release checks for.
     */
    TupleCollector2 tupleCollector;
    VirtualIndexService client;

    /**
     * The task context's task cast to FederateTask; initialize links it back to this job and
     * process passes it to multiSearch.
     */
    FederateTask taskRunner;

    static final Logger LOG = LoggerFactory.getLogger(SearchJob.class);

    public SearchJob(String jobId) {
        super(jobId);
    }

    public void setFederateContext(FederateContext federateContext) {
        this.federateContext = federateContext;
    }

    public void setIndices(String... indices) {
        this.indices = indices;
    }

    public void setTypes(String... types) {
        this.types = types;
    }

    public void setQuery(QueryBuilder query) {
        this.query = query;
    }

    public void setProjectedFields(VectorMetadata[] fields) {
        this.projectedFields = fields;
    }

    /**
     * Tuples go only to the first declared output data id.
     */
    protected DataId getFirstOutput() {
        return getOutputDataIds()[0];
    }

    public SearchJobReport getReport() {
        return (SearchJobReport)super.getTimedOutReport();
    }

    /**
     * Any failure is logged and rethrown unchanged, so callers still see the original error.
     */
    @Override
    public void initialize(SearchTaskContext taskContext) {
        try {
            // The base initialization runs first; createTupleCollector then relies on state it
            // sets up, such as the listener and the output data ids.
            super.initialize(taskContext);
            client = taskContext.virtualIndexService;
            tupleCollector = createTupleCollector(taskContext);
            taskRunner = (FederateTask) taskContext.task;
            taskRunner.setJob(this);
        }
        catch(Throwable t) {
            LOG.info("Error during task init", t);
            throw t;
        }

    }

    /**
     * Tuples are tagged with the local node name as their source id; a CollectorException is
     * rethrown as a TaskException carrying the job id and task name.
     */
    private TupleCollector2 createTupleCollector(TaskContext taskContext) {
        TupleCollectorFactory tupleCollectorFactory = new TupleCollectorFactory(taskContext, getListener());
        String sourceId = taskContext.clusterService.getNodeName();
        try {
            return tupleCollectorFactory.create(
                    getCollectorSettings(),
                    new TupleSchema(projectedFields),
                    getJobId(),
                    getFirstOutput(),
                    sourceId,
                    getBufferAllocation()
            );
        } catch (CollectorException e) {
            throw new TaskException(getJobId(), getTaskName(), e);
        }
    }

    @Override
    public void release() {
        // The base release sits in finally so it runs even when closing the collector throws.
        try {
            if (tupleCollector != null) {
                tupleCollector.close();
            }
        }
        finally {
            super.release();
        }
    }

    @Override
    protected JobAction<SearchJobReport> createAction() {
        return new JobAction<SearchJobReport>(getReport(), getExecutor()) {
            @Override
            protected void prepare() {

            }

            @Override
            protected void process() {
                // Only the projected labels are fetched from _source, with no exclusions, which
                // keeps each hit to the columns CartesianProduct reads.
                SearchRequest searchRequest = new SearchRequest()
                        .indices(indices)
                        .source(new SearchSourceBuilder()
                                .query(query)
                                .fetchSource(Arrays.stream(projectedFields).map(field -> field.label).<String>toArray(String[]::new), null));

                VirtualSearchRequest projectRequest = new VirtualSearchRequest(searchRequest);
                projectRequest.setFederateContext(federateContext);
                PlainActionFuture<SearchConnectorResponse> actionFuture = new PlainActionFuture<>();
                client.multiSearch(projectRequest, actionFuture, taskRunner);
                // Blocks the executor thread until the search completes or fails.
                SearchConnectorResponse response = actionFuture.actionGet();
                SearchResponse searchResponse = response.getSearchResponse();

                // The per-run collector is closed by try-with-resources even when a conversion
                // fails, and flush runs only on the success path before that close.
                try (TupleCollector collector = tupleCollector.getCollector()){
                    CartesianProduct cartesianProduct = new CartesianProduct(new TupleSchema(projectedFields), collector);
                    searchResponse.getHits().iterator().forEachRemaining( searchHit -> {
                        try {
                            cartesianProduct.convertHit(searchHit);
                        } catch (IOException e) {
                            LOG.error("[Job: {}][Task: {}] Error while converting search hits into tuples", getJobId(), getTaskName());
                            // Throwing out of the forEach stops the remaining hits and fails the
                            // action.
                            throw new TaskException(getJobId(), getTaskName(), "Error while converting search hits into tuples", e);
                        }
                    });
                    collector.flush();
                }

                // Finished only after the per-run collector is flushed and closed, so the counts
                // read below are final.
                tupleCollector.finish();
                // the report keeps the response without its search hits
                response.setSearchResponse(null);
                report.setConnectorResponse(response);

                report.setTupleCount(tupleCollector.getTupleCount());
                report.setTupleSizeBytes(tupleCollector.getTupleSizeBytes());
                // The local searchResponse still holds the hits after the response is stripped, so
                // this check works. For example, a total of 10000 with 10 hits returned marks the
                // report truncated.
                boolean truncated = searchResponse.getHits().getTotalHits().value > searchResponse.getHits().getHits().length;
                report.setTruncated(truncated);
            }
        };
    }

    @Override
    protected TaskListener createListener(TaskReport taskReport) {
        // Logs the duration and tuple count once the task completes; the cast holds because
        // createReport always builds a SearchJobReport.
        return new TaskListener(taskReport) {
            @Override
            public void complete() {
                super.complete();
                TaskReport report = getTaskReport();
                LOG.info("Task {}:{} - completed in {} ms", getJobId(), getTaskName(), report.getTookInMillis());
                SearchJobReport c = (SearchJobReport)report;
                LOG.info("Task {}:{} - tuples out={}", getJobId(), getTaskName(), c.getTupleCount());
            }
        };
    }

    /**
     * Every report accessor below returns this one SearchJobReport, and createExecutor hands back
     * the action from createAction.
     */
    @Override
    protected TimedOutReport createReport() {
        return new SearchJobReport();
    }

    @Override
    public TimedOutReport getTimedOutReport() {
        return getReport();
    }

    @Override
    protected TaskReport createTaskReport() {
        return createReport();
    }

    @Override
    protected Task createExecutor() {
        return createAction();
    }

    @Override
    public TaskReport getTaskReport() {
        return getReport();
    }

    /**
     * Holds the job's output statistics and the connector response stripped of its hits. The
     * stream constructor reads fields in exactly the order writeTo writes them: int, long,
     * boolean, optional response. The two must change together.
     */
    public static class SearchJobReport extends TimedOutReport {

        private int tupleCount = 0;
        private long tupleSizeBytes = 0;
        private boolean truncated = false;
        private SearchConnectorResponse connectorResponse;

        public SearchJobReport() {
        }

        public SearchJobReport(StreamInput in) throws IOException {
            super(in);
            this.tupleCount = in.readInt();
            this.tupleSizeBytes = in.readLong();
            this.truncated = in.readBoolean();
            this.connectorResponse = in.readOptionalWriteable(SearchConnectorResponse::new);
        }

        public void setConnectorResponse(SearchConnectorResponse response) {
            this.connectorResponse = response;
        }

        public void setTupleSizeBytes(long tuplesOutSize) {
            this.tupleSizeBytes = tuplesOutSize;
        }

        public void setTupleCount(int tuplesOutCount) {
            this.tupleCount = tuplesOutCount;
        }

        @Override
        public int getNodeCount() {
            return -1;
        }

        @Override
        public long getDataSize() {
            return -1;
        }

        @Override
        public int getTupleCount() {
            return this.tupleCount;
        }

        @Override
        public long getDuration() {
            return tupleSizeBytes;
        }

        public boolean isTruncated() {
            return truncated;
        }

        public void setTruncated(boolean truncated) {
            this.truncated = truncated;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeInt(tupleCount);
            out.writeLong(tupleSizeBytes);
            out.writeBoolean(truncated);
            // connectorResponse is set by the action at the end of process, so it is absent when
            // the job failed or timed out before.
            out.writeOptionalWriteable(connectorResponse);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);
            builder.field("tuples_out", tupleCount);
            builder.field("tuples_out_size_bytes", tupleSizeBytes);
            builder.field("truncated", truncated);
            // connector_response is always emitted, as an empty object when no response was
            // recorded.
            builder.startObject("connector_response");
            if (connectorResponse != null) {
                connectorResponse.toXContent(builder, params);
            }
            builder.endObject();
            return builder;
        }
    }
}
