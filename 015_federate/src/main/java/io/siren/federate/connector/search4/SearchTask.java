/*
 * Runs one search against a single index, virtual or physical, and streams the values of its one
 * projected field to target nodes through a data pipeline. The setters and initialize must run
 * before execution. initialize takes the job's buffer allocator, the virtual index service and the
 * node task, and builds the TransferInfo shared by the tap and the translate operator. All work
 * happens in onComplete of the parallel runnable. It blocks on the search, wraps the hits in a
 * SearchHitReader, feeds each returned hit position to a HitScoreCollector, and runs the tap,
 * reporting, translation and sink operators. Afterwards the report receives the response without
 * its raw hits, plus the data-out metrics and a truncation flag.
 */
package io.siren.federate.connector.search4;

import io.siren.federate.connector.search2.VirtualIndexSearchRequest;
import io.siren.federate.connector.search2.VirtualIndexSearchResponse;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.FederateNodeTask;
import io.siren.federate.core.task.AbstractTask;
import io.siren.federate.core.task.AbstractTask.ParallelTaskRunnable;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.task.JobTaskException;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TimedOutTaskReport;
import io.siren.federate.core.task.TransferInfo;
import io.siren.federate.core.task.pipeline.PipelineBuilder;
import io.siren.federate.core.task.pipeline.PipelineFactory;
import io.siren.federate.core.task.pipeline.TimingReport;
import io.siren.federate.core.task.pipeline.operator.ReportDataInOperator;
import io.siren.federate.core.task.pipeline.operator.ReportDataOutOperator;
import io.siren.federate.core.task.pipeline.operator.TranslateOperator;
import io.siren.federate.core.task.pipeline.sink.SinkOperator;
import io.siren.federate.core.task.pipeline.tap.SearchTap;
import io.siren.federate.core.task.pipeline.tap.schema.TapField;
import io.siren.federate.core.task.pipeline.tap.schema.TapSchema;
import io.siren.federate.core.task.search.collector.HitScoreCollector;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.elasticsearch.schema.FederateJavaTypeFactory;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.physical.PhysicalFieldAdapter;
import io.siren.federate.core.planner.schema.ColumnType;

import java.io.IOException;
import java.util.Arrays;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Search one connector, either virtual or physical, capturing the response
 */
public class SearchTask extends AbstractTask<SearchTaskContext> {

    /**
     * These fields are filled by the setters and by initialize, and are read only when the task
     * runs.
     */
    private RequestContext requestContext;
    private String[] indices;
    private QueryBuilder query;
    private PhysicalField[] projectedFields;
    private VirtualIndexService virtualIndexService;
    private FederateNodeTask taskListener;
    private TransferInfo dataSource;
    private BufferAllocator bufferAllocator;

    static final Logger logger = LogManager.getLogger(SearchTask.class);

    /**
     * Shared type factory that builds the long types used to replace byte-typed projections.
     */
    private static final FederateJavaTypeFactory typeResolver = new FederateJavaTypeFactory();

