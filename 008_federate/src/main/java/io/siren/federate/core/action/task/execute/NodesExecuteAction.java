/*
 * Registers the node-level execute action under a fixed internal cluster action name, exposed
 * through one shared instance.
 */
package io.siren.federate.core.action.task.execute;

import org.elasticsearch.action.ActionType;

public class NodesExecuteAction extends ActionType<NodesExecuteResponse<?>> {

	public static final NodesExecuteAction INSTANCE = new NodesExecuteAction();
	public static final String NAME = "cluster:internal/federate/task/nodes/execute";

	protected NodesExecuteAction() {
		super(NAME);
	}
	
}
