/*
 * Extends Calcite's RelBuilder so that plans are built with FederateRelFactory and a
 * FederateRexBuilder, and adds operations for search scans, Dewey joins and joins tagged with an
 * algorithm. A search scan becomes a table function scan: the request is wrapped in a predicate,
 * the matching table function is found among the catalog's overloads, and the resulting node is
 * pushed onto the builder's stack. The push, project and getRexBuilder overrides route through
 * pushNode, projectNodes and getFederateRexBuilder, so chained calls keep this type.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rel.DeweyJoinFactory;
import io.siren.federate.core.planner.rel.FederateJoin;
import io.siren.federate.core.planner.rel.FunctionScanFactory;
import io.siren.federate.core.planner.converter.FederateRelConverter;
import io.siren.federate.core.planner.rex.FederateRexBuilder;
import io.siren.federate.core.planner.rex.SearchPredicate;
import io.siren.federate.core.planner.schema.SearchTableFunction;
import io.siren.federate.core.planner.search2.DeweyPath;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.TableFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSyntax;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;
import org.apache.calcite.tools.RelBuilder;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.search.SearchRequest;

public class FederateRelBuilder extends RelBuilder {
  public static final int DEFAULT_INDEX = 0;

  protected FederateRelBuilder(RelOptCluster cluster, CalciteCatalogReader relOptSchema) {
    super(new FederateRelFactory(), cluster, relOptSchema);
  }

  public FederateRexBuilder getFederateRexBuilder() {
    // The cast holds only when the cluster was created with a FederateRexBuilder; otherwise it
    // throws ClassCastException.
    return (FederateRexBuilder) super.getRexBuilder();
  }

  /**
   * Resolves the overloads registered under the identifier name._doc and keeps the one whose
   * function is exactly of class tableFunction. It then builds a call with predicate as its only
   * operand, and the element and row types come from the same one-item argument list. A matching
   * overload must exist, because findTableFunction returns null when none does.
   */
  private FederateRelBuilder addTableFunctionScan(Class<? extends TableFunction> tableFunction,
      List<RelNode> inputs, RexNode predicate, String name) {

    final List<SqlOperator> operatorList = new ArrayList<>();
    final SqlIdentifier myFuncIdentifier =
        new SqlIdentifier(Arrays.asList(name, "_doc"), null, SqlParserPos.ZERO, null);
    ((CalciteCatalogReader) this.relOptSchema).lookupOperatorOverloads(myFuncIdentifier,
        SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION, SqlSyntax.FUNCTION, operatorList);

    SqlUserDefinedTableFunction udtf = findTableFunction(operatorList, tableFunction);
    RexNode rexCall = getFederateRexBuilder().makeCall(udtf, predicate);
    List<Object> arg = Collections.singletonList(predicate);
    final RelNode functionScan = FunctionScanFactory.create(cluster, inputs, rexCall,
        udtf.getFunction().getElementType(arg), udtf.getFunction().getRowType(getTypeFactory(), arg));
    // Pushing makes the scan the top of the stack, so the next builder call takes it as input.
    pushNode(functionScan);

    return this;
  }

  public FederateRelBuilder projectNodes(RexNode... nodes) {
    return (FederateRelBuilder) super.project(nodes);
  }

  public FederateRelBuilder pushNode(RelNode node) {
    return (FederateRelBuilder) super.push(node);
  }

  public FederateRelBuilder addSearchScan(SearchRequest request, DeweyPath requestId,
      List<RelNode> inputs, String schemaAlias) {
    SearchPredicate predicate =
        getFederateRexBuilder().createSearchPredicate(request, requestId);
    return addTableFunctionScan(SearchTableFunction.class, inputs, predicate, schemaAlias);
  }

  /**
   * Compares classes with equals, so a subclass of functionClass does not match, and the first
   * match in list order wins. Every operator in the list is cast to SqlUserDefinedTableFunction.
   */
  private SqlUserDefinedTableFunction findTableFunction(final List<SqlOperator> operatorList,
      final Class<? extends TableFunction> functionClass) {
    for (SqlOperator operator : operatorList) {
      SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) operator;
      if (udtf.getFunction().getClass().equals(functionClass)) {
        return udtf;
      }
    }
    return null;
  }

  /**
   * Applies the filter inside a privileged block.
   */
  @Override
  public RelBuilder filter(final Iterable<? extends RexNode> predicates) {
    // SpecialPermission.check makes callers without that permission fail before the filter is
    // built with elevated rights.
    SpecialPermission.check();
    return AccessController.doPrivileged((PrivilegedAction<RelBuilder>) () -> {
      return super.filter(predicates);
    });
  }

  public RelNode convertToFederate(RelNode relNode) {
    return FederateRelConverter.convert(relNode);
  }

  public FederateRelBuilder addJoinWithAlgorithm(JoinRelType joinType,
      org.apache.calcite.rex.RexNode condition, JoinQueryBuilder.AlgoType algoType) {
    // super.join combines the two top stack entries and pushes the join, so peek returns the new
    // node; the cast requires the factory to have produced a FederateJoin.
    super.join(joinType, condition);
    FederateJoin join = (FederateJoin) peek();
    join.setAlgoType(algoType);
    return this;
  }

  public FederateRelBuilder pushDeweyJoin(final DeweyPath joinDeweyPath) {
    return pushNode(DeweyJoinFactory.create(cluster, joinDeweyPath));
  }

  /**
   * projectNodes calls super.project directly, so this override and projectNodes do not recurse
   * into each other; push and getRexBuilder below work the same way.
   */
  @Override
  public RelBuilder project(RexNode[] nodes) {
    return projectNodes(nodes);
  }

  @Override
  public RelBuilder push(RelNode node) {
    return pushNode(node);
  }

  @Override
  public RexBuilder getRexBuilder() {
    return getFederateRexBuilder();
  }
}
