package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.task.exec.BatchConsumer;
import io.siren.federate.core.task.exec.Operator2;
import io.siren.federate.core.task.exec.TimingReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logging operator is a dummy operator that simply logs what is going in it. The operator is meant to be used for
 * debugging purpose.
 */
public class LoggingOperator
        implements Operator2 {

    private static final Logger LOG = LogManager.getLogger(LoggingOperator.class);
    /**
     * Every call except setReport is passed straight to this operator.
     */
    private final Operator2 operator;

    public LoggingOperator(Operator2 operator) {
        this.operator = operator;
    }

    @Override
    public void accept(Object o) {
        // Logs at error level and calls toString() on every input, so a null input fails here
        // before it reaches the wrapped operator.
        LOG.error("Operator {}:\n{}\n", operator.getClass().getSimpleName(), o.toString());
        operator.accept(o);
    }

    @Override
    public void setReport(TimingReport report) {
    }

    @Override
    public void connect(BatchConsumer output) {
        operator.connect(output);
    }

    @Override
    public void finish() {
        operator.finish();
    }

    @Override
    public void forward(Object o) {
        operator.forward(o);
    }
}
