/*
 * Declares the single shared action type under which one node reports the JDBC drivers registered
 * in its own JVM; the private constructor keeps INSTANCE the only one.
 */
package io.siren.federate.connector.drivers.action;

import org.elasticsearch.action.ActionType;

public class ChildDriversAction extends ActionType<ChildDriversResponse> {

  public static final ChildDriversAction INSTANCE = new ChildDriversAction();
  public static final String NAME = "cluster:admin/federate/connector/datasource/drivers/child";

  private ChildDriversAction() {
    super(NAME);
  }
}
