/*
 * Declares the single action type that dispatches a fingerprint request and pairs its action name
 * with FingerprintResponse.
 */
package io.siren.federate.core.action.fingerprint;

import org.elasticsearch.action.ActionType;

public class FingerprintAction extends ActionType<FingerprintResponse> {
	public static final FingerprintAction INSTANCE = new FingerprintAction();
	public static final String ACTION_NAME = "indices:data/read/federate/fingerprint";

	private FingerprintAction() {
		super(ACTION_NAME);
	}
}
