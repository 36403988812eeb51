/*
 * Tracks connector jobs running on this node and stores each finished job's status as a job-log
 * document through the inherited config-document service. submitJob registers a job under its (id,
 * type) key and hands it to the "federate.connector.jobs" executor, where watchJob starts it. On
 * completion the final status is written as a log document, then the job is moved from the running
 * map to an in-memory map of finished statuses. A fair read-write lock guards both maps, and most
 * public operations require the node's JDBC attribute plus a prior doStart; doStop disables
 * execution, aborts running jobs and waits for them to leave the map.
 */
package io.siren.federate.connector.job;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;
import com.google.common.collect.ImmutableMap;

import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.configdocument.ConfigDocumentService;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.util.SearchResult;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.seqno.SequenceNumbers;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.TopHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.threadpool.ThreadPool;

public class JobService extends ConfigDocumentService<JobStatusResponse, JobStatus> {

    private static final Logger logger = LogManager.getLogger(JobService.class);
    /**
     * Running jobs by key; an entry exists from submission until saveFinalStatus runs after the
     * job's completion handling, and its presence is what makes a second submission of the same
     * key fail.
     */
    private final Map<JobKey, Job> jobs;
    /**
     * Last known final status per key. Nothing in this class removes entries, so a later run of
     * the same key overwrites the earlier status.
     */
    private final Map<JobKey, JobStatus> finishedStatuses;
    private final ReadWriteLock lock;
    private final boolean jdbcEnabled;
    /**
     * Set by doStart and cleared by doStop; atomic because checkEnabled reads it without taking
     * the lock.
     */
    private final AtomicBoolean executionEnabled;
    private final ThreadPool threadPool;

    private static final Map<String, Object> mappings = ImmutableMap.<String, Object>builder().put("properties", ImmutableMap.builder()
            .put("start_time", ImmutableMap.builder().put("type", "long").build())
            .put("state", ImmutableMap.builder().put("type", "keyword").build())
            .put("type", ImmutableMap.builder().put("type", "keyword").build())
            .put("id", ImmutableMap.builder().put("type", "keyword").build()).build()).build();

    /**
     * Time-based UUID generator seeded with a network interface's Ethernet address; the lookup
     * runs inside doPrivileged so it uses this class's own permissions rather than those of every
     * caller on the stack.
     */
    private static final TimeBasedGenerator uuidGenerator =
            AccessController.doPrivileged((PrivilegedAction<TimeBasedGenerator>) () ->
                    Generators.timeBasedGenerator(EthernetAddress.fromInterface())
            );

    /**
     * Map key for a job: the same id under two different types gives two distinct keys, and both
     * parts are required non-null so hashCode and equals never see null.
     */
    private static class JobKey {
        private final JobType jobType;
        private final String jobId;

        private JobKey(String jobId, JobType jobType) {
            this.jobId = Objects.requireNonNull(jobId, "The job ID should not be null.");
            this.jobType = Objects.requireNonNull(jobType, "The job type should not be null.");
        }

        private JobKey(Job job) {
            this(job.getId(), job.getType());
        }

        @Override
        public int hashCode() {
            return Objects.hash(jobType, jobId);
        }

        @Override
        public boolean equals(Object o) {
            // instanceof also rejects null, so the later cast is always valid.
            if (!(o instanceof JobKey)) {
                return false;
            }
            if (o == this) {
                return true;
            }
            JobKey k = (JobKey) o;
            return Objects.equals(jobType, k.jobType) && Objects.equals(jobId, k.jobId);
        }
    }

    /**
     * Thrown when attempting to run a job which is already running.
     */
    public static class JobAlreadyRunningException extends Exception {

        /**
         * For job id "abc" and a type whose id is t, the message reads "The job abc is already
         * running (t).".
         */
        public JobAlreadyRunningException(JobKey jobKey) {
            super("The job ".concat(jobKey.jobId).concat(" is already running (").concat(jobKey.jobType.getId()).concat(")."));
        }

    }

    @Inject
    public JobService(Settings settings, AuthClient clientService, ThreadPool threadPool) {
        super(settings, clientService.getClient());
        jdbcEnabled = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
        this.threadPool = threadPool;
        executionEnabled = new AtomicBoolean(false);
        // Fairness hands the lock out in arrival order, so submissions and completions needing the
        // write lock are not starved by a stream of readers.
        lock = new ReentrantReadWriteLock(true);
        jobs = new HashMap<>();
        finishedStatuses = new HashMap<>();
    }

