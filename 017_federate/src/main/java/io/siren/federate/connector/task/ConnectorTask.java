/*
 * The setters supply indices, query, projected fields and request context, and open must then pull
 * the allocator, virtual index service, node name and action task out of the TaskContext before
 * the worker runs, because run reads all of them. The worker runs one blocking search, marks every
 * returned hit in a bit set and streams the single projected field of those hits through a
 * pipeline of tap, broadcast exchange, data-out counter and sink. ConnectorTaskReport collects the
 * outgoing counts, pipeline timings, truncation flag and search response; its writeTo and stream
 * constructor use the same field order.
 */
package io.siren.federate.connector.task;

import io.siren.federate.connector.action.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.task.CancellableTask2;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TimeoutTaskReport;
import io.siren.federate.core.task.collect.DocBitSetCollector;
import io.siren.federate.core.task.exec.JoinPipelineFactory;
import io.siren.federate.core.task.exec.PipelineBuilder;
import io.siren.federate.core.task.exec.TimingReport;
import io.siren.federate.core.task.exec.join.DocValuesScanTap;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;
import io.siren.federate.core.task.exec.operator.BroadcastExchangeOperator;
import io.siren.federate.core.task.exec.operator.ReportDataOutOperator;
import io.siren.federate.core.task.exec.upload.BroadcastSink;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Task holding a connector query (indices, query, projected fields) whose progress and result are
 * reported through ConnectorTaskReport. It runs the query through the virtual index service and
 * sends the values of the projected field to the target nodes of its routing, under its output
 * data id.
 */
public class ConnectorTask extends CancellableTask2<TaskContext> {

    /**
     * Handed to the VirtualIndexSearchRequest built in run.
     */
    RequestContext requestContext;
    String[] indices;
    QueryBuilder query;
    ProjectField[] projectedFields;
    VirtualIndexService virtualIndexService;
    /**
     * Cast from taskContext.task in open and passed to the search call.
     */
    CancellableTask actionTask;
    /**
     * Job id, source node name, output data id and cancellation token; the tap and the exchange
     * operator share this one context.
     */
    io.siren.federate.core.task.TaskContext dataTask;
    /**
     * The job's allocator, used by the sink; the tap takes the buffer allocator service's
     * allocator instead.
     */
    BufferAllocator allocator;
    static final Logger logger = LogManager.getLogger(ConnectorTask.class);

