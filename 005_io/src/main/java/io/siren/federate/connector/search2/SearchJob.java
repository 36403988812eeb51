/*
 * Cancellable task that runs one search against virtual indices on this node and streams the hits
 * out as tuples. Setters supply the context, indices, query and projected fields, and init then
 * takes the services from SearchTaskContext and builds the tuple collector manager from the
 * projected fields. The worker runner's doWork asks only for the projected source fields, blocks
 * on the response, and passes each hit through SearchHitExpander into one collector. It then
 * records counts, the stripped connector response and a truncation flag in a SearchReport. close
 * releases the collector manager.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.connector.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.common.context.FederateContext;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.io.upload.TupleCollectorException;
import io.siren.federate.core.io.upload.TupleCollectorManager;
import io.siren.federate.core.io.upload.TupleCollectorManagerFactory;
import io.siren.federate.core.planner.FederatePlanner;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.planner.elasticsearch.RenamedField;
import io.siren.federate.core.planner.elasticsearch.ScriptField;
import io.siren.federate.core.planner.types.PlannerType;
import io.siren.federate.core.task.CancellableNodeTask;
import io.siren.federate.core.task2.CancellableTask2;
import io.siren.federate.core.task2.TaskContext;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.task2.TaskReport;
import io.siren.federate.core.task2.TaskRunner;
import io.siren.federate.core.task2.TimedOutReport;

import java.io.IOException;
import java.util.Arrays;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchJob extends CancellableTask2<SearchTaskContext> {
    FederateContext context;
    String[] indices;
    private String[] types;
    QueryBuilder query;
    ProjectField[] projectedFields;
    TupleCollectorManager tupleCollector;
    VirtualIndexService virtualIndexService;
    CancellableNodeTask task;
    static final Logger LOG = LoggerFactory.getLogger(SearchJob.class);

    public SearchJob(String jobId) {
        super(jobId);
    }

    public void setContext(FederateContext context) {
        this.context = context;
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

    /**
     * Collection-typed fields are rewritten here, so this must run before init, which builds the
     * collector from the resolved array.
     */
    public void setProjectedFields(ProjectField[] projectedFields) {
        this.projectedFields = resolveProjectedFields(projectedFields);
    }

    private static final FederatePlanner.SearchableTypeFactory typeFactory =  new FederatePlanner.SearchableTypeFactory();

    /**
     * Rewrites the caller's array in place and returns the same array. A collection-typed field
     * becomes a field of the same kind with a nullable BinaryType, keeping its name, nullability
     * and original name or script. Non-collection fields are left as they are, and only
     * collection-typed fields of another implementation throw.
     */
    private ProjectField[] resolveProjectedFields(ProjectField[] projectedFields) {
        // resolve collection types into nullable binary ones with the planner
        for (int i = 0; i < projectedFields.length; i++) {
            if (PlannerType.isCollection(projectedFields[i].getPlannerType())) {
                final RelDataTypeField relDataTypeField = new RelDataTypeFieldImpl(
                    projectedFields[i].getName2(), 0, typeFactory.createNullableJavaType(
                    PlannerType.BinaryType.class, projectedFields[i].isNullable2()));

                final ProjectField abstractField;
                if (projectedFields[i] instanceof RenamedField) {
                    abstractField = new RenamedField(relDataTypeField, ((RenamedField) projectedFields[i]).getOriginalFieldName());
                } else if (projectedFields[i] instanceof ScriptField) {
                    abstractField = new ScriptField(relDataTypeField, ((ScriptField) projectedFields[i]).getScript());
                } else {
                    throw new IllegalArgumentException("Unexpected AbstractField implementation: " + projectedFields[i].getClass().getName());
                }
                projectedFields[i] = abstractField;
            }
        }
        return projectedFields;
    }

    protected DataId getPrimaryType() {
        //TODO: is there something more interesting here?
        return getDataIds()[0];
    }

    /**
     * The cast holds because newTimedOutReport creates a SearchReport.
     */
    public SearchReport getReport() {
        return (SearchReport) super.getTimedOutReport();
    }

    /**
     * super.init runs before the collector is created. Any failure, including a context task that
     * is not a CancellableNodeTask, is logged and rethrown.
     */
    @Override
    public void init(SearchTaskContext taskContext) {
        try {
            super.init(taskContext);
            virtualIndexService = taskContext.virtualIndexService;
            tupleCollector = createTupleCollector(taskContext);
            task = (CancellableNodeTask) taskContext.task;
            // Registers this job with the node task so it is notified of that task's events.
            task.addObserver(this);
        } catch (Throwable t) {
            LOG.error("Error during task init", t);
            throw t;
        }
    }

    /**
     * The collector manager is keyed by the job id and primary data id, with the node name as its
     * source id. A TupleCollectorException is rethrown as a TaskException carrying the job and
     * task ids.
     */
    private TupleCollectorManager createTupleCollector(TaskContext taskContext) {
        TupleCollectorManagerFactory tupleCollectorFactory = new TupleCollectorManagerFactory(taskContext, getSettings());
        String sourceId = taskContext.clusterService.getNodeName();
        try {
            return tupleCollectorFactory.createCollectorManager(getRequest(), projectedFields, getJobId(), getPrimaryType(), sourceId, getTaskException());
        } catch (TupleCollectorException e) {
            throw new TaskException(getJobId(), getTaskId(), e);
        }
    }


    /**
     * The finally block makes super.close run even when closing the collector manager throws; a
     * null manager means init never got that far.
     */
    @Override
    public void close() {
        try {
            if (tupleCollector != null) {
                tupleCollector.close();
            }
        } finally {
            super.close();
        }
    }

    /**
     * The runner reports into the same SearchReport object returned by getReport.
     */
    @Override
    protected CancellableRunner newCancellableRunner() {
        return new CancellableRunner<SearchReport>(getReport(), getWorkerExecutor()) {

            @Override
            protected void prepare() {

            }

            // Runs on the worker executor and blocks on actionGet until the virtual index search
            // completes or fails.
            @Override
            protected void doWork() {
                // fetch source argument must contain only the requested fields
                SearchRequest searchRequest = new SearchRequest()
                    .indices(indices).source(new SearchSourceBuilder().query(query)
                        .fetchSource(Arrays.stream(projectedFields).map(ProjectField::getName2).toArray(String[]::new), null));
                // The Federate context travels with the wrapped request into the virtual index
                // service, and the node task is passed so the search can be tied to it.
                VirtualIndexSearchRequest projectRequest = new VirtualIndexSearchRequest(searchRequest);
                projectRequest.setFederateContext(context);
                PlainActionFuture<VirtualIndexSearchResponse> actionFuture = new PlainActionFuture<>();
                virtualIndexService.executeSearch(projectRequest, actionFuture, task);
                VirtualIndexSearchResponse response = (VirtualIndexSearchResponse) actionFuture.actionGet();
                SearchResponse searchResponse = response.getSearchResponse();

                try (TupleCollector collector = tupleCollector.getTupleCollector()) {
                    // One expander per run, feeding one collector that the try block closes after
                    // finish.
                    final SearchHitExpander cartesianProduct = new SearchHitExpander(tupleCollector.getSchema(), collector);
                    searchResponse.getHits().iterator().forEachRemaining(searchHit -> {
                        try {
                            // An IOException, for example an unconvertible value, becomes a
                            // TaskException that stops iteration over the remaining hits, so
                            // finish is not reached.
                            cartesianProduct.expand(searchHit);
                        } catch (IOException e) {
                            LOG.error("[Job: {}][Task: {}] Error while converting search hits into tuples", getJobId(), getTaskId());
                            throw new TaskException(getJobId(), getTaskId(), "Error while converting search hits into tuples", e);
                        }
                    });
                    collector.finish();
                }
                tupleCollector.cancel();
                // The search response is dropped from the connector response before storing it, so
                // the report does not carry the hits.
                response.setSearchResponse(null);
                report.setConnectorResponse(response);
                // The tuples-out count is the manager's partition count, and the size is its
                // uploaded byte total.
                report.setTuplesOutCount(tupleCollector.getPartitionCount());
                report.setTuplesOutSize(tupleCollector.getBytesUploaded());
                // True when the index matched more hits than were returned, e.g. 250 total hits
                // with 10 returned gives truncated = true.
                boolean truncated = searchResponse.getHits().getTotalHits().value > searchResponse.getHits().getHits().length;
                report.setTruncated(truncated);
            }
        };
    }

    /**
     * After the base completion handling, logs the duration and the tuples-out count at debug
     * level.
     */
    @Override
    protected ReportListener createReportHandler(TaskReport taskReport) {
        return new ReportListener(taskReport) {
            @Override
            public void onComplete() {
                super.onComplete();

                TaskReport report = getReport();


                LOG.debug("Task {}:{} - completed in {} ms", getJobId(), getTaskId(), report.getDurationMillis());

                SearchReport c = (SearchReport) report;

                LOG.debug("Task {}:{} - tuples out={}", getJobId(), getTaskId(), c.getTuplesOutCount());
            }
        };
    }


    /**
     * Every report factory and getter here goes through this SearchReport, so the task report and
     * the timed-out report are one object.
     */
    @Override
    protected TimedOutReport newTimedOutReport() {
        return new SearchReport();
    }

    @Override
    public TimedOutReport getTimedOutReport() {
        return getReport();
    }

    @Override
    protected TaskReport newTaskReport() {
        return newTimedOutReport();
    }

    /**
     * The runner is always the cancellable one built above.
     */
    @Override
    protected TaskRunner newRunner() {
        return newCancellableRunner();
    }

    @Override
    public TaskReport getTaskReport() {
        return getReport();
    }

    /**
     * writeTo and the StreamInput constructor must keep the same order: int, long, boolean,
     * connector response. doWork sets connectorResponse, so it is absent when the task failed or
     * timed out before.
     */
    public static class SearchReport extends TimedOutReport {
        private int tuplesOutCount = 0;
        private long tuplesOutSize = 0;
        private boolean truncated = false;
        private VirtualIndexSearchResponse connectorResponse;

        public SearchReport() {

        }

        /**
         * Fields are read in the exact order writeTo writes them, after the base class fields.
         */
        public SearchReport(StreamInput in) throws IOException {
            super(in);
            this.tuplesOutCount = in.readInt();
            this.tuplesOutSize = in.readLong();
            this.truncated = in.readBoolean();
            this.connectorResponse = in.readOptionalWriteable(VirtualIndexSearchResponse::new);
        }

        public void setConnectorResponse(VirtualIndexSearchResponse response) {
            this.connectorResponse = response;
        }

        public void setTuplesOutSize(long tuplesOutSize) {
            this.tuplesOutSize = tuplesOutSize;
        }

        public void setTuplesOutCount(int tuplesOutCount) {
            this.tuplesOutCount = tuplesOutCount;
        }

        /**
         * Fixed at -1 whatever happened, as this report keeps no input count.
         */
        @Override
        public int getTuplesInCount() {
            return -1;
        }

        @Override
        public long getDataSize() {
            return -1;
        }

        @Override
        public int getTuplesOutCount() {
            return tuplesOutCount;
        }

        @Override
        public long getTuplesOutSize() {
            return tuplesOutSize;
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
            out.writeInt(tuplesOutCount);
            out.writeLong(tuplesOutSize);
            out.writeBoolean(truncated);
            out.writeOptionalWriteable(connectorResponse);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);
            builder.field("tuples_out", tuplesOutCount);
            builder.field("tuples_out_size_bytes", tuplesOutSize);
            builder.field("truncated", truncated);
            // The connector_response object is always present and stays empty when no response was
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
