package io.siren.federate.connector.jdbc;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.Planner;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.core.Nullable;

/**
 * The read-only planner.
 */
public class ReadOnlyPlanner {

    private final Planner planner;

    /**
     * Creates a read only planner for the root schema.
     * @param rootSchema the root schema.
     * @param defaultSchema the default schema.
     */
    public ReadOnlyPlanner(SchemaPlus rootSchema, @Nullable String defaultSchema) {
        this.planner = Frameworks.getPlanner(FrameworkConfigs.create(rootSchema, defaultSchema));
    }

    /**
     * Executes a read-only query validation.
     * @param query the query.
     */
    public void validateReadOnly(final String query) {

        // Elasticsearch requires SpecialPermission to be held before doPrivileged is entered, so
        // code without it cannot run this block with the plugin's permissions.
        SpecialPermission.check();

        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {

            SqlNode sqlNode;
            try {
                sqlNode = planner.parse(query);
            } catch (SqlParseException e) {
                // PrivilegedAction cannot throw checked exceptions, so parse errors are rethrown
                // as unchecked.
                throw new RuntimeException("Could not parse query.", e);
            }

            // Only the top-level node kind is checked. Any statement that is neither DDL nor DML
            // passes validation.
            if (sqlNode.isA(SqlKind.DDL) || sqlNode.isA(SqlKind.DML)) {
                throw new RuntimeException("Table modification operators are not allowed.");
            }

            return null;

        });

    }

}
