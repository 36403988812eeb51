package io.siren.federate.core.planner.execution;

import io.siren.federate.core.action.search.lock.SearchLock;

import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.support.IndicesOptions;

/**
 * Registry of the indices a plan touches. Each index gets a search lock and a fingerprint, both
 * resolved asynchronously, so callers chain on futures instead of blocking.
 */
public interface IndexRegistry {

  /**
   * Register an index to the registry
   *
   * @param index The index to add to the registry
   */
  void addIndex(String index, IndicesOptions indicesOptions);

  /**
   * Return the elements currently in the registry
   *
   * @return The indices currently in the registry
   */
  String[] getIndices();

  /**
   * Returns the search lock for the given index
   *
   * @param index The name of the locked index
   *
   * @return A future used to check the result of the locking operation
   */
  public CompletableFuture<SearchLock> getSearchLock(String index);


  /**
   * Returns the fingerprint for the given index
   *
   * @param index The name of the index
   *
   * @return A future whose result will be a long computed from the state of the index
   */
  public CompletableFuture<Long> getFingerprint(String index);

  /**
   * Closes the registry and releases any held resources. After the registry is closed, indices can no
   * longer be added.
   *
   * @return A future that will be completed when the index registry will be closed
   */
  public CompletableFuture<Void> close();
}
