/*
 * Runs one SQL-to-index ingestion as a chain of listener callbacks: resolve the target index name,
 * create an optional ingest pipeline, load progress from the job's previous log and the current
 * maximum primary key, prepare the index, stream the query's rows into bulk requests, then swap
 * aliases and clean up. Rows are read on the calling thread, and full batches are handed to the
 * job service executor, with a semaphore bounding how many bulks are in flight. The pipeline id,
 * the saved index settings and the progress map are shared state: earlier steps fill them and
 * later steps read or undo them. Failures funnel through handleFailure, which marks the status
 * failed and runs a cleanup that goes on even when its own steps fail.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.ingestion.transform.DocumentConverter;
import io.siren.federate.connector.jdbc.QueryService;
import io.siren.federate.connector.jdbc.ResultSetProcessor;
import io.siren.federate.connector.jobs.AbstractJob;
import io.siren.federate.connector.jobs.JobService;
import io.siren.federate.connector.jobs.JobStatusDocument;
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
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexAction;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsAction;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingAction;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.get.GetAction;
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
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous job handling the ingestion of SQL data.
 */
public class SqlIngestionJob extends AbstractJob<IngestionJobStatus, IngestionJobStatus.JobStatusBuilder> {

    /**
     * Keys of progressFields, the map handed to readIngestionData; this key holds the primary-key
     * value of the top document when the target is sorted descending on that key.
     */
    private static final String MAX_PRIMARY_KEY = "max_primary_key";
    /**
     * Holds the previous run's run time in milliseconds.
     */
    private static final String LAST_RECORD_TIMESTAMP = "last_record_timestamp";
    /**
     * Holds the source of the target document whose id was the previous run's last id.
     */
    private static final String LAST_RECORD = "last_record";
    /**
     * Prepended to the job id to name the ingest pipeline, so job abc gets pipeline siren-abc.
     */
    private static final String PIPELINE_PREFIX = "siren-";
    private final Logger logger;
    private final JobService jobService;
    private final QueryService queryService;
    private final IndicesAdminClient indicesAdminClient;
    private final Client client;
    private final IngestionProperties ingestionProperties;
    private final IngestionStrategy indexSetup;
    private final DocumentConverter documentConverter;
    /**
     * Rows read so far, incremented once per row after it is added to the current bulk; it also
     * supplies the position recorded with each flushed batch.
     */
    private final AtomicInteger processedCount;
    private final Map<String, Object> mappings;
    private final Map<String, Object> pipelineDefinition;
    private final int batchSize;
    private final int writeThreads;
    private final String primaryKey;
    private final TimeValue bulkTimeout;

    /**
     * Set by buildConsumers and cleared once deletePipeline succeeds, so a second cleanup pass
     * skips the deletion.
     */
    private final AtomicReference<String> pipelineId;
    /**
     * Holds the index settings read before ingestion changed them; cleared only after they have
     * been re-applied successfully.
     */
    private final AtomicReference<IndexSettingsUpdater> settingsRestorer;

    /**
     * Progress values gathered by resumeFromLastJob and checkPrimaryKeyMapping; each write happens
     * in a step that completes before the data query is started.
     */
    private final Map<String, Object> progressFields;

