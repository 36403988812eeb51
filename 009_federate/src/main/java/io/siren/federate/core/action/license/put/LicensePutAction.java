package io.siren.federate.core.action.license.put;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.support.master.AcknowledgedResponse;

/**
 * Action type for installing a license in the cluster state.
 */
public class LicensePutAction extends ActionType<AcknowledgedResponse> {

    public static final LicensePutAction INSTANCE = new LicensePutAction();
    public static final String NAME = "cluster:admin/federate/license/put";

    protected LicensePutAction() {
        super(NAME);
    }
}
