/*
 * Extends Calcite's RelBuilder to build federated search plans. Scan methods wrap a query string,
 * a QueryBuilder or a SearchRequest into a rex operand, find the matching user-defined table
 * function in the catalog and push a SearchTableFunctionScan onto the builder stack. Project, push
 * and join calls return a PlanBuilder so calls can chain, and filter runs privileged. finishPlan
 * wraps the built tree in a SearchPlanNode.
 */
package io.siren.federate.core.planner;

import com.google.common.collect.Lists;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.index.SampleFunction;
import io.siren.federate.core.planner.index.ScanFunction;
import io.siren.federate.core.planner.index.SearchFunction;
import io.siren.federate.core.planner.logical.CalciteJoinFactory;
import io.siren.federate.core.planner.logical.EmptyJoin;
import io.siren.federate.core.planner.logical.SearchTableFunctionScan;
import io.siren.federate.core.planner.plan.SearchPlanNode;
import io.siren.federate.core.planner.rex.QueryRexBuilder;
import io.siren.federate.core.planner.rex.QueryRexNode;
import io.siren.federate.core.planner.rex.SearchRexNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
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
import org.elasticsearch.index.query.QueryBuilder;

public class PlanBuilder extends RelBuilder {

  public static final int DEFAULT_INDEX = 0;

  /**
   * Creates a plan builder.
   */
  protected PlanBuilder(RelOptCluster cluster, CalciteCatalogReader reader) {
    // CalciteFactoryContext supplies the node factories RelBuilder uses; joinWithAlgorithm depends
    // on the join it makes being a CalciteJoinFactory.
    super(new CalciteFactoryContext(), cluster, reader);
  }

  public QueryRexBuilder getPlanRexBuilder() {
    // The cast holds for builders from AbstractPlanner, whose cluster was created with a
    // QueryRexBuilder.
    return (QueryRexBuilder) super.getRexBuilder();
  }

  /**
   * Treats names as one function identifier (names schema and fn give schema.fn), keeps the
   * overload whose function is exactly tableFunction, calls it with the single query operand and
   * pushes a scan over inputs whose element and row types that function derives from the operand.
   */
  private PlanBuilder addTableFunctionScan(Class<? extends TableFunction> tableFunction,
      List<RelNode> inputs, RexNode query, String... names) {
    List<SqlOperator> operatorList = new ArrayList<>();
    SqlIdentifier myFuncIdentifier = new SqlIdentifier(Lists.newArrayList(names), null,
        SqlParserPos.ZERO, null);

    ((CalciteCatalogReader) this.relOptSchema).lookupOperatorOverloads(myFuncIdentifier,
        SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION, SqlSyntax.FUNCTION, operatorList);
    SqlUserDefinedTableFunction udtf = findTableFunction(operatorList, tableFunction);
    RexNode rexCall = getPlanRexBuilder().makeCall(udtf, new RexNode[] { query });

    RelNode functionScan = SearchTableFunctionScan.create(cluster, inputs, rexCall,
        udtf.getFunction().getElementType(Collections.singletonList(query)),
        udtf.getFunction().getRowType(getTypeFactory(), Collections.singletonList(query)));
    pushNode(functionScan);
    return this;
  }

  public PlanBuilder projectNodes(RexNode...nodes) {
    return (PlanBuilder) super.project(nodes);
  }

  public PlanBuilder pushNode(RelNode node) {
    return (PlanBuilder) super.push(node);
  }

  /**
   * A plain string literal is resolved to ScanFunction, with no inputs.
   */
  public PlanBuilder scanQuery(String query, String... tableNames) {
    RexLiteral q = getPlanRexBuilder().makeLiteral(query);
    return addTableFunctionScan(ScanFunction.class, Collections.emptyList(), q, tableNames);
  }

  /**
   * Same as scanQuery, but the scan takes the given relations as its inputs.
   */
  public PlanBuilder scanQueryWithInputs(String query, List<RelNode> inputs, String... tableNames) {
    RexLiteral q = getPlanRexBuilder().makeLiteral(query);
    return addTableFunctionScan(ScanFunction.class, inputs, q, tableNames);
  }

  /**
   * A QueryBuilder is wrapped as a QueryRexNode and resolved to SearchFunction.
   */
  public PlanBuilder scanQueryBuilder(QueryBuilder query, String... tableNames) {
    QueryRexNode q = getPlanRexBuilder().makeQuery(query);
    return addTableFunctionScan(SearchFunction.class, Collections.emptyList(), q, tableNames);
  }

  public PlanBuilder scanSearch(SearchRequest request, String... tableNames) {
    // No request id is given, so makeSearch receives null.
    return scanSearchWithId(request, null, tableNames);
  }

  public PlanBuilder scanSearchWithId(SearchRequest request, UUID requestId, String... tableNames) {
    // The request and id become a SearchRexNode resolved to SampleFunction.
    SearchRexNode q = getPlanRexBuilder().makeSearch(request, requestId);
    return addTableFunctionScan(SampleFunction.class, Collections.emptyList(), q, tableNames);
  }

  public PlanBuilder scanSearchWithInputs(SearchRequest request, UUID requestId,
                                          List<RelNode> inputs, String... tableNames) {
    SearchRexNode q = getPlanRexBuilder().makeSearch(request, requestId);
    return addTableFunctionScan(SampleFunction.class, inputs, q, tableNames);
  }

  private SqlUserDefinedTableFunction findTableFunction(List<SqlOperator> operatorList,
                                        Class<? extends TableFunction> functionClass) {
    // Casts every overload to SqlUserDefinedTableFunction and compares the function's exact class,
    // so a subclass of functionClass does not match; returns null when nothing matches, including
    // for an empty list.
    for (SqlOperator operator : operatorList) {
      SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) operator;
      if (udtf.getFunction().getClass().equals(functionClass)) {
        return udtf;
      }
    }
    return null;
  }

  /**
   * Runs the filter operation in privileged mode.
   */
  @Override
  public RelBuilder filter(Iterable<? extends RexNode> predicates) {
    // As in the planner constructor, the caller must hold SpecialPermission before the superclass
    // filter runs privileged.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(new SpecialPermission());
    }
    return AccessController.doPrivileged((PrivilegedAction<RelBuilder>) () -> super.filter(predicates));
  }

  /**
   * Finish the plan by wrapping the plan node with @see io.siren.federate.core.planner.plan.SearchPlanNode.
   *
   * @param relNode the plan node to warp.
   * @return the wrapped plan node.
   */
  public RelNode finishPlan(RelNode relNode) {
    // The returned node is not pushed onto the builder stack; it is meant for the caller once the
    // plan is complete.
    return SearchPlanNode.wrap(relNode);
  }

  public PlanBuilder joinWithAlgorithm(JoinRelType joinType, RexNode condition, JoinQueryBuilder.AlgoType algoType) {
    // The join replaces its two inputs on the stack, so peek returns the new join, which must be a
    // CalciteJoinFactory for the algorithm to be set.
    super.join(joinType, condition);
    CalciteJoinFactory join = (CalciteJoinFactory) this.peek();
    join.setAlgorithm(algoType);
    return this;
  }

  public PlanBuilder addSearchProjection(UUID searchRequestId, List<RexNode> fields) {
    // Pushes an EmptyJoin leaf tied to the search request id and carrying the given field
    // expressions.
    return pushNode(EmptyJoin.create(cluster, searchRequestId, fields));
  }

  /**
   * Routes Calcite's own project, push and getRexBuilder calls through the typed methods so both
   * paths behave the same; projectNodes calls super.project, so the override does not recurse.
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
    return getPlanRexBuilder();
  }

}