    /**
     * Instantiates a new Ingestion job.
     *
     * @param settings                The connector settings.
     * @param jobService              the job service
     * @param queryService            the query service
     * @param client                  the client
     * @param decryptedIngestion      the ingestion configuration
     * @param threadPool              the thread pool service
     */
    public SqlIngestionJob(Settings settings, JobService jobService, QueryService queryService, Client client, IngestionSection decryptedIngestion, ThreadPool threadPool) {
        super(decryptedIngestion.getId(), JobType.INGESTION, IngestionJobStatus.newBuilder());
        // Timeout applied to every bulk request sent by flushBulk.
        bulkTimeout = ConnectorSettings.indexTimeoutSetting.get(settings);
        logger = LoggerFactory.getLogger(this.getClass());
        indicesAdminClient = client.admin().indices();
        this.jobService = jobService;
        this.queryService = queryService;
        this.ingestionProperties = (IngestionProperties) decryptedIngestion.getProperties();
        this.client = client;
        processedCount = new AtomicInteger();
        // Bulk concurrency is the smaller of the cluster write pool maximum and the job service
        // limit, but at least one: a pool of 8 and a limit of 4 give 4, and a limit of 0 still
        // gives 1.
        writeThreads = Math.max(1, Math.min(threadPool.info(ThreadPool.Names.WRITE).getMax(), jobService.getMaxThreads()));
        indexSetup = IngestionStrategy.createStrategy(ingestionProperties);
        primaryKey = ingestionProperties.getPkField();
        documentConverter = DocumentConverter.create(ingestionProperties.getTransforms());
        mappings = ingestionProperties.getEffectiveMapping();
        pipelineDefinition = ingestionProperties.getPipeline();
        Integer batchSize = ingestionProperties.getBatchSize();
        // A missing or non-positive batch size falls back to the bulk size setting, so 0 or -5
        // both use that default while 500 is kept.
        this.batchSize = (batchSize == null || batchSize <= 0) ? ConnectorSettings.bulkSizeSetting.get(settings) : batchSize;
        pipelineId = new AtomicReference<>();
        settingsRestorer = new AtomicReference<>();
        progressFields = new LinkedHashMap<>();
    }

    /**
     * Create an index whose name is indexName if it does not exists
     *
     * @param indexName the index to create
     * @param listener  a callback listener
     */
    private void ensureIndexExists(String indexName, ActionListener<Void> listener) {
        // Creation is attempted only after the existence check says the index is absent; both
        // paths end with a null response so the caller can chain its next step.
        new IndicesExistsRequestBuilder(indicesAdminClient, IndicesExistsAction.INSTANCE).setIndices(indexName).setMasterNodeTimeout(ConnectorSettings.defaultActionTimeout).execute(
                ActionListener.wrap(response -> {
                    if (response.isExists()) {
                        listener.onResponse(null);
                    } else {
                        new CreateIndexRequestBuilder(indicesAdminClient, CreateIndexAction.INSTANCE).setIndex(indexName).setTimeout(ConnectorSettings.defaultActionTimeout).execute(
                           ActionListener.wrap(createIndexResponse -> listener.onResponse(null), listener::onFailure)
                        );
                    }
                }, listener::onFailure)
        );
    }

    /**
     * Apply the mapping for the index if declared.
     *
     * @param indexName the index name
     * @param listener  the callback listener
     */
    private void applyMapping(String indexName, ActionListener<AcknowledgedResponse> listener) {
        if (mappings != null && !mappings.isEmpty()) {
            // The mapping is put under the type name _doc, and a failure is rewrapped with the
            // index name in its message.
            new PutMappingRequestBuilder(indicesAdminClient, PutMappingAction.INSTANCE).setIndices(indexName).setSource(mappings).setType("_doc").setMasterNodeTimeout(ConnectorSettings.defaultActionTimeout).execute(
                    ActionListener.wrap(
                            listener::onResponse,
                            e -> listener.onFailure(new ElasticsearchException("Cannot apply the mapping to the index {}.", e, indexName))));
        } else {
            // Having nothing to apply counts as success, with a null response.
            listener.onResponse(null);
        }
    }

