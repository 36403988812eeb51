/*
 * Names the prefilter broadcast action; clients send the single INSTANCE, and the transport action
 * registers under NAME.
 */
package io.siren.federate.core.action.prefilter;

import org.elasticsearch.action.ActionType;

public class PrefilterAction extends ActionType<PrefilterResponse> {

    public static final PrefilterAction INSTANCE = new PrefilterAction();
    public static final String NAME = "indices:data/read/federate/planner/prefilter";

    private PrefilterAction() {
        super(NAME);
    }
}
