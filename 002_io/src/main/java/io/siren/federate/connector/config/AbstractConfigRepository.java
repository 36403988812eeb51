/*
 * Stores configuration documents of one kind in a single index, named by the subclass, through an
 * Elasticsearch client, and reports every outcome to an ActionListener. On save, the index is
 * first created with the subclass mapping if needed. insertDocument then reads the existing
 * document decrypted through get, merges the submitted one into it, encrypts the result when
 * encryption is enabled and indexes it with an immediate refresh. get, delete and search treat a
 * missing index as an empty store rather than a failure. Encryption settings are read from
 * Settings on each call, so both encryptIfEnabled and decryptIfEncrypted depend on the enabled
 * flag and a non-empty secret key.
 */
package io.siren.federate.connector.config;

import io.siren.federate.connector.Pair;
import io.siren.federate.connector.action.config.delete.DeleteConfigDocumentResponse;
import io.siren.federate.connector.search3.SearchPager;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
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

public abstract class AbstractConfigRepository<
                Document extends AbstractConfigDocument<Document, Properties>,
                Properties extends io.siren.federate.connector.configdocument.ConfigProperties<Properties>
            >
            extends AbstractLifecycleComponent
            implements ConfigRepository<Document>
{
    /**
     * Used for every read, write and index-creation request; it may be a client that adds
     * authentication headers.
     */
    protected final Client client;
    /**
     * Read on each encrypt or decrypt, not cached, so the enabled flag and secret key are looked
     * up per call.
     */
    protected final Settings settings;

    protected AbstractConfigRepository(Settings settings, Client client) {
        this.settings = settings;
        this.client = client;
    }

    /**
     * A null or empty mapping makes save skip the index check and creation, so the index is then
     * created on first write with dynamic mapping.
     */
    protected abstract Map<String, Object> getMapping();

    /**
     * Called afresh for every request, so all operations of one repository target the same index
     * only if this returns a fixed name.
     */
    protected abstract String getIndexName();

    /**
     * Builds the document exactly as stored; decryption, if any, is applied separately by get.
     */
    private Document fromGetResponse(GetResponse record) {
        return create(record.getId(), record.getSourceAsMap());
    }

    protected Document fromSearchHit(SearchHit searchHit) {
        return create(searchHit.getId(), searchHit.getSourceAsMap());
    }

    /**
     * Receives the stored id and source map; the source is marked nullable, so implementations
     * must cope with a null map.
     */
    protected abstract Document create(String id, @Nullable Map<String, Object> source);

    /**
     * A missing document and a missing index both yield null rather than a failure, so callers
     * such as insertDocument must accept null. With decryptRecord false, the stored, possibly
     * encrypted, form is returned.
     */
    @Override
    public void get(String id, boolean decryptRecord, ActionListener<Document> listener) {
        GetRequest store = new GetRequest(getIndexName()).id(id);

        client.get(store, ActionListener.wrap(response -> {
            if (response.isExists() == false) {
                listener.onResponse(null);
            } else {
                Document result = fromGetResponse(response);
                // If decryption throws because the secret key is missing, ActionListener.wrap
                // sends that exception to the failure branch below, which passes it on to the
                // listener.
                if (decryptRecord) {
                    listener.onResponse(decryptIfEncrypted(result));
                } else {
                    listener.onResponse(result);
                }
            }
        }, e -> {
            if (e instanceof IndexNotFoundException) {
                listener.onResponse(null);
            } else {
                listener.onFailure(e);
            }
        }));
    }

    /**
     * The existing document is fetched decrypted so the merge works on plain values; a new id or a
     * missing index gives null, which mergeWith accepts.
     */
    private void insertDocument(Document submittedDocument, ActionListener<IndexResponse> listener) {
        // Get the existing document, if any, decrypted in order to merge it with the submitted one
        get(submittedDocument.getId(), true, ActionListener.wrap(existingDocument -> {
            final Document normalizedDocument = submittedDocument.mergeWith(existingDocument);

            IndexRequest indexRequest = new IndexRequest(getIndexName()).id(normalizedDocument.getId());

            // Encryption happens after the merge, so the stored copy holds the merged values in
            // encrypted form; a missing key throws here and reaches the listener as a failure
            // through wrap.
            final Document encoded = encryptIfEnabled(normalizedDocument);
            // INDEX overwrites any document with the same id, which save relies on to replace the
            // merged record instead of failing as CREATE would.
            indexRequest.opType(DocWriteRequest.OpType.INDEX);
            // The immediate refresh makes the saved document visible to a search issued right
            // after the listener fires.
            indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            indexRequest.source(encoded.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));
            indexRequest.timeout(ConnectorSettings.defaultActionTimeout);

            client.index(indexRequest, listener.map(response -> (IndexResponse) response));
        }, listener::onFailure));
    }

    /**
     * Returns the record unchanged when encryption is disabled; when it is enabled but the key is
     * null or empty, throws instead of storing plain values.
     */
    private Document encryptIfEnabled(Document record) {
        boolean encryptionEnabled = ConnectorSettings.encryptionEnabledSetting.get(settings);
        if (!encryptionEnabled) {
            return record;
        }

        String secretKey = ConnectorSettings.secretKeySetting.get(settings);
        if (StringUtils.isEmpty(secretKey)) {
            throw new ElasticsearchException("Could not encrypt record [{}]; encryption secret key is not set.", record.getId());
        }

        return record.encrypt(secretKey);
    }

    /**
     * With encryption disabled, a record stored encrypted is returned still encrypted. With it
     * enabled, a missing key makes this throw.
     */
    public Document decryptIfEncrypted(Document record) {
        boolean encryptionEnabled = ConnectorSettings.encryptionEnabledSetting.get(settings);
        // A record is decrypted only when encryption is enabled and the record reports
        // isEncrypted. Otherwise it is returned as stored.
        if (encryptionEnabled && record.isEncrypted()) {
            String secretKey = ConnectorSettings.secretKeySetting.get(settings);
            if (StringUtils.isEmpty(secretKey)) {
                throw new ElasticsearchException("Encryption secret_key is not set.");
            }
            return record.decrypt(secretKey);
        } else {
            return record;
        }
    }

    /**
     * The result is taken from the delete response, for example DELETED or NOT_FOUND; a missing
     * index is reported as NOT_FOUND instead of a failure.
     */
    @Override
    public void delete(String id, ActionListener<DeleteConfigDocumentResponse> listener) {
        DeleteRequest deleteRequest = new DeleteRequest(getIndexName()).id(id);
        deleteRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        deleteRequest.timeout(ConnectorSettings.defaultActionTimeout);

        client.delete(deleteRequest, ActionListener.wrap(deleteResponse -> {
            listener.onResponse(new DeleteConfigDocumentResponse(id, deleteResponse.getResult()));
        }, e -> {
            if (e instanceof IndexNotFoundException) {
                listener.onResponse(new DeleteConfigDocumentResponse(id, DocWriteResponse.Result.NOT_FOUND));
            } else {
                listener.onFailure(e);
            }
        }));
    }

    /**
     * Builds one request from the paging, optional query, optional sort and source filter, and
     * hands it to SearchPager. Results are keyed by document id.
     */
    @Override
    public void search(
            int from,
            int size,
            @Nullable QueryBuilder optionalQuery,
            @Nullable String optionalSortField,
            @Nullable SortOrder optionalSortOrder,
            @Nullable String optionalSortType,
            @Nullable FetchSourceContext sourceContext,
            ActionListener<Pair<Integer, Map<String, Document>>> listener) {

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().from(from)
                .size(size)
                .fetchSource(sourceContext);

        if (optionalQuery != null) {
            searchSourceBuilder.query(optionalQuery);
        }

        // Order and unmapped type only apply with a sort field; the unmapped type avoids a failure
        // when the field has no mapping in the index.
        if (optionalSortField != null) {
            FieldSortBuilder fieldSortBuilder = new FieldSortBuilder(optionalSortField);
            if (optionalSortOrder != null) {
                fieldSortBuilder.order(optionalSortOrder);
            }
            if (optionalSortType != null) {
                fieldSortBuilder.unmappedType(optionalSortType);
            }
            searchSourceBuilder.sort(fieldSortBuilder);
        }

        // Makes the total exact instead of a lower bound, since it is returned to the caller as
        // the match count.
        searchSourceBuilder.trackTotalHits(true);

        // Ignores unavailable indices and allows none, expanding only to open ones, so a missing
        // index gives an empty result instead of an error.
        SearchRequest request = new SearchRequest(new String[] { getIndexName() })
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
                .source(searchSourceBuilder);

        SearchPager.search(client, request, ActionListener.wrap(searchHits -> {
            Map<String, Document> results = new LinkedHashMap<>();

            // The total is narrowed to int below; a value above Integer.MAX_VALUE, for example
            // 2147483648, would wrap to a negative number, so it fails instead.
            if (searchHits.getTotalHits().value > Integer.MAX_VALUE) {
                listener.onFailure(new ElasticsearchException("Unexpected total number of document: " + searchHits.getTotalHits()));
            } else {
                // Results are keyed by id in hit order, so a requested sort order is kept.
                // Documents are returned as stored, without decryption.
                searchHits.forEach(searchHit -> results.put(searchHit.getId(), fromSearchHit(searchHit)));
                // The first value counts all matches, which can exceed the number of entries in
                // the map when from and size select only a page.
                listener.onResponse(Pair.of((int) searchHits.getTotalHits().value, results));
            }
        }, listener::onFailure));
    }

    /**
     * The existence check uses lenient options, so a missing index yields an empty array rather
     * than an error.
     */
    @Override
    public void save(Document submittedDocument, ActionListener<IndexResponse> listener) {
        // When a mapping is defined, the index is created with it first if it does not exist yet
        Map<String, Object> readMapping = getMapping();
        if (readMapping == null || readMapping.isEmpty()) {
            insertDocument(submittedDocument, listener);
        } else {
            final String readIndex = getIndexName();
            client.admin().indices().prepareGetIndex()
                .setIndices(readIndex)
                .setIndicesOptions(IndicesOptions.lenientExpandOpen())
                .execute(ActionListener.wrap(readExistsResp -> {
                    if (readExistsResp.getIndices().length > 0) {
                        insertDocument(submittedDocument, listener);
                    } else {
                        // The index is created with the subclass mapping before the first write,
                        // so fields are typed by it instead of dynamically; if creation fails,
                        // nothing is written.
                        new CreateIndexRequestBuilder(client)
                            .setIndex(readIndex)
                            .setTimeout(ConnectorSettings.defaultActionTimeout)
                            .setMapping(readMapping)
                            .execute(ActionListener.wrap(res -> {
                                insertDocument(submittedDocument, listener);
                            }, listener::onFailure));
                    }
                }, listener::onFailure));
        }
    }

    /**
     * No resources are held, so start, stop and close do nothing.
     */
    @Override
    protected void doStart() { }

    @Override
    protected void doStop() { }

    @Override
    protected void doClose() { }
}
