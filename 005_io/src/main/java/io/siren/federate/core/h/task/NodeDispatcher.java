/*
 * Wraps an incoming vector container as a row-set output addressed to the target nodes and hands
 * it to the sink given through setOutput. accept stores the container and calls finish at once, so
 * each container becomes exactly one output, and receive only forwards to the sink. setOutput must
 * therefore run before the first accept, or the forward has no sink.
 */
package io.siren.federate.core.h.task;

import io.siren.federate.core.io.data.OutputBatch;
import io.siren.federate.core.io.rowset.DirectRowSet;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.io.rowset.VectorContainer;

import java.util.Collections;
import java.util.Objects;

public class NodeDispatcher implements Operator<VectorContainer, OutputBatch> {
	private final TaskExecutionContext taskContext;
	private final String[] targetNodes;
	private Sink<OutputBatch> output;
	private VectorContainer container;

	public NodeDispatcher(TaskExecutionContext taskContext, String[] targetNodes) {
		this.taskContext = Objects.requireNonNull(taskContext);
		this.targetNodes = Objects.requireNonNull(targetNodes);
	}

	@Override
	public void setOutput(Sink<OutputBatch> output) {
		this.output = output;
	}

	@Override
	public void finish() {
		// Builds the output from whatever container accept stored last, with an empty list as the
		// second argument and the fixed target node array.
		receive(new RowSetOutput
			(new DirectRowSet(container),Collections.emptyList(), targetNodes, taskContext));
	}

	public void accept(VectorContainer container){
		this.container = container;
		finish();
	}

	@Override
	public void receive(OutputBatch dataOutput) {
		output.accept(dataOutput);
	}
}
