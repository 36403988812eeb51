package io.siren.federate.connector.common.dialect;

import java.util.List;

import io.siren.federate.connector.sql2.AddZeroShuttle;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.MssqlHandler;
import org.apache.calcite.sql.fun.SqlCase;

/**
 * MSSQL handler that wraps every non-UNION operand of a UNION in its own
 * {@code SELECT * FROM (...) AS part} sub-select, and rewrites the single operand
 * of an AVG call (or the THEN branches of a CASE operand) with {@link AddZeroShuttle}.
 */
public class MssqlUnionAvgHandler extends MssqlHandler {

    public static final MssqlUnionAvgHandler INSTANCE = new MssqlUnionAvgHandler();
    private static final AddZeroShuttle caseVisitor = new AddZeroShuttle();

    /**
     * Each non-UNION operand is wrapped in its own sub-select with the alias "part". Nested UNION
     * operands are written unwrapped, so they flatten into one chain. The separator is the
     * call's own operator name (UNION or UNION ALL).
     */
    @Override public void unparseCall(SqlWriter writer, SqlCall call,
                                      int leftPrec, int rightPrec) {
        switch (call.getKind()) {
            case UNION:
                List<SqlNode> operands = call.getOperandList();
                for (int i = 0; i < operands.size(); i++) {
                    SqlNode operand = operands.get(i);
                    if (!operand.getKind().equals(SqlKind.UNION)) {
                        writer.keyword("SELECT");
                        writer.keyword("*");
                        writer.keyword("FROM");
                        writer.keyword("(");
                        operand.unparse(writer, 0, 0);
                        writer.keyword(")");
                        writer.keyword("AS");
                        writer.keyword("part");
                    } else {
                        operand.unparse(writer, 0, 0);
                    }
                    if (i < operands.size() - 1) {
                        writer.keyword(call.getOperator().getName());
                    }
                }
                // Return so the base handler does not write the UNION a second time.
                return;
            case AVG:
                // With a single operand, rewrite it (or the THEN branches of a CASE operand)
                // with the shuttle before unparsing.
                boolean avgOnCase = false;
                // i counts the operands. avgOnCase is set if any operand is a CASE, but the
                // rewrite runs only when there is exactly one operand.
                int i = 0;
                for (SqlNode node: call.getOperandList()) {
                    if (node instanceof SqlCase) {
                             avgOnCase = true;
                    }
                    i++;
                }
                if(i == 1) {
                    if(avgOnCase) {
                        SqlCase caseNode = (SqlCase) call.getOperandList().get(0);
                        SqlNodeList thenOperands = caseNode.getThenOperands();
                        // The THEN operands are replaced in place, so the call tree itself is
                        // modified, not a copy.
                        i = 0;
                        for(SqlNode node: thenOperands) {
                            SqlNode newNode = node.accept(caseVisitor);
                            thenOperands.set(i, newNode);
                            i++;
                        }
                    } else {
                        call.setOperand(0, call.getOperandList().get(0).accept(caseVisitor));
                    }
                }
            // AVG falls through here on purpose, so the base handler unparses the rewritten call.
            default:
                super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }
}
