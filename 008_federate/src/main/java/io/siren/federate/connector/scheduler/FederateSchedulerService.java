/*
 * Runs an in-memory cron scheduler and keeps ingestion schedules registered on the elected master.
 * Lifecycle start builds and starts the scheduler, and close shuts it down. On master-eligible
 * nodes, cluster-state events turn registration on once the state is recovered: at once if the
 * ingestions index is absent, or after its primaries are active, in which case stored ingestions
 * are searched and each is scheduled. Losing mastership turns registration off and clears the
 * scheduler. The registrationEnabled flag and the scheduler field are shared by these paths, and
 * scheduleJob and unscheduleJob fail unless both are set.
 */
package io.siren.federate.connector.scheduler;

import io.siren.federate.connector.action.ingestion.search.IngestionSearchAction;
import io.siren.federate.connector.action.ingestion.search.IngestionSearchRequestBuilder;
import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.gateway.GatewayService;
import org.elasticsearch.threadpool.ThreadPool;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;

public class FederateSchedulerService extends AbstractLifecycleComponent implements ClusterStateListener {

  private static final Logger logger = LogManager.getLogger(FederateSchedulerService.class);

  /**
   * Name of the scheduler.
   */
  private static final String schedulerName = "FederateScheduler";

  /**
   * Turned on only in clusterChanged, when this node is master and the ingestion state allows it.
   * Turned off on losing mastership, on a failed load and on close.
   */
  private final AtomicBoolean registrationEnabled;
  private final ClusterService clusterService;
  private final ThreadPool threadPool;
  /**
   * Client given to the job factory; fired jobs run their requests through it.
   */
  private final Client internalClient;
  /**
   * Client taken from AuthClient; it is used only for the ingestion search in loadIngestionJobs.
   */
  private final Client client;
  private final Settings settings;
  /**
   * One name per node; for example, node "n1" gives "FederateScheduler_n1". It is used as both the
   * scheduler name and the instance id in DirectSchedulerFactory.
   */
  private final String schedulerInstanceName;
  /**
   * Null before start and after close. It is written under the instance lock, but ensureReady and
   * clusterChanged read it without the lock.
   */
  private Scheduler scheduler;

  @Inject
  public FederateSchedulerService(Settings settings,
                                  ClusterService clusterService,
                                  ThreadPool threadPool,
                                  AuthClient clientService,
                                  Client internalClient) {
    this.settings = settings;
    this.clusterService = clusterService;
    this.threadPool = threadPool;
    this.internalClient = internalClient;
    this.client = clientService.getClient();
    registrationEnabled = new AtomicBoolean(false);
    scheduler = null;
    schedulerInstanceName = schedulerName + "_" + clusterService.getNodeName();

    // Only master-eligible nodes listen, so only they can ever enable registration or load
    // ingestions.
    if (DiscoveryNode.isMasterNode(settings)) {
      clusterService.addListener(this);
    }
  }

