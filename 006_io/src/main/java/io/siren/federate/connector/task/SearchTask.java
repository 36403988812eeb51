/*
 * Runs a query through the virtual index service and streams one projected field of each returned
 * hit into the task's output. Setters supply indices, query and projected fields; `init` then
 * takes the services and Elasticsearch task from `TaskContext` and builds the source execution
 * context that the pipeline operators share. The executor sends a search that fetches only the
 * projected field names, waits for the response, and feeds the hits through a `SearchHitReader`.
 * The rows flow from a tap through node dispatch, a report counter and a broadcast sink. At the
 * end it stores the connector response and a truncation flag in a `SearchTaskReport`, which holds
 * the output counts and serializes them.
 */
package io.siren.federate.connector.task;

import io.siren.federate.connector.action.project.ProjectRequest;
import io.siren.federate.connector.action.project.ProjectResponse;
import io.siren.federate.connector.service.VirtualIndexService;
import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.action.task.FederateCancellableNodeTask;
import io.siren.federate.core.task.AbstractTask;
import io.siren.federate.core.task.Report;
import io.siren.federate.core.task.ReportListener;
import io.siren.federate.core.task.Task;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskExecution;
import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.mapping.TypeMapper;
import io.siren.federate.core.planner.field.AbstractField;
import io.siren.federate.core.planner.field.TypedField;
import io.siren.federate.core.planner.types.PlannerType;
import io.siren.federate.core.pipeline.PipelineFactory;
import io.siren.federate.core.task.pipeline.sink.BroadcastSink;
import io.siren.federate.core.task.search.collector.HitScoreCollector;
import io.siren.federate.core.tap.fields.TapColumn;
import io.siren.federate.core.tap.fields.TapFieldSet;
import io.siren.federate.core.tap.operator.NodeDispatchOperator;
import io.siren.federate.core.tap.operator.ReportOperator;
import io.siren.federate.core.tap.scan.SingleDocValueTap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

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

public class SearchTask extends AbstractTask<TaskContext> {

    /**
     * Passed with each project request so the virtual index service runs in the same federate
     * context.
     */
    FederateContext federateContext;
    String[] indices;
    private String[] types;
    /**
     * Query to apply to the connector
     */
    QueryBuilder query;
    /**
     * Fields to expect as the result
     */
    AbstractField[] projectedFields;
    /**
     * Set in `init` from the task context; `execute` needs it, so `init` must run first.
     */
    VirtualIndexService virtualIndexService;
    /**
     * The Elasticsearch task cast to a cancellable node task. This task registers itself as its
     * observer and passes it to the virtual index service.
     */
    FederateCancellableNodeTask task;
    /**
     * Built in `init` and shared by the tap and the dispatch operator as their execution context.
     */
    TaskExecutionContext sourceOperator;

    static final Logger logger = LogManager.getLogger(SearchTask.class);
    /**
     * Shared by all instances and used only to map logical types to the text type when fields are
     * retyped.
     */
    private static final TypeMapper typeMapper = new TypeMapper();

