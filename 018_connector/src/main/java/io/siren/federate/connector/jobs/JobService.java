package io.siren.federate.connector.jobs;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;
import com.google.common.collect.ImmutableMap;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsRequest;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.client.internal.AdminClient;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.threadpool.ThreadPool;

import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.document.AbstractDocumentRepository;
import io.siren.federate.connector.settings.ConnectorSettings;

/**
 * This service provides an overview of jobs running or
 * previously running in the cluster, local to the node.
 */
public class JobService extends AbstractDocumentRepository<JobLog, JobStatus> {
	/**
	 * Both maps are plain HashMaps and are only touched while holding lock. A key stays in
	 * runningJobs from submit until runJob ends; then its final status, if any, moves to
	 * finishedStatuses.
	 */
	private final Map<JobKey, Job> runningJobs;
	private final Map<JobKey, JobStatus> finishedStatuses;
	private final ReadWriteLock lock;
	private final boolean jdbcEnabled;
	private final AtomicBoolean started;

	private final ExecutorService executor;

	@Inject
	public JobService(
			final Settings settings,
			final ClientService clientService,
			final ThreadPool threadPool) {
		super(settings, clientService.getClient());
		jdbcEnabled = ConnectorSettings.JDBC_ENABLED.get(settings);
		executor = threadPool.executor("federate.connector.jobs");
		started = new AtomicBoolean(false);
		// Fair ordering keeps the writers, submit and runJob, from waiting behind a steady stream
		// of status reads.
		lock = new ReentrantReadWriteLock(true);
		runningJobs = new HashMap<>();
		finishedStatuses = new HashMap<>();
	}

