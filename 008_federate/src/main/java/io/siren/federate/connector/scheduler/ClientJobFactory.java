/*
 * Supplies the jobs the scheduler runs. Every trigger gets a new IngestionJob, which reads its job
 * key's group as a job type. For an ingestion it sends a run-ingestion request for the id held in
 * the key's name, through the client given here, and waits up to the default action timeout. Any
 * failure reaches the scheduler as a JobExecutionException.
 */
package io.siren.federate.connector.scheduler;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetAction;
import io.siren.federate.connector.action.ingestion.run.RunIngestionAction;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.client.internal.Client;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

class ClientJobFactory implements JobFactory {
    private final Client client;

    ClientJobFactory(Client client) {
        this.client = client;
    }

    @Override
    public Job newJob(TriggerFiredBundle bundle,
                      Scheduler scheduler) {
        // The bundle is not read, so the job class in the JobDetail has no effect. Because
        // IngestionJob is an inner class, each instance uses this factory's client.
        return new IngestionJob();
    }

    /**
     * Job name is equal to the ingestion id
     */
    public class IngestionJob implements Job {
        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            try {
                // The key is built in FederateSchedulerService.scheduleJob, with the job id as the
                // name and the JobType id as the group.
                var jobkey = context.getJobDetail().getKey();
                var type = JobType.fromId(jobkey.getGroup());
                switch (type) {
                    case INGESTION -> {
                        var builder = new ConfigDocumentGetAction<>(client, RunIngestionAction.INSTANCE);
                        builder.setId(jobkey.getName());
                        // Blocks the scheduler worker thread until the response arrives or 60
                        // seconds pass.
                        builder.execute().actionGet(ConnectorSettings.defaultActionTimeout);
                    }
                    // Job types other than INGESTION fire without doing anything.
                    default -> {
                    }
                }
            } catch (Exception e) {
                // Catches every exception, including the timeout from actionGet, so the scheduler
                // always gets one exception type.
                throw new JobExecutionException(e);
            }
        }
    }
}