    public Client getClient() {
        return client;
    }

    public ExecutorService getJobExecutor() {
        // Jobs run on this named pool; getMaxJobs reports the maximum size of the same pool.
        return threadPool.executor("federate.connector.jobs");
    }

    public int getMaxJobs() {
        return threadPool.info("federate.connector.jobs").getMax();
    }

    /**
     * Builds a hits-free search (size 0) that filters logs whose <typeId>.id.keyword is one of
     * jobIds, buckets them by that field with room for one bucket per requested id, and keeps in
     * each bucket only the hit with the largest <typeId>.start_time. For ids {a, b} the result has
     * at most two buckets, each holding that job's newest log.
     */
    private static SearchSourceBuilder buildSearchSource(JobType jobType, Set<String> jobIds) {
        final BoolQueryBuilder boolQueryFilter = new BoolQueryBuilder().filter(new TermsQueryBuilder(jobType.getId().concat(".id.keyword"), jobIds));
        final AggregationBuilder aggregationBuilder = AggregationBuilders.terms(jobType.getId())
                .field(jobType.getId().concat(".id.keyword"))
                .size(jobIds.size())
                .subAggregation(
                        AggregationBuilders
                                .topHits(jobType.getId().concat("-latest"))
                                .sort(jobType.getId().concat(".start_time"), SortOrder.DESC)
                                .size(1)
                );
        return new SearchSourceBuilder()
                .size(0)
                .query(boolQueryFilter)
                .aggregation(aggregationBuilder);
    }

    @Override
    protected Map<String, Object> getMapping() {
        return null;
    }

    @Override
    protected String getIndexName() {
        // Index read from settings; both the inherited document calls and fetchLatestLogs use it.
        return ConnectorSettings.joblogsIndexSetting.get(settings);
    }

    /**
     * Also appended to a job id in watchJob so every run of a job writes a new log document
     * instead of overwriting the previous one.
     */
    public static String generateId() {
        return uuidGenerator.generate().toString();
    }

    /**
     * The JDBC attribute is checked first, so a node without it reports that reason even after
     * doStart.
     */
    private void checkEnabled() {
        if (!this.jdbcEnabled) {
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        } else if (!this.executionEnabled.get()) {
            throw new ElasticsearchException("This node is not enabled to execute jobs.");
        }
    }

