/*
 * Runs one ingestion: rows from a query run through QueryService become documents that are
 * bulk-indexed into a temporary index, which IndexManager then swaps in for the target index.
 * runIngestion sets up the temporary index, an optional ingest pipeline and per-document id and
 * pipeline settings. It also builds a mustache context from the previous run's status and the
 * target index, then waits on a latch while the query runs and processResultSet streams the rows.
 * Full batches are flushed on the job service's executor, at most maxThreads at a time, and each
 * successful flush records its last document id in the job status. recordCounter is shared by the
 * status count and the ordering of those ids.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.common.QueryService;
import io.siren.federate.connector.common.ResultSetProcessor;
import io.siren.federate.connector.ingestion.pair.DocumentConverter;
import io.siren.federate.connector.jobs.AbstractJob;
import io.siren.federate.connector.jobs.JobLog;
import io.siren.federate.connector.jobs.JobService;
import io.siren.federate.connector.jobs.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.LatchedActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexAction;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsAction;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingAction;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetAction;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.ingest.DeletePipelineRequest;
import org.elasticsearch.action.ingest.PutPipelineRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.IndicesAdminClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The job id is the ingestion's id; it also names the ingest pipeline and selects the previous job
 * log.
 */
public class IngestionJob extends AbstractJob<IngestionJobStatus, IngestionJobStatus.Builder> {

    /**
     * Mapping type set on every index request and on the put-mapping call.
     */
    private static final String DOC_TYPE = "doc";

    /**
     * Mustache context key for the highest primary key value already present in the target index.
     */
    private static final String MAX_PRIMARY_KEY = "max_primary_key";

    /**
     * Mustache context key for the previous run's status timestamp, in epoch milliseconds.
     */
    private static final String LAST_RECORD_TIMESTAMP = "last_record_timestamp";

    /**
     * Mustache context key for the source map of the last document the previous run indexed.
     */
    private static final String LAST_RECORD = "last_record";

    /**
     * Prefixed to the job id, so each job gets its own pipeline id.
     */
    private static final String PIPELINE_PREFIX = "siren-";

    private final Logger logger;

    private final JobService jobService;

    private final QueryService queryService;

    private final IndicesAdminClient indicesAdminClient;

    private final Client client;

    private final IngestionProperties ingestionProperties;

    private final IndexManager indexManager;

    private final DocumentConverter documentConverter;

    /**
     * Counts rows read from the result set; its value feeds the status count and orders the
     * last-id updates of concurrent flushes.
     */
    private final AtomicInteger recordCounter;

    private final Map<String, Object> mappingSource;

    private final Map<String, Object> pipelineSource;

    /**
     * Number of index requests per bulk request; always positive once the constructor resolves it.
     */
    private final int batchSize;

    /**
     * Shared executor of the job service; bulk flushes run here.
     */
    private final ExecutorService executorService;

    /**
     * Upper bound on bulk flushes in flight at once, enforced by a semaphore in processResultSet.
     */
    private final int maxThreads;

    private final String primaryKeyField;

    /**
     * Timeout for each bulk request; separate from the short timeout used by the admin calls.
     */
    private final TimeValue bulkTimeout;

    public IngestionJob(final Settings settings, final JobService jobService, final QueryService queryService,
                        final Client client, final Ingestion decryptedIngestion) {
        super(
            decryptedIngestion.getId(),
            JobType.INGESTION,
            IngestionJobStatus.builder());

        bulkTimeout = ConnectorSettings.ingestionIndexTimeoutSetting.get(settings);

        logger = LoggerFactory.getLogger(this.getClass());

        indicesAdminClient = client.admin().indices();

        this.jobService = jobService;
        this.queryService = queryService;
        // The properties are cast to IngestionProperties, so a different properties type fails
        // here with a ClassCastException.
        this.ingestionProperties = (IngestionProperties)decryptedIngestion.getProperties();
        this.client = client;

        recordCounter = new AtomicInteger();

        executorService = jobService.getExecutor();
        maxThreads = jobService.getMaxThreads();

        indexManager = IndexManager.create(ingestionProperties);

        primaryKeyField = ingestionProperties.getPrimaryKeyField();

        documentConverter = DocumentConverter.create(ingestionProperties.getDocumentMapping());

        mappingSource = ingestionProperties.getMappingSource();
        pipelineSource = ingestionProperties.getPipelineSource();

        final Integer batchSize = ingestionProperties.getBatchSize();
        // The configured batch size wins only when positive; null or 0 falls back to
        // ingestionBulkSizeSetting.
        this.batchSize = batchSize != null && batchSize > 0 ? batchSize : ConnectorSettings.ingestionBulkSizeSetting.get(settings);
    }

