/*
 * Persists ingestion configuration documents and keeps the scheduler in step with them. A save
 * writes the document through the parent service and, once that succeeds, registers an INGESTION
 * job carrying the document's active schedule. A delete removes the document and then unregisters
 * the job with the same id. Both save overrides route into createIngestion, so each save path
 * performs registration, and getIngestion returns documents decrypted.
 */
package io.siren.federate.connector.ingestion;

import com.google.common.collect.ImmutableMap;

import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentResponse;
import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetAction;
import io.siren.federate.connector.action.ingestion.internalget.InternalGetIngestionAction;
import io.siren.federate.connector.action.ingestion.internalget.InternalGetIngestionResponse;
import io.siren.federate.connector.action.scheduler.register.RegisterRequestBuilder;
import io.siren.federate.connector.action.scheduler.unregister.InternalSchedulerDeleteRequest;
import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.configdocument.ConfigDocument;
import io.siren.federate.connector.configdocument.ConfigDocumentService;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;

public class IngestionManager extends ConfigDocumentService<IngestionDocument, IngestionProperties> {

    /**
     * The mapping declares the ingest object with enabled false, so Elasticsearch keeps its
     * contents in the stored source without parsing or indexing them, and varying property shapes
     * neither grow nor conflict with the mapping.
     */
    private static final Map<String, Object> MAPPINGS =
        ImmutableMap.<String, Object>builder().put("properties",
            ImmutableMap.<String, Object>builder().put("ingest",
                ImmutableMap.<String, Object>builder().put("type", "object").put("enabled", false).build()).build()).build();

    @Inject
    public IngestionManager(Settings settings, AuthClient clientService) {
        super(settings, clientService.getClient());
    }

    @Override
    protected String getIndexName() {
        return ConnectorSettings.ingestionsIndexSetting.get(settings);
    }

    @Override
    protected Map<String, Object> getMapping() {
        return MAPPINGS;
    }

    /**
     * Rebuilds a document from stored source. The source must be non-empty and its ingest field
     * must be a map; otherwise an ElasticsearchException naming the id is thrown. The map is
     * parsed by IngestionProperties.fromMap and built into a document that carries the sequence
     * number and primary term.
     */
    protected IngestionDocument create(String id, long seqNo, long primaryTerm, @Nullable Map<String, Object> source) {
        if (source == null || source.isEmpty()) {
            throw new ElasticsearchException(String.format("The ingestion [%s] is empty.", id));
        } else {
            Object sourceProperties = source.get("ingest");
            if (!(sourceProperties instanceof Map)) {
                throw new ElasticsearchException(String.format("The ingestion [%s] does not contain any properties.", id));
            }
            return new IngestionDocument(id, seqNo, primaryTerm, IngestionProperties.fromMap((Map<String, Object>)sourceProperties).build());
        }
    }

    /**
     * onResponse gets the document after decryptIfEnabled. When no document exists, onFailure
     * gets a ResourceNotFoundException.
     */
    public void getIngestion(String id, Consumer<IngestionDocument> onResponse, Consumer<Exception> onFailure) {
        ConfigDocumentGetAction<InternalGetIngestionResponse> builder =
            new ConfigDocumentGetAction<>(client, InternalGetIngestionAction.INSTANCE);
        builder.setId(id);
        // Only the found branch is decrypted; a missing document becomes a not-found failure, and
        // errors from the get action itself reach onFailure unchanged.
        builder.execute(ActionListener.wrap(getIngestionResponse -> {
            if (getIngestionResponse.isExists()) {
                onResponse.accept(decryptIfEnabled(getIngestionResponse.getDocument()));
            } else {
                onFailure.accept(new ResourceNotFoundException("The configuration document [{}] was not found.", id));
            }
        }, onFailure));
    }

    /**
     * The ifSeqNo and ifPrimaryTerm pair goes to the parent save for its concurrency check. The
     * listener receives the save response, not the scheduler response, and only after registration
     * succeeds; a registration failure reaches the listener after the document is already written.
     */
    public void createIngestion(IngestionDocument ingestion, long ifSeqNo, long ifPrimaryTerm,
            ActionListener<DocWriteResponse> listener) {
        super.saveDocument(ingestion, ifSeqNo, ifPrimaryTerm, ActionListener.wrap(response -> {
            var builder = new RegisterRequestBuilder(client);
            builder.setJobId(ingestion.getId());
            builder.setJobType(JobType.INGESTION);
            builder.schedule(ingestion.getProperties().getActiveSchedule());
            // The registration request is bounded on the master node by the shared default action
            // timeout.
            builder.setMasterNodeTimeout(ConnectorSettings.defaultActionTimeout);
            builder.execute(ActionListener.wrap(internalSchedulerResponse -> {
                // This check runs only when Java assertions are enabled; without them a null
                // response still counts as success.
                assert (internalSchedulerResponse != null) : "The internalSchedulerResponse is null";
                listener.onResponse(response);
            }, listener::onFailure));
        }, listener::onFailure));
    }

    @Override
    public void delete(String id, long ifSeqNo, long ifPrimaryTerm, ActionListener listener) {
        // Called on deletion of the ingestion document.
        super.delete(id, ifSeqNo, ifPrimaryTerm, ActionListener.wrap(given -> {
            // The raw listener forces this cast. The delete response is kept so it can be passed
            // on once the scheduler job with the same id and type is removed.
            DeleteConfigDocumentResponse deleteConfigDocumentResponse = (DeleteConfigDocumentResponse) given;
            var builder = new InternalSchedulerDeleteRequest(client);
            builder.setJobId(id);
            builder.setJobType(JobType.INGESTION);
            builder.setMasterNodeTimeout(ConnectorSettings.defaultActionTimeout);
            builder.execute(ActionListener.wrap(internalSchedulerResponse -> {
                listener.onResponse(deleteConfigDocumentResponse);
            }, listener::onFailure));
        }, listener::onFailure));
    }

    @Override
    public void saveDocument(final IngestionDocument document, long ifSeqNo, long ifPrimaryTerm, final ActionListener listener) {
        // Routing through createIngestion means a plain save also registers the schedule.
        createIngestion(document, ifSeqNo, ifPrimaryTerm, listener);
    }

    @Override
    public void saveDocumentUntyped(final Object document, long ifSeqNo, long ifPrimaryTerm, final ActionListener listener) {
        // The untyped entry point casts to IngestionDocument, so any other type fails with a
        // ClassCastException before anything is written.
        createIngestion((IngestionDocument)document, ifSeqNo, ifPrimaryTerm, listener);
    }
}
