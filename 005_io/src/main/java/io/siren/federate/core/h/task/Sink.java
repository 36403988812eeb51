package io.siren.federate.core.h.task;

/**
 * Sink receives an output from a producer
 */
public interface Sink<T> {
  /**
   * Receives each value the producer emits, one call per value.
   */
  void accept(T t);
}