    /**
     * Creates the ingest pipeline if any.
     *
     * @param listener the callback listener
     */
    private void createPipeline(ActionListener<String> listener) {
        if (pipelineDefinition != null && !pipelineDefinition.isEmpty()) {
            final String pipelineId = PIPELINE_PREFIX.concat(getId());
            XContentBuilder builder;
            try {
                // Serializing the configured map can throw; that exception is thrown directly
                // instead of going to the listener, and in execute2 it is raised inside an
                // ActionListener.wrap callback, which routes it to that listener's failure path.
                builder = XContentFactory.contentBuilder(XContentType.JSON).map(pipelineDefinition);
            } catch (IOException e) {
                throw new ElasticsearchException("Error while reading the pipeline for the job {}.", e, getId());
            }
            BytesArray bytes = new BytesArray(Strings.toString(builder));
            PutPipelineRequest putPipelineRequest = new PutPipelineRequest(pipelineId, bytes, XContentType.JSON).timeout(ConnectorSettings.defaultActionTimeout);
            client.admin().cluster().putPipeline(putPipelineRequest,
                    ActionListener.wrap(
                        acknowledgedResponse -> listener.onResponse(pipelineId),
                        e -> listener.onFailure(new ElasticsearchException("Cannot create a pipeline record {} for the job {}.", e, pipelineId, getId()))
                    ));
        } else {
            // Without a pipeline definition the listener receives null, which buildConsumers
            // stores and then treats as no pipeline.
            listener.onResponse(null);
        }
    }

    /**
     * Deletes the staging index through the ingestion strategy only when the current status
     * carries errors, so a run without errors keeps it; otherwise the step completes at once.
     */
    private void cleanupIndex(ActionListener<Void> listener) {
        if (indexSetup != null && getCurrentStatus().hasErrors()) {
            indexSetup.deleteStagingIndex(indicesAdminClient, listener);
        } else {
            listener.onResponse(null);
        }
    }

    private void restoreIndexSettings(ActionListener<AcknowledgedResponse> listener) {
        // Re-applies the settings captured before ingestion, then clears the holder so a repeated
        // cleanup pass does nothing; if applying fails, the holder is kept.
        if (settingsRestorer.get() == null) {
            listener.onResponse(null);
            return;
        }
        settingsRestorer.get().applySettings(indicesAdminClient, ActionListener.wrap(response -> {
            settingsRestorer.set(null);
            listener.onResponse(response);
        }, listener::onFailure));
    }

    /**
     * Delete the ingest pipeline
     *
     * @param listener the callback listener
     */
    private void deletePipeline(ActionListener<Void> listener) {
        // A null id means no pipeline was created or it was already deleted, so nothing is sent.
        if (pipelineId.get() == null) {
            listener.onResponse(null);
            return;
        }
        DeletePipelineRequest deletePipelineRequest = new DeletePipelineRequest(pipelineId.get()).timeout(ConnectorSettings.defaultActionTimeout);
        client.admin().cluster().deletePipeline(deletePipelineRequest, ActionListener.wrap(
                n -> {
                    pipelineId.set(null);
                    listener.onResponse(null);
                },
                e -> listener.onFailure(new ElasticsearchException("Cannot delete the pipeline record {} for the job {}.", e, pipelineId.get(), getId()))
        ));
    }

    /**
     * Loads progress from the previous run's log: its run time goes into progressFields, its last
     * id into the current status and, when the target index holds a document with that id, that
     * document's source goes into progressFields. Each missing piece ends the step early with a
     * null response, not a failure.
     */
    private void resumeFromLastJob(Pair<String, JobStatusDocument> lastJobLog, ActionListener<Void> listener) {
        if (lastJobLog == null || lastJobLog.getValue() == null) {
            listener.onResponse(null);
            return;
        }
        IngestionJobStatus jobStatus = (IngestionJobStatus) lastJobLog.getValue().getProperties();
        if (jobStatus == null) {
            listener.onResponse(null);
            return;
        }
        if (jobStatus.getRunTime() != null) {
            progressFields.put(LAST_RECORD_TIMESTAMP, jobStatus.getRunTime().millis()) ;
        }
        if (StringUtils.isBlank(jobStatus.getLastId())) {
            listener.onResponse(null);
            return;
        }
        // Records the previous last id with position -1, so the status still carries it if this
        // run flushes nothing.
        updateStatus(builder -> builder.updateLastId(-1, jobStatus.getLastId()));
        new IndicesExistsRequestBuilder(client, IndicesExistsAction.INSTANCE)
                .setIndices(ingestionProperties.getTarget())
                .setMasterNodeTimeout(ConnectorSettings.defaultActionTimeout)
                .execute(ActionListener.wrap(indicesExistsResponse -> {
                    // Without a target index there is no document to look up, so the step ends
                    // successfully.
                    if (!indicesExistsResponse.isExists()) {
                        listener.onResponse(null);
                        return;
                    }
                    new GetRequestBuilder(client, GetAction.INSTANCE)
                            .setIndex(ingestionProperties.getTarget())
                            .setId(jobStatus.getLastId())
                            .execute(ActionListener.wrap(getResponse -> {
                                if (getResponse.isExists()) {
                                    // The whole source map of the previous last document is
                                    // stored; a missing document stores nothing.
                                    progressFields.put(LAST_RECORD, getResponse.getSourceAsMap());
                                }
                                listener.onResponse(null);
                            }, listener::onFailure));
                }, listener::onFailure));
    }

