/*
 * Walks a Calcite SQL tree and replaces each boolean literal with the exact numeric 1 or 0 at the
 * same parser position.
 */
package io.siren.federate.connector.jdbc;

import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.util.SqlShuttle;

/**
 * Rewriter for boolean literals, turns them into 1 or 0.
 */
public class BooleanLiteralRewriter extends SqlShuttle {
    @Override
    public SqlNode visit(SqlLiteral literal) {
        if (literal.getTypeName().equals(SqlTypeName.BOOLEAN)) {
            if (literal.booleanValue()) {
                return SqlLiteral.createExactNumeric("1", literal.getParserPosition());
            } else {
                return SqlLiteral.createExactNumeric("0", literal.getParserPosition());
            }
        } else {
            // SqlShuttle returns non-boolean literals unchanged.
            return super.visit(literal);
        }
    }
}
