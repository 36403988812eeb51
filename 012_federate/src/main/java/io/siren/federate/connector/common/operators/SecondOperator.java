/*
 * Declares a Calcite SQL operator named SECOND that takes one operand of any type and is typed as
 * INTEGER. Its unparse writes the call back out as SECOND(x) when a SQL tree is turned into text.
 */
package io.siren.federate.connector.common.operators;

import java.util.List;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;

/**
 * Writes the seconds part of a date or time value as SECOND(value).
 */
public class SecondOperator extends SqlSpecialOperator {

  public SecondOperator() {
    super("SECOND", SqlKind.OTHER, 200, false, ReturnTypes.INTEGER, null,
      OperandTypes.ANY);
  }

  /**
   * Only the first operand is written. It is unparsed with precedences 0, so it gets no
   * parentheses of its own. The call is always printed in function form, so leftPrec and rightPrec
   * play no part.
   */
  public void unparse(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
    final List<SqlNode> operands = call.getOperandList();
    writer.keyword("SECOND");
    final SqlWriter.Frame frame = writer.startList("(", ")");
    operands.get(0).unparse(writer, 0, 0);
    writer.endList(frame);
  }
}