    /**
     * Cleanup that tolerates errors: each step is wrapped by toListener, so a failing step is
     * logged and the next one still runs, in the order settings, pipeline, staging index.
     */
    private void cleanUp(ActionListener<Void> listener) {
        restoreIndexSettings(
                toListener(() -> deletePipeline(
                        toListener(() -> cleanupIndex(
                                toListener(() -> listener.onResponse(null)))))));
    }

    private void handleFailure(Exception exception, Consumer<Exception> onFailure) {
        // The status is marked failed before cleanup, so cleanupIndex sees errors and deletes the
        // staging index; the original exception is then handed on.
        updateStatus(builder -> builder.fail(exception));
        cleanUp(toListener(() -> onFailure.accept(exception)));
    }

    private void finishJob(IngestionJobStatus finalStatus, ActionListener<IngestionJobStatus> listener) {
        // Cleanup on the success path, in the same order as cleanUp but strict: a step failure
        // goes straight to the listener and the remaining steps are skipped. cleanupIndex deletes
        // the staging index here only if the status already has errors.
        restoreIndexSettings(ActionListener.wrap(
                r1 -> deletePipeline(ActionListener.wrap(
                        r2 -> cleanupIndex(ActionListener.wrap(
                                r3 -> listener.onResponse(finalStatus),
                            listener::onFailure
                        )),
                    listener::onFailure)),
            listener::onFailure)
        );
    }

    /**
     * Runs the index-side steps in order: create the index if missing, capture its settings, apply
     * temporary settings, put the mapping, run the SQL query, ingest the rows and swap aliases.
     * The settings are captured before they are changed so restoreIndexSettings can put them back
     * on either success or failure.
     */
    private void prepareIndexAndIngest(String ingestedIndexName, List<RecordConsumer> indexRequestConsumers, ActionListener<IngestionJobStatus> listener) {
        ensureIndexExists(ingestedIndexName, ActionListener.wrap(
                v -> IndexSettingsUpdater.fetchSettings(logger, indicesAdminClient, ingestedIndexName,
                    ActionListener.wrap(
                        previousSettings -> {
                            settingsRestorer.set(previousSettings);
                            // Applies the two values given to withSettings for the length of the
                            // load; restoreIndexSettings later applies the captured settings kept
                            // in settingsRestorer.
                            previousSettings
                                .withSettings("-1", "0")
                                .applySettings(indicesAdminClient,
                                        ActionListener.wrap(
                                                newSettings -> applyMapping(ingestedIndexName,
                                                        ActionListener.wrap(
                                                                acknowledgedResponse -> queryService.readIngestionData(ingestionProperties, progressFields,
                                                                        ActionListener.wrap(
                                                                        rs -> ingestRecords(rs, ingestedIndexName, indexRequestConsumers.toArray(new RecordConsumer[0]),
                                                                                ActionListener.wrap(
                                                                                    st -> {
                                                                                        // Reached only after ingestRecords has flushed its
                                                                                        // last bulk; errors that ingestRecords throws inside
                                                                                        // this wrapped callback are passed by
                                                                                        // ActionListener.wrap to the failure branch, and
                                                                                        // from there to handleFailure.
                                                                                        IngestionJobStatus finalStatus = updateStatus(builder -> builder.setInfos("Cleaning up the ingestion job."));
                                                                                        // The alias swap is the last index step, and the
                                                                                        // caller receives the status captured just before
                                                                                        // it.
                                                                                        indexSetup.swapAliases(indicesAdminClient, ActionListener.wrap(
                                                                                                nothing -> listener.onResponse(finalStatus),
                                                                                                e -> handleFailure(e, listener::onFailure))
                                                                                        );
                                                                                    },
                                                                                    e -> handleFailure(e, listener::onFailure))
                                                                    ),
                                                                    e -> handleFailure(e, listener::onFailure))
                                                        ),
                                                        e -> handleFailure(e, listener::onFailure))
                                                ),
                                               e -> handleFailure(e, listener::onFailure))
                                        );
                        },
                                e -> handleFailure(e, listener::onFailure))
                        ),
                e -> handleFailure(e, listener::onFailure))
        );
    }

