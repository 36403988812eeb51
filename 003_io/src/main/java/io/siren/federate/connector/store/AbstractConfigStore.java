package io.siren.federate.connector.store;

import io.siren.federate.connector.SearchResult;
import io.siren.federate.connector.search.SearchExecutor;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.transport.datasource.DatasourceResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsAction;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * This class is used to save, retrieve and delete a {@link ConfigDocument} from an Elasticsearch index.
 * @param <Document> The type of the document represented in this configuration store.
 * @param <Properties> The properties type of the document represented in this configuration store.
 */
public abstract class AbstractConfigStore<Document extends ConfigDocument<Document, Properties>, Properties extends DocumentProperties<Properties>> extends AbstractLifecycleComponent implements DocumentStore<Document>{

    /**
     * Node client to run ES query's.
     */
    protected final Client client;

    /**
     * Elasticsearch settings.
     */
    protected final Settings settings;

    /**
     * Constructor that initializes the client and settings.
     *
     * @param settings Node settings.
     * @param client Node client.
     */
    protected AbstractConfigStore(
            final Settings settings,
            final Client client) {
        this.settings = settings;
        this.client = client;
    }

    /**
     * Get the mapping for this store.
     * @return The mapping as a map.
     */
    protected abstract Map<String, Object> getMapping();

    /**
     * A method to get the index name from the store.
     * @return A string index name.
     */
    protected abstract String getIndexName();

    /**
     * A method to get the mapping type for the store.
     * @return A string mapping type.
     */
    protected abstract String getTypeName();

    /**
     * A method to create a document from a GetResponse.
     * @param response The GetResponse used to create the document.
     * @return The created document.
     */
    private Document toDocument(final GetResponse response) {
        return createDocument(
                response.getId(),
                response.getVersion(),
                response.getSourceAsMap());
    }

    /**
     * A method to create a document from a SearchHit.
     * @param hit The hit used to create the document.
     * @return The created document.
     */
    protected Document hitToDocument(final SearchHit hit) {
        // Search hits carry version -1 unless the search asks for versions, and search() does not.
        // The source map is null when fetchSourceContext excludes it.
        return createDocument(
                hit.getId(),
                hit.getVersion(),
                hit.getSourceAsMap());
    }

    /**
     * A method to create a configured document given the data provided from storage.
     * @param id The id of the document to create.
     * @param version The version of the document to create.
     * @param source The data source in map form.
     * @return A configured document.
     */
    protected abstract Document createDocument(String id, @Nullable Long version, @Nullable Map<String, Object> source);

    /*
    * JavaDoc comment inheritted from parent.
    * */
    @Override
    public void getDocument(
            final String documentId,
            final @Nullable Long version,
            final boolean decrypt,
            final ActionListener<Document> listener) {
        GetRequest getRequest = new GetRequest(getIndexName(), getTypeName(), documentId);
        // With a version set, the get fails with a version conflict if the stored version differs.
        if (version != null) {
            getRequest.version(version);
        }
        client.get(getRequest, ActionListener.wrap(response -> {
            if (!response.isExists()) {
                listener.onResponse(null);
            } else {
                final Document configDocument = toDocument(response);
                if (decrypt) {
                    listener.onResponse(decryptIfEnabled(configDocument));
                } else {
                    listener.onResponse(configDocument);
                }
            }
        }, e -> {
            // A missing index is treated like a missing document. A first save before the index
            // exists therefore merges with null instead of failing.
            if (e instanceof IndexNotFoundException) {
                listener.onResponse(null);
            } else {
                listener.onFailure(e);
            }
        }));
    }

