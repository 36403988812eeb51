/*
 * Runs connector jobs on the "federate.connector.jobs" thread pool, tracks them in memory while
 * they run, and writes each final status into the job log index. submitJob registers a job under
 * its id and type and hands watchJob to the executor; watchJob waits for the final status, saves
 * it, then finishJob moves the key from the running map to the finished map. Both maps share one
 * fair read-write lock, and submit, status and cancel calls first require a JDBC-enabled, started
 * node. Stopping cancels every running job and waits for each to leave the map, while the fetch
 * methods read the latest logs back from the index.
 */
package io.siren.federate.connector.jobs;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;
import com.google.common.collect.ImmutableMap;

import io.siren.federate.connector.auth.AuthorizedClientProvider;
import io.siren.federate.connector.config.AbstractConfigRepository;
import io.siren.federate.connector.settings.ConnectorSettings;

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
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.TopHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * This class is responsible for the submission and supervision of jobs.
 * <p>
 * The transitions between the different states of a job are not persisted but the final status is. If a node is
 * shutting down with some running jobs, those jobs will be cancelled. Furthermore, if an unexpected exception occurs,
 * some jobs might have their status lost.
 * </p><p>
 * When a job completes or fails, its final status is persisted in the connector configuration repository.
 * </p>
 */
public class JobService extends AbstractConfigRepository<JobStatusDocument, JobStatus> {

    private static final Logger logger = LogManager.getLogger(JobService.class);

    /**
     * Jobs still running, keyed by type and id; an entry leaves only through finishJob, once the
     * watcher has the job's outcome.
     */
    private final Map<JobKey, Job> jobs;

    /**
     * Final statuses of jobs that ended on this node, so getJobStatus and cancelJob can still
     * answer after a job leaves the running map; nothing in this class removes entries.
     */
    private final Map<JobKey, JobStatus> finishedJobs;

    /**
     * Guards both maps together, so a job is never seen in neither map between its removal and the
     * recording of its final status.
     */
    private final ReadWriteLock lock;
    
    /**
     * Read once from the node attribute setting; when false, checkEnabled rejects every job call
     * whether or not the service is started.
     */
    private final boolean jdbcEnabled;

    /**
     * Set by doStart and cleared by doStop before running jobs are cancelled, so no new job can
     * slip in during shutdown.
     */
    private final AtomicBoolean executionEnabled;

    private final ThreadPool threadPool;

    private static final Map<String, Object> logMapping = ImmutableMap.<String, Object>builder()
        .put("properties", ImmutableMap.<String, Object>builder()
            .put("start_time", ImmutableMap.<String, Object>builder()
                .put("type", "long").build()
            ).put("state", ImmutableMap.<String, Object>builder()
                .put("type", "keyword").build()
            ).put("type", ImmutableMap.<String, Object>builder()
                .put("type", "keyword").build()
            ).put("id", ImmutableMap.<String, Object>builder()
                .put("type", "keyword").build()
            ).build()
        ).build();

    /**
     * Built inside doPrivileged because reading a network interface's hardware address needs
     * permissions the calling code may lack under the security manager.
     */
    private static final TimeBasedGenerator uuidGenerator =
        AccessController.doPrivileged((PrivilegedAction<TimeBasedGenerator>) () ->
            Generators.timeBasedGenerator(EthernetAddress.fromInterface())
        );

    /**
     * Zero-length array handed to toArray only to fix the element type; toArray allocates a
     * correctly sized Job[] when the map is not empty.
     */
    private final Job[] noJobs = new Job[0];

    @Inject
    public JobService(Settings settings, AuthorizedClientProvider clientService, ThreadPool threadPool) {
        super(settings, clientService.getClient());
        this.jdbcEnabled = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
        this.threadPool = threadPool;
        this.executionEnabled = new AtomicBoolean(false);
        // Fair mode grants the lock roughly in arrival order, so a stream of status readers cannot
        // starve submitJob or finishJob.
        this.lock = new ReentrantReadWriteLock(true);
        this.jobs = new HashMap<>();
        this.finishedJobs = new HashMap<>();
    }

    public Client getClient() {
        return client;
    }