    private void checkFieldMapping(String fieldName, ActionListener<Boolean> listener) {
        // Asks whether the field is mapped in the target under type _doc; the options ignore a
        // missing target index and allow the request to match no index.
        client.admin().indices().getFieldMappings(
                new GetFieldMappingsRequest()
                        .indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
                        .indices(ingestionProperties.getTarget())
                        .fields(fieldName),
                ActionListener.wrap(response -> {
                    GetFieldMappingsResponse.FieldMappingMetaData fieldMapping = response.fieldMappings(ingestionProperties.getTarget(), "_doc", fieldName);
                    // A field counts as mapped only when a mapping entry exists and is not the
                    // empty placeholder.
                    listener.onResponse(fieldMapping != null && !fieldMapping.isNull());
                }, listener::onFailure)
        );
    }

    /**
     * Finds the largest primary-key value already indexed and stores it under MAX_PRIMARY_KEY. The
     * sort is tried only once the field is known to be mapped, since sorting on an unmapped field
     * fails the search; a blank primary key or an unmapped field ends the step with nothing
     * stored.
     */
    private void checkPrimaryKeyMapping(ActionListener<Void> listener) {
        if (StringUtils.isBlank(primaryKey)) {
            listener.onResponse(null);
            return;
        }
        checkFieldMapping(primaryKey, ActionListener.wrap(exists -> {
            if (exists) {
                // One hit sorted descending gives the maximum; for indexed keys 3, 17 and 9 the
                // search returns the document with 17.
                SearchRequest maxSearch = client.prepareSearch(ingestionProperties.getTarget())
                        .setIndicesOptions(IndicesOptions.fromOptions(true, true, true, false))
                        .setSize(1)
                        .setTimeout(ConnectorSettings.defaultActionTimeout)
                        .setQuery(new MatchAllQueryBuilder())
                        .addSort(primaryKey, SortOrder.DESC)
                        .request();
                client.search(maxSearch, ActionListener.wrap(searchResponse -> {
                    SearchHits searchHits = searchResponse.getHits();
                    // An empty target leaves MAX_PRIMARY_KEY unset.
                    if (searchHits.getTotalHits().value > 0L) {
                        // The value comes from the hit's source rather than its sort value, so it
                        // keeps the type it has in the source.
                        Object object = searchHits.getAt(0).getSourceAsMap().get(primaryKey);
                        progressFields.put(MAX_PRIMARY_KEY, object);
                    }
                    listener.onResponse(null);
                }, e -> handleFailure(e, listener::onFailure)
                ));
            } else {
                listener.onResponse(null);
            }
        }, e -> handleFailure(e, listener::onFailure)));
    }

