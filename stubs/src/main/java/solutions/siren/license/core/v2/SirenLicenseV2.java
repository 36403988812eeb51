/*
 * Stand-in for the licence library of the plug-in's maker, which is not served. It holds only the members that the
 * plug-in calls. It accepts no licence: see LicenseDecoder.
 */
package solutions.siren.license.core.v2;

import solutions.siren.license.core.AbstractSirenLicense;

/**
 * The limits a licence grants to Federate.
 */
public class SirenLicenseV2 extends AbstractSirenLicense {

    private final int federateMaxConcurrentSessions;
    private final int federateSessionTimeout;
    private final int federateMaxNodes;

    protected SirenLicenseV2(int federateMaxConcurrentSessions, int federateSessionTimeout, int federateMaxNodes) {
        this.federateMaxConcurrentSessions = federateMaxConcurrentSessions;
        this.federateSessionTimeout = federateSessionTimeout;
        this.federateMaxNodes = federateMaxNodes;
    }

    public int getFederateMaxConcurrentSessions() {
        return federateMaxConcurrentSessions;
    }

    public int getFederateSessionTimeout() {
        return federateSessionTimeout;
    }

    public int getFederateMaxNodes() {
        return federateMaxNodes;
    }

    @Override
    public String toString() {
        return "license [max_concurrent_sessions=" + federateMaxConcurrentSessions + ", session_timeout="
            + federateSessionTimeout + ", max_nodes=" + federateMaxNodes + "]";
    }
}
