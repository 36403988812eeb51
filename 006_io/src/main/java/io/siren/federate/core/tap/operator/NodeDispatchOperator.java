package io.siren.federate.core.tap.operator;

import io.siren.federate.core.io.rowset.DirectRowSet;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.tap.TaskExecutionContext;

import java.util.Collections;
import java.util.Objects;

/**
 * Dispatch the data to the next target node
 */
public class NodeDispatchOperator extends DataOperator {

    /** The information relative to the task being executed */
    private final TaskExecutionContext taskContext;
    /** An array of the nodes names to dispatch data to */
    private final String[] targetNodes;

    /**
     * Both arguments must be non-null; construction fails with NullPointerException otherwise.
     */
    public NodeDispatchOperator(TaskExecutionContext taskExecutionContext, String[] targetNodes) {
        this.taskContext = Objects.requireNonNull(taskExecutionContext);
        this.targetNodes = Objects.requireNonNull(targetNodes);
    }

    @Override
    public void flush() {
        // The whole container is sent without row filtering, addressed to all target nodes. The
        // empty path means no partition sub-path is attached.
        emit(new RowSetOutput(new DirectRowSet(batch.getContainer()), Collections.<String>emptyList(), targetNodes, taskContext));
    }
}