    /**
     * Builds the per-row actions applied to every index request, in list order: first the document
     * id, then the pipeline if there is one.
     */
    private List<RecordConsumer> buildConsumers(String pipelineId) {
        // Recorded so deletePipeline can remove it during cleanup. It stays null when no pipeline
        // was defined, which makes that deletion a no-op.
        this.pipelineId.set(pipelineId);

        List<RecordConsumer> indexRequestConsumers = new ArrayList<>();
        if (StringUtils.isBlank(primaryKey)) {
            // Without a primary key, each row gets an id from JobService.newJobId instead of a
            // column value.
            indexRequestConsumers.add((resultSet, indexRequestBuilder) -> indexRequestBuilder.setId(JobService.newJobId()));
        } else {
            // The id is read as a string from the column named by the primary key, so a row whose
            // key is already indexed replaces that document.
            indexRequestConsumers.add((resultSet, indexRequestBuilder) -> indexRequestBuilder.setId(resultSet.getString(primaryKey)));
        }
        if (!StringUtils.isBlank(pipelineId)) {
            indexRequestConsumers.add((resultSet, indexRequestBuilder) -> indexRequestBuilder.setPipeline(pipelineId));
        }
        return indexRequestConsumers;
    }

    /**
     * Entry point of the job: resolves the index name, creates the pipeline, records it through
     * buildConsumers, reads the latest log for this job id, resumes from it, checks the primary
     * key and then ingests. finishJob runs only on success, and every failure branch calls
     * handleFailure with the listener's failure callback.
     */
    @Override
    protected void execute2(ActionListener<IngestionJobStatus> listener) {
        IndicesAdminClient indicesClient = client.admin().indices();

        indexSetup.resolveIndexName(indicesClient, ActionListener.wrap(
            ingestedIndexName -> createPipeline(ActionListener.wrap(
                    pipelineId -> {
                        List<RecordConsumer> indexRequestConsumers = buildConsumers(pipelineId);
                        jobService.fetchLatestLog(getId(), ActionListener.wrap(
                                lastJobLog -> resumeFromLastJob(lastJobLog, ActionListener.wrap(
                                        nothing -> checkPrimaryKeyMapping(ActionListener.wrap(
                                                n -> prepareIndexAndIngest(ingestedIndexName, indexRequestConsumers, ActionListener.wrap(
                                                        finalStatus -> finishJob(finalStatus, listener),
                                                        e -> handleFailure(e, listener::onFailure))
                                                ),
                                                e -> handleFailure(e, listener::onFailure))
                                        ),
                                        e -> handleFailure(e, listener::onFailure))
                                ),
                                e -> handleFailure(e, listener::onFailure))
                        );
                    },
                e -> handleFailure(e, listener::onFailure))
        ),
                e -> handleFailure(e, listener::onFailure))
        );
    }

    /**
     * With immediate refresh, documents from a completed bulk are visible to later searches, such
     * as the maximum-key search in checkPrimaryKeyMapping.
     */
    private BulkRequestBuilder newBulkRequest() {
        return client.prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
    }

    /**
     * Builds one index request from the current row: the consumers set the id and the pipeline,
     * then the row is mapped column by column into a fresh map, and the configured converter turns
     * that map into the source.
     */
    private IndexRequest buildIndexRequest(ResultSetProcessor resultSetProcessor, ResultSet resultSet, String ingestedIndexNane, RecordConsumer[] indexRequestConsumers) throws SQLException {
        IndexRequestBuilder indexRequestBuilder = client.prepareIndex().setIndex(ingestedIndexNane);
        for (RecordConsumer indexRequestConsumer : indexRequestConsumers) {
            indexRequestConsumer.apply(resultSet, indexRequestBuilder);
        }
        Map<String, Object> source = resultSetProcessor.mapRow(ResultSetProcessor::readColumn, new HashMap<>());
        indexRequestBuilder.setSource(documentConverter.convert(source));
        return indexRequestBuilder.request();
    }

    /**
     * Sends the bulk and records progress. An empty builder completes with the current status
     * without sending anything; with batchSize 2 this happens after 4 rows (or 0 rows), because
     * the builder was just reset. Item failures become one exception built from the response's
     * failure message, and the last id is recorded only after a fully successful bulk.
     */
    private void flushBulk(BulkRequestBuilder builder, int lastIdPos, String lastIdValue, ActionListener<IngestionJobStatus> listener) {
        if (builder.numberOfActions() == 0) {
            listener.onResponse(getCurrentStatus());
            return;
        }
        client.bulk(builder.setTimeout(bulkTimeout).request(), ActionListener.wrap(
                response -> {
                    if (response.hasFailures()) {
                        listener.onFailure(new ElasticsearchException(response.buildFailureMessage()));
                    } else {
                        IngestionJobStatus lastStatus = updateStatus(status -> status.updateLastId(lastIdPos, lastIdValue));
                        listener.onResponse(lastStatus);
                    }
                },
                listener::onFailure
        ));
    }

