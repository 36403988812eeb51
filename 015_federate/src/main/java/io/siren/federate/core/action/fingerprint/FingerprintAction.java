/*
 * Names the fingerprint broadcast action once, as a singleton, and decodes its responses from the
 * wire with FingerprintResponse's stream constructor.
 */
package io.siren.federate.core.action.fingerprint;

import org.elasticsearch.action.ActionType;

public class FingerprintAction extends ActionType<FingerprintResponse> {

    public static final FingerprintAction INSTANCE = new FingerprintAction();

    public static final String NAME = "indices:data/read/federate/fingerprint";

    private FingerprintAction() {
        super(NAME, FingerprintResponse::new);
    }

}
