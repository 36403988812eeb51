/*
 * Registers the release-search-lock action as a singleton under its internal cluster action name;
 * newResponse rebuilds a ReleaseSearchLockResponse from a transport stream, reading the fields in
 * the order that response writes them.
 */
package io.siren.federate.core.searchlock;

import java.io.IOException;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.common.io.stream.StreamInput;

public class ReleaseSearchLockAction extends ActionType<ReleaseSearchLockResponse> {

	public static final ReleaseSearchLockAction INSTANCE = new ReleaseSearchLockAction();
	public static final String NAME = "cluster:internal/federate/search/lock/release";

	private ReleaseSearchLockAction() {
		super(NAME);
	}

	public ReleaseSearchLockResponse newResponse(StreamInput in) throws IOException {
		return new ReleaseSearchLockResponse(in);
	}
}