    /**
     * Runs on an executor thread and blocks it until the bulk's callback fires, so the future
     * completes only when the bulk is done. The callback releases the permit taken in
     * ingestRecords; on failure the status is marked failed and the exception is rethrown here, so
     * the future fails.
     */
    private void submitBulkAndWait(Semaphore semaphore, BulkRequestBuilder finalBuilder, Pair<Integer, String> lastIdPos) {
        logger.trace("Consumer threads start with lastID: {}", lastIdPos.getValue());
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // A failed bulk is rethrown below, so the future fails and reading stops.
        AtomicReference<Exception> failure = new AtomicReference<>();
        flushBulk(finalBuilder, lastIdPos.getKey(), lastIdPos.getValue(), ActionListener.wrap(
                response -> {
                    semaphore.release();
                    countDownLatch.countDown();
                },
                e -> {
                    // The release and countDown sit in finally so that the reader and this thread
                    // are unblocked even if updating the status throws.
                    try {
                        failure.set(e);
                        updateStatus(builder -> builder.fail(e));
                    } finally {
                        semaphore.release();
                        countDownLatch.countDown();
                        if (logger.isErrorEnabled())
                            logger.error("The ingestion thread " + getId() + " has been interrupted: ", e);
                    }
                }
        ));
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            if (logger.isWarnEnabled())
                logger.warn("The ingestion thread " + getId() + " has been interrupted: ", e);
            // Restores the interrupt flag; the method then goes on to the failure check without
            // knowing whether the bulk finished.
            Thread.currentThread().interrupt();
        }
        if (failure.get() != null) {
            throw new ElasticsearchException("The ingestion job {} failed.", failure.get(), getId());
        }
    }

    /**
     * Calls get on each finished future so that a failed bulk surfaces as ExecutionException, and
     * drops it, so the set keeps only bulks still running. Futures that are not done are left
     * alone, so this call does not wait on them.
     */
    private void reapFutures(Set<Future> futures) throws ExecutionException, InterruptedException {
        for (Iterator<Future> futuresIterator = futures.iterator(); futuresIterator.hasNext(); ) {
            Future future = futuresIterator.next();
            if (future.isCancelled() || future.isDone()) {
                future.get();
                futuresIterator.remove();
            }
        }
    }

    /**
     * Reads rows on the calling thread and fills a bulk of batchSize requests; each full bulk is
     * submitted to the executor after acquiring a semaphore permit, so at most writeThreads bulks
     * are in flight and reading pauses until one finishes. After the loop every submitted bulk is
     * awaited, and then the remainder is flushed with the listener. Errors are thrown as
     * ElasticsearchException with added context instead of being sent to the listener.
     */
    private void ingestRecords(ResultSetProcessor resultSetProcessor, String ingestedIndexName, RecordConsumer[] indexRequestConsumers, ActionListener<IngestionJobStatus> listener) {
        Set<Future> futures = new HashSet<>();
        Semaphore semaphore = new Semaphore(writeThreads);
        try {
            ResultSet resultSet = resultSetProcessor.getResultSet();
            String lastId = null;
            BulkRequestBuilder builder = newBulkRequest();
            while (resultSet.next() && !isStarted()) {
                IndexRequest indexRequest = buildIndexRequest(resultSetProcessor, resultSet, ingestedIndexName, indexRequestConsumers);
                builder.add(indexRequest);
                lastId = indexRequest.id();
                if (builder.numberOfActions() >= batchSize) {
                    final BulkRequestBuilder finalBuilder = builder;
                    // The position is the count before this row is counted: with batchSize 2, rows
                    // one and two fill the bulk while processedCount is 1, so the pair is (1, id
                    // of row two), and the count then becomes 2.
                    Pair<Integer, String> lastIdPos = Pair.of(processedCount.get(), lastId);
                    semaphore.acquire(); // wait for a free thread to be available
                    futures.add(jobService.getExecutor().submit(() -> submitBulkAndWait(semaphore, finalBuilder, lastIdPos)));
                    // Check that Threads have been executed successfuly
                    reapFutures(futures);
                    // A new builder is needed because finalBuilder now belongs to the submitted
                    // task.
                    builder = newBulkRequest();
                }
                // The row is counted after it is added, so an exception in buildIndexRequest
                // leaves the count unchanged.
                updateStatus(status -> status.setCount(processedCount.incrementAndGet()));
            }
            // Can raise an exception
            for (Future future : futures) {
                // Waits for every batch to finish; a failed batch throws ExecutionException here,
                // before the remainder is sent.
                future.get();
            }
            logger.trace("lastID final: {}", lastId);
            // The remainder is recorded with the total row count as its position; after 5 rows
            // with batchSize 2, row five is flushed with position 5.
            flushBulk(builder, processedCount.get(), lastId, listener);
        } catch (SQLException e) {
            throw new ElasticsearchException("An SQL error occured on datasource {}.", e, ingestionProperties.getDatasource());
        } catch (ElasticsearchException e) {
            throw new ElasticsearchException("An error occurred while trying to put data in the index {}.", e, ingestionProperties.getTarget());
        } catch (InterruptedException e) {
            throw new ElasticsearchException("The ingestion job {} has been interrupted.", e, getId());
        } catch (ExecutionException e) {
            // A failed bulk task surfaces here, with the ElasticsearchException from
            // submitBulkAndWait as the cause of the ExecutionException.
            throw new ElasticsearchException("The ingestion job {} failed.", e, getId());
        } finally {
            // Wait for all ingestion threads to finish
            for (Future future : futures) {
                // Runs on every exit so that no bulk is still writing when an error propagates;
                // failures here are only logged, because an exception may already be on its way
                // out.
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    logger.warn("An Ingestion thread failed.", e);
                }
            }
        }
    }

    /**
     * Creates a listener to handle non-exception related callbacks
     *
     * @param task the runnable to execute when the query has been processed
     *             either on-success or on-error cases
     * @param <Response> the callback response
     * @return the callback listener
     */
    <Response> ActionListener<Response> toListener(Runnable task) {
        // Used to chain the tolerant cleanup steps, where the next step runs whether the previous
        // one succeeded or failed.
        return new RunnableListener<>(task);
    }

    /**
     * A per-row action on an index request; it may throw SQLException because it reads columns
     * from the result set.
     */
    @FunctionalInterface
    private interface RecordConsumer {
        void apply(ResultSet resultSet, IndexRequestBuilder indexRequestBuilder) throws SQLException;
    }

    /**
     * A listener implementation to convert runnable call onResponse() and onFailure() callbacks
     *
     * @param <Response> the callback response
     */
    private class RunnableListener<Response> implements ActionListener<Response> {
        /**
         * The step to run on either outcome, usually the next cleanup call.
         */
        private final Runnable task;

        private RunnableListener(Runnable task) {
            this.task = task;
        }

        @Override
        public void onResponse(Response response) {
            // Exceptions from the task are logged and swallowed, so the thread that completed the
            // listener does not see them.
            try {
                task.run();
            } catch (Exception e) {
                logger.error("Unexpected error during ingestion job " + getId() + " cleaning.", e);
            }
        }

        @Override
        public void onFailure(Exception e) {
            // The failure is only logged and the task still runs, which lets cleanUp go past a
            // failed step; an exception thrown by the task here is not caught.
            if (logger.isWarnEnabled()) {
                logger.warn("Unexpected error during ingestion job " + getId() + " cleaning.", e);
            }
            task.run();
        }
    };
}
