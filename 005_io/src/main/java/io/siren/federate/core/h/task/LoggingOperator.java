/*
 * Wraps an operator, logging each accepted input with the wrapped operator's class name at error
 * level before forwarding it; all other calls pass straight through.
 */
package io.siren.federate.core.h.task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingOperator implements Operator {

  private static final Logger LOG = LogManager.getLogger(LoggingOperator.class);


  private final Operator delegate;

  LoggingOperator(Operator operator) {
    this.delegate = operator;
  }

  @Override
  public void accept(Object o) {
    // Calls toString on every input, so a null input throws here before reaching the delegate.
    LOG.error("Operator {}:\n{}\n", delegate.getClass().getSimpleName(), o.toString());
    delegate.accept(o);
  }

  @Override
  public void setOutput(Sink output) {
    delegate.setOutput(output);
  }

  @Override
  public void finish() {
    delegate.finish();
  }

  @Override
  public void receive(Object o) {
    delegate.receive(o);
  }
}
