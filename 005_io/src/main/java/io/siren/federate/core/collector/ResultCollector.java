package io.siren.federate.core.collector;

import io.siren.federate.core.h.search.terms.BaseProducer;

import java.util.Optional;

/**
 * Interface that iterates over a collection of matching documents. This allows to decouple the
 * collection process from the projection process.
 */
public interface ResultCollector {

  DocIterator iterator();

  /**
   * Empty when the collector offers no per-document value; ScoreCollector offers the score.
   */
  Optional<BaseProducer> asProducer();

  void close();

  interface DocIterator {

    boolean hasNext();

    /**
     * Call only after hasNext returned true.
     */
    int nextDoc();

  }
}
