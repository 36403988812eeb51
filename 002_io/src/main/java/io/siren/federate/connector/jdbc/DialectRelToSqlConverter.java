/*
 * Converts Calcite relational plans into SQL syntax trees, with dialect-specific handling for
 * sorting, row limits, filters and table aliases. The Sort visitor branches on the dialect. Sybase
 * gets a top-of-select row limit, SQL Server always pairs FETCH with an ORDER BY and OFFSET, and
 * MySQL can force one null ordering. An Oracle wrapper can emit ORDER BY alone, and every other
 * dialect falls back to Calcite. For SQL Server and Oracle, the Filter visitor records correlation
 * contexts in the inherited correlTableMap, which result() later reads to give a scanned table its
 * correlation alias.
 */
package io.siren.federate.connector.jdbc;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.siren.federate.connector.dialect.OracleDialectWrapper;
import io.siren.federate.connector.statement.CollationOrderItem;
import io.siren.federate.connector.statement.OrderByNullItem;
import io.siren.federate.connector.statement.TopClauseNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.tree.Expressions;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlNumericLiteral;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.dialect.MssqlSqlDialect;
import org.apache.calcite.sql.dialect.MysqlSqlDialect;
import org.apache.calcite.sql.dialect.OracleSqlDialect;
import org.apache.calcite.sql.dialect.SybaseSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;

public class DialectRelToSqlConverter extends RelToSqlConverter {
   /**
    * One instance is shared by all converters and is applied only to SQL Server WHERE clauses in
    * visit(Filter).
    */
   private static final BooleanLiteralRewriter shuttle = new BooleanLiteralRewriter();
   private final SqlDialect dialect;
   /**
    * Null ordering forced onto every MySQL sort key; when null, each key keeps its own null
    * direction, and other dialects never read it.
    */
   private final RelFieldCollation.NullDirection nullDirection;

   DialectRelToSqlConverter(SqlDialect dialect, @Nullable RelFieldCollation.NullDirection sortNullDirection) {
      super(dialect);
      this.dialect = dialect;
      this.nullDirection = sortNullDirection;
   }

   /**
    * Emits the scan as a FROM of the qualified name held by JdbcTable; passing null aliases sends
    * result() to its fallback branch, which registers one generated alias for the scan's row type.
    */
   public Result visit(TableScan e) {
      JdbcTable jdbcTable = (JdbcTable)e.getTable().unwrap(JdbcTable.class);
      SqlIdentifier identifier = new SqlIdentifier(jdbcTable.getQualifiedName(), SqlParserPos.ZERO);
      return this.result(identifier, ImmutableList.of(Clause.FROM), e, null);
   }

