/*
 * Registers the broadcast execute action under a fixed internal cluster action name, exposed as
 * one shared instance whose responses carry task reports.
 */
package io.siren.federate.core.action.task.execute;

import io.siren.federate.core.task.TaskReport;

import org.elasticsearch.action.ActionType;

public class BroadcastExecuteAction extends ActionType<BroadcastExecuteResponse<TaskReport>> {

	public static final BroadcastExecuteAction INSTANCE = new BroadcastExecuteAction();
	public static final String NAME = "cluster:internal/federate/task/broadcast/execute";

	protected BroadcastExecuteAction() {
		super(NAME);
	}
	
}
