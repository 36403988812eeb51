/*
 * Runs one ingestion job that reads rows from a JDBC result set and bulk-indexes them into an
 * Elasticsearch index. doStart chains asynchronous steps in a fixed order: the strategy prepares
 * the index, an optional ingest pipeline is created, the latest job log and the highest primary
 * key already indexed fill the checkpoint, then the index is ensured, its settings saved and
 * replaced, the mapping applied, the query run and the rows sent in batches. Batches run on the
 * job executor, and a semaphore caps how many are in flight at once. The checkpoint map,
 * pipelineId, previousSettings and positionCounter are set by earlier steps and read by later
 * ones, so the call order matters. Success ends in finishJob, while any failure goes through
 * handleFailure, which marks the status failed and runs the same restore, delete and rollback
 * steps.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.ingestion.transform.RecordTransform;
import io.siren.federate.connector.job.AbstractJob;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.job.JobStatusResponse;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.jdbc.PrivilegedResultSet;
import io.siren.federate.connector.jdbc2.ResultSetProcessor;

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
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.ingest.DeletePipelineRequest;
import org.elasticsearch.action.ingest.PutPipelineRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.IndicesAdminClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;

public class IngestionJob extends AbstractJob<IngestionJobStatus, IngestionJobStatus.Builder> {
    /**
     * Keys of the checkpoint map, which is handed to the query runner so it can resume after the
     * previous run.
     */
    private static final String MAX_PRIMARY_KEY = "max_primary_key";
    private static final String LAST_RECORD_TIMESTAMP = "last_record_timestamp";
    private static final String LAST_RECORD = "last_record";
    /**
     * Combined with the job id to name the ingest pipeline of this job.
     */
    private static final String PIPELINE_PREFIX = "siren-";

    private final TimeValue timeout;
    private final Logger logger;
    private final JobService jobService;
    private final IngestionQueryRunner ingestionHandler;
    private final IndicesAdminClient indicesClient;
    private final Client client;
    private final IngestionProperties properties;
    private final IngestionStrategy indexSettingsManager;
    private final RecordTransform sourceMapper;
    /**
     * Number of rows read so far, incremented once per row after the row is added to a bulk.
     */
    private final AtomicInteger positionCounter;
    private final Map<String, Object> mapping;
    private final Map<String, Object> pipelineSource;
    private final int batchSize;
    private final int maxThreads;
    private final String primaryKeyColumn;
    private final AtomicReference<String> pipelineId;
    /**
     * Index settings captured before ingestion changes them; null means there is nothing to
     * restore.
     */
    private final AtomicReference<IngestedIndexSettings> previousSettings;
    /**
     * Filled by resumeFromLastJob and checkPrimaryKeyField before runIngestion reads it.
     */
    private final Map<String, Object> checkpoint; // Any value can be null, if the value is present.

    public IngestionJob(final Settings settings, final JobService jobService, final IngestionQueryRunner ingestionHandler,
            final Client client, final IngestionDocument decryptedIngestion, final ThreadPool threadPool) {
        super(decryptedIngestion.getId(), JobType.INGESTION, IngestionJobStatus.builder());
        this.timeout = ConnectorSettings.indexTimeoutSetting.get(settings);
        this.logger = LogManager.getLogger(this.getClass());
        this.indicesClient = client.admin().indices();
        this.jobService = jobService;
        this.ingestionHandler = ingestionHandler;
        this.properties = decryptedIngestion.getProperties();
        this.client = client;
        this.positionCounter = new AtomicInteger();
        // Smaller of the write pool maximum and the job service maximum, but never below 1; for
        // example a write pool of 8 and max jobs of 3 gives 3, and a zero from either gives 1.
        this.maxThreads = Math.max(1, Math.min(threadPool.info(ThreadPool.Names.WRITE).getMax(), jobService.getMaxJobs()));
        this.indexSettingsManager = IngestionStrategy.forProperties(properties);
        this.primaryKeyColumn = properties.getPrimaryKeyField();
        this.sourceMapper = RecordTransform.createRecordTransform(properties.getTransforms());
        this.mapping = properties.getEffectiveMapping();
        this.pipelineSource = properties.getPipeline();
        final Integer configuredBatchSize = properties.getBatchSize();
        // A null, zero or negative configured size falls back to the bulk size setting; for
        // example 0 uses the setting and 200 uses 200.
        this.batchSize = configuredBatchSize != null && configuredBatchSize > 0 ? configuredBatchSize
                : ConnectorSettings.bulkSizeSetting.get(settings);
        this.pipelineId = new AtomicReference<>();
        this.previousSettings = new AtomicReference<>();
        this.checkpoint = new LinkedHashMap<>();
    }

    /**
     * Creates the index only when it is not already there, and answers with null in both cases.
     */
    private void ensureIndex(final String indexName, final ActionListener<Void> listener) {
        indicesClient.prepareGetIndex()
                .setIndices(indexName)
                .setIndicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN_CLOSED)
                .execute(ActionListener.wrap(indexResponse -> {
                    // The lenient options make a missing index come back as an empty result, not
                    // as an error.
                    if (indexResponse.getIndices().length > 0) {
                        listener.onResponse(null); // The index has been found.
                        return;
                    }
                    new CreateIndexRequestBuilder(indicesClient)
                            .setIndex(indexName)
                            .setTimeout(ConnectorSettings.defaultActionTimeout)
                            .execute(ActionListener.wrap(createIndexResponse -> {
                                listener.onResponse(null);
                            }, listener::onFailure));
                }, listener::onFailure));
    }

    /**
     * With no mapping configured, the listener gets a null response and no request is sent.
     */
    private void applyMapping(final String indexName, final ActionListener<AcknowledgedResponse> listener) {
        if (mapping == null || mapping.isEmpty()) {
            listener.onResponse(null);
            return;
        }
        // A failure is wrapped so that the message names the index.
        new PutMappingRequestBuilder(indicesClient).setIndices(indexName)
                .setSource(mapping)
                .setMasterNodeTimeout(ConnectorSettings.defaultActionTimeout)
                .execute(ActionListener.wrap(response -> listener.onResponse(response),
                        e -> listener.onFailure(new ElasticsearchException("Cannot apply the mapping to the index {}.", e, indexName))));
    }

    /**
     * Answers with the pipeline id, or with null when no pipeline is configured, in which case
     * buildRequestConsumers adds no pipeline configurer.
     */
    private void createPipeline(final ActionListener<String> listener) {
        if (pipelineSource == null || pipelineSource.isEmpty()) {
            listener.onResponse(null);
            return;
        }
        final String pipelineId = PIPELINE_PREFIX.concat(getId());
        final XContentBuilder builder;
        try {
            builder = XContentFactory.contentBuilder(XContentType.JSON).map(pipelineSource);
        } catch (final IOException e) {
            // The exception is thrown to the caller instead of being passed to the listener.
            throw new ElasticsearchException("Error while reading the pipeline for the job {}.", e, getId());
        }
        final BytesArray bytes = new BytesArray(Strings.toString(builder));
        final PutPipelineRequest putPipelineRequest = new PutPipelineRequest(pipelineId, bytes, XContentType.JSON)
                .timeout(ConnectorSettings.defaultActionTimeout);
        client.admin().cluster().putPipeline(putPipelineRequest, ActionListener.wrap(acknowledgedResponse -> listener.onResponse(pipelineId),
                e -> listener.onFailure(new ElasticsearchException("Cannot create a pipeline record {} for the job {}.", e, pipelineId, getId()))));
    }

    /**
     * Deletes the staging index only when the job status already holds errors; a run without
     * errors keeps it.
     */
    private void rollbackSettings(final ActionListener<Void> listener) {
        if (indexSettingsManager != null && getCurrentStatus().hasErrors()) {
            indexSettingsManager.deleteStagingIndex(indicesClient, listener);
            return;
        }
        listener.onResponse(null);
    }

    /**
     * Clears the saved settings once they are applied, so a later call in cleanup answers at once
     * without reapplying them.
     */
    private void restorePreviousSettings(final ActionListener<AcknowledgedResponse> listener) {
        if (previousSettings.get() == null) {
            listener.onResponse(null);
            return;
        }
        previousSettings.get().applySettings(indicesClient, ActionListener.wrap(r -> {
            previousSettings.set(null);
            listener.onResponse(r);
        }, listener::onFailure));
    }

    /**
     * Clears the stored id after deletion, so a second call is a no-op.
     */
    private void deletePipeline(final ActionListener<Void> listener) {
        if (pipelineId.get() == null) {
            listener.onResponse(null);
            return;
        }
        final DeletePipelineRequest deletePipelineRequest = new DeletePipelineRequest(pipelineId.get())
                .timeout(ConnectorSettings.defaultActionTimeout);
        client.admin().cluster().deletePipeline(deletePipelineRequest, ActionListener.wrap(acknowledgedResponse -> {
            pipelineId.set(null);
            listener.onResponse(null);
        }, e -> listener.onFailure(new ElasticsearchException("Cannot delete the pipeline record {} for the job {}.", e, pipelineId.get(), getId()))));
    }

    /**
     * Uses the last logged status of this job: its end time becomes LAST_RECORD_TIMESTAMP and,
     * when a last id was logged, the matching document's source becomes LAST_RECORD. A missing
     * log, status, index or document leaves those keys unset.
     */
    private void resumeFromLastJob(final Pair<String, JobStatusResponse> lastJobLog, final ActionListener<Void> listener) {
        if (lastJobLog == null || lastJobLog.getValue() == null) {
            listener.onResponse(null);
            return;
        }
        final IngestionJobStatus jobStatus = (IngestionJobStatus) lastJobLog.getValue().getProperties();
        if (jobStatus == null) {
            listener.onResponse(null);
            return;
        }
        if (jobStatus.getEndTime() != null) {
            // Stored as epoch milliseconds.
            checkpoint.put(LAST_RECORD_TIMESTAMP, jobStatus.getEndTime().millis());
        }
        if (StringUtils.isBlank(jobStatus.getLastId())) {
            listener.onResponse(null); // There is no previous last ID.
            return;
        }

        // Carries the previous last id into the new status at position -1, before any row of this
        // run has been counted.
        updateStatus(builder -> builder.updateLastId(-1, jobStatus.getLastId()));

        indicesClient.prepareGetIndex()
                .setIndices(properties.getTarget())
                .setIndicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN_CLOSED)
                .execute(ActionListener.wrap(indexResponse -> {
                    // Without the target index there is no document to fetch, so LAST_RECORD stays
                    // unset.
                    if (indexResponse.getIndices().length == 0) {
                        listener.onResponse(null); // The index doesn't exist.
                        return;
                    }

                    new GetRequestBuilder(client).setIndex(properties.getTarget())
                            .setId(jobStatus.getLastId())
                            .execute(ActionListener.wrap(getResponse -> {
                                if (getResponse.isExists()) {
                                    checkpoint.put(LAST_RECORD, getResponse.getSourceAsMap());
                                }
                                listener.onResponse(null);
                            }, listener::onFailure));
                }, listener::onFailure));
    }

    /**
     * Runs restore, pipeline deletion and rollback in the same order as finishJob, but each
     * through cleanupListener, so a failing step is logged and the next step still runs; the
     * caller always gets a response.
     */
    private void cleanUp(final ActionListener<Void> listener) {
        restorePreviousSettings(cleanupListener(() -> deletePipeline(cleanupListener(() -> rollbackSettings(cleanupListener(() -> listener.onResponse(null)))))));
    }

    /**
     * The status is marked failed before cleanup, so rollbackSettings sees the errors and deletes
     * the staging index.
     */
    private void handleFailure(final Exception exception, final Consumer<Exception> onFailure) {
        updateStatus(builder -> builder.fail(exception));
        cleanUp(cleanupListener(() -> onFailure.accept(exception)));
    }

    /**
     * Unlike cleanUp, the first failing step stops the chain and goes to the listener, and the
     * remaining steps are skipped.
     */
    private void finishJob(final IngestionJobStatus finalStatus, final ActionListener<IngestionJobStatus> listener) {
        restorePreviousSettings(ActionListener.wrap(r1 -> {
            deletePipeline(ActionListener.wrap(r2 -> {
                rollbackSettings(ActionListener.wrap(r3 -> {
                    listener.onResponse(finalStatus);
                }, listener::onFailure));
            }, listener::onFailure));
        }, listener::onFailure));
    }

    /**
     * Runs the index-side steps in order: ensure the index, save and replace its settings, apply
     * the mapping, run the query, send the records and swap the alias. A failure at any step goes
     * to handleFailure.
     */
    private void prepareIndex(final String ingestedIndexName, final List<IndexRequestConfigurer> indexRequestConsumers, final ActionListener<IngestionJobStatus> listener) {
        ensureIndex(ingestedIndexName, ActionListener.wrap(v -> {
            IngestedIndexSettings.load(logger, indicesClient, ingestedIndexName, ActionListener.wrap(previousSettingsLoaded -> {
                // Saved before new settings are applied, so cleanup can restore them even if a
                // later step fails.
                previousSettings.set(previousSettingsLoaded);
                previousSettingsLoaded.withSettings("-1", "0").applySettings(indicesClient, ActionListener.wrap(newSettings -> {
                    applyMapping(ingestedIndexName, ActionListener.wrap(acknowledgedResponse -> {
                        // The checkpoint is complete at this point, because doStart runs
                        // resumeFromLastJob and checkPrimaryKeyField first.
                        ingestionHandler.runIngestion(properties, checkpoint, ActionListener.wrap(resultSetProcessor -> {
                            ingestRecords(resultSetProcessor, ingestedIndexName, indexRequestConsumers.toArray(new IndexRequestConfigurer[0]), ActionListener.wrap(st -> {
                                // The status is captured before the alias swap; finishJob later
                                // hands it to the caller.
                                final IngestionJobStatus finalStatus = updateStatus(status -> status.withInfos("Cleaning up the ingestion job."));
                                // The alias moves only after every batch has been written without
                                // error.
                                indexSettingsManager.swapAlias(indicesClient, ActionListener.wrap(nothing -> {
                                    listener.onResponse(finalStatus);
                                }, e -> handleFailure(e, listener::onFailure)));
                            }, e -> handleFailure(e, listener::onFailure)));
                        }, e -> handleFailure(e,  listener::onFailure)));
                    }, e -> handleFailure(e,  listener::onFailure)));
                }, e -> handleFailure(e,  listener::onFailure)));
            }, e -> handleFailure(e,  listener::onFailure)));
        }, e -> handleFailure(e,  listener::onFailure)));
    }

    /**
     * Answers true when the target index has a mapping for the field; lenient options let a
     * missing index pass without an error.
     */
    private void checkFieldExists(final String fieldName, final ActionListener<Boolean> listener) {
        client.admin().indices().getFieldMappings(new GetFieldMappingsRequest()
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false, false))
                .indices(properties.getTarget())
                .fields(fieldName),
                ActionListener.wrap(response -> {
                    // Looked up under the target name given in the request.
                    GetFieldMappingsResponse.FieldMappingMetadata fieldMapping = response.fieldMappings(properties.getTarget(), fieldName);
                    listener.onResponse(fieldMapping != null);
                }, listener::onFailure));
    }

    /**
     * When the primary key field is mapped, finds its largest value in the target and stores it as
     * MAX_PRIMARY_KEY. A blank key column, an unmapped field or an empty index leaves the key
     * unset.
     */
    private void checkPrimaryKeyField(final ActionListener<Void> listener) {
        if (StringUtils.isBlank(primaryKeyColumn)) {
            listener.onResponse(null);
            return;
        }
        // Check whether the primary key column already exists.
        checkFieldExists(primaryKeyColumn,
                ActionListener.wrap(exists -> {
                    if (exists) {
                        // A descending sort on the key with one hit returns the document holding
                        // the largest key.
                        final SearchRequest maxSearch = client.prepareSearch(properties.getTarget())
                                .setIndicesOptions(IndicesOptions.fromOptions(true, true, true, false, false))
                                .setSize(1)
                                .setTimeout(ConnectorSettings.defaultActionTimeout)
                                .setQuery(new MatchAllQueryBuilder())
                                .addSort(primaryKeyColumn, SortOrder.DESC).request();
                        client.search(maxSearch, ActionListener.wrap(searchResponse -> {
                            final SearchHits searchHits = searchResponse.getHits();
                            if (searchHits.getTotalHits().value > 0) {
                                // Read from the hit's source, so a document without the field
                                // stores null under the key.
                                final Object object = searchHits.getAt(0).getSourceAsMap().get(primaryKeyColumn);
                                checkpoint.put(MAX_PRIMARY_KEY, object);
                            }
                            listener.onResponse(null);
                        }, e -> handleFailure(e,  listener::onFailure)));
                    } else {
                        listener.onResponse(null);
                    }
                }, e -> handleFailure(e,  listener::onFailure)));
    }

    /**
     * Stores the pipeline id for deletePipeline and builds the per-row request setup; the id
     * configurer is always first.
     */
    private List<IndexRequestConfigurer> buildRequestConsumers(final String pipelineId) {
        this.pipelineId.set(pipelineId);
        List<IndexRequestConfigurer> indexRequestConsumers = new ArrayList<>();
        // Builder used to configure how the index requests will be built.
        if (StringUtils.isBlank(primaryKeyColumn)) {
            // Without a primary key column, each row gets a fresh id from JobService.generateId.
            indexRequestConsumers.add((resultSet, indexRequestBuilder) -> indexRequestBuilder.setId(JobService.generateId()));
        } else {
            // The primary key value, read as a string from the current row, becomes the document
            // id.
            indexRequestConsumers.add((resultSet, indexRequestBuilder) -> indexRequestBuilder.setId(resultSet.getString(primaryKeyColumn)));
        }
        if (!StringUtils.isBlank(pipelineId)) {
            indexRequestConsumers.add((resultSet, indexRequestBuilder) -> indexRequestBuilder.setPipeline(pipelineId));
        }
        return indexRequestConsumers;
    }

    @Override
    protected void doStart(final ActionListener<IngestionJobStatus> listener) {
        final IndicesAdminClient indicesClient = client.admin().indices();
        // Each step starts in the success callback of the one before, and every failure goes
        // through handleFailure, which fails the status and cleans up before telling the listener.
        indexSettingsManager.prepareIndex(indicesClient, ActionListener.wrap( ingestedIndexName -> {
            createPipeline(ActionListener.wrap(pipelineId -> {
                // Called before prepareIndex, so the pipeline id is already stored if the job
                // fails later.
                final List<IndexRequestConfigurer> indexRequestConsumers = buildRequestConsumers(pipelineId);
                jobService.findLatestLog(getId(), ActionListener.wrap(lastJobLog -> {
                    resumeFromLastJob(lastJobLog, ActionListener.wrap(nothing -> {
                        checkPrimaryKeyField(ActionListener.wrap(n -> {
                            prepareIndex(ingestedIndexName, indexRequestConsumers, ActionListener.wrap(finalStatus -> {
                                finishJob(finalStatus, listener);
                            }, e -> handleFailure(e, listener::onFailure)));
                        }, e -> handleFailure(e, listener::onFailure)));
                    }, e -> handleFailure(e, listener::onFailure)));
                }, e -> handleFailure(e, listener::onFailure)));
            }, e -> handleFailure(e, listener::onFailure)));
        }, e -> handleFailure(e, listener::onFailure)));
    }

    private BulkRequestBuilder newBulkRequest() {
        // With an immediate refresh, each bulk is searchable as soon as it returns.
        return client.prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
    }

    private IndexRequest buildIndexRequest(final ResultSetProcessor resultSetProcessor, final ResultSet resultSet,
            final String ingestedIndexNane, final IndexRequestConfigurer[] indexRequestConsumers) throws SQLException {
        final IndexRequestBuilder indexRequestBuilder = client.prepareIndex().setIndex(ingestedIndexNane);
        // The configurers run before fillRow, while the cursor is still on this row. The id
        // configurer reads the primary key column from it.
        for (final IndexRequestConfigurer indexRequestConsumer : indexRequestConsumers) {
            indexRequestConsumer.apply(resultSet, indexRequestBuilder);
        }
        // Each value goes through normalizeJdbcValue into a new map, and the configured transforms
        // then reshape that map into the document source.
        final Map<String, Object> source = resultSetProcessor.fillRow(ResultSetProcessor::normalizeJdbcValue, new HashMap<>());
        indexRequestBuilder.setSource(sourceMapper.transform(source));
        return indexRequestBuilder.request();
    }

    /**
     * An empty bulk sends no request and reports the current status. A bulk without failures
     * records the last id and its position, and any failed item fails the whole flush with the
     * combined failure message.
     */
    private void flushBulk(final BulkRequestBuilder builder, final int lastIdPos, final String lastIdValue, final ActionListener<IngestionJobStatus> listener) {
        if (builder.numberOfActions() == 0) {
            listener.onResponse(getCurrentStatus());
            return;
        }

        client.bulk(builder.setTimeout(timeout).request(), ActionListener.wrap(response -> {
            if (!response.hasFailures()) {
                final IngestionJobStatus lastStatus = updateStatus(status -> status.updateLastId(lastIdPos, lastIdValue));
                listener.onResponse(lastStatus);
            } else {
                // The position and last id stay at their previous values, so the checkpoint never
                // moves past a failed bulk.
                listener.onFailure(new ElasticsearchException(response.buildFailureMessage()));
            }
        }, listener::onFailure));
    }

    /**
     * Runs on an executor thread and blocks until its bulk completes. Both paths release the
     * permit that ingestRecords acquired, so the reading loop cannot stay blocked on a finished
     * batch.
     */
    private void consumeBatch(final Semaphore semaphore, final BulkRequestBuilder finalBuilder,
            final Pair<Integer, String> lastIdPos) {
        logger.trace("Consumer threads start with lastID: {}",  lastIdPos.getValue());
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // A failed bulk marks the job status as failed and is rethrown below, so the future fails
        // and awaitFutures and the loops below stop the reading.
        final AtomicReference<Exception> failure = new AtomicReference<>();
        flushBulk(finalBuilder, lastIdPos.getKey(), lastIdPos.getValue(), ActionListener.wrap(status -> {
            semaphore.release();
            countDownLatch.countDown();
        }, e1 -> {
            try {
                failure.set(e1);
                // Marking the status failed here lets rollbackSettings delete the staging index
                // later.
                updateStatus(builder -> builder.fail(e1));
            } finally {
                semaphore.release();
                countDownLatch.countDown();
                logger.error(() -> "The ingestion thread " + getId() + " has been interrupted: ", e1);
            }
        }));
        // One cannot finish the method until the bulk is written in the index.
        // This also throttles the rate at which the records are sent.
        try {
            // After an interrupt the wait ends early and the method goes on to the failure check
            // below.
            countDownLatch.await();
        } catch (final InterruptedException e) {
            logger.warn(() -> "The ingestion thread " + getId() + " has been interrupted: ", e);
            Thread.currentThread().interrupt();
        }
        if (failure.get() != null) {
            throw new ElasticsearchException("The ingestion job {} failed.", failure.get(), getId());
        }
    }

    /**
     * A non-blocking sweep: only finished or cancelled futures are read and removed, so a failed
     * batch surfaces its ExecutionException here, and running batches are left in the set.
     */
    private void awaitFutures(final Set<Future> futures) throws ExecutionException, InterruptedException {
        Iterator<Future> futuresIterator = futures.iterator();
        while (futuresIterator.hasNext()) {
            Future future = futuresIterator.next();
            if (future.isCancelled() || future.isDone()) {
                // If the future has been done or has been cancelled, let's call get() so that
                // exceptions are thrown and it is removed from list.
                future.get();
                futuresIterator.remove();
            }
        }
    }

    /**
     * Reads rows on the calling thread and hands each full bulk to the executor; the semaphore
     * allows at most maxThreads bulks at once. For example, with a batch size of 500 and 3
     * threads, the fourth full bulk waits at acquire until one of the first three finishes.
     */
    private void ingestRecords(final ResultSetProcessor resultSetProcessor, final String ingestedIndexName,
            final IndexRequestConfigurer[] indexRequestConsumers, final ActionListener<IngestionJobStatus> listener) {
        final Set<Future> futures = new HashSet<>();
        final Semaphore semaphore = new Semaphore(maxThreads);
        try {
            final ResultSet resultSet = resultSetProcessor.getResultSet();
            String lastId = null;
            BulkRequestBuilder builder = newBulkRequest();
            // Reading stops at the end of the rows or once an abort is requested.
            while (PrivilegedResultSet.next(resultSet) && !isAbortRequested()) {
                final IndexRequest indexRequest = buildIndexRequest(resultSetProcessor, resultSet, ingestedIndexName,
                        indexRequestConsumers);
                builder.add(indexRequest);
                // The id set by the first configurer, either the primary key value or a generated
                // id.
                lastId = indexRequest.id();
                if (builder.numberOfActions() >= batchSize) {
                    final BulkRequestBuilder finalBuilder = builder;
                    // The position is taken before this row is counted; the first bulk of 500 is
                    // recorded at position 499 with the id of the 500th row.
                    final Pair<Integer, String> lastIdPos = Pair.of(positionCounter.get(), lastId);
                    // Taken here and released by consumeBatch when its bulk finishes.
                    semaphore.acquire();
                    futures.add(jobService.getJobExecutor().submit(() -> {
                        consumeBatch(semaphore, finalBuilder, lastIdPos);
                    }));
                    // Throws as soon as a finished batch has failed, which stops the reading.
                    awaitFutures(futures); // Cleanup futures.
                    // Each submitted task keeps its own builder, so the loop starts a new one.
                    builder = newBulkRequest();
                }
                // The count in the status follows every row read, whether or not its bulk has been
                // sent yet.
                updateStatus(status -> status.count(positionCounter.incrementAndGet()));
            }
            // Let's wait for all the records to be sent before triggering the last action.
            for (final Future future : futures) {
                future.get();
            }

            // Let's submit the last batch.
            logger.trace("lastID final: {}",  lastId);
            // Sends the last partial bulk with the total row count as position; an empty bulk only
            // reports the status.
            flushBulk(builder, positionCounter.get(), lastId, listener);
        } catch (final SQLException e) {
            // Each exception is rethrown as an ElasticsearchException; inside the
            // ActionListener.wrap of prepareIndex it reaches the failure callback and so
            // handleFailure.
            throw new ElasticsearchException("An SQL error occured on datasource {}.", e, properties.getDatasource());
        } catch (final ElasticsearchException e) {
            throw new ElasticsearchException("An error occurred while trying to put data in the index {}.", e,
                    properties.getTarget());
        } catch (final InterruptedException e) {
            throw new ElasticsearchException("The ingestion job {} has been interrupted.", e, getId());
        } catch (final ExecutionException e) {
            throw new ElasticsearchException("The ingestion job {} failed.", e, getId());
        } finally {
            // Wait for the threads that may still be running.
            for (final Future future : futures) {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    logger.warn("An Ingestion thread failed.", e);
                }
            }
        }
    }

    /**
     * Sets up one index request from the current row; it may throw SQLException while reading
     * columns.
     */
    @FunctionalInterface
    private interface IndexRequestConfigurer {
        /**
         * Apply the configurer on the index request builder.
         */
        void apply(ResultSet resultSet, IndexRequestBuilder indexRequestBuilder) throws SQLException;
    }

    <Response> ActionListener<Response> cleanupListener(final Runnable runnable) {
        // Wraps a step of cleanUp so that the next step runs whether this one succeeds or fails.
        return new RunnableListener<>(runnable);
    }

    /**
     * Runs the task on both success and failure. An exception from the task on the success path is
     * logged and not passed on.
     */
    private class RunnableListener<Response> implements ActionListener<Response> {

        private final Runnable task;

        private RunnableListener(final Runnable runnable) {
            this.task = runnable;
        }

        @Override
        public void onResponse(final Response response) {
            try {
                task.run();
            } catch (final Exception e) {
                logger.error("Unexpected error during ingestion job " + getId() + " cleaning.", e);
            }
        }

        @Override
        public void onFailure(final Exception e) {
            // The failure is logged and the task still runs; an exception from the task here is
            // not caught.
            logger.warn(() -> "Unexpected error during ingestion job " + getId() + " cleaning.", e);
            task.run();
        }
    }
}
