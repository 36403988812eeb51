/*
 * Guards a SQL string by parsing it with a Calcite planner built from the given root schema and
 * optional default schema, and rejecting statements whose parsed kind is DDL or DML. Only parsing
 * happens, so table and column names are not checked against the schema.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.common.FrameworkConfigFactory;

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

public class ReadOnlyPlanner {
    private final Planner planner;

    public ReadOnlyPlanner(SchemaPlus rootSchema, @Nullable String defaultSchema) {
        this.planner = Frameworks.getPlanner(FrameworkConfigFactory.create(rootSchema, defaultSchema));
    }

    public void checkReadOnly(String query) {
        // Under a security manager the caller must hold SpecialPermission before the parse runs
        // inside a privileged block.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            SqlNode sqlNode;
            try {
                sqlNode = this.planner.parse(query);
            } catch (SqlParseException e) {
                throw new RuntimeException("Could not parse query.", e);
            }

            // SqlKind.DDL and SqlKind.DML are sets of kinds, so a plain SELECT passes while
            // INSERT, UPDATE, DELETE, MERGE or CREATE statements are rejected.
            if (sqlNode.isA(SqlKind.DDL) || sqlNode.isA(SqlKind.DML)) {
                throw new RuntimeException("Table modification operators are not allowed.");
            }
            return null;
        });
    }
}
