/*
 * Stand-in for the licence library of the plug-in's maker, which is not served. It holds only the members that the
 * plug-in calls. It accepts no licence: see LicenseDecoder.
 */
package solutions.siren.license.core.v2;

import java.util.List;

/**
 * The outcome of a licence validation: valid when no parameter is out of the licence's limits.
 */
public class LicenseValidationV2 {

    private final List<String> invalidParameters;

    public LicenseValidationV2(List<String> invalidParameters) {
        this.invalidParameters = List.copyOf(invalidParameters);
    }

    public boolean valid() {
        return invalidParameters.isEmpty();
    }

    public List<String> getInvalidParameters() {
        return invalidParameters;
    }
}
