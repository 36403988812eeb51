/*
 * A Calcite RelBuilder that simplifies filter predicates before building them, unescapes field
 * names on lookup, and can attach correlation variables to a filter. create() runs Calcite's
 * prepare step inside a privileged block only to capture the cluster and schema it passes to its
 * callback, then builds the builder from them. Filters are made with LogicalFilter.create under
 * doPrivileged. correlatedFilters pops the filter that filter() just pushed and rebuilds it with
 * the correlation ids.
 */
package io.siren.federate.connector.jdbc;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCorrelVariable;
import org.apache.calcite.rex.RexExecutor;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSimplify;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.server.CalciteServerStatement;
import org.apache.calcite.sql.SqlCollation;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.Util;
import org.elasticsearch.ElasticsearchException;

public class SimplifyingRelBuilder extends RelBuilder {
   private final Map<String, AtomicInteger> counters;
   private final RexSimplify simplifier;
   private final RexExecutor executor;

   protected SimplifyingRelBuilder(Context context, RelOptCluster cluster, RelOptSchema relOptSchema) {
      super(context, cluster, relOptSchema);
      // The super call already received the original value; the replacement only guards the unwrap
      // below.
      if (context == null) {
         context = Contexts.EMPTY_CONTEXT;
      }

      this.counters = new HashMap<>();
      // The executor comes from the context if it supplies one, else from the planner, else from
      // Calcite's default RexUtil.EXECUTOR, and the simplifier uses it.
      this.executor = (RexExecutor)Util.first(context.unwrap(RexExecutor.class), Util.first(cluster.getPlanner().getExecutor(), RexUtil.EXECUTOR));
      this.simplifier = new RexSimplify(this.getRexBuilder(), true, this.executor);
   }

   @Override
   public RexNode field(String alias, String fieldName) {
      // Names are unescaped by ElasticSqlUtils before lookup, so an escaped field name matches the
      // plain name in the row type.
      return super.field(alias, ElasticSqlUtils.unescapeFieldName(fieldName));
   }

   @Override
   public RexInputRef field(String fieldName) {
      return super.field(ElasticSqlUtils.unescapeFieldName(fieldName));
   }

   public static SimplifyingRelBuilder create(FrameworkConfig config) {
      // One-element arrays let the callback hand back the cluster and schema, since the inner
      // class cannot assign local variables.
      final RelOptCluster[] clusters = {null};
      final RelOptSchema[] relOptSchemas = {null};

      try {
         AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
            Frameworks.withPrepare(new Frameworks.PrepareAction<Void>(config) {
               public Void captureCluster(RelOptCluster cluster, RelOptSchema relOptSchema, SchemaPlus rootSchema, CalciteServerStatement statement) {
                  clusters[0] = cluster;
                  relOptSchemas[0] = relOptSchema;
                  return null;
               }

               @Override
               public Void apply(RelOptCluster cluster, RelOptSchema schema, SchemaPlus plus, CalciteServerStatement statement) {
                  return this.captureCluster(cluster, schema, plus, statement);
               }
            });
            return null;
         });
      } catch (PrivilegedActionException e) {
         // Any checked failure inside the privileged block is rethrown as ElasticsearchException.
         throw new ElasticsearchException("Unable to create a connection rel builder", e, new Object[0]);
      }

      return new SimplifyingRelBuilder(config.getContext(), clusters[0], relOptSchemas[0]);
   }

   /**
    * Package-level access to the schema inherited from RelBuilder.
    */
   RelOptSchema getRelOptSchema() {
      return this.relOptSchema;
   }

   @Override
   public void clear() {
      super.clear();
      this.counters.clear();
   }

   @Override
   public RelBuilder filter(Iterable<? extends RexNode> predicates) {
      // Predicates are ANDed and simplified, then casts that only change nullability are removed,
      // e.g. [x > 1, TRUE] reduces to x > 1.
      RexNode and = this.simplifier.simplifyAnds(predicates);
      RexNode andWithoutCast = this.simplifier.removeNullabilityCast(and);
      // When the combined condition is always true, no filter is added and the builder stack is
      // left unchanged.
      if (!andWithoutCast.isAlwaysTrue()) {
         try {
            // build() pops the current top node, which becomes the filter's input.
            RelNode input = this.build();
            RelNode filter = AccessController.doPrivileged((PrivilegedExceptionAction<RelNode>)() -> LogicalFilter.create(input, andWithoutCast));
            this.push(filter);
         } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to create a logical filter", e, new Object[0]);
         }
      }

      return this;
   }

   public RelBuilder correlatedFilter(RexCorrelVariable correlation, Iterable<? extends RexNode> predicates) {
      List<RexCorrelVariable> correlations = new ArrayList<>();
      correlations.add(correlation);
      return correlatedFilters(correlations, predicates);
   }

   public RelBuilder correlatedFilters(List<? extends RexCorrelVariable> correlations, Iterable<? extends RexNode> predicates) {
      this.filter(predicates);
      // With an empty list this behaves exactly like filter().
      if (correlations.size() > 0) {
         // rebuild the filter so that it carries the correlation variables
         LogicalFilter original = (LogicalFilter)this.build();
         // The set keeps each correlation id once, even if the same id is passed more than once.
         Set<CorrelationId> variablesSet = new HashSet<>();
         for (RexCorrelVariable rexCorrelVariable : correlations) {
            variablesSet.add(rexCorrelVariable.id);
         }

         try {
            RelNode correlated = AccessController.doPrivileged((PrivilegedExceptionAction<RelNode>) () -> LogicalFilter.create(original.getInput(), original.getCondition(), ImmutableSet.copyOf(variablesSet)));
            this.push(correlated);
         } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to create a logical filter", e, new Object[0]);
         }
      }

      return this;
   }

   @Override
   public RexNode literal(Object value) {
      // Null and empty strings take the base handling, and any other string becomes a UTF16
      // character literal with coercible collation.
      if (value == null) {
         return super.literal(value);
      } else if (value instanceof String) {
         RexBuilder rexBuilder = this.cluster.getRexBuilder();
         String stringValue = (String)value;
         if (stringValue.equals("")) {
            return super.literal(value);
         } else {
            NlsString nlsString = new NlsString(stringValue, "UTF16", SqlCollation.COERCIBLE);
            return rexBuilder.makeCharLiteral(nlsString);
         }
      } else {
         // BigInteger values are passed on as BigDecimal, e.g. BigInteger 42 becomes BigDecimal
         // 42.
         return value instanceof BigInteger ? super.literal(new BigDecimal((BigInteger)value)) : super.literal(value);
      }
   }
}
