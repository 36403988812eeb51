/*
 * Java security policy that gives code loaded from the listed driver jars every permission granted
 * by either the base policy or the driver policy. All other code gets only what the base policy
 * grants. The jar set is matched against the exact code-source location URL, so a location written
 * in any other form falls to the base policy alone.
 */
package io.siren.federate.connector.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Set;

public class CombinedPolicy extends Policy {
    private final Policy basePolicy;
    private final Policy driverPolicy;
    private final Set<URL> driverJarUrls;

    public CombinedPolicy(Policy basePolicy, Policy driverPolicy, Set<URL> jarUrls) {
        this.basePolicy = basePolicy;
        this.driverPolicy = driverPolicy;
        this.driverJarUrls = jarUrls;
    }

    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        final CodeSource source = domain.getCodeSource();
        final URL jarUrl;
        // Domains without a code source have no location and are judged by the base policy only.
        if (source != null)
            jarUrl = source.getLocation();
        else
            jarUrl = null;
        if (jarUrl != null && driverJarUrls.contains(jarUrl)) {
            // driver jars are granted a permission if either the base policy or the driver policy implies it
            if (basePolicy.implies(domain, permission))
                return true;
            else
                return driverPolicy.implies(domain, permission);
        } else {
            return basePolicy.implies(domain, permission);
        }
    }
}
