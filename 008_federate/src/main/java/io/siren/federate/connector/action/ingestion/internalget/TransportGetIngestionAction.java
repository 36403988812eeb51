/*
 * Serves internal get requests for ingestion documents by giving the generic config-document get
 * action its ingestion-specific parts. The constructor passes the IngestionManager and the
 * response constructor reference to the superclass. createResponse wraps a looked-up
 * IngestionDocument together with its id. checkBlock refuses the request while the index named by
 * the ingestions index setting carries a read block.
 */
package io.siren.federate.connector.action.ingestion.internalget;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.internalget.ConfigDocumentTransportGetAction;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionManager;
import io.siren.federate.connector.ingestion.IngestionProperties;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportGetIngestionAction extends ConfigDocumentTransportGetAction<IngestionDocument, IngestionProperties, InternalGetIngestionResponse> {

  @Inject()
  public TransportGetIngestionAction(final Settings settings, final TransportService transportService, final ClusterService clusterService, final ThreadPool threadPool,
      final ActionFilters actionFilters, final IndexNameExpressionResolver indexNameExpressionResolver,
      IngestionManager ingestionService) {
    // The name must equal InternalGetIngestionAction.ACTION_NAME so that requests sent under that
    // name reach this handler; the response constructor reference is handed over for the
    // superclass to build replies.
    super(settings, InternalGetIngestionAction.ACTION_NAME, transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver,
        ingestionService, InternalGetIngestionResponse::new);
  }

  @Override
  protected InternalGetIngestionResponse createResponse(final String id, final IngestionDocument ingestion) throws ElasticsearchException {
    // The id comes in as its own argument next to the document and is copied into the reply
    // unchanged.
    return new InternalGetIngestionResponse(id, ingestion);
  }

  protected ClusterBlockException readBlockException(final ConfigDocumentGetRequest request, final ClusterState state) {
    // The index name comes from the node settings rather than the request, so every get is treated
    // the same way while that index has a READ-level block. A null return means the index is not
    // blocked and the request goes ahead.
    return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.ingestionsIndexSetting.get(settings));
  }

  /**
   * The bridge method's cast assumes every request reaching this action is a ConfigDocumentGetRequest. Any other
   * request type fails with ClassCastException before a block is checked.
   */
  protected ClusterBlockException checkBlock(final ConfigDocumentGetRequest request, final ClusterState state) {
    // Only the read level is checked, so a block that stops writes alone does not stop gets.
    return readBlockException(request, state);
  }
}
