/*
 * Keeps configuration documents in one Elasticsearch index, with subclasses naming the index and
 * type, optionally supplying a mapping, and turning raw source maps into documents. Reads return
 * null for a missing document or index. Writes merge the submitted document with the decrypted
 * stored one, encrypt it when the encryption setting is on, and index it with immediate refresh.
 * Version numbers flow into get, index and delete requests for optimistic locking, and searches
 * switch to scrolling for large first pages. Each client call blocks for up to the connector
 * timeout.
 */
package io.siren.federate.connector.document;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexAction;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsAction;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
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
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;

import io.siren.federate.connector.action.support.datasource.DeleteOutcome;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.util.ScrollSearch;

/**
 * Base repository that stores documents in an Elasticsearch index.
 *
 */
public abstract class AbstractDocumentRepository<Document extends ConfigDocument<Document, Properties>, Properties extends DocumentProperties<Properties>>
		extends AbstractLifecycleComponent
		implements ConfigDocumentService<Document> {

	/**
	 * Used for every request; DataSourceRepository passes in the client obtained from
	 * ClientService.
	 */
	protected final Client client;

	protected AbstractDocumentRepository(Settings settings, Client client) {
		super(settings);
		this.client = client;
	}

	protected abstract Map<String, Object> getMapping();

	protected abstract String getIndexName();

	protected abstract String getType();

	private Document toDocument(GetResponse getResponse) {
		return createDocument(getResponse.getId(), getResponse.getVersion(), getResponse.getSourceAsMap());
	}

	private Document toDocument(SearchHit searchHit) {
		return createDocument(searchHit.getId(), searchHit.getVersion(), searchHit.getSourceAsMap());
	}

	/**
	 * Receives the hit's id, version and source map; version and source may be null.
	 */
	protected abstract Document createDocument(String id, @Nullable Long version, @Nullable Map<String, Object> properties);

	/**
	 * Get a single document.
	 *
	 * @param id      Document id.
	 * @param version Optional document version to verify optimistic locking.
	 * @return Configuration document.
	 */
	@Override
	public Document getDocument(String id, @Nullable Long version, boolean decrypt) {
		GetRequest request = new GetRequest(getIndexName(), getType(), id);
		if (version != null) {
			// A version here makes the get fail with a version conflict when the stored document's
			// version differs.
			request.version(version);
		}
		GetResponse response;
		try {
			response = client.get(request).actionGet(ConnectorSettings.TIMEOUT);
			if (response.isExists() == false) {
				return null;
			}
		} catch (IndexNotFoundException e) {
			return null;
		}

		Document configDocument = toDocument(response);
		if (decrypt) {
			return decrypt(configDocument);
		}
		return configDocument;
	}

	@Override
	public IndexResponse index(Document submittedConfigDocument) throws IOException {

		// Creates the index with the subclass mapping only when both a mapping and an index name
		// are supplied and the index does not exist yet.
		Optional.ofNullable(getMapping()).ifPresent(mapping -> {
			Optional.ofNullable(this.getIndexName()).ifPresent(indexName -> {
				if (IndicesExistsAction.INSTANCE.newRequestBuilder(this.client).setIndices(indexName)
						.get().isExists() == false) {
					CreateIndexAction.INSTANCE.newRequestBuilder(this.client).setIndex(indexName)
							.addMapping(getType(), mapping).get(ConnectorSettings.TIMEOUT);
				}
			});
		});

		// Read with the submitted version so a stale version fails before anything is written. The
		// existing document is decrypted so the merge works on plain fields.
		Document existingDocument = getDocument(submittedConfigDocument.getId(), submittedConfigDocument.getVersion(), true);
		// merge receives null when no document exists yet.
		Document normalizedDocument = submittedConfigDocument.merge(existingDocument);

		IndexRequest request = new IndexRequest(getIndexName(), getType(), normalizedDocument.getId());
		if (normalizedDocument.getVersion() != null) {
			request.version(normalizedDocument.getVersion());
		}

		// Encryption happens after merge so merging works on plain values and only what is written
		// is encrypted.
		Document encryptedDocument = encrypt(normalizedDocument);

		// Immediate refresh makes the new document visible to the next search.
		request.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
		request.source(encryptedDocument.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));
		return client.index(request).actionGet(ConnectorSettings.TIMEOUT);
	}

	private Document encrypt(Document configDocument) {
		Boolean encryptionEnabled = ConnectorSettings.ENCRYPTION_ENABLED.get(settings);
		// With encryption disabled, documents are stored as given.
		if (encryptionEnabled == false) {
			return configDocument;
		}

		String secretKey = ConnectorSettings.ENCRYPTION_SECRET_KEY.get(settings);
		// Enabling encryption without a secret key fails the write rather than storing the
		// document unencrypted.
		if (StringUtils.isEmpty(secretKey)) {
			throw new ElasticsearchException("Could not encrypt record [{}]; encryption secret key is not set.", configDocument.getId());
		}

		return configDocument.encrypt(secretKey);
	}

	public Document decrypt(Document configDocument) {
		Boolean encryptionEnabled = ConnectorSettings.ENCRYPTION_ENABLED.get(settings);
		// Documents that are not encrypted are returned as is even when encryption is on, so plain
		// records still read.
		if ((encryptionEnabled == false) || (configDocument.isEncrypted() == false)) {
			return configDocument;
		}

		String secretKey = ConnectorSettings.ENCRYPTION_SECRET_KEY.get(settings);
		if (StringUtils.isEmpty(secretKey)) {
			throw new ElasticsearchException("Encryption secret_key is not set.");
		}
		return configDocument.decrypt(secretKey);
	}

	/**
	 * Delete a single document.
	 *
	 * @param id      Document id.
	 * @param version Optional document version to verify optimistic locking.
	 */
	@Override
	public DeleteOutcome delete(String id, Long version) {
		DeleteRequest request = new DeleteRequest(getIndexName(), getType(), id);
		if (version != null) {
			request.version(version);
		}
		try {
			DeleteResponse deleteResponse = client.delete(request).actionGet(ConnectorSettings.TIMEOUT);
			return new DeleteOutcome(id, deleteResponse.getVersion(), deleteResponse.getResult());
		} catch (IndexNotFoundException e) {
			// A missing index is reported as NOT_FOUND, carrying the requested version instead of
			// one from a response.
			return new DeleteOutcome(id, version, DocWriteResponse.Result.NOT_FOUND);
		}
	}

	@Override
	public long search(int from, int size, @Nullable QueryBuilder optionalQuery, @Nullable String optionalSortField, @Nullable SortOrder optionalSortOrder, @Nullable String optionalSortType, BiConsumer<String, Document> documentCollector) {
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
				.from(from)
				.size(size);
		if (optionalQuery != null) {
			searchSourceBuilder.query(optionalQuery);
		}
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
		// IndicesOptions.fromOptions(true, true, true, false) ignores unavailable indices and
		// allows no match, so a missing index gives empty results instead of an error.
		SearchRequest request = new SearchRequest(new String[]{getIndexName()})
				.types(new String[]{getType()})
				.indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
				.source(searchSourceBuilder);

		// Each hit is converted with createDocument and passed on with its id.
		Consumer<SearchHit> hitConsumer = searchHit -> documentCollector.accept(searchHit.getId(), toDocument(searchHit));

		// Only a first page of at least 500 hits is scrolled; for example from 0 size 1000
		// scrolls, while from 10 size 1000 runs one ordinary search.
		if (from == 0 && size >= 500) {
			request.scroll(ConnectorSettings.TIMEOUT);
			// Use scroll API for large sizes
			return ScrollSearch.execute(client, request, hitConsumer);
		} else {
			SearchResponse searchResponse = client.search(request).actionGet(ConnectorSettings.TIMEOUT);
			// Any failed shard fails the whole search, so partial results never reach the
			// collector.
			if (searchResponse.getFailedShards() > 0) {
				throw new ElasticsearchException("Got failed shards while searching.");
			}

			SearchHits hits = searchResponse.getHits();
			hits.forEach(hitConsumer);
			// Returns the total hit count of the query, which can exceed the number of documents
			// passed to the collector.
			return hits.getTotalHits();
		}

	}

	/**
	 * No lifecycle work: the repository holds only the client it was given.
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
