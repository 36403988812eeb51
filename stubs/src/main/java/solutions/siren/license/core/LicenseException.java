/*
 * Stand-in for the licence library of the plug-in's maker, which is not served. It holds only the members that the
 * plug-in calls. It accepts no licence: see LicenseDecoder.
 */
package solutions.siren.license.core;

public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
