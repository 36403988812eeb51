/*
 * Declares the single action type for releasing a lock; its replies are decoded with
 * LockReleaseResponse's stream constructor, and its name falls under the indices:data/read
 * namespace.
 */
package io.siren.federate.connector.search.lock;

import io.siren.federate.core.action.search.lock.LockReleaseResponse;

import org.elasticsearch.action.ActionType;

public class LockReleaseAction
    extends
    ActionType<LockReleaseResponse> {

  public static final LockReleaseAction INSTANCE = new LockReleaseAction();
  public static final String NAME = "indices:data/read/federate/connector/search/lock/release";

  private LockReleaseAction() {
    super(NAME, LockReleaseResponse::new);
  }

}
