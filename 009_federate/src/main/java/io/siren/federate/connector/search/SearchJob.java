/*
 * Runs one search and turns its hits into tuples. Callers set indices, types, query and projected
 * fields first. setup then takes the search client from the context and builds the collector
 * manager, which also stores the cluster settings that the task reads. The task issues one search
 * sized by the max result rows setting and fetches only the projected fields' source. It blocks
 * for the response and expands each hit through CartesianProduct into a collector. It then
 * finishes the collector and the manager and records counts and a truncated flag in the
 * SearchJobReport, which close releases afterwards.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex2.VirtualIndexService;
import io.siren.federate.core.schema.data.DataId;
import io.siren.federate.core.schema.tuple.OutputSchema;
import io.siren.federate.core.schema.tuple.collector.Collector;
import io.siren.federate.core.schema.tuple.collector.CollectorManager;
import io.siren.federate.core.schema.tuple.collector.TupleCollectionException;
import io.siren.federate.core.schema.tuple.collector.TupleCollectorFactory;
import io.siren.federate.core.schema.convert.VectorMetadata;
import io.siren.federate.core.task.Job;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskReport;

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

/**
 * Runs a search and collects the projected fields of the hits as tuples.
 */
public class SearchJob extends Job<SearchJobContext> {

    private String[] indices;
    private String[] types;
    private QueryBuilder query;
    private VectorMetadata[] projectedFields;
    /**
     * Built in setup; it stays null if setup fails before that point, which close checks for.
     */
    private CollectorManager tupleCollector;
    private VirtualIndexService searchClient;
    /**
     * Set as a side effect of createCollector and read by the task to get the search size.
     */
    private ClusterSettings clusterSettings;

    static final Logger LOG = LoggerFactory.getLogger(SearchJob.class);

