/*
 * Registers the create-search-lock action as a singleton under its internal cluster action name,
 * and supplies empty CreateSearchLockResponse instances for its results.
 */
package io.siren.federate.core.searchlock;

import org.elasticsearch.action.ActionType;

public class CreateSearchLockAction extends ActionType<CreateSearchLockResponse> {

	public static final CreateSearchLockAction INSTANCE = new CreateSearchLockAction();
	public static final String NAME = "cluster:internal/federate/search/lock/create";

	private CreateSearchLockAction() {
		super(NAME);
	}

	public CreateSearchLockResponse newResponse() {
		return new CreateSearchLockResponse();
	}
}