    /**
     * A null status, used when the job itself failed, leaves finishedStatuses untouched, so any
     * status from an earlier run of that key stays visible. Removing the job releases the key for
     * resubmission and ends any waitForJob loop on it.
     */
    private void saveFinalStatus(JobKey jobKey, JobStatus finalStatus) {
        this.lock.writeLock().lock();
        try {
            if (finalStatus != null) {
                this.finishedStatuses.put(jobKey, finalStatus);
            }
            this.jobs.remove(jobKey);
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    private void watchJob(final JobKey jobKey, Job jobInterface) {
        // start receives the completion listener; nothing below runs until the job reports its
        // final status or a failure.
        jobInterface.start(
                ActionListener.wrap(
                        finalStatus -> {
                            logger.trace("Job final status: {}" , finalStatus);
                            // Only after this save finishes, successfully or not, is the job
                            // removed from the running map, so a reader sees it as running until
                            // its log is written.
                            saveDocument(
                                    new JobStatusResponse(finalStatus.getId() + generateId(), finalStatus),
                                    SequenceNumbers.UNASSIGNED_SEQ_NO,
                                    SequenceNumbers.UNASSIGNED_PRIMARY_TERM,
                                    ActionListener.wrap(
                                            id2 -> saveFinalStatus(jobKey, finalStatus),
                                            exception -> {
                                                logger.error(() -> "Due to an unexpected error, the final status of the job " + jobKey.jobId + " is unknown.", exception);
                                                // The status is still kept in memory and the key
                                                // released even though the log document was not
                                                // stored, so a failed save never leaves the job
                                                // stuck as running.
                                                saveFinalStatus(jobKey, finalStatus);
                                            }
                                    )
                            );
                        },
                        exception -> {
                            logger.error(() -> "Due to an unexpected error, the final status of the job " + jobKey.jobId + " is unknown.", exception);
                            // The job failed without a final status; it is removed from the
                            // running map and nothing is recorded for this run.
                            saveFinalStatus(jobKey, null);
                        }
                )
        );
    }

    /**
     * The duplicate check, the executor hand-off and the put all happen under one write lock, so
     * two concurrent submissions of the same key cannot both pass. Because saveFinalStatus also
     * needs that lock, a job that finishes instantly still cannot be removed before it is put. If
     * submit throws, the job is never registered and the exception propagates.
     */
    public void submitJob(Job job) throws JobAlreadyRunningException {
        this.checkEnabled();
        Objects.requireNonNull(job);

        final JobKey jobKey = new JobKey(job);

        this.lock.writeLock().lock();
        try {
            if (this.jobs.containsKey(jobKey)) {
                throw new JobAlreadyRunningException(jobKey);
            }

            getJobExecutor().submit(
                    () -> {
                        this.watchJob(jobKey, job);
                    }
            );

            this.jobs.put(jobKey, job);
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Returns statuses of running jobs only; finished jobs are not included, and order follows the
     * HashMap's iteration. Types are compared by reference.
     */
    public List<JobStatus> listJobs(JobType type) {
        this.checkEnabled();

        this.lock.readLock().lock();
        try {
            final List<JobStatus> jobStatusList = new ArrayList<>();
            this.jobs.forEach((jobKey, jobInterface) -> {
                if (jobKey.jobType == type) {
                    jobStatusList.add(jobInterface.getStatus());
                }
            });
            return jobStatusList;
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Fetch latest job log by id
     * @param jobId id of the job
     * @param listener returns a pair of log id and response
     */
    public void findLatestLog(String jobId, ActionListener<Pair<String, JobStatusResponse>> listener) {
        search(
                0,
                1,
                new JobQueryBuilder(JobType.INGESTION).withJobId(jobId).toQuery(),
                JobType.INGESTION.getId().concat(".start_time"),
                SortOrder.DESC,
                "long",
                null,
                ActionListener.wrap((SearchResult<Integer, Map<String, JobStatusResponse>> queryResponse) -> {
                    Map<String, JobStatusResponse> results = queryResponse.getDocuments();

                    if (results != null && !results.isEmpty()) {
                        // With a page size of 1 the first entry is the newest log.
                        Map.Entry<String, JobStatusResponse> firstEntry = results.entrySet().iterator().next();
                        listener.onResponse(Pair.of(firstEntry.getKey(), firstEntry.getValue()));
                    } else {
                        listener.onResponse(null);
                    }
                }, listener::onFailure)
        );
    }

    /**
     * Fetch latest job logs for specified job ids
     * @param jobIds set of job ids
     * @param jobType type of jobs
     * @param latestLogs consumer to receive results
     * @param actionListener listener to signal that fetching completed
     */
    public void fetchLatestLogs(Set<String> jobIds, JobType jobType, BiConsumer<String, JobStatusResponse> latestLogs, ActionListener<Void> actionListener) {
        // Each job id found yields one call to latestLogs with that id and its newest log; ids
        // with no logs produce no bucket and are silently skipped, and actionListener completes
        // only after all calls.
        new SearchRequestBuilder(client)
                .setIndices(getIndexName())
                .setIndicesOptions(IndicesOptions.fromOptions(true,true,true,false, false))
                .setSource(buildSearchSource(jobType, jobIds))
                .execute(ActionListener.wrap(response -> {
                    InternalAggregations aggregations = response.getAggregations();
                    if (aggregations != null) {
                        Terms residentTypeAggs = aggregations.get(jobType.getId());
                        for (Terms.Bucket termBucket : residentTypeAggs.getBuckets()) {
                            TopHits topHitsAgg = termBucket.getAggregations().get(jobType.getId().concat("-latest"));
                            // Each bucket's top-hits holds exactly one hit, the newest, because of
                            // the descending sort and size 1 set in buildSearchSource.
                            JobStatusResponse jobStatus = fromSearchHit(topHitsAgg.getHits().getAt(0));
                            latestLogs.accept(termBucket.getKeyAsString(), jobStatus);
                        }
                    }
                    actionListener.onResponse(null);
                }, e -> {
                    // A "No mapping found" cause means the index has no job logs yet; it is
                    // treated as an empty result rather than a failure.
                    if (e.getCause() != null && e.getCause().getMessage() != null
                            && e.getCause().getMessage().contains("No mapping found")) {
                        // swallow exception if there are no logs yet
                        actionListener.onResponse(null);
                        return;
                    }
                    actionListener.onFailure(e);
                }));
    }


    /**
     * Prefers the live status of a running job, falls back to the last finished status, and
     * returns null when the key is unknown in both maps.
     */
    public JobStatus getStatus(String jobId, JobType type) {
        this.checkEnabled();

        this.lock.readLock().lock();
        try {
            final JobKey key = new JobKey(jobId, type);

            // check if the job is running
            Job job = this.jobs.get(key);
            if (job != null) {
                return job.getStatus();
            }

            // otherwise attempt to fetch the finished job status from memory
            return this.finishedStatuses.get(key);
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * The status is read right after abort is called, and for a running job it is returned from
     * that job rather than from finishedStatuses.
     */
    public JobStatus cancel(String jobId, JobType type) {
        this.checkEnabled();

        this.lock.readLock().lock();
        try {
            final JobKey key = new JobKey(jobId, type);

            // get the running job
            Job job = this.jobs.get(key);
            if (job == null) {
                // the job already finished
                return this.finishedStatuses.get(key);
            }

            job.abort();

            return job.getStatus();
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    private Job findJob(JobKey jobKey) {
        this.lock.readLock().lock();
        try {
            return this.jobs.get(jobKey);
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Polls every sleepMillis until the map no longer holds this exact Job instance, comparing by
     * identity so a new job later submitted under the same key ends the wait too. With 15 minutes
     * the deadline is now + 900000 ms; the status callback runs before each deadline check, and
     * TimeoutException is thrown only if the job is still registered afterwards.
     */
    void waitForJob(Job job, TimeUnit timeOutUnit, long timeOutDuration, long sleepMillis, Consumer<JobStatus> intermediateStatus)
            throws InterruptedException, TimeoutException {
        final long timeOut = System.currentTimeMillis() + timeOutUnit.toMillis(timeOutDuration);

        final JobKey jobKey = new JobKey(job);
        while (findJob(jobKey) == job) {
            if (intermediateStatus != null) {
                intermediateStatus.accept(job.getStatus());
            }

            if (System.currentTimeMillis() > timeOut) {
                throw new TimeoutException();
            }

            TimeUnit.MILLISECONDS.sleep(sleepMillis);
        }
    }

    @Override
    protected void doStart() {
        logger.info("Starting connector jobs service");
        this.executionEnabled.set(true);
    }

    @Override
    protected void doStop() {
        logger.info("Stopping connector jobs service");
        // Execution is disabled before the snapshot so checkEnabled rejects new submissions while
        // shutdown proceeds.
        this.executionEnabled.set(false);

        // Only a snapshot is taken under the read lock; aborting and waiting happen outside it
        // because the jobs' completion needs the write lock, and waiting while holding the read
        // lock would block that forever.
        final Job[] runningJobs;
        this.lock.readLock().lock();
        try {
            // Passing a zero-length typed array makes toArray allocate a correctly sized Job
            // array.
            runningJobs = this.jobs.values().toArray(noJobs);
        }
        finally {
            this.lock.readLock().unlock();
        }

        // stop any running job
        for (Job job : runningJobs) {
            job.abort();
        }

        // synchronously wait for the stopped job
        for (Job job : runningJobs) {
            try {
                // Waits run one after another, each bounded by 15 minutes and polling every 250
                // ms, so a timeout on one job is logged and the next is still awaited.
                this.waitForJob(job, TimeUnit.MINUTES, 15, 250, null);
            } catch (TimeoutException e) {
                logger.warn("Time out reached while waiting for the job {} cancellation", job.getId());
            } catch (InterruptedException e) {
                logger.warn("Interruption while waiting for the job {} cancellation", job.getId());
                // Restores the interrupt flag and stops waiting for the remaining jobs, leaving
                // the interruption to the caller.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    @Override
    protected void doClose() {
        this.doStop();
    }

    @Override
    protected JobStatusResponse create(String id, long seqNo, long primaryTerm, @Nullable Map<String, Object> source) {
        if (source == null || source.isEmpty()) {
            throw new ElasticsearchException("The job log {} is empty.", id);
        }

        final JobType type = JobType.fromKeys(source.keySet());
        if (type == null) {
            throw new ElasticsearchException("The job log {} has no known type.", id);
        }

        final Object sourceProperties = source.get(type.getId());
        if (!(sourceProperties instanceof Map)) {
            throw new ElasticsearchException("The job log {} does not contain a Job status object.", id);
        }

        return new JobStatusResponse(id, type.parseStatus((Map<String, Object>) sourceProperties));
    }

    /**
     * Shared empty array passed to toArray only for its element type.
     */
    private final Job[] noJobs = new Job[0];
}