    public SearchJob(String jobId) {
        super(jobId);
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

    public void setProjectedFields(VectorMetadata[] projectedFields) {
        this.projectedFields = projectedFields;
    }

    /**
     * Takes the first output data id and passes it to the collector factory as the source type.
     */
    protected DataId getSourceType() {
        return getOutputDataIds()[0];
    }

    /**
     * The cast holds because createTaskReport builds a SearchJobReport; getReport is overridden to
     * return this typed form.
     */
    public SearchJob.SearchJobReport getReport2() {
        return (SearchJob.SearchJobReport) super.getReport();
    }

    @Override
    public void setup(SearchJobContext taskContext) {
        try {
            super.setup(taskContext);
            searchClient = taskContext.virtualIndexService;
            this.tupleCollector = createCollector(taskContext);
        } catch (Throwable t) {
            LOG.info("Error during task init", t);
            throw t;
        }
    }

    /**
     * Needs projectedFields and the output data ids set beforehand, and the schema built here must
     * match the one CartesianProduct builds from the same fields. A TupleCollectionException
     * becomes a TaskException carrying the job id and name.
     */
    private CollectorManager createCollector(TaskContext taskContext) {
        TupleCollectorFactory tupleCollectorFactory = new TupleCollectorFactory(taskContext, getListener());
        this.clusterSettings = taskContext.clusterService.getClusterSettings();
        String sourceId = taskContext.clusterService.nodeName();
        try {
            return tupleCollectorFactory.create(
                    getCollectorSettings(),
                    new OutputSchema(projectedFields),
                    getJobId(),
                    getSourceType(),
                    sourceId,
                    getBuffer());
        } catch (TupleCollectionException e) {
            throw new TaskException(getJobId(), getJobName(), e);
        }
    }

    @Override
    public void close() {
        // finally makes super.close run even when closing the manager throws.
        try {
            if (tupleCollector != null) {
                tupleCollector.close();
            }
        } finally {
            super.close();
        }
    }

    @Override
    protected Task2 createTask() {
        return new Task2<SearchJob.SearchJobReport>(getReport2()) {
            @Override
            protected void doExecute() {

                // Read on each run because the setting is dynamic, so an update applies to the
                // next search; with no override it is 50000.
                Integer searchSize = clusterSettings.get(ConnectorSettings.MAX_RESULT_ROWS_SETTING);

                SearchRequest searchRequest = new SearchRequest(indices);

                searchRequest.types(types);
                searchRequest.source(new SearchSourceBuilder().size(searchSize));
                searchRequest.source().query(query);
                // Restricting the source to the projected names, with no excludes, leaves each
                // hit's source holding just the keys CartesianProduct looks up.
                searchRequest.source().fetchSource(
                        Arrays.stream(projectedFields)
                                .map(vectorMetadata -> vectorMetadata.name).toArray(String[]::new), null);

                PlainActionFuture<SearchResponse> actionFuture = PlainActionFuture.newFuture();
                searchClient.search(searchRequest, actionFuture);
                // actionGet blocks the task thread until the search completes and throws if it
                // failed.
                SearchResponse searchResponse = actionFuture.actionGet();

                // True when fewer hits came back than matched; for example, 60000 matches with a
                // size of 50000 return 50000 hits.
                boolean truncated = searchResponse.getHits().getTotalHits() != searchResponse.getHits().getHits().length;

                // collect the virtual table and close it
                try (Collector collector = tupleCollector.getCollector()) {

                    // Builds a fresh OutputSchema over the same projected fields, so its positions
                    // match the schema the collector manager was created with.
                    CartesianProduct cartesianProduct = new CartesianProduct(new OutputSchema(projectedFields), collector);

                    searchResponse.getHits()
                            .iterator()
                            .forEachRemaining(searchHit -> {
                                try {
                                    cartesianProduct.addHit(searchHit);
                                } catch (IOException e) {
                                    LOG.error("[Job: {}][Task: {}] Error while converting search hits into tuples",
                                            SearchJob.this.getJobId(), SearchJob.this.getJobName());
                                    throw new TaskException(SearchJob.this.getJobId(), SearchJob.this.getJobName(),
                                            "Error while converting search hits into tuples", e);
                                }
                            });

                    // Reached only when every hit converted; on failure the collector is closed
                    // without finish.
                    collector.finish();
                }

                // The manager is finished after its collector is closed and before its counts are
                // read into the report.
                tupleCollector.finish();

                report.setTuplesOutCount(tupleCollector.getTuplesOutCount());
                report.setTuplesOutSize(tupleCollector.getTuplesOutSize());
                report.setTruncated(truncated);
            }
        };
    }

    @Override
    protected JobListener createListener(TaskReport taskReport) {
        return new JobListener(taskReport) {
            @Override
            public void finish() {
                // Logs the duration and tuples out after the base finish; the cast relies on the
                // type createTaskReport builds.
                super.finish();
                TaskReport report = getReport();
                LOG.info("Task {}:{} - completed in {} ms", getJobId(), getJobName(), report.getDurationMillis());
                SearchJob.SearchJobReport c = (SearchJob.SearchJobReport) report;
                LOG.info("Task {}:{} - tuples out={}", getJobId(), getJobName(), c.getTuplesOut());
            }
        };
    }

    @Override
    protected TaskReport createTaskReport() {
        return new SearchJob.SearchJobReport();
    }

    @Override
    public TaskReport getReport() {
        return getReport2();
    }

    /**
     * Tracks only output figures and the truncated flag; both input figures always read -1.
     */
    public static class SearchJobReport extends TaskReport {

        private int tuplesOutCount = 0;
        private long tuplesOutSize = 0;
        private boolean truncated = false;

        public SearchJobReport() {
        }

        public void setTuplesOutSize(long tuplesOutSize) {
            this.tuplesOutSize = tuplesOutSize;
        }

        public void setTuplesOutCount(int tuplesOutCount) {
            this.tuplesOutCount = tuplesOutCount;
        }

        @Override
        public long getTuplesIn() {
            return -1;
        }

        @Override
        public long getTuplesInSize() {
            return -1;
        }

        @Override
        public long getTuplesOut() {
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

        /**
         * Reads fields after the base ones in the same order writeTo writes them (int, long,
         * boolean); changing one side without the other misreads the stream.
         */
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
