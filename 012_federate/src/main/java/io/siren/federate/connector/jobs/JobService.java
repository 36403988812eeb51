/*
 * Runs connector jobs on a dedicated thread pool and tracks each one by a key made of its job ID
 * and job type. submit registers a runner in the running map and hands it to the pool, where
 * finishJob runs it, stores its final status as a job log document, then moves that status into
 * the finished map. The status, list, cancel and await calls read those two maps, which are shared
 * across threads and guarded by one fair read-write lock. Job calls need both the JDBC node
 * attribute and a started service; doStop clears the started flag, cancels the running jobs and
 * waits for them to leave the map.
 */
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.threadpool.ThreadPool;

import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.storage.AbstractConnectorService;
import io.siren.federate.connector.settings.ConnectorSettings;

/**
 * This service runs the {@link JobRunner}s and keeps the final
 * {@link JobStatus} of the jobs that ended.
 */
public class JobService extends AbstractConnectorService<JobLog, JobStatus> {
	
	private static final Logger LOGGER = LogManager.getLogger(JobService.class);	

	/**
	 * Jobs submitted and not yet done; an entry is removed only by finishJob, after the final
	 * status has been stored.
	 */
	private final Map<JobKey,JobRunner> runningJobs;
	/**
	 * Last final status per key; a later run of the same job replaces the earlier entry.
	 */
	private final Map<JobKey,JobStatus> finishedJobs;
	private final ReadWriteLock lock;
	private final boolean jdbcEnabled;
	private final AtomicBoolean started;
	private final ExecutorService executor;
	private final int maxThreads;
	
	@Inject
	public JobService(final Settings settings,final ClientService clientService, final ThreadPool threadPool) { 
		super(settings,clientService.getClient());
		this.jdbcEnabled = ConnectorSettings.connectorJdbcNodeAttrSetting.get(settings);
		this.executor = threadPool.executor("federate.connector.jobs");
		// Maximum thread count of the jobs pool, read once at construction.
		this.maxThreads = threadPool.info("federate.connector.jobs").getMax();
		this.started = new AtomicBoolean(false);
		// Fair mode grants the lock roughly in arrival order, so a steady stream of readers cannot
		// keep finishJob's removal waiting indefinitely.
		this.lock = new ReentrantReadWriteLock(true);
		this.runningJobs = new HashMap<>();
		this.finishedJobs = new HashMap<>();
	}
	
	/**
	 * Exposes the underlying client
	 */
	public Client getClient() {
		return client;
	}
	
	/**
	 * Exposes the underlying pooled executor
	 */
	public ExecutorService getExecutor() {
		return this.executor;
	}
	
	/**
	 * @return the maximum number of threads of the jobs pool
	 */
	public int getMaxThreads() {
		return this.maxThreads;
	}
	
	private static final Map<String, Object> jobLogMapping = ImmutableMap.<String, Object>builder()
		.put("properties",ImmutableMap.builder()
		.put("start_time", ImmutableMap.builder().put("type", "long").build())
		.put("state", ImmutableMap.builder().put("type", "keyword").build())
		.put("type", ImmutableMap.builder().put("type", "keyword").build())
		.put("id", ImmutableMap.builder().put("type", "keyword").build())
		.build()).build();
	
	@Override
	protected Map<String, Object> getMapping() {
		return null;
	}

	@Override
	protected String getIndexName() {
		return ConnectorSettings.joblogsIndexSetting.get(settings);
	}

	@Override
	protected String getDocumentType() {
		return "joblog";
	}
	
	/**
	 * Built inside doPrivileged so that reading a network interface address for the time-based
	 * UUIDs runs with this code's own permissions.
	 */
	private static final TimeBasedGenerator idGenerator = AccessController.doPrivileged((PrivilegedAction<TimeBasedGenerator>) () -> Generators.timeBasedGenerator(EthernetAddress.fromInterface()));
	
	/**
	 * generates a new unique ID based on the current time and the host 
	 */
	public static String generateId() {
		return idGenerator.generate().toString();
	}
		
	/**
	 * Checks the node attribute first, so a node without JDBC enabled reports that even when the
	 * service is started.
	 */
	private void ensureEnabled() {
		if(!this.jdbcEnabled) {
			throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
		}
		if(!this.started.get()) {
			throw new ElasticsearchException("This node is not enabled to execute jobs.");
		}
	}
	