    /**
     * Ensure the index exists
     */
    private void ensureIndexExists(final String indexName) {
        // Checks for the index, then creates it only if absent; both calls block up to
        // defaultShortTimeout, and a failed create propagates to the caller.
        final IndicesExistsResponse response = IndicesExistsAction.INSTANCE.newRequestBuilder(indicesAdminClient)
            .setIndices(indexName)
            .get(ConnectorSettings.defaultShortTimeout);
        if (response.isExists()) {
            return;
        }
        CreateIndexAction.INSTANCE.newRequestBuilder(indicesAdminClient)
            .setIndex(indexName)
            .get(ConnectorSettings.defaultShortTimeout);
    }

    private void applyMapping(final String indexName) {
        // A null or empty mapping source skips the call and leaves the index's mapping as the
        // cluster derives it.
        if (mappingSource != null && !mappingSource.isEmpty()) {
            try {
                PutMappingAction.INSTANCE.newRequestBuilder(indicesAdminClient)
                    .setIndices(indexName)
                    .setType(DOC_TYPE)
                    .setSource(mappingSource)
                    .get(ConnectorSettings.defaultShortTimeout);
            } catch (Exception e) {
                // Any failure is rethrown with the index name, so runIngestion stops before any
                // row is read.
                throw new ElasticsearchException("Cannot apply the mapping to the index {}.", e, indexName);
            }
        }
    }

    private String createPipeline() {

        String pipelineId = null;

        if (pipelineSource != null && !pipelineSource.isEmpty()) {

            // Pipeline id is PIPELINE_PREFIX followed by the job id.
            pipelineId = PIPELINE_PREFIX.concat(getId());

            XContentBuilder builder;
            try {
                // Serializes the pipeline definition map to JSON; the bytes are what the
                // put-pipeline request carries.
                builder = XContentFactory.contentBuilder(XContentType.JSON).map(pipelineSource);
            } catch (IOException e) {
                throw new ElasticsearchException("Error while reading the pipeline for the job {}.", e, getId());
            }

            final BytesArray bytes = new BytesArray(Strings.toString(builder));

            PutPipelineRequest putPipelineRequest = new PutPipelineRequest(pipelineId, bytes, XContentType.JSON);
            try {
                // Blocks up to defaultShortTimeout; a failure aborts the job before indexing
                // starts.
                client.admin().cluster().putPipeline(putPipelineRequest)
                    .actionGet(ConnectorSettings.defaultShortTimeout);
            } catch (Exception e) {
                throw new ElasticsearchException("Cannot create a pipeline record {} for the job {}.", e, pipelineId,
                    getId());
            }
        }

        // Null when the job defines no pipeline source; deletePipeline treats null as nothing to
        // delete.
        return pipelineId;
    }

    /**
     * Removes the job's pipeline after the run, whether the ingestion succeeded, failed or was
     * cancelled, since runIngestion calls it from a finally block.
     */
    private void deletePipeline(String pipelineId) {
        if (pipelineId == null) {
            return;
        }
        DeletePipelineRequest deletePipelineRequest = new DeletePipelineRequest(pipelineId);

            try {
                client.admin().cluster().deletePipeline(deletePipelineRequest)
                   .actionGet(ConnectorSettings.defaultShortTimeout);
            } catch (Exception e) {
                throw new ElasticsearchException("Cannot delete the pipeline record {} for the job {}.", e, pipelineId,
                    getId());
            }
    }

