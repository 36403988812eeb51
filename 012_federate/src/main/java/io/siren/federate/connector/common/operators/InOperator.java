package io.siren.federate.connector.common.operators;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;

/**
 * IN operator that writes its terms as an IN list. For Oracle the terms are split
 * into chunks of at most 1000, each written as its own IN list and joined with OR.
 */
public class InOperator extends SqlSpecialOperator {

  /**
   * A special operator with precedence 200 that returns BOOLEAN and accepts any operands.
   */
  public InOperator() {
    super("IN", SqlKind.OTHER, 200, false, ReturnTypes.BOOLEAN, null,
      OperandTypes.ANY);
  }

  /**
   * <p>output semantics "foo IN (apples, bananas)"
   */
  public void unparse(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
    final List<SqlNode> operands = call.getOperandList();
    final SqlNode column = operands.get(0);

    // The second operand must be a SqlBasicCall whose operands are the IN terms; any other node
    // type fails the cast.
    final SqlBasicCall terms = (SqlBasicCall) operands.get(1);
    final List<SqlNode> termList = terms.getOperandList();
    // Oracle accepts at most 1000 expressions in one IN list, so longer lists are split.
    switch (writer.getDialect().getDatabaseProduct()) {
      case ORACLE:
        unparsePartitioned(writer, column, termList, leftPrec, rightPrec);
        break;
      default:
        unparseInList(writer, column, termList, leftPrec, rightPrec);
    }
  }

  /** Writes the terms in chunks of at most 1000, one IN list per chunk, joined with OR.
   * @param writer The Sql Writer
   * @param expression The Column Expression
   * @param terms The list of values
   */
  public void unparsePartitioned(SqlWriter writer, SqlNode expression, List<SqlNode> terms,
      int leftPrec, int rightPrec) {
    // For example, 2500 terms give chunks of 1000, 1000 and 500, written as three IN lists joined
    // by two ORs. With no terms, nothing at all is written.
    final List<List<SqlNode>> bits = Lists.partition(terms, 1000);
    for (int i = 0; i < bits.size(); i++) {
      List<SqlNode> bit = bits.get(i);
      unparseInList(writer, expression, bit, leftPrec, rightPrec);
      if (i < bits.size() - 1) {
        writer.keyword("OR");
      }
    }
  }

  public void unparseInList(SqlWriter writer, SqlNode expression, List<SqlNode> terms, int leftPrec,
      int rightPrec) {
    expression.unparse(writer, leftPrec, rightPrec);
    writer.keyword("IN");

    final SqlWriter.Frame frame = writer.startList("(", ")");
    // sep is called before every term; the writer omits the separator before the first item of a
    // list frame. With no terms the output is "x IN ()".
    for (int index = 0; index < terms.size(); index++) {
      writer.sep(",");
      terms.get(index).unparse(writer, leftPrec, rightPrec);
    }
    writer.endList(frame);
  }
}
