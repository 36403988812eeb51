/*
 * Wraps another operator and logs the text form of each accepted batch before passing it on.
 * Connect, flush and push go straight to the wrapped operator, so the wrapper leaves the output
 * unchanged.
 */
package io.siren.federate.core.tap.operator;

import io.siren.federate.core.pipeline.Operator;
import io.siren.federate.core.pipeline.Receiver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Operator that dumps its input as log messages
 * before passing it to the wrapped operator
 */
public class LoggingOperator implements Operator {

  private static final Logger LOG = LogManager.getLogger(LoggingOperator.class);

  private final Operator operator;

  public LoggingOperator(Operator operator) {
    this.operator = operator;
  }

  @Override
  public void accept(Object batch) {
    LOG.error(
        "Operator {}:\n{}\n",
        operator.getClass().getSimpleName(),
        batch.toString());
    // Logging comes first, so a batch that makes the wrapped operator fail is still in the log.
    operator.accept(batch);
  }

  @Override
  public void connect(Receiver output) {
    operator.connect(output);
  }

  @Override
  public void flush() {
    operator.flush();
  }

  @Override
  public void push(Object batch) {
    operator.push(batch);
  }
}
