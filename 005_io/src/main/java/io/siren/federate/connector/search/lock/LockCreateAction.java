/*
 * Declares the single action type for creating a lock; its replies are decoded with
 * LockCreateResponse's stream constructor and its name falls under indices:data/read.
 */
package io.siren.federate.connector.search.lock;

import io.siren.federate.core.action.search.lock.LockCreateResponse;

import org.elasticsearch.action.ActionType;

public class LockCreateAction
    extends
    ActionType<LockCreateResponse> {

  public static final LockCreateAction INSTANCE = new LockCreateAction();
  public static final String NAME = "indices:data/read/federate/connector/search/lock/create";

  private LockCreateAction() {
    super(NAME, LockCreateResponse::new);
  }

}
