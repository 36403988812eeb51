package io.siren.federate.connector.jdbc;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.core.Nullable;

/**
 * Factories for {@link FrameworkConfig} instances.
 */
public class FrameworkConfigs {
    /**
     * Creates a {@link FrameworkConfig} using the given root schema.
     *
     * @param rootSchema        Root schema
     * @param defaultSchemaName Name of schema underneath {@code rootSchema} to use as default,
     *                          or null
     * @return Simple framework config
     */
    public static FrameworkConfig create(final SchemaPlus rootSchema, @Nullable final String defaultSchemaName) {
        // Fails for callers without the special permission before any privileged work runs.
        SpecialPermission.check();

        // Builds the config inside doPrivileged so the builder runs with this code's permissions
        // rather than those of the calling stack.
        final FrameworkConfig config = AccessController.<FrameworkConfig>doPrivileged((PrivilegedAction<FrameworkConfig>) () -> {
            final Frameworks.ConfigBuilder builder = Frameworks.newConfigBuilder();
            builder.parserConfig(SqlParser.Config.DEFAULT);
            if (defaultSchemaName != null) {
                builder.defaultSchema(rootSchema.getSubSchema(defaultSchemaName));
            } else {
                // With no name given, the root schema itself is the default.
                builder.defaultSchema(rootSchema);
            }

            return builder.build();
        });

        return config;
    }
}
