/*
 * Stores configuration documents of one type in a hidden index whose name and mapping come from
 * the subclass, and reads, deletes and searches them asynchronously through listeners. A save
 * first makes sure the index exists, then reads the stored document decrypted and merges the
 * submitted one into it. It then encrypts the result when encryption is enabled and indexes it
 * with optimistic concurrency on the caller's sequence number and primary term. Reads and deletes
 * treat a missing index as a missing document, and searches return no hits for it. Encryption
 * settings are read from the settings on every call.
 */
package io.siren.federate.connector.configdocument;

import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentResponse;
import io.siren.federate.connector.common.SearchExecutor;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.util.SearchResult;

import java.util.LinkedHashMap;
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
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.seqno.SequenceNumbers;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentFactory;

public abstract class ConfigDocumentService<Document extends ConfigDocument<Document, Properties>,
        Properties extends ConfigProperties<Properties>>
        extends AbstractLifecycleComponent implements ConfigDocumentStore {
    /**
     * A single permit is held from the create request until its response or failure, so concurrent
     * createIndex calls run one at a time; a waiting caller blocks its thread in acquire.
     */
    private final Semaphore indexLock = new Semaphore(1);
    protected final Client client;
    protected final Settings settings;

    protected ConfigDocumentService(
            final Settings settings,
            final Client client) {
        this.settings = settings;
        this.client = client;
    }

    protected void createIndex(final ActionListener<Boolean> listener) {
        boolean acquired = false;
        try {
            // An interrupt while waiting lands in the catch below with acquired still false, so no
            // permit is released that was never taken.
            indexLock.acquire();
            acquired = true;
            final String indexName = getIndexName();
            final Map<String, Object> mapping = getMapping();

            // Hidden, so the config index is left out of default wildcard expansion.
            final CreateIndexRequest createIndexRequest =
                    new CreateIndexRequest(
                            indexName, Settings.builder().put("index.hidden", true).build());
            // A null or empty mapping leaves the index to dynamic mapping.
            if (mapping != null && !mapping.isEmpty()) {
                createIndexRequest.mapping(mapping);
            }

            client
                    .admin()
                    .indices()
                    .create(
                            createIndexRequest,
                            ActionListener.wrap(
                                    r -> {
                                        try {
                                            listener.onResponse(true);
                                        } finally {
                                            // Released in finally, so a listener that throws still
                                            // frees the permit for the next caller.
                                            indexLock.release();
                                        }
                                    },
                                    exception -> {
                                        try {
                                            // An index that already exists, created by another
                                            // node or an earlier call, counts as success, which
                                            // lets every save call this unconditionally.
                                            if (ExceptionsHelper.unwrapCause(exception)
                                                    instanceof ResourceAlreadyExistsException) {
                                                listener.onResponse(true);
                                            } else {
                                                listener.onFailure(exception);
                                            }
                                        } finally {
                                            indexLock.release();
                                        }
                                    }));
        } catch (Exception e) {
            // Restores the interrupt flag that acquire cleared when it threw.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            try {
                listener.onFailure(e);
            } finally {
                if (acquired) {
                    indexLock.release();
                }
            }
        }
    }

    protected abstract Map<String, Object> getMapping();

    protected abstract String getIndexName();

    /**
     * Get responses carry the stored sequence number and primary term, so a document read this way
     * can be written back conditionally.
     */
    private Document fromGetResponse(final GetResponse response) {
        return create(response.getId(),
                response.getSeqNo(),
                response.getPrimaryTerm(),
                response.getSourceAsMap()
        );
    }

    /**
     * Search requests here do not ask for sequence numbers, so hits are built with unassigned
     * values and cannot be used for conditional writes as they stand.
     */
    protected Document fromSearchHit(final SearchHit hit) {
        return create(
                hit.getId(),
                SequenceNumbers.UNASSIGNED_SEQ_NO,
                SequenceNumbers.UNASSIGNED_PRIMARY_TERM,
                hit.getSourceAsMap()
        );
    }

    protected abstract Document create(
            String id,
            long seqNo,
            long primaryTerm,
            @Nullable Map<String, Object> source
    );

    @Override
    public void get(final String id, final boolean decrypt, final ActionListener listener) {
        final GetRequest request = new GetRequest(getIndexName()).id(id);

        client.get(
                request,
                ActionListener.wrap(
                        r -> {
                            // A missing document yields a null response, not a failure.
                            if (!r.isExists()) {
                                listener.onResponse(null);
                            } else {
                                final Document configDocument = fromGetResponse(r);

                                // Without decrypt, the stored and possibly encrypted form is
                                // returned.
                                if (decrypt) {
                                    listener.onResponse(decryptIfEnabled(configDocument));
                                } else {
                                    listener.onResponse(configDocument);
                                }
                            }
                        },
                        exception -> {
                            // Only a top-level IndexNotFoundException is recognised; a wrapped one
                            // goes to onFailure.
                            if (exception instanceof IndexNotFoundException) {
                                listener.onResponse(null);
                            } else {
                                listener.onFailure(exception);
                            }
                        }));
    }

    /**
     * Reads the stored document decrypted, so the merge works on plain fields, merges the
     * submitted one into it, then encrypts and indexes the result.
     */
    private void writeDocument(
            final Document submittedConfigDocument,
            final long ifSeqNo,
            final long ifPrimaryTerm,
            final ActionListener<DocWriteResponse> listener
    ) {
        this.get(
                submittedConfigDocument.getId(),
                true,
                ActionListener.wrap(
                        (Document existingDocument) -> {
                            // existingDocument is null when neither the document nor the index
                            // exists, and mergeWith then receives null.
                            final Document normalizedDocument =
                                    submittedConfigDocument.mergeWith(existingDocument);

                            // If encryption is on and no secret key is set, this throws;
                            // ActionListener.wrap hands the exception to listener.onFailure, so
                            // nothing is indexed.
                            final Document encryptedDocument = encryptIfEnabled(normalizedDocument);

                            // The id comes from the merged document, and the concurrency check
                            // uses the caller's values, not the ones read above. With unassigned
                            // values Elasticsearch skips the check, and with stale ones the write
                            // fails with a version conflict. The IMMEDIATE refresh makes the write
                            // visible to searches as soon as the listener is called.
                            final IndexRequest request =
                                    new IndexRequest(getIndexName())
                                            .id(normalizedDocument.getId())
                                            .setIfSeqNo(ifSeqNo)
                                            .setIfPrimaryTerm(ifPrimaryTerm)
                                            .opType(DocWriteRequest.OpType.INDEX)
                                            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                                            .source(
                                                    encryptedDocument.toXContent(
                                                            XContentFactory.jsonBuilder(),
                                                            new ToXContent.MapParams(Map.of(ConfigProperties.INCLUDE_PASSWORD_PARAM, "true"))))
                                            .timeout(ConnectorSettings.defaultActionTimeout);

                            client.index(request, listener);
                        },
                        listener::onFailure));
    }

    public void saveDocument(
            final Document submittedConfigDocument,
            final long ifSeqNo,
            final long ifPrimaryTerm,
            final ActionListener<DocWriteResponse> listener) {
        // The index is ensured first so that the preceding read and the write both target an
        // existing index; a failure to create the index reaches the listener and nothing is
        // written.
        createIndex(ActionListener.wrap(reply -> {
            writeDocument(submittedConfigDocument, ifSeqNo, ifPrimaryTerm, listener);
        }, listener::onFailure));
    }

    /**
     * {@link #saveDocument} for a caller that does not know the document type.
     */
    @SuppressWarnings("unchecked")
    public void saveDocumentUntyped(
            final Object submittedConfigDocument,
            final long ifSeqNo,
            final long ifPrimaryTerm,
            final ActionListener<DocWriteResponse> listener) {
        // The cast is checked only against the erased bound ConfigDocument, so only arguments that
        // are not a ConfigDocument fail with ClassCastException at this point.
        saveDocument((Document) submittedConfigDocument, ifSeqNo, ifPrimaryTerm, listener);
    }

    private Document encryptIfEnabled(final Document configDocument) {
        final Boolean encryptionEnabled = ConnectorSettings.encryptionEnabledSetting.get(settings);

        // With encryption disabled, the document is stored as merged, in plain form.
        if (!encryptionEnabled) {
            return configDocument;
        }

        final String secretKey = ConnectorSettings.secretKeySetting.get(settings);

        // Encryption turned on with an empty key is an error, not a silent plain write.
        if (StringUtils.isEmpty(secretKey)) {
            throw new ElasticsearchException(
                    "Could not encrypt record [{}]; encryption secret key is not set.",
                    configDocument.getId());
        }

        return configDocument.encrypt(secretKey);
    }

    public Document decryptIfEnabled(final Document configDocument) {
        final Boolean encryptionEnabled = ConnectorSettings.encryptionEnabledSetting.get(settings);

        // A document not marked encrypted is returned as is even when encryption is on, and when
        // encryption is off an encrypted document is returned still encrypted.
        if (encryptionEnabled && configDocument.isEncrypted()) {
            final String secretKey = ConnectorSettings.secretKeySetting.get(settings);

            if (StringUtils.isEmpty(secretKey)) {
                throw new ElasticsearchException("Encryption secret_key is not set.");
            }

            return configDocument.decrypt(secretKey);
        } else {
            return configDocument;
        }
    }

    @Override
    public void delete(
            final String id,
            final long ifSeqNo,
            final long ifPrimaryTerm,
            final ActionListener listener
    ) {
        // Unlike saveDocument, no index is created here; a missing index is reported below as
        // NOT_FOUND.
        final DeleteRequest request = new DeleteRequest(getIndexName()).id(id);

        request.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        request.timeout(ConnectorSettings.defaultActionTimeout);
        // The delete is conditional on the caller's sequence number and primary term; unassigned
        // values delete regardless of concurrent changes.
        request.setIfSeqNo(ifSeqNo);
        request.setIfPrimaryTerm(ifPrimaryTerm);

        client.delete(
                request,
                ActionListener.wrap(
                        deleteResponse -> {
                            listener.onResponse(
                                    new DeleteConfigDocumentResponse(
                                            id,
                                            deleteResponse.getSeqNo(),
                                            deleteResponse.getPrimaryTerm(),
                                            deleteResponse.getResult()));
                        },
                        e -> {
                            // A missing index is reported as a NOT_FOUND result with unassigned
                            // sequence number and primary term, matching a missing document
                            // instead of failing.
                            if (e instanceof IndexNotFoundException) {
                                listener.onResponse(
                                        new DeleteConfigDocumentResponse(
                                                id,
                                                SequenceNumbers.UNASSIGNED_SEQ_NO,
                                                SequenceNumbers.UNASSIGNED_PRIMARY_TERM,
                                                DocWriteResponse.Result.NOT_FOUND
                                        ));
                            } else {
                                listener.onFailure(e);
                            }
                        })
        );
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
            final ActionListener listener) {

        final SearchSourceBuilder searchSourceBuilder =
                new SearchSourceBuilder()
                        .from(from)
                        .size(size)
                        .fetchSource(sourceContext);

        // Without a query, Elasticsearch matches all documents.
        if (optionalQuery != null) {
            searchSourceBuilder.query(optionalQuery);
        }

        if (optionalSortField != null) {
            final FieldSortBuilder fieldSortBuilder = new FieldSortBuilder(optionalSortField);

            // A null order keeps the default for a field sort, which is ascending.
            if (optionalSortOrder != null) {
                fieldSortBuilder.order(optionalSortOrder);
            }

            // unmappedType lets the sort run when the field has no mapping, treating it as the
            // given type instead of failing.
            if (optionalSortType != null) {
                fieldSortBuilder.unmappedType(optionalSortType);
            }

            searchSourceBuilder.sort(fieldSortBuilder);
        }

        // Exact totals are needed because the count is returned to the caller; without this the
        // total is capped at 10,000 and may be only a lower bound.
        searchSourceBuilder.trackTotalHits(true);

        // ignoreUnavailable and allowNoIndices are true, so a search before the index exists
        // returns no hits instead of an error.
        final SearchRequest request =
                new SearchRequest(new String[] {getIndexName()})
                        .indicesOptions(IndicesOptions.fromOptions(true, true, true, false, false))
                        .source(searchSourceBuilder);

        SearchExecutor.execute(client, request, ActionListener.wrap(searchHits -> {
            // LinkedHashMap keeps hits in response order, so any requested sort is preserved.
            final Map<String, Document> results = new LinkedHashMap<>();

            // The total is narrowed to int for SearchResult, so a count above Integer.MAX_VALUE
            // fails instead of overflowing; for example, 2147483648 would otherwise become
            // negative.
            if (searchHits.getTotalHits().value > Integer.MAX_VALUE) {
                listener.onFailure(
                        new ElasticsearchException(
                                "Unexpected total number of document: " + searchHits.getTotalHits()));
                return;
            }

            // Only the current page, from `from` up to `from` plus `size`, is converted, while the
            // total still counts every match.
            searchHits.forEach(searchHit -> results.put(searchHit.getId(), fromSearchHit(searchHit)));

            listener.onResponse(SearchResult.of((int) searchHits.getTotalHits().value, results));
        }, listener::onFailure));
    }

    /**
     * No lifecycle work is needed, because the index is created lazily on the first save.
     */
    @Override
    protected void doStart() {
    }

    @Override
    protected void doStop() {
    }

    @Override
    protected void doClose() {
    }
}