	/**
	 * Runs on a pool thread. A runner that throws leaves finalStatus null, so nothing is stored or
	 * kept in finishedJobs, yet the key is still removed from the running map.
	 */
	private void finishJob(JobKey jobKey,JobRunner jobInterface) {
		JobStatus finalStatus = null;
		try{
			finalStatus = jobInterface.run();
		}
		catch(Exception e){
			LOGGER.error(() -> "Due to an unexpected error, the job "+jobKey.jobId+" failed to provide a status",e);
		}
		try{
		if(finalStatus != null) {
			// The document ID is the job ID followed by a fresh time-based ID, so each run gets
			// its own log document instead of overwriting the previous one.
			store(new JobLog(finalStatus.getJobId()+generateId(),finalStatus,null));
		}
		}catch(Exception e){
			LOGGER.error(() -> "Due to an unexpected error, the final status of the job "+jobKey.jobId+" is unknown.",e);
		}
		// Removal happens only after the store attempt, so awaitJob callers return after the job
		// log has been written or has failed.
		this.lock.writeLock().lock();
		try {
			if(finalStatus != null) {
				this.finishedJobs.put(jobKey, finalStatus);
			}
			this.runningJobs.remove(jobKey);
		}finally {
			this.lock.writeLock().unlock();
		}
		assert finalStatus != null && (finalStatus.getState() == JobStatus.State.SUCCESSFUL || finalStatus.getState() == JobStatus.State.ERROR || finalStatus.getState() == JobStatus.State.ABORTED);		
	}
	
	/**
	 * Submits a new {@link JobRunner} for execution
	 * @throws JobAlreadyRunningException if a job with the same id and type is running at the moment
	 */
	public void submit(JobRunner job) throws JobAlreadyRunningException {
		ensureEnabled();
		Objects.requireNonNull(job);
		final JobKey jobKey = new JobKey(job);
		// The write lock is held across both the submit and the put, so finishJob cannot remove
		// the key before it has been added, even if the pool runs the job at once.
		this.lock.writeLock().lock();
		try {
			if(runningJobs.containsKey(jobKey)) {
				throw new JobAlreadyRunningException(jobKey);
			}
			executor.submit(() -> {
				finishJob(jobKey,job);
			});
			this.runningJobs.put(jobKey,job);
		}finally {
			this.lock.writeLock().unlock();
		}
	}
	
	/**
	 * Lists only jobs still running; finished jobs of the type are not included.
	 */
	public List<JobStatus> listJobs(JobType type) {
		ensureEnabled();
		this.lock.readLock().lock();
		try {
			final List<JobStatus> jobStatusList = new ArrayList<>();
			this.runningJobs.forEach((jobKey,jobInterface) -> {
				if(jobKey.type == type) {
					jobStatusList.add(jobInterface.getStatus());
				}
			});
			return jobStatusList;
		}finally {
			this.lock.readLock().unlock();
		}
	}
	
	/**
	 * Returns the latest ingestion job log of the given job with its document ID, or null
	 */
	public Pair<String,JobLog> getLatestJobLog(String jobId) {
		AtomicReference<Pair<String,JobLog>> result = new AtomicReference<>();		
		// Fetches one hit sorted by ingestion.start_time in descending order; the callback keeps
		// the pair, and with no hit the reference stays null.
		search(0,1,new JobLogQuery(JobType.INGESTION).withJobId(jobId).build(),JobType.INGESTION.getId().concat(".start_time"),SortOrder.DESC,"long",(id,jobLog) -> result.set(Pair.of(id, jobLog)));		
		return result.get();
	}
	
	/**
	 * Gets a running job status or a finished job status or null
	 * @return a running job status or a finished job status or null
	 */
	public JobStatus getJobStatus(final String jobId, JobType type) {
		ensureEnabled();
		this.lock.readLock().lock();
		try {
			final JobKey key = new JobKey(jobId,type);
			final JobRunner job = this.runningJobs.get(key);
			if(job != null) {
				return job.getStatus();
			}else {
				return this.finishedJobs.get(key);
			}		
		}finally {
			this.lock.readLock().unlock();
		}
	}
	
	/**
	 * Cancel is requested under the read lock, so finishJob cannot remove the job meanwhile; the
	 * returned status may still show the job running or aborting.
	 */
	public JobStatus cancelJob(final String jobId, JobType type) {
		ensureEnabled();
		this.lock.readLock().lock();
		try {
			final JobKey key = new JobKey(jobId,type);
			final JobRunner job = this.runningJobs.get(key);
			if(job == null) {
				return this.finishedJobs.get(key);
			}else {
				job.cancel();
				return job.getStatus();
			}
		}finally {
			this.lock.readLock().unlock();
		}
	}

