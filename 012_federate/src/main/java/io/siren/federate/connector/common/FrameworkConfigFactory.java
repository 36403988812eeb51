/*
 * Builds a Calcite FrameworkConfig with the default SQL parser settings and a chosen default
 * schema, doing the build inside a privileged block so that it runs with the plugin's own
 * permissions.
 */
package io.siren.federate.connector.common;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.core.Nullable;

public class FrameworkConfigFactory {

    public static FrameworkConfig create(final SchemaPlus rootSchema, @Nullable final String defaultSchemaName) {
        final SecurityManager sm = System.getSecurityManager();
        // When a security manager is installed, the caller must hold SpecialPermission before the
        // privileged block is entered; the check throws SecurityException otherwise.
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }

        final FrameworkConfig config = AccessController.doPrivileged((PrivilegedAction<FrameworkConfig>) () -> {
            final Frameworks.ConfigBuilder builder = Frameworks.newConfigBuilder();
            builder.parserConfig(SqlParser.Config.DEFAULT);
            // A null name makes the root schema itself the default; otherwise the named sub-schema
            // of the root is used.
            if (defaultSchemaName != null) {
                builder.defaultSchema(rootSchema.getSubSchema(defaultSchemaName));
            } else {
                builder.defaultSchema(rootSchema);
            }
            return builder.build();
        });

        return config;
    }

}
