package io.siren.federate.core.planner.aqp.scope;

import io.siren.federate.core.planner.aqp.logical.LogicalDataSignature;

/**
 * Key of the data produced by a logical plan node, by its signature.
 */
public class SignatureKey extends Keyed<LogicalDataSignature> {

    public SignatureKey(LogicalDataSignature signature) {
        super(signature);
    }
}
