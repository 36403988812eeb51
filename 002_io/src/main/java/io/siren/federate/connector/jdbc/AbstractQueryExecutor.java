/*
 * Defines the contract for datasource query executors. Each operation is asynchronous, returns
 * nothing and hands its outcome to an ActionListener, so callers chain work through callbacks. The
 * abstract operations are package-private, so any class overriding them must be in this package.
 * The only shared behaviour is renderTemplate, which turns a Mustache template and a context map
 * into text with one factory held per executor.
 */
package io.siren.federate.connector.jdbc;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;

import io.siren.federate.connector.action.IndexFieldCapabilitiesResponse;
import io.siren.federate.connector.action.admin.datasource.DescribeDatasourceResponse;
import io.siren.federate.connector.action.datasource.DatasourceQueryRequest;
import io.siren.federate.connector.action.datasource.DatasourceQueryResponse;
import io.siren.federate.connector.action.fieldcaps.converter.FieldCapsRequestConverter;
import io.siren.federate.connector.action.search.SearchConnectorResponse;
import io.siren.federate.connector.action.search.VirtualSearchRequest;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.ingestion.IngestionSection;
import io.siren.federate.connector.table.action.TableRequest;
import io.siren.federate.connector.table.action.TableResponse;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.tasks.CancellableTask;

/**
 * Abstract class with all the required methods that every query executor should implement.
 */
public abstract class AbstractQueryExecutor {

    /**
     * Created once per executor and reused by every renderTemplate call on this instance.
     */
    private final DefaultMustacheFactory mustacheFactory = new DefaultMustacheFactory();

    protected AbstractQueryExecutor() {
    }

    abstract void executeQuery(final Datasource datasource, final ActionListener<DescribeDatasourceResponse> listener);

    abstract void executeAggregation(final TableRequest tableRequest, final Datasource datasource,
                                     final ActionListener<TableResponse> listener);

    abstract void executeCount(final DatasourceQueryRequest request, final Datasource datasource,
                               final ActionListener<DatasourceQueryResponse> listener);

    /**
     * Runs raw statement text with a row fetch size and a scroll state map, and passes a
     * ResultSetProcessor to the listener instead of a finished response object.
     */
    abstract void executeRequest(final String queryStatement, final int fetchSize, final Map<String, Object> scrollId,
                                 final Datasource datasource, final ActionListener<ResultSetProcessor> listener);

    /**
     * The query text is both the template source and the name it is compiled under. Each {{name}}
     * tag is filled from mustacheContext, so "SELECT * FROM t WHERE id > {{last}}" with last=5
     * yields "SELECT * FROM t WHERE id > 5". The declared IOException comes from closing the
     * StringWriter in try-with-resources.
     */
    String renderTemplate(final String ingestionQuery, final Map<String, Object> mustacheContext) throws IOException {
        try (final StringReader reader = new StringReader(ingestionQuery)) {
            try (final StringWriter writer = new StringWriter()) {
                final Mustache mustache = mustacheFactory.compile(reader, ingestionQuery);
                // Under a security manager, doPrivileged stops the permission check at this
                // class's protection domain, so callers further up the stack do not also need the
                // permissions rendering uses.
                AccessController.doPrivileged(
                        (PrivilegedAction<Writer>) () -> mustache.execute(writer, mustacheContext)
                );
                writer.flush();
                return writer.toString();
            }
        }
    }

    /**
     * The cancel task is nullable, so implementations must cope with a scroll request that has no
     * task to cancel.
     */
    abstract void executeScrollSearch(final SearchScrollRequest searchRequest,
                                      final Datasource datasource,
                                      final String keepAlive,
                                      final ActionListener<SearchResponse> listener,
                                      @Nullable final CancellableTask cancelTask);

    abstract void executeClearScroll(final ClearScrollRequest clearScrollRequest,
                                     final Datasource datasource,
                                     final ActionListener<ClearScrollResponse> listener);

    /**
     * Has the same parameter list as executeSearchAsync, and both produce a
     * SearchConnectorResponse for one virtual index. Unlike cancelTask above, this task is not
     * marked nullable.
     */
    abstract void executeSearchTask(final VirtualSearchRequest searchRequest,
                                    final Datasource datasource,
                                    final VirtualIndex virtualIndex,
                                    final ActionListener<SearchConnectorResponse> listener,
                                    final CancellableTask task);

    abstract void executeSearchAsync(final VirtualSearchRequest searchRequest,
                                     final Datasource datasource,
                                     final VirtualIndex virtualIndex,
                                     final ActionListener<SearchConnectorResponse> listener,
                                     final CancellableTask task);

    abstract void getMappings2(final Datasource datasource,
                               final VirtualIndex virtualIndex,
                               final ActionListener<GetMappingsResponse> listener);

    /**
     * Limits the mapping lookup to the given field names under the given indices options, for one
     * virtual index.
     */
    abstract void getFieldMappings2(final IndicesOptions indicesOptions,
                                    final String[] fields,
                                    final Datasource datasource,
                                    final VirtualIndex virtualIndex,
                                    final ActionListener<GetFieldMappingsResponse> listener);

    /**
     * Passes the listener a single String rather than a collection of names.
     */
    abstract void getIndexNames(final Datasource datasource,
                                final VirtualIndex virtualIndex,
                                final ActionListener<String> listener);

    /**
     * Takes the converter rather than a request, so each implementation decides how field
     * capabilities are built for the virtual index.
     */
    abstract void executeDescribe(final FieldCapsRequestConverter fieldCapsRequestConverter,
                                  final Datasource datasource,
                                  final VirtualIndex virtualIndex,
                                  final ActionListener<IndexFieldCapabilitiesResponse> listener);

    /**
     * Answers with the same DescribeDatasourceResponse type as executeQuery, using the ingestion
     * section's queries as input.
     */
    abstract void executeIngestion(final Datasource datasource,
                                   final IngestionSection ingestionQueries,
                                   final ActionListener<DescribeDatasourceResponse> listener);
}
