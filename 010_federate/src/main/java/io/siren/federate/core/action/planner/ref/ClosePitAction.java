/*
 * Singleton action type, keyed by ACTION_NAME, whose responses are ClosePitResponse.
 */
package io.siren.federate.core.action.planner.ref;

import org.elasticsearch.action.ActionType;

public class ClosePitAction extends ActionType<ClosePitResponse> {
  public static final ClosePitAction INSTANCE = new ClosePitAction();
  public static final String ACTION_NAME = "indices:data/read/federate/pit/close";

  private ClosePitAction() {
    super(ACTION_NAME);
  }
}
