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
 * Writes a timestamp value and its time zone as a single literal.
 */
public class TimestampOperator extends SqlSpecialOperator {

  public TimestampOperator() {
    super("TIMESTAMP", SqlKind.OTHER, 200, false, ReturnTypes.TIME, null,
      OperandTypes.ANY);
  }

  /**
   * Writes the timestamp value followed by the time zone as one literal,
   * replacing the doubled quotes between them with a space.
   */
  public void unparse(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
    final List<SqlNode> operands = call.getOperandList();
    // The operands are the value and the zone; this assertion runs only when assertions are
    // enabled.
    assert (operands.size() == 2);
    final String timestampStringValue = operands.get(0).toString();
    final String timezone = operands.get(1).toString();
    // Each operand's toString keeps its quotes. For example, 'v' and 'z' join to 'v''z', which
    // becomes 'v z'. Every doubled quote is replaced, including any inside either operand.
    writer.literal(timestampStringValue.concat(timezone).replace("''", " "));
  }
}
