package io.siren.federate.core.h.task;

/**
 * Accepts T as a sink and emits U to the sink given by setOutput.
 */
public interface Operator<T,U> extends Sink<T>, Receiver<U> {
  void setOutput(Sink<U> output);
  void finish();

  /**
   * Provide a decorator for a downstream operator that logs its input
   * operators. Can be turned on as needed for debugging.
   *
   * @return logging operator
   */
  default Operator<T,U> logging() {
    return new LoggingOperator(this);
  }
}