    public ExecutorService getExecutor() {
        return threadPool.executor("federate.connector.jobs");
    }

    public int getMaxThreads() {
        return threadPool.info("federate.connector.jobs").getMax();
    }

    /**
     * Keeps only logs of the given ids, buckets them by id with room for one bucket per requested
     * id, and keeps in each bucket the single hit with the highest start_time; size 0 drops
     * top-level hits. Example: ids {a, b} with three logs for a and one for b give two buckets,
     * each holding its newest log.
     */
    private static SearchSourceBuilder buildLogQuery(JobType jobType, Set<String> jobIds) {
        BoolQueryBuilder boolQueryFilter = new BoolQueryBuilder()
            .filter(new TermsQueryBuilder(jobType.getSourceKey() + "." + "id" + ".keyword",
                jobIds));

        AggregationBuilder aggregationBuilder =
            AggregationBuilders.terms(jobType.getSourceKey()).field(jobType.getSourceKey() + "." +
                "id" + ".keyword").size(jobIds.size()).subAggregation(AggregationBuilders
                .topHits(jobType.getSourceKey() + "-latest").sort(jobType.getSourceKey() + "." +
                    "start_time", SortOrder.DESC).size(1));

        return new SearchSourceBuilder().size(0).query(boolQueryFilter).aggregation(aggregationBuilder);
    }

    @Override
    protected Map<String, Object> getMapping() {
        // We do not declare any mapping for this index.
        return null;
    }

    @Override
    protected String getIndexName() {
        return ConnectorSettings.joblogsIndexSetting.get(settings);
    }

    /**
     * Generate a new job ID using a time based UUID.
     *
     * @return A time based UUID.
     */
    public static String newJobId() {
        // Time-based, so ids generated later sort after earlier ones within the same generator.
        return uuidGenerator.generate().toString();
    }

    private void checkEnabled(){
        // JDBC is checked first, so a node without the attribute reports that even after the
        // service has started.
        if (!jdbcEnabled) {
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        } else if (!executionEnabled.get()) {
            throw new ElasticsearchException("This node is not enabled to execute jobs.");
        }
    }

