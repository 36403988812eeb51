/*
 * Declares the internal transport action that broadcasts data packets to nodes; responses are read
 * through BroadcastResponse's stream constructor.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.action.data.BroadcastResponse;

import org.elasticsearch.action.ActionType;

public class DataTransferAction extends ActionType<BroadcastResponse> {

  public static final DataTransferAction INSTANCE = new DataTransferAction();
  public static final String NAME = "cluster:internal/federate/data/transfer";

  protected DataTransferAction() {
    super(NAME, BroadcastResponse::new);
  }
}
