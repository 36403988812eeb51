/*
 * A security policy that grants a protection domain the union of a base policy and a driver policy
 * when the domain's code comes from one of a given set of driver jar URLs. Code from any other
 * location is checked against the base policy alone.
 */
package io.siren.federate.connector.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Set;

public class CompositePolicy extends Policy {

    /** Policy for our own classes */
    private final Policy basePolicy;

    /** Policy for custom jars  */
    private final Policy driverPolicy;

    /** URLs of drivers being loaded */
    private final Set<URL> driverJarUrls;

    /** Constructor */
    public CompositePolicy(Policy basePolicy, Policy driverPolicy, Set<URL> jarUrls) {
        this.basePolicy = basePolicy;
        this.driverPolicy = driverPolicy;
        this.driverJarUrls = jarUrls;
    }

    @Override
    public boolean implies(final ProtectionDomain domain, final Permission permission) {
        // location of the domain (a jar)
        final CodeSource codeSource = domain.getCodeSource();
        final URL location = codeSource != null ? codeSource.getLocation() : null;

        // A domain without a code source or location falls to the base policy. For a domain whose
        // location is in the jar set, a permission is granted if either policy allows it.
        return (location != null && this.driverJarUrls.contains(location))
            ? basePolicy.implies(domain, permission) || driverPolicy.implies(domain, permission)
            : basePolicy.implies(domain, permission);
    }

}
