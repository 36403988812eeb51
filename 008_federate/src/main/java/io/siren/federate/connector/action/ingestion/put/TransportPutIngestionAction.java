/*
 * Handles put requests for ingestion documents by giving the generic config-document put action
 * its ingestion-specific parts. Requests are decoded with PutIngestionRequest's stream
 * constructor. toDatasource turns each request into an IngestionDocument built from its id and
 * parsed properties, and the superclass works with that document together with the
 * IngestionManager passed to it. checkBlock rejects puts while the configured ingestions index has
 * a write block.
 */
package io.siren.federate.connector.action.ingestion.put;

import io.siren.federate.connector.action.configdocument.put.TransportConfigDocumentPutAction;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionManager;
import io.siren.federate.connector.settings.ConnectorSettings;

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

public class TransportPutIngestionAction extends TransportConfigDocumentPutAction<IngestionDocument, PutIngestionRequest> {

  @Inject
  public TransportPutIngestionAction(final Settings settings, final TransportService transportService, final ClusterService clusterService,
      final ThreadPool threadPool, final ActionFilters actionFilters, final IndexNameExpressionResolver indexNameExpressionResolver,
      IngestionManager ingestionService) {
    // The name and the request reader both have to match what PutIngestionRequest and
    // PutIngestionAction use, so that incoming puts decode into the type the other methods cast
    // to.
    super(settings, PutIngestionAction.ACTION_NAME, transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver,
        ingestionService, PutIngestionRequest::new);
  }

  @Override
  protected IngestionDocument toDatasource(PutIngestionRequest request) {
    // The document takes the parsed properties, not the raw source, so a request whose ingestion
    // is null would yield a document with null properties; PutIngestionRequest.validate reports
    // that case.
    return new IngestionDocument(request.getId(), request.getIngestion());
  }

  protected ClusterBlockException writeBlockException(final PutIngestionRequest request, final ClusterState state) {
    // WRITE is checked here while the get action checks READ, so a block that stops only writes
    // still lets gets through but rejects puts.
    return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.ingestionsIndexSetting.get(settings));
  }

  /**
   * The bridge method's cast assumes only PutIngestionRequest reaches this action, matching the
   * PutIngestionRequest::new reader passed to super.
   */
  protected ClusterBlockException checkBlock(final PutIngestionRequest request, final ClusterState state) {
    // A null return means the index has no write block and the put proceeds.
    return writeBlockException(request, state);
  }
}