    public ConnectorTask(String jobId) {
        super(jobId);
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    /**
     * The varargs array is kept as given and later passed to SearchRequest.indices.
     */
    public void setIndices(String... indices) {
        this.indices = indices;
    }

    public void setQuery(QueryBuilder query) {
        this.query = query;
    }

    /**
     * run reads only element 0, and its assert expects exactly one element.
     */
    public void setProjectedFields(ProjectField[] projectedFields) {
        this.projectedFields = projectedFields;
    }

    public static class ConnectorTaskReport extends TimeoutTaskReport {
        /**
         * Start at zero and grow only through the counter from createOutputCounter.
         */
        private int dataOutCount = 0;
        private long dataOutSize = 0;
        private boolean truncated = false;
        private VirtualIndexSearchResponse response;
        /**
         * Filled with timings by the PipelineBuilder in run; written last by writeTo.
         */
        final TimingReport pipeline;

        public ConnectorTaskReport() {
            this.pipeline = new TimingReport();
        }

        public ConnectorTaskReport(StreamInput in) throws IOException {
            super(in);
            this.dataOutCount = in.readInt();
            this.dataOutSize = in.readLong();
            this.truncated = in.readBoolean();
            // writeTo dereferences response, so one must be set before the state is serialized.
            this.response = new VirtualIndexSearchResponse(in);
            this.pipeline = new TimingReport(in);
        }

        /**
         * Counter writing straight into this report; each call adds to the totals, one call per
         * output sent.
         */
        TaskMetrics createOutputCounter() {
            // Only the data-out methods are overridden, so only outgoing counts reach this report.
            return new TaskMetrics() {
                @Override
                public void addDataOutCount(int dataOutCount) {
                    ConnectorTaskReport.this.dataOutCount += dataOutCount;
                }

                @Override
                public void addDataOutSize(long dataOutSize) {
                    ConnectorTaskReport.this.dataOutSize += dataOutSize;
                }
            };
        }

        public void setResponse(VirtualIndexSearchResponse response) {
            this.response = response;
        }

        /**
         * Data-in counts are fixed at -1; this report tracks only outgoing data.
         */
        @Override
        public int getDataInCount() {
            return -1;
        }

        @Override
        public long getDataInSize() {
            return -1;
        }

        @Override
        public int getDataOutCount() {
            return dataOutCount;
        }

        @Override
        public long getDataOutSize() {
            return dataOutSize;
        }

        public boolean isTruncated() {
            return truncated;
        }

        public void setTruncated(boolean truncated) {
            this.truncated = truncated;
        }

        /**
         * The order here must match the stream constructor: parent fields, count, size, truncated,
         * response, pipeline.
         */
        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeInt(this.dataOutCount);
            out.writeLong(this.dataOutSize);
            out.writeBoolean(this.truncated);
            this.response.writeTo(out);
            this.pipeline.writeTo(out);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);
            builder.field("data_out", dataOutCount);
            builder.field("data_out_size_bytes", dataOutSize);
            builder.field("truncated", truncated);
            builder.field("pipeline", pipeline, params);
            // The connector_response object is always emitted, and stays empty while no response
            // has been set.
            builder.startObject("connector_response");
            if (response != null) {
                response.toXContent(builder, params);
            }
            builder.endObject();
            return builder;
        }

    }

    /**
     * Cast relies on createReport always producing a ConnectorTaskReport.
     */
    @Override
    public ConnectorTaskReport getTaskReport() {
        // createReport supplies the parent's report.
        return (ConnectorTaskReport) super.getTaskReport();
    }

    @Override
    public ConnectorTaskReport getReport() {
        // Returns the same object as getTaskReport.
        return getTaskReport();
    }

    @Override
    public void open(final TaskContext taskContext) {
        // Any failure is logged and rethrown unchanged.
        try {
            // The parent open runs before any field is taken from the context.
            super.open(taskContext);
            // Takes the allocator of this job from the job manager.
            allocator = taskContext.bufferAllocatorService.getJobManager(getJobId()).getAllocator();
            virtualIndexService = taskContext.virtualIndexService;
            // The local node name becomes the source id of the outgoing data.
            final String sourceId = taskContext.clusterService.getNodeName();
            // The values are sent under the output data id of the task.
            dataTask = new io.siren.federate.core.task.TaskContext(getJobId(), sourceId, getDataOutput(), getCancellationToken());
            // A task that is not a CancellableTask throws ClassCastException here, which the catch
            // below logs and rethrows.
            actionTask = (CancellableTask) taskContext.task;
        } catch (final Throwable t) {
            logger.error("Error during task init", t);
            throw t;
        }

    }

    @Override
    protected ExecutionWorker createWorker() {
        // prepare does nothing; all work happens in run.
        return new ExecutionWorker(getTaskReport(), getExecutor()) {
            @Override
            protected void prepare() {
            }

            /**
             * Runs the search, then sends the hits through the pipeline: tap, dispatch to the target
             * nodes, report, sink.
             */
            @Override
            protected void run() {
                // _source is limited to the index names of the projected fields, with no excludes.
                final SearchRequest searchRequest = new SearchRequest()
                        .indices(indices)
                        .source(new SearchSourceBuilder()
                                .query(query)
                                .fetchSource(Arrays.stream(projectedFields).map(ProjectField::getOriginalName).toArray(String[]::new), null));
                final VirtualIndexSearchRequest projectRequest = new VirtualIndexSearchRequest(searchRequest);
                projectRequest.setRequestContext(requestContext);
                final PlainActionFuture<VirtualIndexSearchResponse> actionFuture = new PlainActionFuture<>();
                // actionGet blocks this worker thread until the search finishes, and a search
                // failure is thrown from it.
                virtualIndexService.search(projectRequest, actionFuture, actionTask);
                final VirtualIndexSearchResponse response = actionFuture.actionGet();
                final SearchResponse searchResponse = response.getSearchResponse();
                // Counts only the hits returned, which can be fewer than the total hits; the
                // truncation check below depends on that.
                final int hitSize = searchResponse.getHits().getHits().length;

                // Only the first projected field is read, because SearchHitReader reads schema
                // field 0 alone.
                assert projectedFields.length == 1 : "Projection of more than one field is currently unsupported";
                final TapSchema tapSchema = TapSchema.of(new ProjectField[] { projectedFields[0] });
                // The hits hold the field under its name in the index, which an alias leaves unchanged.
                final Field column = tapSchema.getOutputSchema().get(0);
                final SearchHitReader searchHitReader = new SearchHitReader(new Schema(List.of(
                        new Field(projectedFields[0].getOriginalName(), column.getFieldType(), null))), searchResponse);
                // Each returned hit is collected by its position, which is the index
                // SearchHitReader.advanceTo passes to getHits().getAt.
                final DocBitSetCollector hits = new DocBitSetCollector(hitSize);
                // With three returned hits, positions 0, 1 and 2 are set.
                for (int i = 0; i < hitSize; i++) {
                    try {
                        hits.collect(i);
                    } catch (IOException e) {
                        // Rethrown as a TaskException that carries the job id and task type.
                        throw new TaskException(getJobId(), getType(), e);
                    }
                }

                // Having no node ids in the task settings is an error, since the exchange has
                // nowhere to send.
                final String[] targetNodes = getTaskSettings().getNodeIds().orElseThrow(
                        () -> new IllegalArgumentException("No target nodes in settings for " + getClass().getSimpleName()));
                final ClusterService clusterService = getServices().clusterService;
                // The packet limit is read from the cluster metadata settings, falling back to the
                // node settings, and turned into a byte count for the sink.
                final long maxPacketSize = JoinPipelineFactory.MAX_PACKET_SIZE_SETTING.get(
                        clusterService.state().metadata().settings(), clusterService.getSettings()).getBytes();
                final ConnectorTaskReport taskReport = getTaskReport();
                final DocValuesScanTap tap = new DocValuesScanTap(dataTask, tapSchema,
                        getBufferAllocatorService().getAllocator(), hits, searchHitReader);
                final BroadcastSink sink = new BroadcastSink(getResultBuilder(), getDataUploadService(), allocator,
                        getThreadPool(), maxPacketSize);
                // Timings go into the report's pipeline, which writeTo and toXContent then emit.
                final PipelineBuilder builder = new PipelineBuilder(taskReport.pipeline);
                builder.setTap(tap);
                // Data flows tap, exchange to the target nodes, counter into the report, then
                // sink.
                builder.addOperator(new BroadcastExchangeOperator(dataTask, targetNodes));
                builder.addOperator(new ReportDataOutOperator(taskReport.createOutputCounter()));
                builder.setSink(sink);
                // 64 * 1024 = 65536, set on the tap before the pipeline is built and run.
                tap.setBatchSize(64 * 1024);
                // The sink is closed even if the pipeline fails.
                try {
                    builder.build().run();
                    // Only a successful run flushes; the finally block closes the sink and then
                    // the bit set.
                    sink.flush();
                } finally {
                    sink.close();
                    hits.close();
                }

                // The hits are dropped from the stored response, so the report carries the
                // connector response without them.
                response.setSearchResponse(null);
                // The report stores the same response object the search returned.
                taskReport.setResponse(response);
                // For example, 10000 total hits with 500 returned gives true; equal counts give
                // false.
                final boolean truncated = searchResponse.getHits().getTotalHits().value > hitSize;
                taskReport.setTruncated(truncated);
            }
        };
    }

    @Override
    protected Task2<TaskContext>.ResultBuilder newResultBuilder(final TaskReport taskReport) {
        // An empty subclass of ReportListener built around the given report.
        return new ReportListener(taskReport) {
        };
    }

    @Override
    protected TimeoutTaskReport createReport() {
        // Each call gives a fresh report with zero counters and no response.
        return new ConnectorTaskReport();
    }

}
