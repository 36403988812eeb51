/*
 * Declares the single shared action type for reading one datasource; the private constructor keeps
 * INSTANCE the only one.
 */
package io.siren.federate.connector.get.action;

import org.elasticsearch.action.ActionType;

public class GetDatasourceAction extends ActionType<GetDatasourceResponse> {

  public static final GetDatasourceAction INSTANCE = new GetDatasourceAction();
  public static final String NAME = "cluster:admin/federate/connector/datasource/get";

  private GetDatasourceAction() {
    super(NAME);
  }
}