  /**
   * The null check under the lock makes a repeated start a no-op.
   */
  private synchronized void startScheduler() {
    if (scheduler != null) {
      return;
    }

    // Checks that the caller holds the special permission before the privileged block runs.
    SpecialPermission.check();

    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      try {
        logger.debug("Initializing the scheduler.");
        final DirectSchedulerFactory schedulerFactory = DirectSchedulerFactory.getInstance();

        // The worker count equals the max of the "federate.connector.jobs" thread pool, and
        // workers run at thread priority 1. RAMJobStore keeps jobs only in memory, so they are
        // rebuilt from the index each time this node becomes master.
        schedulerFactory.createScheduler(
            schedulerInstanceName,
            schedulerInstanceName,
            new SimpleThreadPool(
                threadPool.info("federate.connector.jobs").getMax(),
                1),
            new RAMJobStore());

        scheduler = schedulerFactory.getScheduler(schedulerInstanceName);
        // The job factory is set before start so that every trigger firing builds an IngestionJob
        // with the internal client.
        scheduler.setJobFactory(new ClientJobFactory(internalClient));
        scheduler.start();
        return null;

      } catch (SchedulerException e) {
        // PrivilegedAction cannot throw checked exceptions, so the SchedulerException is wrapped
        // in an unchecked one.
        throw new ElasticsearchException("Cannot get the default scheduler.", e);
      }
    });
  }

  private String getIngestionsIndexName() {
    return ConnectorSettings.ingestionsIndexSetting.get(settings);
  }

  /**
   * Synchronized with startScheduler, so a start and a stop never interleave.
   */
  private synchronized void stopScheduler() {
    if (scheduler == null) {
      return;
    }

    try {
      logger.debug("Shutting down the scheduler.");
      if (!scheduler.isShutdown()) {
        scheduler.shutdown();
      }

      // Setting the field to null makes ensureReady reject later job calls and makes a repeated
      // close a no-op.
      this.scheduler = null;
    } catch (SchedulerException e) {
      throw new ElasticsearchException("Cannot shutdown the scheduler.", e);
    }
  }

  /**
   * Registration is checked first, so a non-master node reports that even if its scheduler exists.
   */
  private void ensureReady() {
    if (!registrationEnabled.get()) {
      throw new ElasticsearchException("This node is not enabled to register schedules.");
    }

    if (scheduler == null) {
      throw new ElasticsearchException("The scheduler has not been initialized on this node.");
    }
  }

  /**
   * Schedule a new job or update the existing job.
   *
   * @param jobId          The id of the job
   * @param jobType        The type of the job
   * @param cronExpression The expression to configure the schedule
   */
  public void scheduleJob(String jobId, JobType jobType, String cronExpression) {
    logger.debug("The scheduler {} registered the job {}.", schedulerInstanceName, jobId);
    // A blank schedule (null, empty or whitespace) means remove. getActiveSchedule returns "" for
    // disabled ingestions, so disabling an ingestion unschedules it.
    if (StringUtils.isBlank(cronExpression)) {
      unscheduleJob(jobId, jobType);
      return;
    }

    ensureReady();
    // The job name and group form the key that IngestionJob reads back when it fires.
    final JobDetail jobDetail = JobBuilder
        .newJob(ClientJobFactory.IngestionJob.class)
        .withIdentity(jobId, jobType.getId())
        .build();

    // The trigger uses the job id in the default group. An invalid cron expression throws in
    // cronSchedule, outside the try block, so that error propagates unwrapped.
    final CronTrigger cronTrigger = TriggerBuilder
        .newTrigger()
        .withIdentity(jobId)
        .forJob(jobDetail)
        .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();

    // deleteJob also removes the job's triggers, so re-adding the same job and trigger keys does
    // not collide with an existing entry.
    try {
      // Delete the existing one
      scheduler.deleteJob(new JobKey(jobId, jobType.getId()));
      // Add the new one
      scheduler.scheduleJob(jobDetail, cronTrigger);
    } catch (SchedulerException e) {
      throw new ElasticsearchException("Error while registering the cron job {}.", e, jobId);
    }
  }

  /**
   * Deleting a key that is not registered only returns false, so removing a job twice is harmless.
   */
  public void unscheduleJob(String jobId, JobType jobType) {
    ensureReady();
    try {
      scheduler.deleteJob(new JobKey(jobId, jobType.getId()));
    } catch (SchedulerException e) {
      throw new ElasticsearchException("Error while unregistering the cron job {}.", e, jobId);
    }
  }

  @Override
  protected void doStart() {
    logger.debug("Starting scheduler service {}.", schedulerInstanceName);
    this.startScheduler();
  }

  /**
   * Empty: the scheduler keeps running while the component is stopped, and only doClose shuts it
   * down.
   */
  @Override
  protected void doStop() {

  }

  @Override
  protected void doClose() {
    logger.debug("scheduler service closed");
    // The listener is removed before the flag is cleared, so no later event can turn registration
    // back on during shutdown.
    clusterService.removeListener(this);
    registrationEnabled.set(false);
    this.stopScheduler();
  }

  @Override
  public void clusterChanged(ClusterChangedEvent event) {
    // Wait until the cluster state has been recovered.
    if (event.state().getBlocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
      return;
    }

    // Once registration is on, later master-side events do nothing, so ingestions are loaded at
    // most once per term as master.
    if (event.localNodeMaster()) {
      if (!registrationEnabled.get()) {
        // If the ingestion index does not exist, then activate the scheduler directly.
        if (Objects.isNull(event.state().getMetadata().index(getIngestionsIndexName()))
            && registrationEnabled.compareAndSet(false, true)) {
          logger.debug("Ingestions index {} does not exist, nothing to load", this::getIngestionsIndexName);

        } else if (this.canLoadIngestions(event.state()) && registrationEnabled.compareAndSet(false, true)) {
          logger.debug("Loading ingestion jobs from ingestions index {}", this::getIngestionsIndexName);
          loadIngestionJobs();
        }
      }
    } else {
      // Every non-master event clears the jobs, so a former master stops firing schedules that the
      // new master will own.
      registrationEnabled.compareAndSet(true, false);
      try {
        this.scheduler.clear();
      } catch (SchedulerException e) {
        logger.error("Error while clearing jobs on scheduler {}", this.schedulerInstanceName);
      }
    }
  }

  /**
   * Returns true for a missing index, false for a closed index or one whose primaries are not all
   * active. clusterChanged handles the missing-index case before it calls this method.
   */
  private boolean canLoadIngestions(ClusterState clusterState) {
    var indexMetaData = clusterState.getMetadata().index(this.getIngestionsIndexName());

    if (Objects.isNull(indexMetaData)) {
      logger.debug("Ingestion index does not exist.");
      return true;
    }

    if (indexMetaData.getState().equals(IndexMetadata.State.CLOSE)) {
      logger.debug("Ingestion index is closed.");
      return false;
    }

    // Wait until all the primary shards of the index are active.
    if (!clusterState.getRoutingTable().index(indexMetaData.getIndex()).allPrimaryShardsActive()) {
      logger.debug("Ingestion index is red state.");
      return false;
    }

    return true;
  }

  private void loadIngestionJobs() {
    // Asynchronous. Each ingestion is scheduled with its active schedule, so disabled ones are
    // unscheduled. The search uses the AuthClient client, while jobs run with the internal client.
    // A failing ingestion is logged and skipped. If the search fails registration is turned off,
    // so a later cluster change reloads.
    new IngestionSearchRequestBuilder(client, IngestionSearchAction.INSTANCE)
        .execute(
            ActionListener.wrap(response -> response.getDocuments()
                    .forEach(
                        (key, value) -> {
                          try {
                            this.scheduleJob(value.getId(), JobType.INGESTION,
                                value.getProperties().getActiveSchedule());
                          } catch (Exception ex) {
                            // The exception is passed as the last argument, so log4j records its
                            // stack trace.
                            logger.error("Got an exception while loading the ingestion job {}", value.getId(), ex);
                          }
                        })
                , e -> {
                  logger.error("Got an exception while loading the ingestion jobs", e);
                  registrationEnabled.compareAndSet(true, false);
                }));
  }
}
