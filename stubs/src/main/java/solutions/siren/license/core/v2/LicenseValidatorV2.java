/*
 * Stand-in for the licence library of the plug-in's maker, which is not served. It holds only the members that the
 * plug-in calls. It accepts no licence: see LicenseDecoder.
 */
package solutions.siren.license.core.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the cluster's current use (concurrent sessions, data nodes) against a licence's limits.
 */
public class LicenseValidatorV2 {

    private volatile int federateNumConcurrentSessions;
    private volatile int federateNumNodes;

    public void setFederateNumConcurrentSessions(int federateNumConcurrentSessions) {
        this.federateNumConcurrentSessions = federateNumConcurrentSessions;
    }

    public void setFederateNumNodes(int federateNumNodes) {
        this.federateNumNodes = federateNumNodes;
    }

    public LicenseValidationV2 validate(SirenLicenseV2 license) {
        List<String> invalid = new ArrayList<>();
        if (license instanceof SirenEmptyLicenseV2) {
            invalid.add("license");
        }
        if (federateNumConcurrentSessions > license.getFederateMaxConcurrentSessions()) {
            invalid.add("federate.max_concurrent_sessions");
        }
        if (federateNumNodes > license.getFederateMaxNodes()) {
            invalid.add("federate.max_nodes");
        }
        return new LicenseValidationV2(invalid);
    }
}
