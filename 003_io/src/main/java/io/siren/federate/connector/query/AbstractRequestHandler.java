/*
 * Defines the asynchronous contract that each kind of data source handler implements, plus two
 * shared helpers. Callers pass a Datasource, and for index-level operations a VirtualIndex,
 * together with an ActionListener that receives the response or failure. The abstract methods are
 * package-private, so only subclasses in this package can implement them and only code in this
 * package can call them. The helpers are a static builder for the `_siren_datasource` field
 * mapping and a Mustache renderer for ingestion queries. The renderer uses a template factory held
 * by each handler instance.
 */
package io.siren.federate.connector.query;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.ingestion.DecryptedIngestion;
import io.siren.federate.connector.catalog.tables.ListTablesRequest;
import io.siren.federate.connector.catalog.tables.ListTablesResponse;
import io.siren.federate.connector.query.action.DatasourceStatusResponse;
import io.siren.federate.connector.transport.VirtualFieldCapabilitiesResponse;
import io.siren.federate.connector.transport.fieldcaps.request.FieldCapsRequest;
import io.siren.federate.connector.transport.metadata.MetadataRequest;
import io.siren.federate.connector.transport.metadata.MetadataResponse;
import io.siren.federate.connector.transport.search.ConnectorSearchRequest;
import io.siren.federate.connector.transport.search.ConnectorSearchResponse;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.tasks.CancellableTask;

public abstract class AbstractRequestHandler extends AbstractComponent {

  /**
   * One factory per handler instance, reused by every renderMustache call on that handler.
   */
  private final DefaultMustacheFactory mustacheFactory = new DefaultMustacheFactory();

  protected AbstractRequestHandler() { }

  /**
   * Helper function to serialize the mapping of field {@code _siren_datasource}.
   */
  protected static BytesReference buildDatasourceMapping(String datasourceId) {
    // Produces JSON of the form {"_siren_datasource":{"datasource_id":<id>,"type":"keyword"}}; the
    // field is reported as a keyword whatever the id. For example, id "ds1" yields
    // {"_siren_datasource":{"datasource_id":"ds1","type":"keyword"}}.
    try {
      XContentBuilder builder = XContentFactory.contentBuilder(XContentType.JSON);
      builder.startObject();
      builder.startObject("_siren_datasource");
      builder.field("datasource_id", datasourceId);
      builder.field("type", "keyword");
      builder.endObject();
      builder.endObject();
      return BytesReference.bytes(builder);
    } catch (IOException ex) {
      // Serialization failures are rethrown unchecked, so callers do not have to handle
      // IOException.
      throw new ElasticsearchException("failed to serialize XContent of field _siren_datasource", ex);
    }
  }

  /**
   * Get the status of the data source.
   */
  abstract void getDatasourceStatus(Datasource datasource,
      ActionListener<DatasourceStatusResponse> listener);

  /**
   * List all the tables that exist in this data source.
   */
  abstract void listTables(ListTablesRequest request,
                           Datasource datasource,
                           ActionListener<ListTablesResponse> listener);

  /**
   * Fetches metadata for the data source described by the request, and delivers the result or
   * failure to the listener.
   */
  abstract void getMetadata(MetadataRequest request,
                            Datasource datasource,
                            ActionListener<MetadataResponse> listener);

  /**
   * Render the ingestion template with the given mustache context.
   */
  String renderMustache(String ingestionQuery, Map<String, Object> mustacheContext) throws IOException {
    // The reader and writer are closed when the block exits, whether rendering succeeds or throws.
    try (final StringReader reader = new StringReader(ingestionQuery);
         final StringWriter writer = new StringWriter()) {
      // The template text itself is passed as the template name, so two templates with identical
      // text get the same name.
      Mustache mustache = mustacheFactory.compile(reader, ingestionQuery);
      // Rendering runs inside doPrivileged, so Mustache's access to the context objects is checked
      // against this code's permissions instead of the caller's stack. Each {{key}} in the query
      // is replaced from mustacheContext.
      AccessController.doPrivileged((PrivilegedAction<Writer>) () -> mustache.execute(writer, mustacheContext));
      // Flushing before toString ensures all rendered output is in the buffer.
      writer.flush();
      return writer.toString();
    }
  }

  /**
   * Execute a scroll search request.
   */
  abstract void searchScroll(SearchScrollRequest request,
                             Datasource datasource,
                             String nodeId,
                             ActionListener<SearchResponse> listener,
                             @Nullable CancellableTask task);

  /**
   * Execute a clear scroll request.
   */
  abstract void clearScroll(ClearScrollRequest request,
                            Datasource datasource,
                            ActionListener<ClearScrollResponse> listener);

  /**
   * Execute a search request.
   */
  abstract void search(ConnectorSearchRequest request,
                       Datasource datasource,
                       VirtualIndex virtualIndex,
                       ActionListener<ConnectorSearchResponse> listener,
                       CancellableTask task);

  /**
   * Takes the same inputs as search, with a count as the requested result, and delivers it as a
   * ConnectorSearchResponse.
   */
  abstract void count(ConnectorSearchRequest request,
                      Datasource datasource,
                      VirtualIndex virtualIndex,
                      ActionListener<ConnectorSearchResponse> listener,
                      CancellableTask task);

  /**
   * Builds index mappings for the given concrete index names as backed by the virtual index on
   * this data source.
   */
  abstract void getMappings(String[] concreteIndices,
                            Datasource datasource,
                            VirtualIndex virtualIndex,
                            ActionListener<GetMappingsResponse> listener);

  /**
   * Like getMappings but limited to specific fields, with indicesOptions controlling how the
   * concrete index names are resolved.
   */
  abstract void getFieldMappings(IndicesOptions indicesOptions,
                                 String[] concreteIndices,
                                 String[] typeNames,
                                 Datasource datasource,
                                 VirtualIndex virtualIndex,
                                 ActionListener<GetFieldMappingsResponse> listener);

  /**
   * Resolves asynchronously the name that the virtual index maps to on the data source; the name
   * is passed to the listener.
   */
  abstract void getIndexName(Datasource datasource,
                             VirtualIndex virtualIndex,
                             ActionListener<String> listener);
  
  /**
   * Reports field capabilities of the virtual index for the fields named in the request.
   */
  abstract void getFieldCapabilities(FieldCapsRequest request,
          Datasource datasource,
          VirtualIndex virtualIndex,
          ActionListener<VirtualFieldCapabilitiesResponse> listener);

  /**
   * Runs an ingestion whose credentials are already decrypted; its outcome reaches the listener as
   * a DatasourceStatusResponse.
   */
  abstract void ingest(Datasource datasource,
                       DecryptedIngestion decryptedIngestionRequest,
                       ActionListener<DatasourceStatusResponse> listener);

  /**
   * Execute a query against the data source.
   */
  abstract void processResultSet(String query,
                                 int timeout,
                                 Map<String, Object> attributes,
                                 Datasource datasource,
                                 ActionListener<ResultSetProcessor> response);

}
