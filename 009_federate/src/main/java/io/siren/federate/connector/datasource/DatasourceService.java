/*
 * Stores, reads, deletes and lists datasource definitions as documents of type datasource in the
 * index named by the connector settings. It goes through the AuthenticatedClient's client, so
 * requests carry credentials when those are configured. Writes merge the incoming password with
 * the stored one and then encrypt it when encryption is enabled; reads can optionally decrypt.
 * Single-document calls block up to the connector default timeout. fromSource turns every stored
 * document into a Datasource and rejects sources without a jdbc object.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.support.ScrollSearcher;

/**
 * A service to manage JDBC datasource definitions.
 */
public class DatasourceService extends AbstractComponent {

  /**
   * Password value that makes index remove a stored password; any other non-empty value replaces
   * it, and an empty or missing value keeps it.
   */
  static final String CLEAR_PASSWORD_PLACEHOLDER = "__SIREN_CLEAR_PASSWORD__";

  private final Client client;

  @Inject
  public DatasourceService(Settings settings, AuthenticatedClient clientService) {
    super(settings);
    client = clientService.getClient();
  }

  protected String getIndexName() {
    return ConnectorSettings.DATASOURCES_INDEX_SETTING.get(settings);
  }

  private Datasource fromGetResponse(GetResponse response) {
    return fromSource(response.getId(), response.getVersion(), response.getSourceAsMap());
  }

  private Datasource fromSearchHit(SearchHit hit) {
    return fromSource(hit.getId(), hit.getVersion(), hit.getSourceAsMap());
  }

  /**
   * Id and version come from the document metadata, not its body. Example: a body of {} fails the
   * first check, and {"jdbc": "x"} fails the instanceof check.
   */
  private Datasource fromSource(String id, @Nullable Long version, @Nullable Map<String, Object> source) {
    if (source == null || !source.containsKey(Datasource.JDBC_KEY)) {
      throw new ElasticsearchException(String.format("The datasource [%s] is empty.", id));
    } else if (!(source.get(Datasource.JDBC_KEY) instanceof Map)) {
      throw new ElasticsearchException(
              String.format("The datasource [%s] does not contain a JDBC configuration object.", id));
    }

    return new Datasource(id, (Map) source.get(Datasource.JDBC_KEY), version);
  }

  /**
   * Before writing, the existing document with the same id and version is read undecrypted, so a
   * kept password is copied exactly as stored.
   */
  public IndexResponse index(Datasource datasource) throws IOException {
    logger.info("Indexing datasource {}", datasource.getId());

    // Keep password the same, set it to __SIREN_CLEAR_PASSWORD__ to remove it or pass the new password
    final Datasource existingDatasource = get(datasource.getId(), datasource.getVersion(), false);

    // An empty string is treated like a missing password.
    if(StringUtils.isEmpty(datasource.getJdbcConfiguration().getPassword())) {
      datasource.getJdbcConfiguration().setPassword(null);
    }

    // Example: with stored password p, an incoming null or empty password keeps p, the placeholder
    // gives null, and q gives q. When no document exists, the placeholder is stored as given.
    if(existingDatasource != null) {
      if (StringUtils.equals(datasource.getJdbcConfiguration().getPassword(), CLEAR_PASSWORD_PLACEHOLDER)) {
        datasource.getJdbcConfiguration().setPassword(null);
      } else if (datasource.getJdbcConfiguration().getPassword() == null) {
        datasource.getJdbcConfiguration()
                .setPassword(existingDatasource.getJdbcConfiguration().getPassword());
      }
    }

    final IndexRequest request = new IndexRequest(getIndexName(), "datasource", datasource.getId());

    // With a version set, the write succeeds only if the stored document still has that version.
    if (datasource.getVersion() != null) {
      request.version(datasource.getVersion());
    }

    // Runs after the merge, so a copied password that the current key already decrypts is not
    // encrypted a second time.
    encryptIfEnabled(datasource);

    // Make sure the result of this request is immediately visible to subsequent requests by forcing a refresh
    request.waitForActiveShards();
    request.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
    // Built with EMPTY_PARAMS, so include_password defaults to true and the password field is
    // written.
    request.source(datasource.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));

