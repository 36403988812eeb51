/*
 * Stand-in for the licence library of the plug-in's maker, which is not served. It holds only the members that the
 * plug-in calls. It accepts no licence: see LicenseDecoder.
 */
package solutions.siren.license.core.v2;

/**
 * The licence in force when none is installed: it grants nothing.
 */
public class SirenEmptyLicenseV2 extends SirenLicenseV2 {

    public SirenEmptyLicenseV2() {
        super(0, 0, 0);
    }

    @Override
    public String toString() {
        return "empty license";
    }
}