    /**
     * Per-row hook that sets fields on an index request from the current row; buildIndexRequest
     * runs the hooks in list order before the source is set.
     */
    @FunctionalInterface
    private interface IndexRequestConfigurer {
        void apply(final ResultSet resultSet, final IndexRequestBuilder builder) throws SQLException;
    }

    /**
     * Drops the index through IndexManager; runIngestion calls it only for a cancelled job.
     */
    private void cleanup() {

        if (indexManager == null) {
            return;
        }

        try {
            indexManager.dropIndex(indicesAdminClient);
        } catch (Exception e) {
            // Errors are logged and not thrown, so a failed drop inside the outer finally does not
            // replace the job's own result.
            logger.error("Due to an unexpected error, the ingestion job " + getId() + " failed to cleanup.", e);
        }
    }

    /**
     * The steps run in a fixed order: the temporary index and pipeline are set up, the mustache
     * context is built, the settings and mapping are applied, and only then does the query start.
     * The method blocks until the query listener has finished.
     */
    @Override
    protected void runIngestion() {

        // Initialization
        // --------------

        String pipelineId = null;
        try {
            try {
                final IndicesAdminClient indicesClient = client.admin().indices();

                // Name of the index that receives every row of this run; IndexManager later swaps
                // it in for the target index.
                final String ingestedIndexName = indexManager.createTempIndex(indicesClient);

                final Map<String, Object> mustacheContext = new LinkedHashMap<>();

                // Created before the configurers so that the pipeline step can reference its id;
                // pipelineId stays null when no pipeline source is defined.
                pipelineId = createPipeline();

                // Configure and initialize index requests
                // -----------------------------------

                final List<IndexRequestConfigurer> indexRequestConsumers = new ArrayList<>();
                // Without a primary key field every row gets a fresh id; with one, the row's
                // column value is the document id, so rows with the same key end up as one
                // document.
                if (StringUtils.isBlank(primaryKeyField)) {
                    // Apply a random UUID as index id when no primary key field is defined
                    indexRequestConsumers.add((final ResultSet resultSet, final IndexRequestBuilder builder) ->
                        builder.setId(JobService.generateId()));
                } else {
                    // Reuse the content of the primary key field as index id
                    indexRequestConsumers.add((final ResultSet resultSet, final IndexRequestBuilder builder) ->
                        builder.setId(resultSet.getString(primaryKeyField)));
                }
                // A null pipeline id counts as blank, so no pipeline step is added.
                if (!StringUtils.isBlank(pipelineId)) {
                    // Add the reference of the ingest pipeline
                    final String finalPipelineId = pipelineId;
                    indexRequestConsumers.add((final ResultSet resultSet, final IndexRequestBuilder builder) ->
                        builder.setPipeline(finalPipelineId));
                }

                // Read history from previous job execution
                // ----------------------------------------

                final Pair<String, JobLog> lastJobLog = jobService.getLatestJobLog(getId());
                // Any missing level leaves the matching context keys unset; the first run has no
                // job log at all.
                if (lastJobLog != null) {
                    if (lastJobLog.getValue() != null) {
                        final IngestionJobStatus jobStatus = (IngestionJobStatus) lastJobLog.getValue().getStatus();
                        if (jobStatus != null) {
                            // Add the timestamp of the previous job status.
                            if (jobStatus.getTimestamp() != null) {
                                // Stored as epoch milliseconds of the previous status timestamp.
                                mustacheContext.put(LAST_RECORD_TIMESTAMP, jobStatus.getTimestamp().millis());
                            }
                            // Add the last ingested document.
                            if (!StringUtils.isBlank(jobStatus.getLastId())) {
                                // The target index, not the temporary one, holds the previous
                                // run's documents; its existence is checked first so a first run
                                // without a target index skips the lookup.
                                final IndicesExistsResponse objectIndicesExistsResponse =
                                    IndicesExistsAction.INSTANCE.newRequestBuilder(client)
                                        .setIndices(ingestionProperties.getIndexName())
                                        .get(ConnectorSettings.defaultShortTimeout);
                                if (objectIndicesExistsResponse.isExists()) {
                                    final GetResponse getResponse = GetAction.INSTANCE.newRequestBuilder(client)
                                        .setIndex(ingestionProperties.getIndexName())
                                        .setId(jobStatus.getLastId())
                                        .get(ConnectorSettings.defaultShortTimeout);
                                    // A last id whose document is gone leaves LAST_RECORD unset.
                                    if (getResponse.isExists()) {
                                        mustacheContext.put(LAST_RECORD, getResponse.getSourceAsMap());
                                    }
                                }
                                // Position -1 makes the builder take this id unconditionally and
                                // resets its position, so any flush of this run (position 0 or
                                // more) replaces it; if nothing is flushed, the previous last id
                                // carries over.
                                update(builder -> builder.setLastId(-1, jobStatus.getLastId()));
                            }
                        }
                    }
                }

                // Record the max primary key.
                // --------------------------

                if (!StringUtils.isBlank(primaryKeyField)) {
                    // Sorts the target index by the primary key field in descending order and
                    // takes one hit; the indices options tolerate a target index that does not
                    // exist yet.
                    final SearchRequest maxSearch = client.prepareSearch(new String[] {ingestionProperties.getIndexName()})
                        .setIndicesOptions(IndicesOptions.fromOptions(true, true, true, false))
                        .setSize(1)
                        .setQuery(new MatchAllQueryBuilder())
                        .addSort(primaryKeyField, SortOrder.DESC).request();
                    final SearchHits searchHits = client.search(maxSearch)
                        .actionGet(ConnectorSettings.defaultShortTimeout).getHits();
                    // An empty or missing target index leaves MAX_PRIMARY_KEY unset.
                    if (searchHits.totalHits > 0) {
                        final Object object = searchHits.getAt(0).getSourceAsMap().get(primaryKeyField);
                        mustacheContext.put(MAX_PRIMARY_KEY, object);
                    }
                }

                // Fetch data to ingest
                // --------------------

                // Prepare and assert the ingested index
                ensureIndexExists(ingestedIndexName);

                // Keep the current settings of the ingested index and apply temporary overrides during the ingestion.
                final IndexSettings previousSettings = new IndexSettings(logger, indicesClient, ingestedIndexName);
                // Applies the temporary overrides and returns the settings now in force;
                // previousSettings keeps the values read before, for restoring after a successful
                // run.
                final IndexSettings newSettings = previousSettings.withOverride("-1", "0").apply();
                // Checked only when assertions are enabled: the applied settings must match a
                // fresh read of the index.
                assert newSettings.equals(new IndexSettings(logger, indicesClient, ingestedIndexName));

                // Apply the mapping to the new index.
                // Some mappings and parameters require that the mapping is provided before insertion.
                applyMapping(ingestedIndexName);

                // Written by the listener, possibly on another thread, and read here after the
                // latch opens; the latch ensures the write is visible.
                final AtomicReference<Exception> failure = new AtomicReference<>();
                ActionListener<ResultSetProcessor> action = new ActionListener<ResultSetProcessor>(){

                    @Override
                    public void onResponse(final ResultSetProcessor resultSetProcessor) {
                        // Rows are read and flushed inside this callback, so the whole indexing
                        // work completes before the latch counts down.
                        try {
                            // Handle the result set.
                            // Create an index request for each row of data
                            // Send bulk requests for those index requests if they reach a certain size
                            processResultSet(resultSetProcessor, ingestedIndexName,
                                indexRequestConsumers.toArray(new IndexRequestConfigurer[0]));

                        } catch (Exception e) {
                            // Recorded instead of thrown so that runIngestion sees the failure
                            // after the latch and skips the swap; the status also carries the
                            // error.
                            failure.set(e);
                            update(statusBuilder -> statusBuilder.setError(e));
                        }
                    }

                    @Override
                    public void onFailure(Exception e){
                        failure.set(e);
                        update(status -> status.setError(e));
                    }
                };

                // LatchedActionListener counts this down once, after either callback returns.
                CountDownLatch latch = new CountDownLatch(1);

                LatchedActionListener<ResultSetProcessor> future =
                    new LatchedActionListener<>(action, latch);

                // Starts the query; the rendered query can use the context keys gathered above.
                queryService.executeIngestion(ingestionProperties,
                    mustacheContext, future);

                try {
                    // Waits with no timeout until the listener has finished.
                    latch.await();
                } catch (InterruptedException e) {
                    // The interrupt ends the job; the finally blocks still delete the pipeline
                    // and, if cancelled, drop the index.
                    throw new ElasticsearchException("The Ingestion Job {} has been interrupted.", getId());
                }

                // On cancel or failure, settings restore and swap are skipped. On cancel, the outer
                // finally then drops the temporary index.
                if (getStatus().isCancelled() || failure.get() != null) {
                    // the ingestion has been cancelled.
                    return;
                }

                // Restore the previous settings of the ingested index.
                previousSettings.apply();

                // Only reached on success, after the original index settings are back.
                update(status -> status.setMessage("Cleaning up the ingestion job."));

                // Swap the ingested index in place of the target index.
                indexManager.swapIndex(indicesClient);
            } finally {

                // Runs on every exit path of the inner block, including the early return.
                deletePipeline(pipelineId);
            }
        } finally {
            // Drop the ingested index when the job has been cancelled.
            if (getStatus().isCancelled()) {
                // Decided from the status after the pipeline is deleted, so a cancel during the
                // run always drops the temporary index.
                cleanup();
            }
        }
  }