	private JobRunner getRunningJob(JobKey jobKey) {
		this.lock.readLock().lock();
		try {
			return this.runningJobs.get(jobKey);
		}finally {
			this.lock.readLock().unlock();
		}
	}
	
	/**
	 * Polls until the running map no longer holds this exact instance, so a new runner submitted
	 * under the same key does not extend the wait. The deadline is checked after each status
	 * report, e.g. 15 minutes gives a deadline 900000 ms ahead, then the thread sleeps sleepMillis
	 * between polls.
	 */
	public void awaitJob(JobRunner job,TimeUnit timeOutUnit,long timeOutDuration,long sleepMillis,Consumer<JobStatus> intermediateStatus) throws InterruptedException,TimeoutException{
		long timeOut = System.currentTimeMillis()+timeOutUnit.toMillis(timeOutDuration);
		final JobKey jobKey = new JobKey(job);
		while(getRunningJob(jobKey) == job) {
			if(intermediateStatus != null) {
				intermediateStatus.accept(job.getStatus());
			}
			if(System.currentTimeMillis() > timeOut) {
				throw new TimeoutException();
			}
			TimeUnit.MILLISECONDS.sleep(sleepMillis); 
		}
	}

	public static class JobAlreadyRunningException extends Exception{	
		public JobAlreadyRunningException(JobKey jobKey) {
			super("The job "+jobKey.jobId+" is already running ("+jobKey.type.getId()+").");
		}
	}

	@Override
	protected void doStart() {
		LOGGER.info("Starting connector jobs service");
		this.started.set(true);		
	}
	
	/**
	 * Zero-length array that only gives toArray its element type.
	 */
	private final JobRunner[] NO_JOBS = new JobRunner[0]; 

	@Override
	protected void doStop() {
		LOGGER.info("Stopping connector jobs service");
		// Cleared first so submit and the other job calls reject work while the running jobs are
		// shut down.
		this.started.set(false);
		lock.readLock().lock();
		final JobRunner[] runningJobsArray;
		try{
			// Snapshot taken under the read lock; cancelling and waiting happen outside it because
			// finishJob needs the write lock to remove each job.
			runningJobsArray = runningJobs.values().toArray(NO_JOBS);
		}finally {
			lock.readLock().unlock();
		}
		for(JobRunner job : runningJobsArray) {
			job.cancel();
		}
		for(JobRunner job : runningJobsArray) {
			try {
				// Waits up to 15 minutes per job, checking every 250 ms.
				awaitJob(job, TimeUnit.MINUTES, 15, 250, null);
			} catch (TimeoutException e) {
				LOGGER.warn("Time out reached while waiting for the job {} cancellation",job.getJobId());
			} catch (InterruptedException e) {
				LOGGER.warn("Interruption while waiting for the job {} cancellation",job.getJobId());
				// Restores the interrupt flag and stops waiting for the remaining jobs.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	@Override
	protected void doClose() {
		doStop();		
	}

	/**
	 * Map key: two jobs with the same ID but different types are tracked separately.
	 */
	private static class JobKey {
		private final JobType type;
		private final String jobId;
		private JobKey(String jobId,JobType type) {
			this.jobId = Objects.requireNonNull(jobId, "The job ID should not be null.");
			this.type = Objects.requireNonNull(type, "The job type should not be null.");
		}
		private JobKey(JobRunner job) {
			this(job.getJobId(),job.getJobType());
		}
		@Override
		public int hashCode() {
			return Objects.hash(this.type,this.jobId);
		}
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof JobKey)) {
				return false;
			}
			if(o == this) {
				return true;
			}
			final JobKey other = (JobKey)o;
			return Objects.equals(this.type, other.type) && Objects.equals(this.jobId, other.jobId);
		}
		
	}

	@Override
	protected JobLog parseJobLog(String id, @Nullable Long version, @Nullable Map<String, Object> source) {
		if(source == null || source.isEmpty()) {
			throw new ElasticsearchException("The job log {} is empty.",id);
		}else {
			// Example: a source with a top-level key "ingestion" resolves to INGESTION, and the
			// object under that key is parsed as the status.
			final JobType type = JobType.fromSourceKeys(source.keySet());
			if(type == null) {
				throw new ElasticsearchException("The job log {} has no known type.",id);
			}else {
				Object sourceProperties = source.get(type.getId());
				if(sourceProperties instanceof Map) {
					return new JobLog(id,type.parseStatus((Map<String,Object>)sourceProperties),version);
				}else {
					throw new ElasticsearchException("The job log {} does not contain a Job status object.",id);
				}
			}
		}
	}

}
