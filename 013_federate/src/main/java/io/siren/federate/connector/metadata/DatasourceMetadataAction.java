package io.siren.federate.connector.metadata;

import org.elasticsearch.action.ActionType;

/**
 * Action fetching the catalogs, schemas and resources of a datasource.
 * 
 *
 */
public class DatasourceMetadataAction extends ActionType<DatasourceMetadataResponse> {

  /**
   * static Instance to support singleton pattern
   */
  public static final DatasourceMetadataAction INSTANCE = new DatasourceMetadataAction();

  /**
   * The transport action registers under this name, so it must stay the same on every node.
   */
  public static final String ACTION_NAME = "cluster:admin/federate/connector/datasource/metadata";

  /**
   * Constructor.
   *
   */
  private DatasourceMetadataAction() {
    super(ACTION_NAME);
  }
}
