/*
 * Base for stores that keep one kind of document in a hidden index, with the index name and
 * mapping supplied by subclasses. save first ensures the index exists, then reads and decrypts the
 * current copy and merges the submitted document over it. It encrypts the result when the
 * encryption setting is on and writes it with sequence-number and primary-term checks. get, delete
 * and search go straight to the client and turn missing-index errors into empty answers.
 * createIndex serializes index creation through a single-permit semaphore held until the create
 * call answers.
 */
package io.siren.federate.connector.document;

import static org.elasticsearch.index.seqno.SequenceNumbers.UNASSIGNED_SEQ_NO;

import io.siren.federate.connector.action.document.response.DeleteDocumentResponse;
import io.siren.federate.connector.jdbc2.SearchExecutor;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.codec.SearchResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentFactory;

public abstract class AbstractDocumentStore<Document extends BaseDocument<Document, Properties>, Properties extends DocumentProperties<Properties>>
    extends AbstractLifecycleComponent
    implements DocumentStore<Document>
{
    /**
     * Single permit: a second createIndex call blocks in acquire until the first create request
     * has answered and released it.
     */
    private final Semaphore INDEX_CREATION_LOCK = new Semaphore(1);
    protected final Settings settings;
    protected final Client client;

    protected AbstractDocumentStore(final Settings settings, final Client client) {
        this.settings = settings;
        this.client = client;
    }

    /**
     * Called on every save; an index that already exists counts as success, so the listener gets
     * true whether the index was created now or earlier.
     */
    protected void createIndex(ActionListener<Boolean> listener) {
        try {
            INDEX_CREATION_LOCK.acquire();
            String indexName = getIndexName();
            var mapping = getMapping();
            // The index is created hidden, so wildcard expressions that do not ask for hidden
            // indices leave it out.
            final CreateIndexRequest createIndexRequest = new CreateIndexRequest(indexName, Settings.builder().put("index.hidden", true).build());
            // A null or empty mapping leaves field types to dynamic mapping.
            if (mapping != null && !mapping.isEmpty()) {
                createIndexRequest.mapping("_doc", mapping);
            }

            client.admin().indices().create(createIndexRequest,
                ActionListener.wrap((response) -> {
                    try {
                        listener.onResponse(true);
                    } finally {
                        INDEX_CREATION_LOCK.release();
                    }
                }, (exception) -> {
                    try {
                        // unwrapCause looks through wrapper exceptions, so losing a race with
                        // another creator of the same index still ends in success.
                        if (ExceptionsHelper.unwrapCause(exception) instanceof ResourceAlreadyExistsException) {
                            // index has been created and it's OK
                            listener.onResponse(true);
                        } else {
                            listener.onFailure(exception);
                        }
                    } finally {
                        INDEX_CREATION_LOCK.release();
                    }
                }));

        } catch (Exception e) {
            // Restore the interrupt flag that acquire cleared when it threw.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            try {
                listener.onFailure(e);
            } finally {
                // An interrupted acquire never obtained the permit, so there is nothing to release.
                if (!(e instanceof InterruptedException)) {
                    INDEX_CREATION_LOCK.release();
                }
            }
        }
    }

    // used when creating the configuration index.
    protected abstract Map<String, Object> getMapping();

    protected abstract String getIndexName();

    /**
     * Keeps the stored sequence number and primary term so a later save or delete can pass them
     * back for a conditional write.
     */
    private Document fromGetResponse(GetResponse response) {
        return createDocument(
            response.getId(),
            response.getSeqNo(),
            response.getPrimaryTerm(),
            response.getSourceAsMap());
    }

    /**
     * Hits always get UNASSIGNED_SEQ_NO and primary term 0, whatever the hit holds, and no
     * decryption is applied, so search returns documents as stored.
     */
    protected Document fromSearchHit(SearchHit hit) {
        return createDocument(
            hit.getId(),
            UNASSIGNED_SEQ_NO,
            0,
            hit.getSourceAsMap());
    }

    protected abstract Document createDocument(String id, long seqNo, long primaryTerm, @Nullable Map<String, Object> source);

    /**
     * Retrieve a document from the document store by its document ID
     * @param documentId The document ID
     * @param decrypt True if the document should be decrypted before it is returned, False otherwise
     * @param listener The action listener to handle the asynchronous response
     */
    @Override
    public void get(String documentId, boolean decrypt, ActionListener<Document> listener) {
        // A missing document and a missing index both answer null rather than failing, so callers
        // treat both as absent.
        final GetRequest request = new GetRequest(getIndexName()).id(documentId);
        client.get(request, ActionListener.wrap(
            (response) -> {
                if (!response.isExists()) {
                    listener.onResponse(null);
                } else {
                    Document configDocument = fromGetResponse(response);
                    // With decrypt set, an encrypted document comes back with plain properties
                    // when encryption is enabled; otherwise it is returned as stored.
                    if (decrypt) {
                        listener.onResponse(decryptIfEnabled(configDocument));
                    } else {
                        listener.onResponse(configDocument);
                    }
                }
            },
            (exception) -> {
                if (exception instanceof IndexNotFoundException) {
                    listener.onResponse(null);
                } else {
                    listener.onFailure(exception);
                }
        }));
    }

    /**
     * Read-merge-write step of save. The existing copy, which is null when absent, is merged under
     * the submitted one. The write is conditional on ifSeqNo and ifPrimaryTerm, so if the stored
     * version no longer matches, Elasticsearch rejects the write with a version conflict.
     */
    private void indexWithExisting(
        final Document submittedConfigDocument,
        long ifSeqNo,
        long ifPrimaryTerm,
        ActionListener<IndexResponse> listener)
    {
        get(
            submittedConfigDocument.getId(),
            true,
            ActionListener.wrap(
                existingDocument -> {
                    // The stored document is fetched decrypted, so the merge works on plain
                    // fields.
                    final var normalizedDocument = submittedConfigDocument.mergeWith(existingDocument);
                    // Encryption happens after the merge, which works on plain fields; an
                    // exception thrown here, such as a missing key, is passed by
                    // ActionListener.wrap to listener.onFailure.
                    final var encryptedDocument = encryptIfEnabled(normalizedDocument);
                    // IMMEDIATE refresh makes the written document visible to searches as soon as
                    // the listener answers.
                    final IndexRequest request = new IndexRequest(getIndexName())
                        .id(normalizedDocument.getId())
                        .setIfSeqNo(ifSeqNo)
                        .setIfPrimaryTerm(ifPrimaryTerm)
                        .opType(DocWriteRequest.OpType.INDEX)
                        .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                        .source(encryptedDocument.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS))
                        .timeout(ConnectorSettings.TIMEOUT);

                    client.index(request, listener);
                },
                listener::onFailure
            ));
    }

    @Override
    public void save(
            final Document configDocument,
            long ifSeqNo,
            long ifPrimaryTerm,
            ActionListener<IndexResponse> listener)
    {
        // Creating the index first gives it the hidden setting and the subclass mapping before any
        // document is written into it.
        createIndex(
            ActionListener.wrap(
                (_success) -> indexWithExisting(configDocument, ifSeqNo, ifPrimaryTerm, listener),
                listener::onFailure)
        );
    }

    /**
     * Returns the document unchanged when encryption is off. When it is on, an empty secret key
     * raises ElasticsearchException naming the document id instead of letting the document be
     * written in plain form.
     */
    private Document encryptIfEnabled(final Document configDocument) {
        boolean isEncryptionEnabled = ConnectorSettings.ENCRYPTION_ENABLED.get(settings);
        if (!isEncryptionEnabled) {
            return configDocument;
        } else {
            String secretKey = ConnectorSettings.ENCRYPTION_SECRET_KEY.get(settings);
            if (StringUtils.isEmpty(secretKey)) {
                throw new ElasticsearchException(
                        "Could not encrypt record [{}]; encryption secret key is not set.", configDocument.getId());
            }

            return configDocument.encrypt(secretKey);
        }
    }

    /** Returns a new instance of the instance with decrypted properties if encryption is enabled */
    public Document decryptIfEnabled(final Document configDocument) {
        // Decrypts only when encryption is enabled and the document reports itself encrypted; a
        // plain document read while encryption is on passes through unchanged.
        boolean isEncryptionEnabled = ConnectorSettings.ENCRYPTION_ENABLED.get(settings);
        if (isEncryptionEnabled && configDocument.isEncrypted()) {
            String secretKey = ConnectorSettings.ENCRYPTION_SECRET_KEY.get(settings);
            if (StringUtils.isEmpty(secretKey)) {
                throw new ElasticsearchException("Encryption secret_key is not set.");
            } else {
                return configDocument.decrypt(secretKey);
            }
        } else {
            return configDocument;
        }
    }

    @Override
    public void delete(String documentId, long ifSeqNo, long ifPrimaryTerm, ActionListener<DeleteDocumentResponse> listener) {
        // Conditional on ifSeqNo and ifPrimaryTerm like save, with IMMEDIATE refresh so searches
        // stop returning the document once the listener answers.
        final DeleteRequest request = new DeleteRequest(getIndexName()).id(documentId);
        request.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        request.timeout(ConnectorSettings.TIMEOUT);
        request.setIfSeqNo(ifSeqNo);
        request.setIfPrimaryTerm(ifPrimaryTerm);
        client.delete(request, ActionListener.wrap(
            deleteResponse -> {
                listener.onResponse(
                    new DeleteDocumentResponse(documentId, deleteResponse.getSeqNo(), deleteResponse.getPrimaryTerm(), deleteResponse.getResult())
                );
            }, e -> {
                // A missing index means there is nothing to delete, so the answer is NOT_FOUND
                // with UNASSIGNED_SEQ_NO and primary term 0 instead of a failure.
                if (e instanceof IndexNotFoundException) {
                    listener.onResponse(new DeleteDocumentResponse(documentId, UNASSIGNED_SEQ_NO, 0, DocWriteResponse.Result.NOT_FOUND));
                } else {
                    listener.onFailure(e);
                }
        }));
    }

    @Override
    public void search(
            final int from,
            final int size,
            @Nullable final QueryBuilder optionalQuery,
            @Nullable final String optionalSortField,
            @Nullable final SortOrder optionalSortOrder,
            @Nullable final String optionalSortType,
            @Nullable final FetchSourceContext sourceContext,
            final ActionListener<SearchResult<Integer, Map<String, Document>>> listener)
    {
        // from and size page the hits; for example, from 20 and size 10 asks for hits 21 to 30 of
        // the matching set.
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .from(from)
                .size(size)
                .fetchSource(sourceContext);

        if (optionalQuery != null) {
            searchSourceBuilder.query(optionalQuery);
        }

        // Sort order and unmapped type apply only when a sort field is given; unmappedType lets
        // the sort run on an index whose mapping lacks that field.
        if (optionalSortField != null) {
            final var fieldSortBuilder = new FieldSortBuilder(optionalSortField);
            if (optionalSortOrder != null) {
                fieldSortBuilder.order(optionalSortOrder);
            }
            if (optionalSortType != null) {
                fieldSortBuilder.unmappedType(optionalSortType);
            }
            searchSourceBuilder.sort(fieldSortBuilder);
        }

        // Exact total hit counting, so the total passed to SearchResult is not capped at the
        // default 10,000 bound.
        searchSourceBuilder.trackTotalHits(true);

        // The first two flags ignore an unavailable index and allow no matching index, so a search
        // before the first save does not fail with index-not-found.
        final var request = new SearchRequest(getIndexName())
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false, false))
                .source(searchSourceBuilder);

        SearchExecutor.execute(client, request, ActionListener.wrap(
                searchHits -> {
                    final var results = new HashMap<String, Document>();

                    // SearchResult carries the total as an int, so a count above Integer.MAX_VALUE
                    // fails here rather than overflowing in the cast below.
                    if (searchHits.getTotalHits().value > Integer.MAX_VALUE) {
                        listener.onFailure(
                                new ElasticsearchException("Unexpected total number of document: " + searchHits.getTotalHits()));
                        return;
                    }

                    // Keyed by document id, so each id appears once in the map.
                    searchHits.forEach(searchHit -> {
                        results.put(searchHit.getId(), fromSearchHit(searchHit));
                    });

                    listener.onResponse(
                            SearchResult.of((int) searchHits.getTotalHits().value, results));
                },
                listener::onFailure
        ));
    }

    /**
     * Lifecycle hooks do nothing; the store keeps no resources of its own beyond the client it was
     * given.
     */
    protected void doStart() {
    }

    protected void doStop() {
    }

    protected void doClose() {
    }

}