    /**
     * Upsert the document to Elasticsearch.
     * @param submittedConfigDocument The configured document to upsert.
     */
    private void writeDocument(final Document submittedConfigDocument, final ActionListener<IndexResponse> listener) {
        // Get the document that exists in ES and merge it with the submitted document and encrypt it.
        getDocument(submittedConfigDocument.getDocumentId(), submittedConfigDocument.getVersion(), true, ActionListener.wrap(existingDocument -> {
            // The stored copy is read decrypted, so the merge works on plain fields.
            // If nothing is stored, the merge is with null.
            Document normalizedDocument  = submittedConfigDocument.mergeWith(existingDocument);

            IndexRequest request = new IndexRequest(getIndexName(), getTypeName(), normalizedDocument.getDocumentId());
            // Sending the version makes the write conditional: it is rejected if the stored
            // version no longer matches.
            if (normalizedDocument.getVersion() != null) {
                request.version(normalizedDocument.getVersion());
            }

            // Only the copy sent to the index is encrypted. If the secret key is missing, the
            // exception thrown inside this callback goes to listener.onFailure through
            // ActionListener.wrap.
            final Document encryptedDocument = encryptIfEnabled(normalizedDocument);

            // IMMEDIATE refresh makes the saved document visible to search() as soon as the
            // listener is notified.
            request.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            request.source(encryptedDocument.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));
            request.timeout(ConnectorSettings.timeout);
            client.index(request, listener);
        }, listener::onFailure));
    }

    /*
    * JavaDoc comment inheritted from parent.
    * */
    @Override
    public void save(final Document submittedConfigDocument , final ActionListener<IndexResponse> listener) {
        Map<String, Object> mapping = getMapping();

        // With no mapping to apply, the index existence check and index creation are skipped.
        if (mapping == null || mapping.isEmpty()) {
            writeDocument(submittedConfigDocument , listener);
            return;
        }

        String indexName = getIndexName();
        IndicesExistsAction.INSTANCE.newRequestBuilder(client)
            .setIndices(indexName)
            .execute(ActionListener.wrap(response -> {

                // Check if index exists. If it doesnt, create the index and apply mapping. If it does, then directly write document.
                if (response.isExists()) {
                    writeDocument(submittedConfigDocument , listener);
                } else {
                    org.elasticsearch.action.admin.indices.create.CreateIndexAction.INSTANCE.newRequestBuilder(client)
                        .setIndex(indexName)
                        .setTimeout(ConnectorSettings.timeout)
                        .addMapping(getTypeName(), mapping)
                        .execute(ActionListener.wrap(resp -> {
                            writeDocument(submittedConfigDocument , listener);
                        }, listener::onFailure));
                }
            }, listener::onFailure));
    }

    /**
     * @param document The document to encrypt.
     * @return A new encrypted document.
     */
    private Document encryptIfEnabled(final Document document){
        Boolean encrypt = ConnectorSettings.encryptionEnabledSetting.get(settings);
        String password = ConnectorSettings.secretKeySetting.get(settings);

        // When encryption is disabled, the document is stored as given, even if a secret key is
        // set.
        if(!encrypt){
            return document;
        }
        // When encryption is enabled but no key is set, the save fails rather than storing an
        // unencrypted record.
        if (StringUtils.isEmpty(password)) {
            throw new ElasticsearchException("Could not encrypt record [{}]; encryption secret key is not set.", document.getDocumentId());
        }
        return document.encrypt(password);
    }

    /**
     * @param encryptedDocument The document to decrypt.
     * @return A new decrypted document.
     */
    public Document decryptIfEnabled(final Document encryptedDocument){
        Boolean encrypt = ConnectorSettings.encryptionEnabledSetting.get(settings);

        // Documents not marked as encrypted are returned unchanged, so records stored unencrypted
        // stay readable. When encryption is disabled, encrypted records are returned still
        // encrypted.
        if(!encrypt || !encryptedDocument.isEncrypted()){
            return encryptedDocument;
        }

        String secretKey = ConnectorSettings.secretKeySetting.get(settings);
        if (StringUtils.isEmpty(secretKey)) {
            throw new ElasticsearchException("Encryption secret_key is not set.");
        }

        return encryptedDocument.decrypt(secretKey);
    }

    /*
    * JavaDoc comment inheritted from parent.
    * */
    @Override
    public void deleteDocument(
            final String documentId,
            final Long version,
            final ActionListener<DatasourceResponse> listener) {
        DeleteRequest request = new DeleteRequest(getIndexName(), getTypeName(), documentId);
        request.timeout(ConnectorSettings.timeout);
        // With a version set, the delete is rejected if the stored version differs.
        if (version != null) {
            request.version(version);
        }
        client.delete(request, ActionListener.wrap(response -> {
            listener.onResponse(new DatasourceResponse(documentId, response.getVersion(), response.getResult()));
        }, (e) -> {
            // Deleting from a missing index reports NOT_FOUND with the requested version, the same
            // result as a missing document.
            if (e instanceof IndexNotFoundException) {
                listener.onResponse(new DatasourceResponse(documentId, version, DocWriteResponse.Result.NOT_FOUND));
            } else {
                listener.onFailure(e);
            }
        }));
    }

    /*
    * JavaDoc comment inheritted from parent.
    * */
    @Override
    public void search(
            final int offset,
            final int limit,
            final @Nullable QueryBuilder filter,
            final @Nullable String sort,
            @Nullable final SortOrder order,
            @Nullable final String unmappedType,
            final @Nullable FetchSourceContext fetchSourceContext,
            final ActionListener<SearchResult<Integer, Map<String, Document>>> listener) {

        // Paging uses from/size: offset 20 with limit 10 returns the 21st to 30th hits.
        SearchSourceBuilder searchSource = new SearchSourceBuilder()
                .from(offset)
                .size(limit)
                .fetchSource(fetchSourceContext);

        if (filter != null) {
            searchSource.query(filter);
        }

        if (sort != null) {
            FieldSortBuilder sortBuilder = new FieldSortBuilder(sort);
            if (order != null) {
                sortBuilder.order(order);
            }
            if (unmappedType != null) {
                sortBuilder.unmappedType(unmappedType);
            }
            searchSource.sort(sortBuilder);
        }

        SearchRequest searchRequest = new SearchRequest().indices(getIndexName())
                .types(getTypeName())
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
                .source(searchSource);
        SearchExecutor.execute(client, searchRequest, ActionListener.wrap(searchHits -> {

            // Results are keyed by id in a HashMap, so iteration does not follow the sort order;
            // the sort only decides which hits fall in the page.
            final Map<String, Document> results = new HashMap<>();
            // The total is a long. Above Integer.MAX_VALUE it would not fit the Integer count, so
            // the search fails rather than truncating it in the cast below.
            if (searchHits.getTotalHits() > Integer.MAX_VALUE) {
                listener.onFailure(new ElasticsearchException("Unexpected total number of document: " + searchHits.getTotalHits()));
                return;
            }
            searchHits.forEach(hit -> results.put(hit.getId(), hitToDocument(hit)));

            // The count is the total number of matches, not the page size: 57 matches with limit
            // 10 give 57 and a map of 10 entries.
            listener.onResponse(SearchResult.of(Integer.valueOf((int) searchHits.getTotalHits()), results));
        }, listener::onFailure));
    }

    @Override
    protected void doStart(){
        // Do nothing.
    }

    @Override
    protected void doStop() {
        // Do nothing.
    }

    @Override
    protected void doClose() {
        // Do nothing.
    }
}
