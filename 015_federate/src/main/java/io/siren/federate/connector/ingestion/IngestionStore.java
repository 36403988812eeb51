/*
 * Stores ingestion documents through AbstractDocumentStore and keeps the job scheduler in step
 * with them. save indexes the document first and then registers its schedule, while delete removes
 * the document first and then unregisters the job. The caller's listener gets the index or delete
 * response only after the scheduler call succeeds, and a scheduler failure goes to the listener
 * even though the document change has already happened. getIngestion reads and decrypts a single
 * document.
 */
package io.siren.federate.connector.ingestion;

import com.google.common.collect.ImmutableMap;

import io.siren.federate.connector.action.common.delete.DeleteDocumentResponse;
import io.siren.federate.connector.action.common.get.ActionRequestBuilder2;
import io.siren.federate.connector.action.ingestion.get.GetIngestionAction;
import io.siren.federate.connector.action.ingestion.get.IngestionGetResponse;
import io.siren.federate.connector.action.scheduler.register.RegisterRequestBuilder;
import io.siren.federate.connector.action.scheduler.unregister.InternalSchedulerDeleteRequest;
import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.document.AbstractDocumentStore;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;

public class IngestionStore extends AbstractDocumentStore<IngestionDocument, IngestionProperties> {
    /**
     * "ingest" is mapped as an object with enabled false, so its fields are kept in _source but
     * are not indexed or mapped.
     */
    private static final Map<String, Object> mappings = ImmutableMap.<String, Object>builder()
        .put("properties", ImmutableMap.builder()
            .put("ingest", ImmutableMap.builder()
                .put("type", "object")
                .put("enabled", false)
                .build())
            .build()).build();

    @Inject
    public IngestionStore(Settings settings, AuthenticatedClient clientService) {
        super(settings, clientService.getClient());
    }

    @Override
    protected String getIndexName() {
        // The index name comes from the INDEX_NAME connector setting.
        return ConnectorSettings.INDEX_NAME.get(settings);
    }

    @Override
    protected Map<String, Object> getMapping() {
        return mappings;
    }

    @Override
    protected IngestionDocument createDocument(String id, long seqNo, long primaryTerm, @Nullable Map<String, Object> source) {
        if (source == null || source.isEmpty()) {
            throw new ElasticsearchException(String.format("The ingestion [%s] is empty.", id));
        }
        Object sourceProperties = source.get("ingest");
        if (!(sourceProperties instanceof Map)) {
            throw new ElasticsearchException(String.format("The ingestion [%s] does not contain any properties.", id));
        }
        return new IngestionDocument(
            id, seqNo, primaryTerm, IngestionProperties.fromMap((Map<String, Object>) sourceProperties).build()
        );
    }

    /**
     * Unlike IngestionRunner.fetchIngestion, a missing ingestion goes to onFailure as a
     * ResourceNotFoundException instead of being passed on as null.
     */
    public void getIngestion(String id, Consumer<IngestionDocument> onResponse, Consumer<Exception> onFailure) {
        ActionRequestBuilder2<IngestionGetResponse> builder = new ActionRequestBuilder2<>(this.client, GetIngestionAction.INSTANCE);
        builder.setId(id);
        builder.execute(ActionListener.wrap(getIngestionResponse -> {
            // When the ingestion is not found, the failure consumer is called.
            if (getIngestionResponse.isFound()) {
                onResponse.accept(decryptIfEnabled(getIngestionResponse.getSource()));
            } else {
                onFailure.accept(new ResourceNotFoundException("The ingestion [{}] does not exist.", id));
            }
        }, onFailure));
    }

    @Override
    public void delete(String jobId, long ifSeqNo, long ifPrimaryTerm, ActionListener<DeleteDocumentResponse> listener) {
        super.delete(jobId, ifSeqNo, ifPrimaryTerm, ActionListener.wrap(deleteDocumentResponse -> {
            InternalSchedulerDeleteRequest builder = new InternalSchedulerDeleteRequest(this.client);
            builder.setJobId(jobId);
            builder.setJobType(JobType.INGESTION);
            builder.setMasterNodeTimeout(ConnectorSettings.MASTER_NODE_TIMEOUT);
            builder.execute(ActionListener.wrap(internalSchedulerResponse -> {
                listener.onResponse(deleteDocumentResponse);
            }, listener::onFailure));
        }, listener::onFailure));
    }

    @Override
    public void save(IngestionDocument ingestion, long ifSeqNo, long ifPrimaryTerm, ActionListener<IndexResponse> listener) {
        super.save(ingestion, ifSeqNo, ifPrimaryTerm, ActionListener.wrap(indexResponse -> {
            RegisterRequestBuilder builder = new RegisterRequestBuilder(this.client);
            builder.setJobId(ingestion.getId());
            builder.setJobType(JobType.INGESTION);
            builder.schedule(ingestion.getProperties().getSchedule());
            builder.setMasterNodeTimeout(ConnectorSettings.MASTER_NODE_TIMEOUT);
            builder.execute(ActionListener.wrap(internalSchedulerResponse -> {
                assert (internalSchedulerResponse != null) : "The internalSchedulerResponse is null";
                listener.onResponse(indexResponse);
            }, listener::onFailure));
        }, listener::onFailure));
    }
}
