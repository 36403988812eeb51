/*
 * Declares the singleton action type, under an admin cluster action name, that put requests for
 * ingestion documents are sent under.
 */
package io.siren.federate.connector.action.ingestion.put;

import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutAction;

import org.elasticsearch.action.ActionType;

public class PutIngestionAction extends ActionType<ConfigDocumentPutAction> {
  public static final PutIngestionAction INSTANCE = new PutIngestionAction();
  public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/put";

  private PutIngestionAction() {
    super(ACTION_NAME);
  }

}
