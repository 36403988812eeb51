/*
 * Runs one search task: it queries the configured indices through VirtualIndexService, converts
 * each hit into tuples and pushes them to a tuple collector manager, then records counts and a
 * truncation flag in a SearchJobReport. The setters for indices, types, query and projected fields
 * must be called before init, because init builds the collector's TupleSchema from
 * projectedFields. init also captures the cluster settings, the service and the task that execute
 * uses later. The worker from createTaskRun does the search, cleanup closes the collector manager,
 * and the completion handler logs timing and output count.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.connector.index2.VirtualIndexService;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.action.job.JobTask;
import io.siren.federate.core.data.field.ProjectedField;
import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.tuple.TupleSchema;
import io.siren.federate.core.tuple.manager.TupleCollector;
import io.siren.federate.core.tuple.manager.TupleCollectorException;
import io.siren.federate.core.tuple.manager.TupleCollectorManagerBase;
import io.siren.federate.core.tuple.manager.TupleCollectorManagerFactory;
import io.siren.federate.core.task.AbstractTaskExecutor;
import io.siren.federate.core.task.BaseTaskExecutor;
import io.siren.federate.core.task.BaseTaskReport;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskWorker;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchJob extends AbstractTaskExecutor<SearchTaskContext> {


    String[] indices;
    String[] types;
    QueryBuilder query;
    ProjectedField[] projectedFields;
    /**
     * Created in init and closed in cleanup. Each run opens one collector from it and, after stop,
     * reads its packet size and collector count.
     */
    TupleCollectorManagerBase tupleCollector;
    VirtualIndexService virtualIndexService;
    /**
     * Captured in createTupleCollector so that execute reads the current value of the dynamic max
     * result rows setting.
     */
    ClusterSettings clusterSettings;
    JobTask taskListener;

    static final Logger log = LoggerFactory.getLogger(SearchJob.class);

    public SearchJob(String jobId) {
        super(jobId);
    }

    public void setIndices(String... indices) {
        this.indices=indices;
    }

    public void setTypes(String... types) {
        this.types=types;
    }

    public void setQuery(QueryBuilder query) {
        this.query = query;
    }

    public void setProjectedFields(ProjectedField[] projectedFields) {
        this.projectedFields = projectedFields;
    }

    /**
     * Uses the first entry of getDataIds(); an empty array there throws
     * ArrayIndexOutOfBoundsException during init.
     */
    protected DataId getFirstSubtask() {
        return getDataIds()[0];
    }

    /**
     * Casts the base report, which createReport builds as a SearchJobReport.
     */
    public SearchJob.SearchJobReport getReport() {
        return (SearchJob.SearchJobReport)super.getBaseReport();
    }

    @Override
    public void init(SearchTaskContext taskContext) {
        // Any failure is logged and then rethrown unchanged, so the caller still sees the original
        // error.
        try {
            super.init(taskContext);
            this.virtualIndexService = taskContext.virtualIndexService;
            tupleCollector = createTupleCollector(taskContext);
            // The context's task must be a JobTask, or this cast throws ClassCastException.
            // Registering ties the job to that task, which is also passed to each search call.
            taskListener = (JobTask) taskContext.task;
            taskListener.registerJob(this);
        } catch (Throwable t) {
            log.info("Error during task init", t);
            throw t;
        }
    }

    private TupleCollectorManagerBase createTupleCollector(TaskContext taskContext) {
        TupleCollectorManagerFactory tupleCollectorFactory = new TupleCollectorManagerFactory(taskContext, getCollectorType());
        clusterSettings = taskContext.clusterService.getClusterSettings();

        String sourceId = taskContext.clusterService.getNodeName();
        try {
            // Builds the schema from projectedFields, so they must already be set; the node name
            // serves as the source id. A TupleCollectorException is wrapped in a TaskException
            // carrying the job and task ids.
            return tupleCollectorFactory.create(this.getQueryId(), new TupleSchema(this.projectedFields), this.getJobId(), this.getFirstSubtask(), sourceId, this.getCollectorConfig());
        } catch (TupleCollectorException e) {
            throw new TaskException(this.getJobId(), this.getTaskId(), e);
        }
    }

    @Override
    public void cleanup() {
        // Closes the manager only if init got far enough to create it. super.cleanup runs in
        // finally, so base cleanup happens even when close throws.
        try {
            if(tupleCollector!=null)
                tupleCollector.close();
        } finally {
            super.cleanup();
        }
    }

    @Override
    protected TaskRun<SearchJob.SearchJobReport> createTaskRun() {
        return new TaskRun<SearchJobReport> (getReport(), this.getWorkerExecutor()) {

            @Override
            protected void prepare() {

            }

            @Override
            protected void execute() {
                // Caps the returned hits at maxResultRowsSetting, which is 50000 unless configured
                // otherwise.
                Integer searchSize = clusterSettings.get(ConnectorSettings.maxResultRowsSetting);
                SearchRequest searchRequest = new SearchRequest(indices);
                searchRequest.types(types);
                searchRequest.source(new SearchSourceBuilder().size(searchSize));
                searchRequest.source().query(query);
                // Only the projected field names are fetched from _source, which is where
                // HitTupleExpander looks them up.
                searchRequest.source().fetchSource(Arrays.stream(projectedFields).map(pf -> pf.name).toArray(String[]::new), null);

                PlainActionFuture<SearchResponse> actionFuture = PlainActionFuture.newFuture();
                virtualIndexService.search(searchRequest, actionFuture, taskListener);

                // Blocks the worker thread until the search responds; a failed search surfaces
                // here as an exception.
                SearchResponse searchResponse = actionFuture.actionGet();

                // more hits matched than were returned
                boolean truncated = searchResponse.getHits().getTotalHits().value != searchResponse.getHits().getHits().length;

                // For truncation, 60000 matches under a cap of 50000 return 50000 hits, so
                // truncated is true. The try-with-resources closes the per-run collector after
                // flushing and before the manager is stopped.
                try (TupleCollector collector = tupleCollector.createCollector()) {

                    // A second TupleSchema built from the same projectedFields keeps the field
                    // order in step with the collector's schema.
                    HitTupleExpander cartesianProduct = new HitTupleExpander(new TupleSchema(projectedFields), collector);
                    searchResponse.getHits().iterator().forEachRemaining(hit -> {
                        try {
                            cartesianProduct.expand(hit);
                        } catch (IOException e) {
                            log.error("[Job: {}][Task: {}] Error while converting search hits into tuples", SearchJob.this.getJobId(), SearchJob.this.getTaskId());
                            // Rethrown as an unchecked TaskException because the forEachRemaining
                            // lambda cannot throw checked exceptions; the remaining hits are
                            // skipped.
                            throw new TaskException(SearchJob.this.getJobId(), SearchJob.this.getTaskId(), "Error while converting search hits into tuples", e);
                        }
                    });

                    collector.flush();
                }

                // Runs after the collector is closed, and the report reads the packet size and
                // collector count from the manager afterwards.
                tupleCollector.stop();

                ((SearchJobReport)report).setTuplesOutSize(tupleCollector.getPacketSize());
                ((SearchJobReport)report).setTuplesOutCount(tupleCollector.getCollectorCount());
                ((SearchJobReport)report).setTruncated(truncated);

            }
        };
    }

    @Override
    protected BaseTaskExecutor<SearchTaskContext>.CompletionHandler createCompletionHandler(TaskReport taskReport) {
        return new CompletionHandler(taskReport) {
            @Override
            public void onCompleted() {
                // Calls the base handler first so the completed report is available before
                // logging.
                super.onCompleted();
                TaskReport report = getCompletedReport();

                log.info("Task {}:{} - completed in {} ms", SearchJob.this.getJobId(), SearchJob.this.getTaskId(), report.getElapsedMillis());
                // The report comes from createReport, so it is a SearchJobReport.
                SearchJobReport baseTaskReport = (SearchJobReport) report;
                log.info("Task {}:{} - tuples out={}", SearchJob.this.getJobId(), SearchJob.this.getTaskId(), baseTaskReport.getTuplesOutCount());
            }
        };
    }

    @Override
    protected BaseTaskReport createReport() {
        return new SearchJobReport();
    }

    @Override
    public BaseTaskReport getBaseReport() {
        return getReport();
    }

    /**
     * createTaskReport and createTaskWorker route the base executor's factory hooks to
     * createReport and createTaskRun.
     */
    @Override
    protected TaskReport createTaskReport() {
        return createReport();
    }

    @Override
    protected TaskWorker createTaskWorker() {
        return createTaskRun();
    }

    @Override
    public TaskReport getTaskReport() {
        return getReport();
    }



    /**
     * Task report extended with the output tuple count, output size in bytes and the truncation
     * flag. It serializes these after the base fields and adds them to its XContent output.
     */
    public static class SearchJobReport extends BaseTaskReport  {
        private int tuplesOutCount = 0;
        private long tuplesOutSize = 0;
        private boolean truncated = false;

        public SearchJobReport() {
            super();

        }

        public void setTuplesOutSize(long tuplesOutSize) {
            this.tuplesOutSize=tuplesOutSize;
        }

        public void setTuplesOutCount(int tuplesOutCount) {this.tuplesOutCount=tuplesOutCount;}

        /**
         * Both input metrics are reported as -1; only output tuples are counted by this job.
         */
        @Override
        public int getTuplesInCount() {
            return -1;
        }

        @Override
        public long getTuplesInSize() {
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

        public void setTruncated(boolean truncated) {this.truncated = truncated;}

        @Override
        public void readFrom(StreamInput in) throws IOException {
            super.readFrom(in);
            tuplesOutCount = in.readInt();
            tuplesOutSize = in.readLong();
            truncated = in.readBoolean();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeInt(tuplesOutCount);
            out.writeLong(tuplesOutSize);
            out.writeBoolean(truncated);
        }

        @Override
        public XContentBuilder innerToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.innerToXContent(builder, params);
            builder.field("tuples_out", tuplesOutCount);
            builder.field("tuples_out_size_bytes", tuplesOutSize);
            builder.field("truncated", truncated);
            return builder;

        }
    }

}
