package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.io.rowset.DirectRowSet;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.task.TaskContext;

import java.util.Collections;
import java.util.Objects;

/**
 * An operator that sends all the rows of the {@link Batch} as a single {@link RowSetOutput} addressed to all the
 * specified nodes.
 */
public class BroadcastExchangeOperator
        extends AbstractExchangeOperator {

    private final TaskContext taskContext;
    private final String[] targetNodes;

    public BroadcastExchangeOperator(TaskContext taskExecutionContext, String[] targetNodes) {
        this.taskContext = Objects.requireNonNull(taskExecutionContext);
        // Both arguments are required; a null fails here with a NullPointerException rather than
        // later during execution.
        this.targetNodes = Objects.requireNonNull(targetNodes);
    }

    @Override
    protected String name() {
        return "broadcast_exchange_operator";
    }

    @Override
    protected void onStart() {
        // The whole container goes out as one output with no row mapping, so there is one forward
        // per batch however many target nodes are listed.
        forward(new RowSetOutput(new DirectRowSet(batch.getContainer().snapshot()), Collections.emptyList(),
                targetNodes, taskContext));
    }
}