   @Override
   public Result visit(final Sort e) {
      Result result;
      // Sybase: offsets are rejected outright, each sort key is wrapped in CollationOrderItem, and
      // a fetch becomes a node placed ahead of the select items.
      if (this.dialect instanceof SybaseSqlDialect) {
         if (e.offset != null) {
            throw new ElasticsearchException("Fetching from an offset is not supported by Sybase.", new Object[0]);
         }

         result = this.visitChild(0, e.getInput());
         Builder builder = result.builder(e, new Clause[]{Clause.ORDER_BY});
         List<SqlNode> orderByList = Expressions.list();

         for (RelFieldCollation fieldCollation : e.getCollation().getFieldCollations()) {
            builder.addOrderItem(orderByList, new CollationOrderItem(fieldCollation));
         }

         if (!orderByList.isEmpty()) {
            builder.setOrderBy(new SqlNodeList(orderByList, POS));
         }

         if (e.fetch != null) {
            // the row limit goes in front of the select list
            SqlSelect sqlSelect = result.asSelect();
            SqlNodeList selectList = sqlSelect.getSelectList();
            SqlNodeList replacedSelectedList = new SqlNodeList(POS);
            // The top node also holds the original list, and the old items are copied after it, so
            // fetch 10 over columns a, b gives three entries: the top node, a, b; a null select
            // list leaves only the top node.
            replacedSelectedList.add(new TopClauseNode(selectList, builder.context.toSql(null, e.fetch), SqlParserPos.ZERO));
            if (selectList != null) {
               for (SqlNode node : selectList) {
                  replacedSelectedList.add(node);
               }
            }

            builder.setSelect(replacedSelectedList);
            result = builder.result();
         }
      } else if (this.dialect instanceof MssqlSqlDialect) {
         result = this.visitChild(0, e.getInput());
         Builder builder = result.builder(e, new Clause[]{Clause.ORDER_BY});
         if (e.getCollation().getFieldCollations().size() == 0 && (e.offset != null || e.fetch != null)) {
            // fetch and offset need an ORDER BY clause
            List<SqlNode> orderByList = new ArrayList<>();
            orderByList.add(new OrderByNullItem(POS));
            builder.setOrderBy(new SqlNodeList(orderByList, POS));
            result = builder.result();
         } else {
            List<SqlNode> orderByList = Expressions.list();
            for (RelFieldCollation field : e.getCollation().getFieldCollations()) {
               builder.addOrderItem(orderByList, field);
            }

            if (!orderByList.isEmpty()) {
               builder.setOrderBy(new SqlNodeList(orderByList, POS));
               result = builder.result();
            }
         }

         // Fetch and offset each get their own builder, taken from the latest result so earlier
         // clauses are kept.
         if (e.fetch != null) {
            builder = result.builder(e, new Clause[]{Clause.FETCH});
            builder.setFetch(builder.context.toSql(null, e.fetch));
            result = builder.result();
         }

         if (e.offset != null) {
            builder = result.builder(e, new Clause[]{Clause.OFFSET});
            builder.setOffset(builder.context.toSql(null, e.offset));
            result = builder.result();
         } else if (e.fetch != null) {
            builder = result.builder(e, new Clause[]{Clause.OFFSET});
            builder.setOffset(SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO));
            result = builder.result();
         }
      } else {
         // MySQL: returns directly, never reaching the Oracle check or Calcite's handling; fetch
         // and offset are set through separate builders in that order.
         if (this.dialect instanceof MysqlSqlDialect) {
            Result x = this.visitChild(0, e.getInput());
            x.builder(e, new Clause[]{Clause.SELECT});
            Builder builder = x.builder(e, new Clause[]{Clause.ORDER_BY});
            List<SqlNode> orderByList = Expressions.list();
            for (RelFieldCollation field : e.getCollation().getFieldCollations()) {
               if (this.nullDirection != null) {
                  // Keeps the key's field index and direction and only swaps in the configured
                  // null direction.
                  builder.addOrderItem(orderByList, new RelFieldCollation(field.getFieldIndex(), field.getDirection(), this.nullDirection));
               } else {
                  builder.addOrderItem(orderByList, field);
               }
            }

            if (!orderByList.isEmpty()) {
               builder.setOrderBy(new SqlNodeList(orderByList, POS));
               x = builder.result();
            }

            if (e.fetch != null) {
               builder = x.builder(e, new Clause[]{Clause.FETCH});
               builder.setFetch(builder.context.toSql(null, e.fetch));
               x = builder.result();
            }

            if (e.offset != null) {
               builder = x.builder(e, new Clause[]{Clause.OFFSET});
               builder.setOffset(builder.context.toSql(null, e.offset));
               x = builder.result();
            }

            return x;
         }

         // Oracle wrapper in order-by-only mode: only the ORDER BY is written, and e.fetch and
         // e.offset are not emitted.
         if (this.dialect instanceof OracleSqlDialect && ((OracleDialectWrapper)this.dialect).orderByOnly()) {
            Result result1 = this.visitChild(0, e.getInput());
            Builder builder = result1.builder(e, new Clause[]{Clause.ORDER_BY});
            List<SqlNode> orderByList = Expressions.list();
            for (RelFieldCollation field : e.getCollation().getFieldCollations()) {
               builder.addOrderItem(orderByList, field);
            }

            if (!orderByList.isEmpty()) {
               builder.setOrderBy(new SqlNodeList(orderByList, POS));
               result1 = builder.result();
            }

            return result1;
         }

         // Every other dialect uses Calcite's own Sort translation.
         result = super.visit(e);
      }