    public SearchTask(String jobId) {
        super(jobId);
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public void setIndices(String ... indices) {
        this.indices = indices;
    }

    public void setQuery(QueryBuilder query) {
        this.query = query;
    }

    public void setProjectedFields(PhysicalField[] projectedFields) {
        // Conversion reads the target spec, so the spec must already be available when this setter
        // is called.
        this.projectedFields = convertFields(projectedFields);
    }

    private PhysicalField[] convertFields(PhysicalField[] projectedFields) {
        boolean targetVirtual = getTargetSpec().isVirtual();
        if (targetVirtual) {
            // Virtual targets keep their field types
            return projectedFields;
        }
        // For physical targets, each byte-typed field is rebuilt as a long-typed field with the
        // same name, index 0 and the same source field. Other fields are kept as they are. The
        // caller's array is changed in place and then returned.
        for (int i=0; i<projectedFields.length; i++) {
            // Convert any byte type into a long
            if (ColumnType.isByteType(projectedFields[i].getColumnType())) {
                RelDataTypeField relDataTypeField = new RelDataTypeFieldImpl(
                        projectedFields[i].getName(),
                        0,
                        typeResolver.createType(ColumnType.LongType.class, projectedFields[i].getType()));
                final PhysicalField abstractField;
                if (projectedFields[i] instanceof PhysicalFieldAdapter) {
                    abstractField = new PhysicalFieldAdapter(
                            relDataTypeField,
                            ((PhysicalFieldAdapter) projectedFields[i]).getSourceField());
                } else {
                    // Only a PhysicalFieldAdapter can be rebuilt. Any other byte-typed
                    // implementation stops the conversion with IllegalArgumentException.
                    throw new IllegalArgumentException(
                            "Unexpected AbstractField implementation: " + projectedFields[i].getClass().getName());
                }
                projectedFields[i] = abstractField;
            }
        }
        return projectedFields;
    }

    protected DataId getBufferSlot() {
        // The first data id is the buffer slot recorded in the TransferInfo that initialize
        // builds.
        return getDataIds()[0];
    }

    public SearchTaskReport getSearchReport() {
        return (SearchTaskReport) super.getReport();
    }

    @Override
    public void initialize(SearchTaskContext taskContext) {
        try {
            super.initialize(taskContext);
            // The allocator comes from this job's manager and is later handed to the sink
            // operator.
            this.bufferAllocator = taskContext.bufferAllocatorService.getJobManager(getJobId()).getAllocator();
            this.virtualIndexService = taskContext.virtualIndexService;
            String sourceId = taskContext.clusterService.getNodeName();
            this.dataSource = new TransferInfo(
                    getJobId(), sourceId, getBufferSlot(), getTransferStatus());
            // The context task must be a FederateNodeTask. This task registers as a cancel
            // listener on it, and it is also passed to the search call.
            this.taskListener = (FederateNodeTask) taskContext.task;
            this.taskListener.addCancelListener(this);
        } catch (Throwable t) {
            // Any failure, errors included, is logged here and then rethrown to the caller.
            logger.error("Error during task init", t);
            throw t;
        }
    }

    @Override
    protected ParallelTaskRunnable createExecution() {
        return new ParallelTaskRunnable(getSearchReport(), getTaskContext()) {

            @Override
            protected void runTask() {
                // All processing is done in onComplete()
            }

            /**
             * Runs the search and sends the hits through the pipeline.
             */
            @Override
            protected void onComplete() {
                // Perform the search
                SearchRequest searchRequest = new SearchRequest()
                        .indices(indices)
                        .source(new SearchSourceBuilder()
                                .query(query)
                                .fetchSource(
                                        Arrays.stream(projectedFields).map(PhysicalField::getName).toArray(String[]::new),
                                        null));
                // The request fetches only the projected field names from the source, with no
                // excludes. It is wrapped together with the request context for the virtual index
                // service.
                VirtualIndexSearchRequest projectRequest = new VirtualIndexSearchRequest(searchRequest);
                projectRequest.setRequestContext(requestContext);
                final PlainActionFuture<VirtualIndexSearchResponse> actionFuture = new PlainActionFuture();
                virtualIndexService.searchSingleIndex(
                        projectRequest, actionFuture, taskListener);
                // Blocks this thread until the search returns. A failed search surfaces here as an
                // exception thrown by actionGet.
                VirtualIndexSearchResponse response = actionFuture.actionGet();
                final SearchResponse searchResponse = response.getSearchResponse();

                // Prepare document reading
                int hitSize = searchResponse.getHits().getHits().length;

                // The tap schema and the reader handle only projectedFields[0]. The assertion
                // checks this only when assertions are enabled.
                assert projectedFields.length == 1 : "Projection of more than one field is currently unsupported";
                TapSchema tapSchema = new TapSchema(new TapField[]{
                        TapField.of(projectedFields[0])
                });
                // The reader takes the planner type from the metadata of the tap schema's first
                // field to choose how values are converted.
                SearchHitReader searchHitReader = new SearchHitReader(tapSchema.getSchema(), searchResponse);
                Settings clusterSettings = getClusterService().state().metadata().settings();
                // The maximum packet size is read from the cluster metadata settings and passed to
                // the sink.
                int maxPacketSize = PipelineFactory.MAX_PACKET_SIZE.get(clusterSettings);
                HitScoreCollector hitScoreCollector = new HitScoreCollector(hitSize);
                // Each returned hit position from 0 to hitSize-1 is collected for the tap. An
                // IOException aborts the task as a JobTaskException carrying the job id and task
                // type.
                for (int i=0; i<hitSize; i++) {
                    try {
                        hitScoreCollector.collect(i);
                    } catch (IOException e) {
                        throw new JobTaskException(getJobId(), getTaskType(), e);
                    }
                }

                // Iterate over the returned documents, and transmit them
                String[] targetNodes = getTargetSpec().getTargetNodes().orElseThrow(
                        () -> new IllegalArgumentException(
                                "No target nodes in settings for " + getClass().getSimpleName()));
                // One metrics object is shared by the data-in and data-out reporting operators and
                // writes into this task's report.
                final TaskMetrics workerReport = ((SearchTaskReport) report).createCounter();
                TranslateOperator translateOperator = new TranslateOperator(
                        dataSource, targetNodes);
                SearchTap tap = new SearchTap(dataSource, tapSchema, getTapConfig().getBatchSize(),
                        hitScoreCollector, searchHitReader);
                ReportDataInOperator reportDataInOperator = new ReportDataInOperator(workerReport);
                ReportDataOutOperator reportDataOutOperator = new ReportDataOutOperator(workerReport);
                SinkOperator sink = new SinkOperator(
                        getSinkChannel(), getSerializer(), bufferAllocator, getResultWriter(), maxPacketSize);
                PipelineBuilder builder = new PipelineBuilder(((SearchTaskReport)report).pipeline);
                // Replaces the batch size taken from the tap config in the constructor with a
                // fixed 65536.
                tap.setBatchSize(65536);
                tap.addOperator(reportDataInOperator);
                builder.setTap(tap);
                // Operators are added in this order: report incoming data, translate toward the
                // target nodes, report outgoing data, then the sink.
                builder.addOperator(reportDataInOperator);
                builder.addOperator(translateOperator);
                builder.addOperator(reportDataOutOperator);
                builder.setSink(sink);
                try {
                    builder.build().run();
                    // finish runs only when the pipeline completes without throwing, while close
                    // runs whether or not it succeeds.
                    sink.finish();
                } finally {
                    sink.close();
                }

                // Clear out the connector response
                response.setSearchResponse(null);

                // Let the report know the response
                ((SearchTaskReport) report).setResponse(response);

                // Set the truncated statuses
                boolean truncated = (searchResponse.getHits().getTotalHits().value > searchResponse.getHits().getHits().length);
                ((SearchTaskReport)report).setTruncated(truncated);
            }
        };
    }

    @Override
    protected FederateTask<SearchTaskContext>.ReportListener createListener(TaskReport taskReport) {
        // After the base completion handling, logs the elapsed time and the data-out count at
        // debug level.
        return new ReportListener(taskReport) {
            @Override
            public void onCompleted() {
                super.onCompleted();
                TaskReport report = getTaskReport();
                logger.debug(
                        "Task {}:{} - completed in {} ms",
                        getJobId(), getTaskType(), report.getTookInMillis());
                SearchTaskReport searchReport = (SearchTaskReport) report;
                logger.debug(
                        "Task {}:{} - data elements out={}",
                        getJobId(), getTaskType(), searchReport.getDataOutCount());
            }
        };
    }

    @Override
    protected TimedOutTaskReport createReportState() {
        // The report state is always a new SearchTaskReport, which the casts in getSearchReport
        // and onComplete depend on.
        return new SearchTaskReport();
    }

    @Override
    public TimedOutTaskReport getReport() {
        return getSearchReport();
    }

    @Override
    protected TaskReport createReport() {
        // createReport and createRunner delegate to the state and execution factories defined
        // above.
        return createReportState();
    }

    @Override
    protected TaskRunner createRunner() {
        return createExecution();
    }

    @Override
    public TaskReport getTaskReport() {
        return getSearchReport();
    }

    /**
     * Report returned for the task. It holds data-out metrics, the truncation flag, pipeline
     * timings and the connector response, and it can be serialized to a stream or rendered as
     * XContent.
     */
    public static class SearchTaskReport extends TimedOutTaskReport {

        private int dataOutCount = 0;
        private long dataOutSize = 0;
        private boolean truncated = false;
        private VirtualIndexSearchResponse response;
        private final TimingReport pipeline;

        public SearchTaskReport() {
            this.pipeline = new TimingReport();
        }

        /**
         * Reads fields in the same order writeTo writes them: count, size, truncation flag,
         * response, then pipeline timings.
         */
        public SearchTaskReport(StreamInput in) throws IOException {
            super(in);
            dataOutCount = in.readInt();
            dataOutSize = in.readLong();
            truncated = in.readBoolean();
            response = new VirtualIndexSearchResponse(in);
            pipeline = new TimingReport(in);
        }

        TaskMetrics createCounter() {
            // Each metrics call stores the given value directly in this report, replacing the
            // previous value.
            return new TaskMetrics() {
                @Override
                public void addDataOutCount(int dataOutCount) {
                    SearchTaskReport.this.dataOutCount = dataOutCount;
                }
                @Override
                public void addDataOutSize(long dataOutSize) {
                    SearchTaskReport.this.dataOutSize = dataOutSize;
                }
            };
        }

        public void setResponse(VirtualIndexSearchResponse response) {
            this.response = response;
        }

        @Override
        public int getDataInCount() {
            // Both data-in metrics return -1; this report records only outgoing data.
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

        /**
         * onComplete sets this when the total hit count exceeds the number of hits returned. For
         * example, 10000 total hits with 10 returned gives true.
         */
        public void setTruncated(boolean truncated) {
            this.truncated = truncated;
        }

        /**
         * writeTo dereferences response, so setResponse must have been called first.
         * onComplete calls it only after the pipeline finishes.
         */
        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeInt(dataOutCount);
            out.writeLong(dataOutSize);
            out.writeBoolean(truncated);
            response.writeTo(out);
            pipeline.writeTo(out);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);
            builder.field("data_out", dataOutCount);
            builder.field("data_out_size_bytes", dataOutSize);
            builder.field("truncated", truncated);
            builder.field("pipeline", this.pipeline, params);
            // The connector_response object is always written, and is left empty when no response
            // has been set.
            builder.startObject("connector_response");
            if (response != null) {
                response.toXContent(builder, params);
            }
            builder.endObject();
            return builder;
        }
    }
}
