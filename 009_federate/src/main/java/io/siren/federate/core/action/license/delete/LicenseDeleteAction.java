package io.siren.federate.core.action.license.delete;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.support.master.AcknowledgedResponse;

/**
 * Action type for removing the license from the cluster state.
 */
public class LicenseDeleteAction extends ActionType<AcknowledgedResponse> {

    public static final LicenseDeleteAction INSTANCE = new LicenseDeleteAction();
    public static final String NAME = "cluster:admin/federate/license/delete";

    protected LicenseDeleteAction() {
        super(NAME);
    }
}
