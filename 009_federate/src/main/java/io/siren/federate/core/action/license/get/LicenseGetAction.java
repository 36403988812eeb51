package io.siren.federate.core.action.license.get;

import org.elasticsearch.action.ActionType;

/**
 * Action type for reading the stored license and its validity.
 */
public class LicenseGetAction extends ActionType<GetLicenseResponse> {

    public static final LicenseGetAction INSTANCE = new LicenseGetAction();
    public static final String NAME = "cluster:monitor/federate/license/get";

    protected LicenseGetAction() {
        super(NAME);
    }
}
