/*
 * Reads and writes ingestion definitions as config documents through AbstractConfigRepository,
 * keeping each definition's properties under an "ingest" object in the document source. create
 * rebuilds an IngestionSection from that source and rejects documents without it. getIngestion
 * fetches one definition through GetIngestionAction and turns a missing document into a failure.
 * save and delete wrap the parent's operations so the caller's listener only completes after the
 * matching scheduler request finishes.
 */
package io.siren.federate.connector.ingestion;

import com.google.common.collect.ImmutableMap;

import io.siren.federate.connector.action.config.delete.DeleteConfigDocumentResponse;
import io.siren.federate.connector.action.config.get.GetDatasourceRequestBuilder;
import io.siren.federate.connector.action.ingestion.get.GetIngestionAction;
import io.siren.federate.connector.action.ingestion.get.GetIngestionResponse;
import io.siren.federate.connector.action.scheduler.update.UpdateSchedulerRequestBuilder;
import io.siren.federate.connector.action.scheduler.delete.DeleteSchedulerRequestBuilder;
import io.siren.federate.connector.auth.AuthorizedClientProvider;
import io.siren.federate.connector.config.AbstractConfigDocument;
import io.siren.federate.connector.config.AbstractConfigRepository;
import io.siren.federate.connector.jobs.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

/**
 * Repository of ingestion definitions kept in the index named by
 * ConnectorSettings.ingestionsIndexSetting. Saving or deleting a definition also updates or removes
 * its INGESTION scheduler job, and that step always runs after the index write.
 */
public class IngestionService extends AbstractConfigRepository<IngestionSection, IngestionProperties>  {

    /**
     * Marking "ingest" as an object with enabled false keeps its contents in the stored source
     * without parsing or indexing them, and create reads them back from that source.
     */
    private static Map<String, Object> defaultMapping = ImmutableMap.<String, Object>builder()
        .put("properties", ImmutableMap.<String, Object>builder()
            .put("ingest", ImmutableMap.builder()
                .put("type", "object")
                .put("enabled", false)
                .build())
            .build())
        .build();

    @Inject
    public IngestionService(Settings settings, AuthorizedClientProvider clientService) {
        super(settings, clientService.getClient());
    }
    @Override
    protected String getIndexName() {
        // The index name is read from the settings on every call, not cached.
        return ConnectorSettings.ingestionsIndexSetting.get(settings);
    }

    @Override
    protected Map<String, Object> getMapping() {
        return defaultMapping;
    }

    @Override
    protected IngestionSection create(String id, @Nullable Map<String, Object> source) {
        // A null or empty source is rejected before the "ingest" key is looked up.
        if (source == null || source.isEmpty()) {
            throw new ElasticsearchException(String.format("The ingestion [%s] is empty.", id), new Object[0]);
        }
        Object sourceProperties = source.get("ingest");
        // instanceof is false for null as well, so a missing "ingest" key and a non-map value
        // raise the same error.
        if (!(sourceProperties instanceof Map)) {
            throw new ElasticsearchException(String.format("The ingestion [%s] does not contain any properties.", id),
                new Object[0]);
        }
        // Unchecked cast: the map's keys are assumed to be strings, and
        // IngestionProperties.fromMap does the parsing.
        IngestionProperties properties = IngestionProperties.fromMap((Map<String, Object>) sourceProperties).build();
        return new IngestionSection(id, properties);
    }

    public void getIngestion(String id, Consumer<IngestionSection> onResponse, Consumer<Exception> onFailure) {
        GetDatasourceRequestBuilder<GetIngestionResponse> builder = new GetDatasourceRequestBuilder<>(client, GetIngestionAction.INSTANCE);
        builder.setId(id);
        builder.execute(ActionListener.wrap((getIngestionResponse) -> {
            // A not-found response is turned into a failure, so onResponse only ever receives a
            // built section.
            if (getIngestionResponse.isFound()) {
                onResponse.accept(fromDocument((AbstractConfigDocument) getIngestionResponse.getDocument()));
            } else {
                onFailure.accept(new ElasticsearchException(String.format("The ingestion [%s] does not exist.", id),
                    new Object[0]));
            }
        }, onFailure));
    }

    @Override
    public void save(IngestionSection ingestion, ActionListener<IndexResponse> listener) {
        super.save(ingestion, ActionListener.wrap(
            (indexResponse) -> {
                // This runs only after the index write succeeded. The IndexResponse is held back
                // until the scheduler answers, and a scheduler failure reaches the listener even
                // though the document has already been written.
                UpdateSchedulerRequestBuilder builder = new UpdateSchedulerRequestBuilder(client);
                builder.setId(ingestion.getId());
                builder.setJobType(JobType.INGESTION);
                // The schedule comes straight from the saved properties, so the scheduler job
                // follows whatever the definition holds.
                builder.setSchedule(ingestion.getProperties().getSchedule());
                builder.setMasterNodeTimeout(ConnectorSettings.defaultActionTimeout);
                builder.execute(ActionListener.wrap(
                    (internalSchedulerResponse) -> {
                        // The assert only runs with assertions enabled; otherwise any non-failing
                        // scheduler response counts as success.
                        assert internalSchedulerResponse != null : "The internalSchedulerResponse is null";
                        listener.onResponse(indexResponse);
                    }, listener::onFailure
                ));
            }, listener::onFailure
        ));
    }

    @Override
    public void delete(String id, ActionListener<DeleteConfigDocumentResponse> listener) {
        super.delete(id, ActionListener.wrap(
            (deleteConfigDocumentResponse) -> {
                // The scheduler job is removed only after the config document delete succeeded; a
                // failure here is reported even though the document is already gone.
                DeleteSchedulerRequestBuilder builder = new DeleteSchedulerRequestBuilder(client);
                builder.setId(id);
                builder.setJobType(JobType.INGESTION);
                builder.setMasterNodeTimeout(ConnectorSettings.defaultActionTimeout);
                builder.execute(ActionListener.wrap(
                    (internalSchedulerResponse) -> {
                        listener.onResponse(deleteConfigDocumentResponse);
                    }, listener::onFailure
                ));
            }, listener::onFailure
        ));
    }
}