    /**
     * Immediate refresh makes each flushed batch searchable when the bulk call returns.
     */
    private BulkRequestBuilder newBulkRequestBuilder() {
        return client.prepareBulk()
            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
    }

    /**
     * Builds one index request from the result set's current row; the cursor is not moved here.
     */
    private IndexRequest buildIndexRequest(final ResultSetProcessor resultSetProcessor,
                                           final ResultSet resultSet,
                                           final String ingestedIndexNane,
                                           final IndexRequestConfigurer[] indexRequestConsumers)
        throws SQLException {

        // Every request targets the temporary index with the DOC_TYPE type.
        final IndexRequestBuilder indexRequestBuilder = client.prepareIndex().setIndex(ingestedIndexNane).setType(DOC_TYPE);

        // Sets the id first and then the pipeline, as added in runIngestion; a primary key column
        // that cannot be read throws SQLException.
        for (final IndexRequestConfigurer indexRequestConsumer : indexRequestConsumers) {
            indexRequestConsumer.apply(resultSet, indexRequestBuilder);
        }

        // Maps the current row into a new map, which the document converter then reshapes into the
        // indexed source.
        final Map<String, Object> source = resultSetProcessor.fillRow(ResultSetProcessor::mapRow, new HashMap<>());

        indexRequestBuilder.setSource(documentConverter.convert(source));

        return indexRequestBuilder.request();
    }

