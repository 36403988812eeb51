/*
 * Stores ingestion definitions as documents of the index named by ingestionsIndexSetting and turns
 * them back into Ingestion objects. Each definition sits under an "ingest" object that the mapping
 * stores without indexing. Saving and deleting also register or remove the ingestion's schedule
 * with the internal scheduler, after the document write succeeds. findAsync loads one definition
 * by id and optional version through callbacks.
 */
package io.siren.federate.connector.ingestion;

import com.google.common.collect.ImmutableMap;

import io.siren.federate.connector.action.base.delete.DeleteResponse2;
import io.siren.federate.connector.get.GetConfigRequestBuilder;
import io.siren.federate.connector.action.ingestion.get.GetIngestionAction;
import io.siren.federate.connector.action.ingestion.get.GetIngestionResponse;
import io.siren.federate.connector.action.scheduler.InternalSchedulerResponse;
import io.siren.federate.connector.action.scheduler.delete.InternalSchedulerDeleteRequestBuilder;
import io.siren.federate.connector.action.scheduler.put.InternalSchedulerRequestBuilder;
import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.jobs.JobType;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.store.AbstractConnectorService;
import io.siren.federate.connector.store.GetResult;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

public class IngestionPersistence extends AbstractConnectorService<Ingestion, IngestionProperties> {

    @Inject
    public IngestionPersistence(final Settings settings,
                                final ClientService clientService) {
        super(settings, clientService.getClient());
    }

    @Override
    protected String getIndexName() {
        return ConnectorSettings.ingestionsIndexSetting.get(settings);
    }

    @Override
    protected String getType() {
        return "ingestion";
    }

    /**
     * Setting enabled to false on "ingest" keeps the object in the source but leaves its fields
     * unparsed and unindexed, so the properties need no mapping of their own.
     */
    private static Map<String, Object> INDEX_MAPPING =
        ImmutableMap.<String, Object>builder()
            .put("properties",
                ImmutableMap.<String, Object>builder()
                    .put("ingest",
                        ImmutableMap.<String, Object>builder()
                            .put("type", "object")
                            .put("enabled", false)
                            .build())
                    .build())
            .build();

    @Override
    protected Map<String, Object> getMapping() {
        return INDEX_MAPPING;
    }

    @Override
    protected Ingestion parseSource(final String id,
                                    final @Nullable Long version,
                                    final @Nullable Map<String, Object> source) {
        // A missing or empty source is an error naming the id, not an empty ingestion.
        if (source == null || source.isEmpty()) {
            throw new ElasticsearchException(String.format("The ingestion [%s] is empty.", id));
        }
        // Only the "ingest" entry is parsed; other top-level keys are ignored.
        final Object sourceProperties = source.get("ingest");
        if (!(sourceProperties instanceof Map)) {
            throw new ElasticsearchException(String.format("The ingestion [%s] does not contain any properties.", id));
        }
        // The stored version is kept on the Ingestion; it may be null.
        return new Ingestion(id, IngestionProperties.fromMap((Map<String, Object>) sourceProperties).build(), version);
    }

    /**
     * Loads one ingestion through GetIngestionAction and reports it through the callbacks instead
     * of blocking; a null version is passed on unchanged.
     */
    public void findAsync(String id,
                          Long version,
                          Consumer<Ingestion> onResponse,
                          Consumer<Exception> onFailure) {
        final GetConfigRequestBuilder<GetIngestionResponse> builder = GetIngestionAction.INSTANCE.newRequestBuilder(indexName);
        builder.setId(id);
        builder.setVersion(version);
        builder.execute(new ActionListener<GetIngestionResponse>() {

            @Override
            public void onResponse(GetIngestionResponse getIngestionResponse) {
                // A missing ingestion is reported through the failure callback.
                if (getIngestionResponse.isExists()) {
                    // The response source is cast to GetResult before it is parsed, so
                    // parseSource's empty and missing-"ingest" errors surface from this callback.
                    onResponse.accept(parseResult((GetResult) getIngestionResponse.getSource()));
                } else {
                    // A missing ingestion is reported as a failure naming the id.
                    onFailure.accept(new ElasticsearchException(String.format("The ingestion [%s] does not exist.", id)));
                }
            }

            @Override
            public void onFailure(Exception e) {
                onFailure.accept(e);
            }
        });
    }

    @Override
    public IndexResponse save(final Ingestion ingestion) throws IOException {
        // The document is saved first; a failure there throws before any schedule is registered.
        final IndexResponse response = super.save(ingestion);

        final InternalSchedulerRequestBuilder builder =
            new InternalSchedulerRequestBuilder(indexName);

        builder.setId(ingestion.getId());
        builder.setType(JobType.INGESTION);
        // The scheduler entry is keyed by the ingestion id and the INGESTION job type and carries
        // the ingestion's schedule.
        builder.setSchedule(ingestion.getProperties().getSchedule());

        // Blocks up to defaultShortTimeout; a scheduler failure throws even though the document is
        // already saved.
        final InternalSchedulerResponse internalSchedulerResponse = builder.execute()
            .actionGet(ConnectorSettings.defaultShortTimeout);

        // Checked only when assertions are enabled.
        assert internalSchedulerResponse != null : "The internalSchedulerResponse is null";

        return response;
    }

    @Override
    public DeleteResponse2 delete(final String id,
                                  final Long version) {
        // The document is deleted first, then the scheduler entry with the same id and type.
        final DeleteResponse2 response = super.delete(id, version);

        final InternalSchedulerDeleteRequestBuilder builder =
            new InternalSchedulerDeleteRequestBuilder(indexName);

        builder.setId(id);
        builder.setType(JobType.INGESTION);

        // Blocks up to defaultShortTimeout; its response is not inspected.
        builder.execute().actionGet(ConnectorSettings.defaultShortTimeout);

        return response;

    }
}
