/*
 * Declares the internal transport action that tells nodes to update a job's data metadata;
 * responses are read through BroadcastResponse's stream constructor.
 */
package io.siren.federate.core.metadata;

import io.siren.federate.core.action.data.BroadcastResponse;

import org.elasticsearch.action.ActionType;

public class UpdateMetadataAction extends ActionType<BroadcastResponse> {

  public static final UpdateMetadataAction INSTANCE = new UpdateMetadataAction();
  public static final String NAME = "cluster:internal/federate/data/metadata/update";

  protected UpdateMetadataAction() {
    super(NAME, BroadcastResponse::new);
  }
}