    /**
     * Sends one bulk request synchronously and, on success, records the given id at the given
     * position in the status.
     */
    private void flushBulk(final BulkRequestBuilder builder, final int lastIdPos, final String lastIdValue) {

        // An empty builder is neither sent nor recorded, so the last id stays unchanged.
        if (builder.numberOfActions() == 0) return;

        final BulkResponse bulkResponse = client.bulk(builder.request()).actionGet(bulkTimeout);

        // A single failed item fails the whole flush, and the last id is not advanced.
        if (bulkResponse.hasFailures()) {
            throw new ElasticsearchException(bulkResponse.buildFailureMessage());
        }

        // The builder keeps the id only if the position is newer than the one already stored.
        update(status -> status.setLastId(lastIdPos, lastIdValue));
    }

    /**
     * Streams the result set into bulk batches of batchSize and flushes each full batch on the
     * executor, holding one semaphore permit per flush. Reading stops at the end of the rows, on
     * cancel or on the first flush error seen, and the remaining rows go out in a final flush on
     * this thread.
     */
    private void processResultSet(final ResultSetProcessor resultSetProcessor,
                                  final String ingestedIndexName,
                                  final IndexRequestConfigurer[] indexRequestConsumers) {

        // Tracks flushes in flight so their errors surface and all are awaited before returning.
        final Set<Future> futures = new HashSet<>();
        // One permit per concurrent flush; acquire blocks the reader once maxThreads flushes are
        // running.
        final Semaphore semaphore = new Semaphore(maxThreads);
        try {
            final ResultSet resultSet = resultSetProcessor.getResultSet();

            String lastId = null;
            BulkRequestBuilder builder = newBulkRequestBuilder();
            // The cancel flag is checked after each advance of the cursor, so a cancel stops
            // reading at the next row.
            while (resultSet.next() && !isCancelled()) {

                final IndexRequest indexRequest = buildIndexRequest(resultSetProcessor, resultSet, ingestedIndexName,
                    indexRequestConsumers);

                builder.add(indexRequest);

                // The id the configurers set, for the id-recording of the batch this request
                // joins.
                lastId = indexRequest.id();
                if (builder.numberOfActions() >= batchSize) {

                    // Store the state of the current bulk request
                    // Used for lambda expressions (final variable requirement of lambda expressions)
                    final BulkRequestBuilder finalBuilder = builder;
                    // The position is the count before this row is counted: with batchSize 100,
                    // the first full batch gets position 99 and the second 199, so if the second
                    // flush finishes first, the first one's later update is ignored.
                    final Pair<Integer, String> lastIdPos = Pair.of(recordCounter.get(), lastId);

                    semaphore.acquire();
                    futures.add(
                        executorService.submit(() -> {
                            try {
                                flushBulk(finalBuilder, lastIdPos.getKey(), lastIdPos.getValue());
                            } finally {
                                // Released even when the flush throws, so a failed flush cannot
                                // block the reader.
                                semaphore.release();
                            }
                        }));

                    // Remove references to complete threads
                    final Iterator<Future> futuresIterator = futures.iterator();
                    while (futuresIterator.hasNext()) {
                        final Future future = futuresIterator.next();
                        if (future.isCancelled() || future.isDone()) {
                            // On a done future, get rethrows a flush failure as
                            // ExecutionException, which ends the reading early.
                            future.get();
                            futuresIterator.remove();
                        }
                    }

                    // Create a new bulk request
                    builder = newBulkRequestBuilder();
                }

                // Counted after the batch check, so the batch positions above lag the count by
                // one.
                update(status -> status.setCount(recordCounter.incrementAndGet()));
            }

            // All SQL records have been treated.
            // Wait until each remaining thread is complete. (Threads with errors throw ExecutionException.)
            for (final Future future: futures) {
                // After all batch flushes finish, the remainder is flushed on this thread at a
                // position equal to the full count, which is above every batch position, so its
                // last id wins.
                future.get();
            }

            // Flush the remaining records, if any.
            flushBulk(builder, recordCounter.get(), lastId);

        } catch (SQLException e) {
            // Row reads and primary key reads end up here, tagged with the datasource id.
            throw new ElasticsearchException("An SQL error occured on datasource {}.", e, ingestionProperties.getDatasourceId());
        } catch (ElasticsearchException e) {
            // Catches failures of the final flush and other synchronous calls, rethrown with the
            // target index name.
            throw new ElasticsearchException(
                "An error occurred while trying to put data in the index {}.", e, ingestionProperties.getIndexName());
        } catch (InterruptedException e) {
            throw new ElasticsearchException("The ingestion job {} has been interrupted.", e, getId());
        } catch (ExecutionException e) {
            // A failed batch flush arrives here, wrapped by its future.
            throw new ElasticsearchException("The ingestion job {} failed.", e, getId());
        } finally {
            // Wait until each thread is complete.

            for (final Future future: futures) {
                try {
                    // Runs on every exit path, so no flush is still writing when the method
                    // returns; errors here are only logged, since any failure was already thrown
                    // above.
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    logger.warn("An Ingestion thread failed.", e);
                }
            }
        }
    }

}
