/*
 * Builds the multi-line warning text that says the plugin is unlicensed for production use.
 * buildWarning joins the header, the reason prefix, the message for the given reason and the
 * footer, and LicenseReason lists the reasons the text can name.
 */
package io.siren.federate.core.license;

/**
 * A User Friendly English Message Builder For Each LicenseReason.
 */

public class LicenseWarnings {
  public static final String warningHeader = "\n\n" +
          "#############\n" +
          "## WARNING: Northwind Federate Plugin is currently not licensed for production use.\n";
  public static final String reasonPrefix = "## Reason: ";
  public static final String footer = "#############\n";
  public static final String noLicenseMessage = "No license installed.\n";
  public static final String invalidLicenseMessage = "Invalid license.\n";

  public static String buildWarning(LicenseReason reason) {
    StringBuilder builder = new StringBuilder();

    builder.append(warningHeader);
    builder.append(reasonPrefix);
    builder.append(reasonMessage(reason));
    builder.append(footer);

    return builder.toString();
  }

  private static String reasonMessage(LicenseReason reason) {
    // Each enum constant has its own message; a null reason would throw NullPointerException on
    // the switch.
    switch (reason) {
      case NO_LICENSE:
        return noLicenseMessage;
      case INVALID_LICENSE:
        return invalidLicenseMessage;
    }
    // Only reached by a constant without a case, which leaves an empty reason line in the warning.
    return "";
  }

  public enum LicenseReason {
    NO_LICENSE,
    INVALID_LICENSE;

    public static LicenseReason[] all() {
      // values() already returns a new array, and the extra clone gives the caller yet another
      // copy.
      return values().clone();
    }

    public static LicenseReason fromName(final String name) {
      return Enum.valueOf(LicenseReason.class, name);
    }
  }
}
