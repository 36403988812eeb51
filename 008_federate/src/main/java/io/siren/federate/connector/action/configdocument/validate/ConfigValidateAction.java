/*
 * Base for transport actions that check a configuration document: they take a document-get request
 * and answer with a validity response. It fixes the request reader, the management thread pool and
 * the response reader. It also keeps a query service for subclasses, leaving the check itself to
 * them.
 */
package io.siren.federate.connector.action.configdocument.validate;

import io.siren.federate.connector.transport.ConnectorTransportAction;
import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.remote.QueryService;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Base transport action validating a configuration document.
 */
public abstract class ConfigValidateAction extends ConnectorTransportAction<ConfigDocumentGetRequest, ConfigValidateResponse> {

  /**
   * Handed in by the constructor for subclasses to run queries during validation.
   */
  protected final QueryService queryService;

  protected ConfigValidateAction(
    Settings settings,
    String actionName,
        TransportService transportService,
        ClusterService clusterService,
        ThreadPool threadPool,
        ActionFilters actionFilters,
        QueryService queryService) {

    super(settings, actionName, transportService, clusterService, actionFilters, ConfigDocumentGetRequest::new, threadPool);
    this.queryService = queryService;
  }

  /**
   * Final, so every validate action runs on the management pool whatever the subclass.
   */
  @Override
  protected final ExecutorService executor(ThreadPool threadPool) {
    return threadPool.executor(ThreadPool.Names.MANAGEMENT);
  }

  /**
   * Reads the layout written by ConfigValidateResponse.writeTo, so subclasses cannot change the
   * response type.
   */
  @Override
  protected final ConfigValidateResponse readResponse(StreamInput in) throws IOException {
    return new ConfigValidateResponse(in);
  }
}
