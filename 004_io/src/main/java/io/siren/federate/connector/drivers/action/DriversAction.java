/*
 * Declares the single shared action type for listing datasource drivers; the private constructor
 * keeps INSTANCE the only one.
 */
package io.siren.federate.connector.drivers.action;

import org.elasticsearch.action.ActionType;

public class DriversAction extends ActionType<DriversResponse> {

  public static final DriversAction INSTANCE = new DriversAction();
  public static final String NAME = "cluster:admin/federate/connector/datasource/drivers";

  private DriversAction() {
    super(NAME);
  }
}
