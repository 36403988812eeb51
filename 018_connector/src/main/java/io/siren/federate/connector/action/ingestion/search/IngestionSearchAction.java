/*
 * Lists stored ingestion definitions through the search flow of AbstractSearchAction and, on
 * request, adds job details for each hit. The base class hands buildResponse the total hit count
 * and a map of definitions keyed by id. For each id it then asks, through the connector client,
 * for the running job of type INGESTION and reads the latest job log from JobService. With n hits,
 * that is n job requests and n log reads per response. Searches are refused while the connector's
 * index has a read block.
 */
package io.siren.federate.connector.action.ingestion.search;

import io.siren.federate.connector.action.common.search.AbstractSearchAction;
import io.siren.federate.connector.action.jobs.shared.builder.JobRequestBuilderFactory;
import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.ingestion.IngestionDefinition;
import io.siren.federate.connector.ingestion.IngestionJobInfo;
import io.siren.federate.connector.ingestion.IngestionService;
import io.siren.federate.connector.jobs.JobLog;
import io.siren.federate.connector.jobs.JobService;
import io.siren.federate.connector.jobs.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class IngestionSearchAction
        extends AbstractSearchAction<IngestionDefinition, IngestionSearchRequest, IngestionSearchResponse> {

    /**
     * Client taken from ClientService at construction; every job status request in buildResponse
     * is sent through it.
     */
    private final Client jobClient;
    /**
     * Source of the most recent job log for each ingestion id.
     */
    private final JobService jobServiceRef;

    @Inject
    public IngestionSearchAction(final Settings settings, final TransportService transportService,
                                 final ClusterService clusterService, final ThreadPool threadPool,
                                 final ActionFilters actionFilters, final JobService jobService,
                                 final ClientService client,
                                 final IndexNameExpressionResolver indexNameExpressionResolver,
                                 final IngestionService ingestionService) {
        super(settings, "cluster:admin/federate/connector/ingestion/search", transportService, clusterService,
              threadPool, actionFilters, indexNameExpressionResolver, ingestionService, IngestionSearchRequest::new);
        jobClient = client.getClient();
        jobServiceRef = jobService;
    }

    @Override
    protected IngestionSearchResponse newResponse() {
        return new IngestionSearchResponse();
    }

    @Override
    protected IngestionSearchResponse buildResponse(final IngestionSearchRequest request, final int totalHits,
                                                    final Map<String, IngestionDefinition> records) {
        final Map<String, IngestionJobInfo> runningJobs;
        final Map<String, IngestionJobInfo> lastJobs;

        // Job details are only collected when the request asks for them
        if (request.includeJobs() && records != null && !records.isEmpty()) {
            runningJobs = new HashMap<>();
            lastJobs = new HashMap<>();

            // Record keys double as job ids, so a definition's jobs are found under the same id as
            // the definition.
            for (final String jobId : records.keySet()) {
                // The builder's get call waits for the reply before the loop moves on; the job
                // info is cast to IngestionJobInfo because the request asks for JobType.INGESTION.
                final IngestionJobInfo runningJob =
                        (IngestionJobInfo) JobRequestBuilderFactory.create(jobClient)
                                                                   .jobId(jobId)
                                                                   .jobType(JobType.INGESTION)
                                                                   .get(ConnectorSettings.jobSetting).getJobInfo();
                // Ids without a running job get no entry, so a missing key means none was reported
                // for that ingestion.
                if (runningJob != null) {
                    runningJobs.put(jobId, runningJob);
                }

                final Pair<String, JobLog> jobLog = jobServiceRef.getLatestJobLog(jobId);
                // Both the pair and its log value can be null; such ids are left out of lastJobs
                // rather than mapped to null.
                if (jobLog != null && jobLog.getValue() != null) {
                    lastJobs.put(jobId, (IngestionJobInfo) jobLog.getValue().getJobInfo());
                }
            }
        } else {
            // Both maps are null, not empty, when jobs were not asked for or there were no
            // records, so readers of the response must handle null.
            runningJobs = null;
            lastJobs = null;
        }

        return new IngestionSearchResponse(totalHits, records, runningJobs, lastJobs);
    }

    @Override
    protected QueryBuilder buildQuery(final IngestionSearchRequest request) {
        // Returns null, so this action adds no query of its own to the base search.
        return null;
    }

    @Override
    protected ClusterBlockException checkBlock(final IngestionSearchRequest request,
                                               final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                                                    ConnectorSettings.indexSetting.get(settings));
    }

}
