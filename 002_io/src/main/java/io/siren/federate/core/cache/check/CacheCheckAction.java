package io.siren.federate.core.cache.check;

import org.elasticsearch.action.ActionType;

/**
 * Check if a query cache has a key for a given request.
 *
 */
public class CacheCheckAction extends ActionType<CacheCheckResponse> {

  public static final CacheCheckAction INSTANCE = new CacheCheckAction();
  /**
   * Name under which the action and its shard requests are registered; sender and receiver must
   * use the same string.
   */
  public static final String NAME = "cluster:internal/federate/indices/cache/check";

  private CacheCheckAction() {
    super(NAME);
  }
}
