/*
 * Defines the single action type for pit context lookup, binding its name to
 * LookupPitContextResponse.
 */
package io.siren.federate.core.action.search.cache.pit;

import org.elasticsearch.action.ActionType;

public class LookupPitContextAction extends ActionType<LookupPitContextResponse> {

    public static final LookupPitContextAction INSTANCE = new LookupPitContextAction();
    public static final String READ_ACTION_NAME = "indices:data/read/federate/pit/cache/read";

    /**
     * Being private, the constructor leaves INSTANCE as the only instance.
     */
    private LookupPitContextAction() {
        super(READ_ACTION_NAME);
    }
}