    public SearchTask(String jobId) {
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

    public void setProjectedFields(AbstractField[] projectedFields) {
        // The given array is converted in place, so the caller's array is changed too.
        this.projectedFields = convertProjectedFields(projectedFields);
    }

    /**
     * Reads `getSettings()` at call time. When the target is virtual, the fields pass through
     * unchanged. Otherwise each field whose planner type needs conversion becomes a `TypedField`
     * of the same name, with the mapped text type and the original field's type. Any other field
     * implementation is rejected with `IllegalArgumentException`.
     */
    private AbstractField[] convertProjectedFields(AbstractField[] projectedFields) {
        boolean targetVirtual = getSettings().isTargetVirtual();
        if(targetVirtual) {
            return projectedFields;
        }
        // Fields whose planner type requires conversion are re-typed as text fields
        for(int i = 0; i < projectedFields.length; i ++) {
            if(PlannerType.requiresConversion(projectedFields[i].getPlannerType())) {
                RelDataTypeField relDataTypeField = new RelDataTypeFieldImpl(projectedFields[i].getName(), 0,
                        typeMapper.map(PlannerType.TextType.class, projectedFields[i].getLogicalType()));
                AbstractField abstractField;
                if (projectedFields[i] instanceof TypedField) {
                    abstractField = new TypedField(relDataTypeField, ((TypedField) projectedFields[i]).getType());
                } else {
                    throw new IllegalArgumentException("Unexpected AbstractField implementation: " + projectedFields[i].getClass().getName());
                }
                projectedFields[i] = abstractField;
            }
        }
        return projectedFields;
    }

    protected DataId getFirstInput() {
        // An empty inputs array makes this throw `ArrayIndexOutOfBoundsException`.
        return getInputs()[0];
    }

    public SearchTaskReport getReport() {
        return (SearchTaskReport) super.getTaskReport();
    }

    @Override
    public void init(TaskContext taskContext) {
        // Any failure is logged and then rethrown unchanged, so the caller still sees the original
        // error.
        try {
            super.init(taskContext);
            this.virtualIndexService = taskContext.virtualIndexService;
            String sourceId = taskContext.localNode.getNodeName();
            // The node name of the local node identifies this task as the source of the data it
            // produces.
            sourceOperator = new TaskExecutionContext(getJobId(), sourceId, getFirstInput(), getBufferAllocator());
            task = (FederateCancellableNodeTask) taskContext.task;
            // Registers this task as an observer of the node task.
            task.addObserver(this);
        } catch (Throwable t) {
            logger.error("Error during task init", t);
            throw t;
        }
    }

    @Override
    protected Executor createExecutor() {
        return new Executor(getReport(), getWorkerExecutor()) {
            @Override
            protected void prepare() {

            }

            @Override
            protected void execute() {
                // `fetchSource` takes the projected names as includes and no excludes, so only
                // those fields come back in each hit's source.
                SearchRequest searchRequest = new SearchRequest()
                        .indices(indices)
                        .source(new SearchSourceBuilder()
                                .query(query)
                                .fetchSource(Arrays.stream(projectedFields)
                                        .map(AbstractField::getName)
                                        .toArray(String[]::new), null)
                        );

                ProjectRequest projectRequest = new ProjectRequest(searchRequest);
                projectRequest.setFederateContext(federateContext);

                PlainActionFuture<ProjectResponse> actionFuture = new PlainActionFuture<>();
                virtualIndexService.execute(projectRequest, actionFuture, task);
                // Blocks the worker thread until the virtual index service completes the future,
                // and throws if the request failed.
                ProjectResponse response = actionFuture.actionGet();
                SearchResponse searchResponse = response.getSearchResponse();
                // Counts only the hits returned in this response, which can be fewer than the
                // total that matched.
                int hitSize = searchResponse.getHits().getHits().length;

                assert projectedFields.length == 1 : "Projection of more than one field is currently unsupported";

                TapFieldSet tapSchema = new TapFieldSet(new TapColumn[] {
                    TapColumn.of(projectedFields[0]) 
                });

                // The reader and the tap share the same one-column field set, so the reader's
                // first column is the projected field.
                SearchHitReader searchHitReader = new SearchHitReader(
                        tapSchema.fieldIterable(),
                        searchResponse);

                // Used only to resolve the max packet size setting
                Settings clusterSettings = getClusterService().state().metadata().settings();
                int maxPacketSize = PipelineFactory.MAX_PACKET_SIZE_SETTING.get(clusterSettings);

                // Each hit index from 0 to `hitSize` minus 1 is collected. These are the same
                // indices the reader's `advanceTo` resolves with `getAt`, so every returned hit is
                // emitted.
                HitScoreCollector hitScoreCollector = new HitScoreCollector(hitSize);

                for(int i = 0; i < hitSize; i ++) {
                    try {
                        hitScoreCollector.collect(i);
                    } catch (IOException e) {
                        // An `IOException` from the collector is wrapped so it fails the task with
                        // its job and task ids.
                        throw new TaskException(getJobId(), getTaskId(), e);
                    }
                }

                Optional<String[]> targetNodes = getSettings().getTargetNodes();
                // Execution fails here, before any data is sent, if the settings name no target
                // nodes.
                String[] mandatoryTargetNodes = targetNodes.orElseThrow(() -> new IllegalArgumentException("No target nodes in settings for " + getClass().getSimpleName()));

                // The counter writes the output count and size straight into this task's report.
                ReportListener workerReport = ((SearchTaskReport) this.report).createCounter();

                NodeDispatchOperator translateOperator = new NodeDispatchOperator(sourceOperator, mandatoryTargetNodes);

                SingleDocValueTap tap = new SingleDocValueTap(sourceOperator,
                        tapSchema,
                        getAllocatorService().getAllocator(),
                        hitScoreCollector,
                        searchHitReader);

                ReportOperator reportOperator = new ReportOperator(workerReport);

                BroadcastSink sink = new BroadcastSink(getUploader(),
                        getAllocator(),
                        getOutputQueue(),
                        maxPacketSize);

                // Pipeline: tap -> dispatch -> report -> sink
                tap.setCapacity(64 * 1024);
                // Operators must be connected before `tap.start()`, since starting pushes rows
                // downstream.
                tap.connect(translateOperator);

                translateOperator.connect(reportOperator);

                reportOperator.connect(sink);

                try {
                    tap.start();
                    sink.open();
                } finally {
                    sink.close();
                }

                // Clears the hits from the response kept in the report; the local `searchResponse`
                // still holds them for the truncation check below.
                response.setSearchResponse(null);

                ((SearchTaskReport) report).setConnectorResponse(response);
                // True when more documents matched than were returned; for example, 250 total hits
                // with 100 returned gives true.
                boolean truncated = searchResponse.getHits().getTotalHits().value > searchResponse.getHits().getHits().length;
                ((SearchTaskReport)report).setTruncated(truncated);
            }
        };
    }

    @Override
    protected Task<TaskContext>.Observer createObserver(Report taskReport) {
        return new Observer(taskReport) {
            @Override
            public void onCompleted() {
                // The parent's completion handling runs before the debug lines, which only read
                // the finished report.
                super.onCompleted();

                Report report = this.getReport();
                logger.debug("Task {}:{} - completed in {} ms",
                        getJobId(),
                        getTaskId(),
                        report.getDurationMillis());

                SearchTaskReport c = (SearchTaskReport) report;
                logger.debug("Task {}:{} - data elements out={}",
                        getJobId(),
                        getTaskId(),
                        c.getDataOutCount());
            }
        };
    }

    /**
     * Both `createTaskReport` and `createReport` give a `SearchTaskReport`, which is what lets
     * `getReport` and the executor cast the report safely.
     */
    @Override
    protected TaskReport createTaskReport() {
        return new SearchTaskReport();
    }

    @Override
    public TaskReport getTaskReport() {
        return getReport();
    }

    @Override
    protected Report createReport() {
        return this.createTaskReport();
    }

    @Override
    protected TaskExecution createExecution() {
        return createExecutor();
    }

    @Override
    public Report getReportOutput() {
        return getReport();
    }

    /**
     * Holds this task's output count and size, the truncation flag and the connector response. It
     * is serialized both as a stream and as XContent.
     */
    public static class SearchTaskReport extends TaskReport {
        private int dataOutCount = 0;
        private long dataOutSize = 0;
        private boolean truncated = false;
        private ProjectResponse connectorResponse;

        public SearchTaskReport() {
            super();
        }

        /**
         * Reads in the same order `writeTo` writes: int count, long size, boolean flag, then the
         * optional response.
         */
        public SearchTaskReport(StreamInput in) throws IOException {
            super(in);
            dataOutCount = in.readInt();
            dataOutSize = in.readLong();
            truncated = in.readBoolean();
            connectorResponse = in.readOptionalWriteable(ProjectResponse::new);
        }

        /**
         * Each call returns a listener that overwrites this report's counts rather than adding to
         * them.
         */
        ReportListener createCounter() {
            return new ReportListener() {
                @Override
                public void setDataOutCount(int dataOutCount) {
                    SearchTaskReport.this.dataOutCount = dataOutCount;
                }

                @Override
                public void setDataOutSize(long dataOutSize) {
                    SearchTaskReport.this.dataOutSize = dataOutSize;
                }
            };
        }

        public void setConnectorResponse(ProjectResponse response) {
            this.connectorResponse = response;
        }

        @Override
        public int getDataInCount() {
            // This task reads no upstream data, so both input metrics report -1.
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

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeInt(dataOutCount);
            out.writeLong(dataOutSize);
            out.writeBoolean(truncated);
            // connectorResponse is set only at the end of execute, so it is absent when the task
            // failed or is still running.
            out.writeOptionalWriteable(connectorResponse);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);
            builder.field("data_out", dataOutCount);
            builder.field("data_out_size_bytes", dataOutSize);
            builder.field("truncated", truncated);
            // The "connector_response" object is always written, and it is empty when no response
            // is set.
            builder.startObject("connector_response");
            if (connectorResponse != null) {
                connectorResponse.toXContent(builder, params);
            }
            builder.endObject();
            return builder;
        }
    }

}