	public Client getClient() {
		return client;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	// Json mapping for the statuses.
	private static final Map<String, Object> indexMapping = ImmutableMap.<String, Object>builder()
			.put("properties", ImmutableMap.builder()
					.put("start_time", ImmutableMap.builder()
							.put("type", "long")
							.build())
					.put("state", ImmutableMap.builder()
							.put("type", "keyword")
							.build())
					.put("type", ImmutableMap.builder()
							.put("type", "keyword")
							.build())
					.put("id", ImmutableMap.builder()
							.put("type", "keyword")
							.build())
					.build())
			.build();

	/**
	 * Get the mapping of the index holding the job statuses.
	 *
	 * @return the index mapping or null.
	 */
	@Override
	protected Map<String, Object> getMapping() {
		return null;
	}

	@Override
	protected String getIndexName() {
		return ConnectorSettings.JOB_LOG_INDEX.get(settings);
	}

	@Override
	protected String getType() {
		return "joblog";
	}

	// Time-based UUID generator bound to the address of a network interface.
	private static final TimeBasedGenerator uuidGenerator = AccessController.doPrivileged(
			(PrivilegedAction<TimeBasedGenerator>) () -> Generators.timeBasedGenerator(EthernetAddress.fromInterface()));

	/**
	 * @return A unique ID that can represent a job.
	 */
	public static String newJobId() {
		// The generator is built in a privileged block because reading a network interface address
		// needs permissions beyond the plugin's default ones.
		return uuidGenerator.generate().toString();
	}

	/**
	 * The JDBC flag is fixed at construction. started is set by doStart and cleared by doStop, so
	 * every method guarded here is refused while the service is stopped.
	 */
	private void checkEnabled() {
		if (!jdbcEnabled) {
			throw new ElasticsearchException(
					"This node is not enabled to perform JDBC queries.");
		}
		if (!started.get()) {
			throw new ElasticsearchException(
					"This node is not enabled to execute jobs.");
		}
	}

	// Execute the task and make sure that the final status is still made available.
	private void runJob(JobKey jobKey, Job job) {
		// A failing job must still leave runningJobs, otherwise its key could never be submitted
		// again. That is why errors from run and from indexing are only logged.
		JobStatus finalStatus = null;
		try {
			finalStatus = job.run();
		} catch (Exception e) {
			logger.error(() -> "Due to an unexpected error, the job " + jobKey.jobId + " failed to provide a status", e);
		}
		try {
			if (finalStatus != null) {
				// Appending a fresh UUID to the job ID gives each run its own log document, so
				// reruns of the same job do not overwrite earlier logs.
				index(new JobLog(finalStatus.getJobId() + newJobId(), finalStatus, null));
			}
		} catch (Exception e) {
			logger.error(() -> "Due to an unexpected error, the final status of the job " + jobKey.jobId + " is unknown.", e);
		}
		// The status is stored and the key removed under one write lock, so a reader never sees a
		// finished job missing from both maps.
		lock.writeLock().lock();
		try {
			if (finalStatus != null) {
				finishedStatuses.put(jobKey, finalStatus);
			}
			runningJobs.remove(jobKey);
		} finally {
			lock.writeLock().unlock();
		}
		assert finalStatus != null && (finalStatus.getState() == JobStatus.State.SUCCESSFUL
				|| finalStatus.getState() == JobStatus.State.ERROR || finalStatus.getState() == JobStatus.State.ABORTED);
	}

	/**
	 * Submit a job.
	 *
	 * @param job a job.
	 * @throws JobAlreadyRunningException if a job of the same type and with the
	 *                                    same ID is currently running.
	 */
	public void submit(final Job job) throws JobAlreadyRunningException {
		this.checkEnabled();
		Objects.requireNonNull(job);
		JobKey jobKey = new JobKey(job);
		lock.writeLock().lock();
		try {
			// Keys combine ID and type, so the same ID may run concurrently under different types.
			if (runningJobs.containsKey(jobKey)) {
				throw new JobAlreadyRunningException(jobKey);
			}
			// The task is queued before the put. runJob needs the write lock held here to remove
			// the key, so it cannot remove it before it is added.
			executor.submit(() -> runJob(jobKey, job));
			runningJobs.put(jobKey, job);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Get the statuses of all jobs matching the specified type.
	 *
	 * @param type the type of the job.
	 * @return a list of statuses.
	 */
	public List<JobStatus> listStatuses(JobType type) {
		this.checkEnabled();
		lock.readLock().lock();
		try {
			// Only running jobs are listed; finished statuses are not included.
			List<JobStatus> jobStatusList = new ArrayList<>();
			runningJobs.forEach((jobKey, jobStatus) -> {
				if (jobKey.type == type) {
					jobStatusList.add(jobStatus.getStatus());
				}
			});
			return jobStatusList;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Get the ID and most recent completed log for a job if available.
	 *
	 * @param jobId the ID of a job
	 * @return a non-null pair if there was a completed log.
	 */
	public Pair<String, JobLog> getLatestJobLog(final String jobId) {
		// Holder so the search callback can hand back the hit; it stays null unless the callback
		// runs.
		AtomicReference<Pair<String, JobLog>> result = new AtomicReference<>();
		AdminClient adminClient = client.admin();
		String indexName = getIndexName();
		// Check for empty indices to avoid exceptions.
		if (!adminClient.indices().exists(new IndicesExistsRequest(indexName)).actionGet().isExists()) {
			return null;
		}
		if (adminClient.indices().stats(new IndicesStatsRequest().indices(indexName)).actionGet().getTotal().getDocs().getCount() == 0) {
			return null;
		}
		// Size 1 with a descending sort on the ingestion start time keeps only the newest log.
		search(
				0,
				1,
				new JobLogQuery(JobType.INGESTION).withJobId(jobId).build(),
				JobType.INGESTION.getName().concat(".start_time"),
				SortOrder.DESC,
				"long",
				(id, jobLog) -> result.set(Pair.of(id, jobLog))
		);
		return result.get();
	}

	/**
	 * Get the statuses of the specified job.
	 *
	 * @param jobId
	 *            the ID of the job.
	 * @param type
	 *            the type of the job.
	 * @return a status or null if not available.
	 */
	public JobStatus getStatus(String jobId, JobType type) {
		this.checkEnabled();
		lock.readLock().lock();
		try {
			JobKey key = new JobKey(jobId, type);
			// A running job takes precedence, so while a key is rerunning its live status hides
			// the previous final status.
			Job job = runningJobs.get(key);
			if (job != null) {
				return job.getStatus();
			} else {
				return finishedStatuses.get(key);
			}
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Cancel the specified job.
	 *
	 * @param jobId the ID of the job.
	 * @param type the type of the job.
	 * @return a status or null if not available.
	 */
	public JobStatus cancelJob(String jobId, JobType type) {
		this.checkEnabled();
		lock.readLock().lock();
		try {
			// Cancelling under the read lock keeps runJob from removing the entry until the status
			// below has been read. A job already finished is returned as it is, without
			// cancelling.
			JobKey key = new JobKey(jobId, type);
			Job job = runningJobs.get(key);
			if (job == null) {
				return finishedStatuses.get(key);
			}
			job.cancel();
			return job.getStatus();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Thrown when a job of the same type and with the same id is already
	 * running.
	 */
	public static class JobAlreadyRunningException extends Exception {
		public JobAlreadyRunningException(JobKey jobKey) {
			super("The job ".concat(jobKey.jobId).concat(" is already running (").concat(jobKey.type.getName()).concat(")."));
		}
	}

	/**
	 * Short locked lookup, so waiters never hold the lock while sleeping; holding it would block
	 * runJob from deregistering.
	 */
	private Job findRunningJob(JobKey jobKey) {
		lock.readLock().lock();
		try {
			return runningJobs.get(jobKey);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Wait for the completion of a job.
	 *
	 * @param job             a job.
	 * @param timeOutUnit     the unit of the timeout,
	 * @param timeOutDuration the duration in units.
	 * @param sleepMillis     the duration of the wait between checks of the job status
	 *                        in ms.
	 * @param intermediateStatus if not null, the latest status is sent back through
	 *                        this consumer after each wait.
	 * @throws TimeoutException     when the specified amount of time has elapsed
	 *                              without the job completion being caught.
	 * @throws InterruptedException if the waiting thread is interrupted.
	 */
	public void awaitJob(
			Job job,
			TimeUnit timeOutUnit,
			long timeOutDuration,
			long sleepMillis,
			Consumer<JobStatus> intermediateStatus
	) throws InterruptedException, TimeoutException {
		// E.g. 15 minutes sets a deadline 900,000 ms ahead. The deadline is checked after each
		// status report, so the exception comes at most one sleep after it.
		long timeOut = System.currentTimeMillis() + timeOutUnit.toMillis(timeOutDuration);
		JobKey jobKey = new JobKey(job);
		// Identity comparison: the wait ends once this exact instance is no longer registered,
		// even if a new job with the same key was submitted since.
		while (findRunningJob(jobKey) == job) {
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
		started.set(true);
	}

	private final Job[] emptyJobArray = new Job[0];

	@Override
	protected void doStop() {
		logger.info("Stopping connector jobs service");
		// Cleared first so submit rejects new jobs while the running ones are drained.
		started.set(false);
		lock.readLock().lock();
		final Job[] jobsSnapshot;
		try {
			// The snapshot is taken under the read lock, and the lock is released before
			// cancelling and waiting, since each finishing job needs the write lock to deregister.
			jobsSnapshot = runningJobs.values().toArray(emptyJobArray);
		} finally {
			lock.readLock().unlock();
		}
		// All jobs are cancelled before any wait, so they stop in parallel. Each wait is then
		// bounded by 15 minutes, polling every 250 ms.
		for (Job job : jobsSnapshot) {
			job.cancel();
		}
		for (Job job : jobsSnapshot) {
			try {
				this.awaitJob(job, TimeUnit.MINUTES, 15, 250, null);
			} catch (TimeoutException toe) {
				logger.warn("Time out reached while waiting for the job {} cancellation", job.getId());
			} catch (InterruptedException e) {
				logger.warn("Interruption while waiting for the job {} cancellation", job.getId());
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	@Override
	protected void doClose() {
		// Close runs the same cancel-and-wait sequence as stop.
		this.doStop();
	}

	// Hashing key to identify jobs across Id and type.
	private static class JobKey {

		private final JobType type;
		private final String jobId;

		/**
		 * Both parts must be non-null; equals and hashCode use exactly these two fields.
		 */
		private JobKey(String id, JobType type) {
			this.jobId = Objects.requireNonNull(id, "The job ID should not be null.");
			this.type = Objects.requireNonNull(type, "The job type should not be null.");
		}

		private JobKey(Job job) {
			this(job.getId(), job.getType());
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, jobId);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof JobKey)) {
				return false;
			}
			if (o == this) {
				return true;
			}
			JobKey other = (JobKey) o;
			return Objects.equals(this.type, other.type) && Objects.equals(this.jobId, other.jobId);
		}
	}

	/**
	 * Creates a job log from a stored document.
	 */
	@Override
	protected JobLog createDocument(final String id, final @Nullable Long version,
			final @Nullable Map<String, Object> source) {
		// The job type is inferred from the top-level keys of the source, and the status is read
		// from the object stored under that type's name. Missing, empty or malformed sources are
		// rejected.
		if (source == null || source.isEmpty()) {
			throw new ElasticsearchException("The job log {} is empty.", id);
		}
		final JobType type = JobType.fromKeys(source.keySet());
		if (type == null) {
			throw new ElasticsearchException("The job log {} has no known type.", id);
		}
		final Object sourceProperties = source.get(type.getName());
		if (!(sourceProperties instanceof Map<?, ?>)) {
			throw new ElasticsearchException("The job log {} does not contain a Job status object.", id);
		}
		final JobStatus status = type.parseStatus((Map<String, Object>) sourceProperties);
		return new JobLog(id, status, version);
	}
}
