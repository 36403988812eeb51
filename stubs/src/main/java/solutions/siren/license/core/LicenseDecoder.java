/*
 * Stand-in for the licence library of the plug-in's maker, which is not served. It holds only the members that the
 * plug-in calls. It accepts no licence: the maker's signature check and key are not available, so no licence data
 * can be verified, and every decode is refused.
 */
package solutions.siren.license.core;

/**
 * Verifies and decodes signed licence data. This stand-in refuses every licence.
 */
public class LicenseDecoder {

    private final String issuer;
    private final String product;

    public LicenseDecoder(byte[] publicKey, String issuer, String product) {
        this.issuer = issuer;
        this.product = product;
    }

    public AbstractSirenLicense decode(byte[] licenseData) {
        throw new LicenseException("Invalid license: the " + product + " license of " + issuer
            + " cannot be verified (licence library stand-in: it accepts no licence)");
    }
}