    return client.index(request).actionGet(ConnectorSettings.DEFAULT_TIMEOUT);
  }

  /**
   * Returns null when the document or the whole index is missing; other failures are not caught.
   * With decrypt true, the password is decrypted only when encryption is enabled and the password
   * is marked encrypted.
   */
  public Datasource get(String id, @Nullable Long version, boolean decrypt) {
    final GetRequest request = new GetRequest(getIndexName(), "datasource", id);

    if (version != null) {
      request.version(version);
    }

    final GetResponse response;
    try {
      response = client.get(request).actionGet(ConnectorSettings.DEFAULT_TIMEOUT);
      if (!response.isExists()) {
        return null;
      }
    } catch (IndexNotFoundException e) {
      return null;
    }

    final Datasource datasource = fromGetResponse(response);
    if (decrypt) {
      return decryptIfEnabled(datasource);
    }

    return datasource;
  }

  /**
   * Unlike get, a missing index or document is not turned into null here.
   */
  public DeleteResponse delete(String id, Long version) {
    final DeleteRequest request = new DeleteRequest(getIndexName(), "datasource", id);
    if (version != null) {
      request.version(version);
    }

    return client.delete(request).actionGet(ConnectorSettings.DEFAULT_TIMEOUT);
  }

  /**
   * Scrolls through all documents in pages of 500 sorted by _uid. The lenient indices options
   * (ignore unavailable, allow no indices, expand only to open indices) avoid an error when the
   * index does not exist. Passwords come back as stored, without decryption.
   */
  public Map<String, Datasource> findAll() {
    final SearchRequest request = new SearchRequest(getIndexName());
    request
            .types("datasource")
            .indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
            .scroll(ConnectorSettings.DEFAULT_TIMEOUT)
            .source(new SearchSourceBuilder()
                    .sort("_uid", SortOrder.ASC)
                    .size(500));

    Function<SearchHit, Datasource> hitFunction = hit -> fromSearchHit(hit);

    ScrollSearcher<Datasource> scroller = new ScrollSearcher<>(client);
    return scroller.scrollAll(request, hitFunction);
  }

  /**
   * Does nothing when encryption is disabled; when it is enabled, a missing secret key raises an
   * error instead of storing the password in plain text.
   */
  public void encryptIfEnabled(Datasource datasource) {
    final Boolean encryptionEnabled = ConnectorSettings.ENCRYPTION_ENABLED_SETTING.get(settings);
    if (!encryptionEnabled) {
      return;
    }

    final String secretKey = ConnectorSettings.SECRET_KEY_SETTING.get(settings);
    if (StringUtils.isEmpty(secretKey)) {
      throw new ElasticsearchException("Could not encrypt datasource [{}]; encryption secret key is not set.",
              datasource.getId());
    }

    datasource.encryptPassword(secretKey);
  }

  /**
   * Returns the input unchanged unless encryption is enabled and the password is marked encrypted,
   * so with encryption turned off a stored encrypted password comes back still encrypted.
   */
  public Datasource decryptIfEnabled(Datasource datasource) {
    final Boolean encryptionEnabled = ConnectorSettings.ENCRYPTION_ENABLED_SETTING.get(settings);
    if (encryptionEnabled && datasource.isPasswordEncrypted()) {
      final String secretKey = ConnectorSettings.SECRET_KEY_SETTING.get(settings);
      if (StringUtils.isEmpty(secretKey)) {
        throw new ElasticsearchException("Encryption secret_key is not set.");
      }
      return Datasource.decrypt(datasource, secretKey);
    }
    return datasource;
  }

}