      return result;
   }

   /**
    * Stores the input's qualified context under each correlation id the filter defines, so
    * result() and correlated references can resolve that id to the input's columns.
    */
   private void mapCorrelations(RelNode relNode, Result x) {
      for (CorrelationId id : relNode.getVariablesSet()) {
         this.correlTableMap.put(id, x.qualifiedContext());
      }
   }

   /**
    * Custom handling applies only to SQL Server and Oracle, and only when the input is not an
    * Aggregate; filters over aggregates go to Calcite's handling.
    */
   @Override
   public Result visit(Filter e) {
      Result result;
      if(!(this.dialect instanceof MssqlSqlDialect) && !(this.dialect instanceof OracleSqlDialect)) {
         result = super.visit(e);
      } else {
         RelNode input = e.getInput();
         if (!(input instanceof Aggregate)) {
            Result x = this.visitChild(0, input);
            this.mapCorrelations(e, x);
            Builder builder = x.builder(e, new Clause[]{Clause.WHERE});
            RexNode condition = e.getCondition();
            if (condition.isAlwaysFalse()) {
               // always-false condition written as 1 = 0
               SqlNumericLiteral zero = SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO);
               SqlNumericLiteral one = SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO);
               SqlNode equals = SqlStdOperatorTable.EQUALS.createCall(SqlParserPos.ZERO, new SqlNode[]{one, zero});
               builder.setWhere(equals);
            } else {
               // Any other condition is translated in the builder's context; only SQL Server's
               // tree is passed through the shared shuttle before being set.
               SqlNode whereNode = builder.context.toSql(null, condition);
               if (this.dialect instanceof MssqlSqlDialect) {
                  builder.setWhere((SqlNode)whereNode.accept(shuttle));
               } else {
                  builder.setWhere(whereNode);
               }
            }

            return builder.result();
         }

         result = super.visit(e);
      }

      return result;
   }

   /**
    * Builds each Result with a fresh alias and, for a filter directly over a table scan whose
    * correlation id was recorded, aliases the FROM with the correlation name.
    */
   public Result result(SqlNode node, Collection<Clause> clauses, RelNode rel, Map<String, RelDataType> aliases) {
      assert aliases == null || aliases.size() < 2 || aliases instanceof LinkedHashMap || aliases instanceof ImmutableMap : "must use a Map implementation that preserves order";

      // The candidate alias is the node's own alias plus "0", or "t" when none can be derived, and
      // it is then made unique against aliasSet, e.g. an identifier ending in EMP gives EMP0 if
      // that is free.
      String alias2 = SqlValidatorUtil.getAlias(node, -1);
      String alias3 = alias2 != null ? alias2 + "0" : "t";
      String alias4 = SqlValidatorUtil.uniquify(alias3, this.aliasSet, SqlValidatorUtil.EXPR_SUGGESTER);
      if (rel instanceof LogicalFilter && node instanceof SqlSelect) {
         RelNode input = ((LogicalFilter)rel).getInput();
         if (input instanceof TableScan && rel.getVariablesSet() != null) {
            // alias the scanned table with the correlation alias when it is referenced
            for (CorrelationId correlationId : rel.getVariablesSet()) {
               if (this.correlTableMap.containsKey(correlationId)) {
                  Context correlationContext = (Context)this.correlTableMap.get(correlationId);
                  // Only the first field of the recorded context is read, and its first name
                  // component is taken as the correlation alias.
                  if (correlationContext.fieldList().size() > 0) {
                     SqlNode correlationNode = correlationContext.field(0);
                     if (correlationNode instanceof SqlIdentifier) {
                        SqlIdentifier correlationIdentifier = (SqlIdentifier)correlationNode;
                        String correlationAlias = correlationIdentifier.getComponent(0).toString();
                        if (aliases.containsKey(correlationAlias)) {
                           SqlSelect selectNode = (SqlSelect)node;
                           // The select is changed in place to FROM table AS alias, so conditions
                           // written against the correlation alias resolve inside this query.
                           SqlNode aliasedFrom = SqlStdOperatorTable.AS.createCall(POS, new SqlNode[]{selectNode.getFrom(), new SqlIdentifier(correlationAlias, POS)});
                           selectNode.setFrom(aliasedFrom);
                           return new Result(this, selectNode, clauses, alias4, rel.getRowType(), aliases);
                        }
                     }
                  }
               }
            }
         }
      }

      // Caller aliases are kept when there are several, or when the dialect has no implicit table
      // aliases; otherwise the row type is registered under the new alias alone.
      if (aliases != null && !aliases.isEmpty() && (!this.dialect.hasImplicitTableAlias() || aliases.size() > 1)) {
         return new Result(this, node, clauses, alias4, rel.getRowType(), aliases);
      } else {
         String alias5;
         if (alias2 != null && alias2.equals(alias4) && this.dialect.hasImplicitTableAlias()) {
            alias5 = null;
         } else {
            alias5 = alias4;
         }

         return new Result(this, node, clauses, alias5, rel.getRowType(), ImmutableMap.of(alias4, rel.getRowType()));
      }
   }
}