    /**
     * A null status means the job's outcome could not be fetched: the job is still dropped from
     * the running map but nothing is recorded, so getJobStatus later returns null for it. Removal
     * must happen on every path, or the key would block resubmission and awaitRemoval would wait
     * until its timeout.
     */
    private void finishJob(JobKey jobKey, JobStatus finalStatus) {
        lock.writeLock().lock();
        try {
            if (finalStatus != null) {
                finishedJobs.put(jobKey, finalStatus);
            }
            jobs.remove(jobKey);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void watchJob(JobKey jobKey, Job job) {
        // Runs on an executor thread; the listener fires once, with the job's final status or the
        // failure that prevented getting it.
        job.fetchStatus(ActionListener.wrap((jobStatus) -> {
            JobStatus finalStatus = (JobStatus) jobStatus;
            logger.trace("Job final status: {}", finalStatus);
            // A fresh time-based id is appended to the job id, so each run of the same job gets
            // its own log document instead of overwriting the previous one.
            save(new JobStatusDocument(finalStatus.getJobId() + JobService.newJobId(), finalStatus),
                ActionListener.wrap((IndexResponse indexResponse) -> finishJob(jobKey, finalStatus),
                    exception -> {
                        logger.error(() -> "Due to an unexpected error, the final status of the job " + jobKey.jobId +
                            " is unknown.", exception);
                        // Even when saving fails the status is kept in memory, so callers on this
                        // node can still read it.
                        finishJob(jobKey, finalStatus);
                    }
                ));
        }, (exception) -> {
            logger.error(
                () -> "Due to an unexpected error, the final status of the job " + jobKey.jobId + " is unknown.",
                exception
            );
            finishJob(jobKey, (JobStatus) null);
        }));
    }

    /**
     * Rejects a job whose type and id already run; the same id under another type is a separate
     * job.
     */
    public void submitJob(final Job job) throws JobAlreadyRunningException {
        checkEnabled();
        Objects.requireNonNull(job);
        JobKey jobKey = new JobKey(job);

        lock.writeLock().lock();
        // Check and put happen under the write lock, so two concurrent submissions of the same key
        // cannot both pass.
        try {
            if (jobs.containsKey(jobKey)) {
                throw new JobAlreadyRunningException(jobKey);
            }
            // The task is queued before the key is put, yet the watcher's finishJob needs the
            // write lock held here and cannot remove the key first. If the executor rejects the
            // task, the exception skips the put and the job is never registered.
            getExecutor().submit(() -> {
                watchJob(jobKey, job);
            });
            jobs.put(jobKey, job);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Lists live statuses of running jobs of this type only; finished jobs are not included.
     */
    public List<JobStatus> getStatuses(JobType type) {
        checkEnabled();
        lock.readLock().lock();
        try {
            List<JobStatus> jobStatusList = new ArrayList<>();
            jobs.forEach((jobKey, job) -> {
                if (jobKey.jobType == type) {
                    jobStatusList.add(job.getStatus());
                }
            });
            return jobStatusList;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void fetchLatestLog(String logId, ActionListener<Pair<String, JobStatusDocument>> listener) {
        // Asks for one ingestion log of this id sorted by start_time descending, so the first
        // entry is the newest; the listener gets null when none exist.
        search(0, 1, new LogQueryBuilder(JobType.INGESTION).forJob(logId).build(),
            JobType.INGESTION.getSourceKey().concat(".start_time"),
            SortOrder.DESC, "long", null, ActionListener.wrap(searchResult -> {
                Map<String, JobStatusDocument> results = searchResult.second();
                if (results != null && !results.isEmpty()) {
                    Map.Entry<String, JobStatusDocument> firstEntry = results.entrySet().iterator().next();
                    listener.onResponse(Pair.of(firstEntry.getKey(), firstEntry.getValue()));
                } else {
                    listener.onResponse(null);
                }
            }, listener::onFailure)
        );
    }

    /**
     * Calls latestLogs once per id that has at least one log; ids without logs get no callback,
     * and actionListener completes with null after all buckets are handled.
     */
    public void fetchLatestLogs(Set<String> logIds, JobType jobType,
                                BiConsumer<String, JobStatusDocument> latestLogs, ActionListener<Void> actionListener) {
        new SearchRequestBuilder(client, SearchAction.INSTANCE)
            .setIndices(getIndexName()).setIndicesOptions(IndicesOptions.fromOptions(true, true, true, false))
            .setSource(buildLogQuery(jobType, logIds)).execute(ActionListener.wrap(response -> {
                SearchResponse searchResponse = (SearchResponse) response;
                Aggregations aggregations = searchResponse.getAggregations();
                // With no aggregations in the response, no callback runs and the call still
                // succeeds.
                if (aggregations != null) {
                    for (Terms.Bucket termBucket: ((Terms) aggregations.get(jobType.getSourceKey()))
                        .getBuckets()) {
                        TopHits topHitsAgg = (TopHits) termBucket.getAggregations().get(jobType.getSourceKey()
                            + "-latest");
                        latestLogs.accept(termBucket.getKeyAsString(),
                            fromSearchHit(topHitsAgg.getHits().getAt(0)));
                    }
                }
                actionListener.onResponse(null);
            }, e -> {
                Throwable cause = e.getCause();
                // A failure whose cause mentions "No mapping found" is reported as an empty result
                // instead of an error.
                if (cause != null && cause.getMessage() != null && cause.getMessage().contains("No mapping found")) {
                    actionListener.onResponse(null);
                } else {
                    actionListener.onFailure(e);
                }
        }));
    }

    public JobStatus getJobStatus(String jobId, JobType type) {
        checkEnabled();
        lock.readLock().lock();
        try {
            JobKey key = new JobKey(jobId, type);
            // Running jobs are checked before finished ones; null when the key is in neither map.
            Job job = jobs.get(key);
            if (job != null) {
                return job.getStatus();
            }
            return finishedJobs.get(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    public JobStatus cancelJob(String jobId, JobType type) {
        checkEnabled();
        // The read lock suffices because cancelling changes no map; the job leaves the running map
        // later, through its watcher.
        lock.readLock().lock();
        try {
            JobKey key = new JobKey(jobId, type);
            Job job = jobs.get(key);
            if (job == null) {
                return finishedJobs.get(key);
            }
            job.cancel();
            // Usually still a running or aborting status, since cancellation completes
            // asynchronously.
            return job.getStatus();
        } finally {
            lock.readLock().unlock();
        }
    }

    private Job getJob(JobKey jobKey) {
        lock.readLock().lock();
        try {
            return jobs.get(jobKey);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Polls until the running map no longer holds this exact instance; identity is compared, so a
     * new job resubmitted under the same key counts as removal of the old one. Status is reported
     * before the deadline check. Example: 15 minutes with 250 ms sleeps is roughly 3600 polls
     * before a TimeoutException.
     */
    void awaitRemoval(Job job, TimeUnit timeOutUnit, long timeOutDuration, long sleepMillis,
                      Consumer<JobStatus> intermediateStatus) throws InterruptedException, TimeoutException {
        long timeOut = System.currentTimeMillis() + timeOutUnit.toMillis(timeOutDuration);
        JobKey jobKey = new JobKey(job);
        while (getJob(jobKey) == job) {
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
        executionEnabled.set(false);
        Job[] runningJobs;
        // The snapshot is taken and the lock released before waiting: finishJob needs the write
        // lock, so holding the read lock while waiting would stop every job from ever being
        // removed.
        lock.readLock().lock();
        try {
            runningJobs = jobs.values().toArray(noJobs);
        } finally {
            lock.readLock().unlock();
        }
        // All jobs are cancelled first so they abort in parallel, and the waits that follow
        // overlap instead of adding up.
        for (Job job: runningJobs) {
            job.cancel();
        }
        for (Job job: runningJobs) {
            try {
                this.awaitRemoval(job, TimeUnit.MINUTES, 15, 250, null);
            } catch (TimeoutException e) {
                logger.warn("Time out reached while waiting for the job {} cancellation", job.getId());
            } catch (InterruptedException e) {
                logger.warn("Interruption while waiting for the job {} cancellation", job.getId());
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and stops waiting on the remaining jobs, which have
                // already been asked to cancel.
                break;
            }
        }
    }

    @Override
    protected void doClose() {
        this.doStop();
    }

    @Override
    protected JobStatusDocument create(String id, @Nullable Map<String, Object> source) {
        // Turns a stored log into a document: the type comes from the first JobType whose key is a
        // top-level field, and its value must be a map. Example: {"ingestion": {...}} parses as an
        // INGESTION status.
        if (source == null || source.isEmpty()) {
            throw new ElasticsearchException("The job log {} is empty.", id);
        }

        JobType type = JobType.fromSourceKeys(source.keySet());
        if (type == null) {
            throw new ElasticsearchException("The job log {} has no known type.", id);
        }
        Object sourceProperties = source.get(type.getSourceKey());
        if (!(sourceProperties instanceof Map)) {
            throw new ElasticsearchException("The job log {} does not contain a Job status object.", id);
        }
        return new JobStatusDocument(id, type.parseStatus((Map<String, Object>) sourceProperties));
    }

    /**
     * Identity of a running job: equal only when both type and id match, and neither may be null.
     */
    private static class JobKey {
        private final JobType jobType;
        private final String jobId;

        private JobKey(String id, JobType type) {
            this.jobId = Objects.requireNonNull(id, "The job ID should not be null.");
            this.jobType = Objects.requireNonNull(type, "The job type should not be null.");
        }

        private JobKey(Job job) {
            this(job.getId(), job.getJobType());
        }

        @Override
        public int hashCode() {
            return Objects.hash(jobType, jobId);
        }

        @Override
        public boolean equals(Object o) {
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

    public static class JobAlreadyRunningException extends Exception {
        /**
         * Message example: id j1 of an ingestion job gives "The job j1 is already running
         * (ingestion).".
         */
        public JobAlreadyRunningException(JobKey jobKey) {
            super("The job ".concat(jobKey.jobId).concat(" is already running (").concat(jobKey.jobType.getSourceKey())
                .concat(")."));
        }
    }
}
