/*
 * Translates an Elasticsearch aggregation tree into SQL queries over a virtual index and gathers
 * the results into buckets. The constructor walks the builder's sub-aggregations and creates
 * metric and bucket child contexts through createContext, which picks the concrete subclass for
 * each builder type. execute first runs this context's own query through the subclass's
 * queryParent. It then fills each returned bucket's sub-aggregations, either with one query per
 * parent bucket, recursively, or, when the query context's feature flag is on, with a single UNION
 * ALL query whose branches are tagged by a UID column. Every query starts from newRelContext, a
 * scan of the virtual index filtered by the accumulated join conditions; child contexts add an
 * equality on the parent bucket's key.
 */
package io.siren.federate.connector.aggregation2;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.aggregation.AggregationUtils;
import io.siren.federate.connector.aggregation.Bucket;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.QueryContext;
import io.siren.federate.connector.jdbc.ResultSetProcessor;
import io.siren.federate.connector.jdbc.SimplifyingRelBuilder;
import io.siren.federate.connector.jdbc.VirtualIndexContext;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.DateRangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MinAggregationBuilder;

public abstract class AggregationContext {

  // Aggregation UID column name
  static final String UID_COLUMN = "_siren_uid_";

  /**
   * Shared with subclasses; the same builder is reused when createChildContext builds a child
   * context for each parent bucket.
   */
  protected final AggregationBuilder aggregationBuilder;
  protected final QueryContext queryContext;
  /**
   * Conditions that filter every query of this context; child contexts extend them with the parent
   * bucket's key condition.
   */
  private final JoinConditions filterContext;
  private final VirtualIndex virtualIndex;
  /**
   * Null for top-level contexts and for every metric context built by createContext; for a bucket
   * sub-context it is the aggregation whose buckets createChildContext turns into conditions.
   */
  private final AggregationContext parentContext;
  /**
   * Metric sub-aggregation contexts; the constructor fills this only when this aggregation is not
   * itself a metric.
   */
  private final List<AggregationContext> subContexts;
  /**
   * Bucket sub-aggregation contexts; both executeUnion and executeSubAggregations iterate these to
   * run nested bucket aggregations for each parent bucket.
   */
  private final List<AggregationContext> unionSubContexts;
  private final List<PipelineAggregationBuilder> pipelineBuilders;
  private final Map<String, Object> metadata;

  public AggregationContext(
      QueryContext queryContext,
      JoinConditions filterContext,
      VirtualIndex virtualIndex,
      AggregationBuilder aggregationBuilder,
      @Nullable AggregationContext parentContext) {
    this.queryContext = queryContext;
    this.filterContext = filterContext;
    this.virtualIndex = virtualIndex;
    this.parentContext = parentContext;
    this.aggregationBuilder = aggregationBuilder;
    this.subContexts = new ArrayList<>();
    this.unionSubContexts = new ArrayList<>();
    this.pipelineBuilders = new ArrayList<>();
    this.metadata = AggregationUtils.getMetadata(aggregationBuilder);

    // A metric aggregation takes no sub-aggregations here, so its context keeps empty child lists.
    if (AggregationUtils.isMetricAggregation(aggregationBuilder)) {
      return;
    }
    // Split sub aggregations into metric and bucket contexts
    for (AggregationBuilder builder : AggregationUtils.getSubAggregations(aggregationBuilder)) {
      if (AggregationUtils.isMetricAggregation(builder)) {
        subContexts.add(
            createContext(builder, queryContext, filterContext, virtualIndex, this)
        );
      } else if (AggregationUtils.isBucketAggregation(builder)) {
        // With the feature flag on, a bucket sub-aggregation under a context that already has a
        // parent is rejected, so union execution handles only a parent and one nested bucket
        // level.
        if (parentContext != null && queryContext.isFeatureFlag()) {
          throw new ElasticsearchParseException("Only one level of nesting is currently " +
              "supported when union is enabled.");
        }
        unionSubContexts.add(
            createContext(builder, queryContext, filterContext, virtualIndex, this)
        );
      } else {
        // Builders that are neither metric nor bucket aggregations fail parsing.
        throw new ElasticsearchParseException("Unsupported aggregation {}",
            builder.getName());
      }
    }
    // Any pipeline sub-aggregation fails parsing; the loop throws on the first one it meets.
    for (PipelineAggregationBuilder builder : AggregationUtils
        .getPipelineSubAggregations(aggregationBuilder)) {
      throw new ElasticsearchParseException("Unsupported pipeline aggregation {}",
          builder.getName());
    }
  }

  protected VirtualIndex getVirtualIndex() {
    return virtualIndex;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  public AggregationBuilder getAggregationBuilder() {
    return aggregationBuilder;
  }

  List<AggregationContext> getSubContexts() {
    return subContexts;
  }

  List<PipelineAggregationBuilder> getPipelineBuilders() {
    return pipelineBuilders;
  }

  /**
   * Converts a bucket key to a rel node using this bucket aggregation as a context.
   */
  abstract RexNode toRexNode(VirtualIndexContext context);

  /**
   * Computes the bucket condition for this context.
   */
  RexNode bucketCondition(Bucket bucket, VirtualIndexContext context) {
    // Equality between this aggregation's key expression and the bucket key as a literal;
    // createChildContext adds it as a predicate so a child query sees only the rows that fall in
    // that bucket.
    return context.getRelBuilder().
        equals(
            toRexNode(context),
            context.literal(bucket.getKey()));
  }

  VirtualIndexContext newRelContext() {
    final SimplifyingRelBuilder builder = queryContext.createDialect();
    // The scan is pushed first so the correlated filters from the join conditions apply on top of
    // it.
    builder.scan(virtualIndex.getVirtualIndexName());
    builder.correlatedFilters(filterContext.getCorrelVariables(), filterContext.getPredicates());
    return new VirtualIndexContext(builder,
        queryContext.getZoneId(),
        virtualIndex.getSearchFields(),
        virtualIndex.getVirtualIndexName(),
        virtualIndex.getPrimaryKey(),
        virtualIndex.getColumnNames());
  }

  VirtualIndexContext newRelContextWithFilter(JoinConditions filter) {
    final SimplifyingRelBuilder builder = queryContext.createDialect();
    builder.scan(virtualIndex.getVirtualIndexName());
    // The extra filter is combined with this context's own conditions, so both restrict the scan.
    JoinConditions merged = filter.merge(filterContext);
    builder.correlatedFilters(merged.getCorrelVariables(), merged.getPredicates());
    return new VirtualIndexContext(builder,
        queryContext.getZoneId(),
        virtualIndex.getSearchFields(),
        virtualIndex.getVirtualIndexName(),
        virtualIndex.getPrimaryKey(),
        virtualIndex.getColumnNames());
  }

  /**
   * Builds the rel node of this context.
   *
   * @param uid - aggregation UID (only used for union aggregations)
   */
  abstract RelNode buildRelNode(@Nullable Integer uid);

  /**
   * Creates a child context from the current context and the parent bucket.
   */
  private AggregationContext createChildContext(Bucket parentBucket) {
    // This rel context only supplies the builder used to form the bucket condition expression.
    final VirtualIndexContext ctx = newRelContext();
    final JoinConditions childContext = new JoinConditions();
    childContext.merge(filterContext);
    // A null bucket leaves the child with only the inherited conditions.
    if (parentBucket != null) {
      // The constructor passes the creating context as parent of each sub-context, so this
      // compares the key expression of the aggregation that produced the bucket with the bucket's
      // key.
      childContext.addPredicate(
          parentContext.bucketCondition(parentBucket, ctx)
      );
    }
    // Going through createContext reruns the constructor, so the child rebuilds its own
    // sub-contexts from the same builder, which lets executeSubAggregations recurse into them.
    final AggregationContext childAggContext = createContext(
        aggregationBuilder,
        queryContext,
        childContext,
        virtualIndex,
        this
    );
    return childAggContext;
  }

  /**
   * Runs the SQL query of this aggregation.
   */
  abstract AggregationResult queryParent(Logger logger, ResultSetProcessor resultSetProcessor)
      throws SQLException;

  /**
   * Returns the column number for the current aggregation for a given query.
   */
  int getAggregationColumn(ResultSetProcessor resultSetProcessor) {
    // The base value -1 stands for no column; executeUnion passes whatever the first branch
    // returns to fetchBuckets for every row.
    return -1;
  }

  /**
   * Iterates over the result set to extract all buckets corresponding to the current subaggregation.
   */
  abstract ImmutableList<Bucket> fetchBuckets(
      int col, ResultSetProcessor resultSetProcessor)
      throws SQLException;

  /**
   * Turns the buckets gathered for one union branch into that branch's aggregation result;
   * executeUnion attaches its aggregation to the matching parent bucket.
   */
  abstract AggregationResult buildResult(final ImmutableList<Bucket> buckets);

  /**
   * Executes sub-aggregations in a single union query (when the feature flag is enabled).
   */
  private AggregationResult executeUnion(Logger logger, ResultSetProcessor resultSetProcessor)
      throws SQLException {
    // The parent query runs first; its buckets decide how many union branches are built.
    final AggregationResult result = queryParent(logger, resultSetProcessor);
    final List<AggregationContext> relContexts = new ArrayList<>();
    final long tik = System.currentTimeMillis();

    logger.debug("Running {} aggregation {}",
        getAggregationBuilder().getWriteableName(),
        getAggregationBuilder().getName());
    // Branches are ordered sub-context by sub-context, then bucket by bucket, so a branch's UID
    // divided by the bucket count gives its sub-context and the remainder gives its parent bucket.
    for (AggregationContext context : unionSubContexts) {
      // The bucket limit is checked before any branch is built, so an oversized parent fails the
      // whole aggregation instead of running a huge union.
      if (result.getBuckets().size() > queryContext.getMaxBucketQueries()) {
        throw new ElasticsearchException(
            "Could not execute nested aggregations; the number of buckets generated by the"
                + " aggregation {} is higher than {}.",
            result.getAggregation().getName(), queryContext.getMaxBucketQueries());
      }
      for (final Bucket b : result.getBuckets()) {
        final AggregationContext ctx = context.createChildContext(b);
        relContexts.add(ctx);
      }
    }
    // With no bucket sub-aggregations or no parent buckets, no union query is issued and the
    // parent result is returned unchanged.
    if (relContexts.size() > 0) {
      final VirtualIndexContext ctx = newRelContext();
      final SimplifyingRelBuilder builder = ctx.getRelBuilder();
      // Each branch gets its index in relContexts as UID, which is how its rows are mapped back to
      // their context; after the loop uid equals the branch count, which union uses as the number
      // of stacked inputs to combine with UNION ALL.
      int uid = 0;
      for (AggregationContext c : relContexts) {
        builder.push(c.buildRelNode(uid++));
      }
      builder.union(true, uid);
      final RelNode relNode = builder.build();
      final String query =
          queryContext.toSqlString(relNode, null, virtualIndex.getPrimaryKey());
      logger.debug("Generated union query: {}", query);
      // Connection and statement are closed by try-with-resources even if reading the rows fails.
      try (Connection connection = queryContext.openConnection();
          Statement statement = queryContext.createStatement(connection);) {
        queryContext.executeStatement(statement, query);
        try (ResultSet resultSet = statement.getResultSet()) {
          final ResultSetProcessor processor = resultSetProcessor.forResultSet(resultSet);
          Integer previousAggregationUid = null, aggregationUid = null;
          // The column is looked up once from the first branch and used for every row, whichever
          // branch the row came from.
          final int aggregationColumn = relContexts.get(0).getAggregationColumn(processor);
          final List<Bucket> buckets = new ArrayList<>();
          while (resultSet.next()) {
            // Fetch aggregation UID (to group nested sub aggregations by UID).
            // Rows are expected to be grouped by the UID of the parent buckets.
            aggregationUid = resultSet.getInt(AggregationContext.UID_COLUMN);

            // Make sure the column is not empty
            if (aggregationColumn == 0) {
              throw new ElasticsearchException("Empty aggregation UID");
            }

            // The UID indexes relContexts directly, so it must lie between 0 and the branch count
            // minus one.
            final AggregationContext ctx = relContexts.get(aggregationUid);
            // A change of UID means the previous branch's rows are complete: its buckets are built
            // into a result and attached to its parent bucket, and the buffer is cleared for the
            // new branch.
            if (previousAggregationUid != null
                && !aggregationUid.equals(previousAggregationUid)) {
              if (buckets.size() > 0) {
                final ImmutableList<Bucket> bkts = ImmutableList.copyOf(buckets);
                final AggregationResult res =
                    relContexts.get(previousAggregationUid).buildResult(bkts);
                final InternalAggregation agg = res.getAggregation();
                // Example: with 3 parent buckets and 2 sub-contexts the UIDs run from 0 to 5; UID
                // 4 belongs to the second sub-context and attaches to bucket 4 % 3 = 1.
                final Bucket b = result.getBuckets().get(
                    previousAggregationUid % result.getBuckets().size());
                b.getSubAggregations().put(agg.getName(), agg);
                buckets.clear();
              }
              previousAggregationUid = aggregationUid;
            }
            // Buckets fetched from each row accumulate for the current branch until the UID
            // changes.
            buckets.addAll(ctx.fetchBuckets(aggregationColumn, processor));
            // On the first row there is no previous UID, so the flush is skipped and the UID is
            // recorded after the fetch.
            if (previousAggregationUid == null) {
              previousAggregationUid = aggregationUid;
            }
          }
          // The last branch never sees a UID change, so its buckets are flushed here, using the
          // UID of the final row.
          if (buckets.size() > 0) {
            final ImmutableList<Bucket> bkts = ImmutableList.copyOf(buckets);
            final AggregationContext ctx = relContexts.get(aggregationUid);
            final AggregationResult res = ctx.buildResult(bkts);
            final InternalAggregation agg = res.getAggregation();
            final Bucket b = result.getBuckets().get(
                aggregationUid % result.getBuckets().size());
            b.getSubAggregations().put(agg.getName(), agg);
            buckets.clear();
          }
        }
      }
    }
    // The elapsed time covers only the union work, because tik was taken after the parent query;
    // it is logged as at least 1 ms.
    logger.debug("Ran {} aggregation in {} ms",
        getAggregationBuilder().getName(),
        Math.max(1, (System.currentTimeMillis() - tik)));
    return result;
  }

  /**
   * Executes all the sub aggregations of the current context bucket.
   */
  private void executeSubAggregations(AggregationResult parentResult, Logger logger,
      ResultSetProcessor resultSetProcessor)
      throws SQLException {
    // Now, execute nested sub aggregations if any
    for (AggregationContext subContext : unionSubContexts) {
      // The limit check runs before any query for a bucket, so an oversized parent fails without
      // issuing child queries.
      if (parentResult.getBuckets().size() > queryContext.getMaxBucketQueries()) {
        throw new ElasticsearchException(
            "Could not execute nested aggregations; the number of buckets generated by the"
                + " aggregation {} is higher than {}.",
            parentResult.getAggregation().getName(), queryContext.getMaxBucketQueries());
      }
      // One query per parent bucket: the child adds the bucket's key condition, runs its own
      // query, stores the result under the aggregation name in that bucket and then recurses, so
      // the total query count grows with the product of bucket counts across levels.
      for (final Bucket b : parentResult.getBuckets()) {
        final AggregationContext ctx = subContext.createChildContext(b);
        final long tik = System.currentTimeMillis();
        logger.debug("Processing bucket of sub {} aggregation {}",
            subContext.getAggregationBuilder().getWriteableName(),
            subContext.getAggregationBuilder().getName());
        final AggregationResult subResult = ctx.queryParent(
            logger,
            resultSetProcessor);
        final InternalAggregation agg = subResult.getAggregation();
        b.getSubAggregations().put(agg.getName(), agg);
        logger.debug("Processed aggregation in {} ms", Math.max(1, (System.currentTimeMillis() - tik)));
        ctx.executeSubAggregations(subResult, logger, resultSetProcessor);
      }
    }
  }

  /**
   * Executes this aggregation, then its sub aggregations bucket by bucket.
   */
  private AggregationResult executeNested(Logger logger, ResultSetProcessor resultSetProcessor)
      throws SQLException {
    // first, execute parent aggregation
    final AggregationResult parentResult = queryParent(logger, resultSetProcessor);
    // Timing starts after the parent query, so the logged time covers only the nested
    // sub-aggregation queries.
    final long tik = System.currentTimeMillis();

    logger.debug("Running {} aggregation {}",
        getAggregationBuilder().getWriteableName(),
        getAggregationBuilder().getName());

    // Now, execute nested sub aggregations if any
    executeSubAggregations(parentResult, logger, resultSetProcessor);
    logger.debug("Ran {} aggregation in {} ms",
        getAggregationBuilder().getName(),
        Math.max(1, (System.currentTimeMillis() - tik)));
    return parentResult;
  }

  /**
   * Executes the current aggregation SQL query.
   */
  public AggregationResult execute(Logger logger, ResultSetProcessor resultSetProcessor)
      throws SQLException {
    // The feature flag chooses one union query per level instead of one query per parent bucket.
    if (queryContext.isFeatureFlag()) {
      return executeUnion(logger, resultSetProcessor);
    } else {
      return executeNested(logger, resultSetProcessor);
    }
  }

  public String toIvName(String field) {
    final String fieldSuffix;

    // Keeps the result, including its 3-character _iv suffix, within the fetch limit: with a limit
    // of 10, a 10-character field is cut to 7 characters and becomes 7 + 3 = 10 characters.
    if (field.length() + 3 >= queryContext.getFetchLimit()) {
      fieldSuffix = StringUtils.substring(field, 0, queryContext.getFetchLimit() - 3);
    } else {
      fieldSuffix = field;
    }
    return String.format("%s_iv", fieldSuffix);
  }

  public static AggregationContext createContext(
      AggregationBuilder aggregationBuilder,
      QueryContext queryContext,
      JoinConditions filterContext,
      VirtualIndex virtualIndex,
      @Nullable AggregationContext parentContext) {
    // Cardinality is tested before the general metric check so it gets its own context that reads
    // a single count.
    if (aggregationBuilder instanceof CardinalityAggregationBuilder) {
      return new CardinalityContext(
          queryContext,
          filterContext,
          virtualIndex, aggregationBuilder, null
      );
    } else if (AggregationUtils.isMetricAggregation(aggregationBuilder)) {
      // Among metrics, avg maps to the numeric context and min or max to the date context; every
      // metric context is created with a null parent whatever parentContext is passed.
      if (aggregationBuilder instanceof AvgAggregationBuilder) {
        return new NumericMetricAggregation(queryContext,
            filterContext,
            virtualIndex,
            aggregationBuilder, null);
      } else if (aggregationBuilder instanceof MinAggregationBuilder ||
          aggregationBuilder instanceof MaxAggregationBuilder) {
        return new DateMetricAggregation(queryContext,
            filterContext,
            virtualIndex,
            aggregationBuilder, null);
      } else {
        return new MetricAggregation(queryContext,
            filterContext,
            virtualIndex,
            aggregationBuilder, null);
      }
    } else if (aggregationBuilder instanceof TermsAggregationBuilder) {
      // Bucket aggregation types keep the given parent, which createChildContext later uses to
      // build bucket conditions.
      return new TermsAggregation(
          queryContext,
          filterContext,
          virtualIndex,
          (TermsAggregationBuilder) aggregationBuilder,
          parentContext
      );
    } else if (aggregationBuilder instanceof DateHistogramAggregationBuilder) {
      return new DateHistogramAggregation(
          queryContext,
          filterContext,
          virtualIndex,
          (DateHistogramAggregationBuilder) aggregationBuilder,
          parentContext
      );
    } else if (aggregationBuilder instanceof RangeAggregationBuilder) {
      return new RangeAggregation(
          queryContext,
          filterContext,
          virtualIndex,
          (RangeAggregationBuilder) aggregationBuilder,
          parentContext
      );
    } else if (aggregationBuilder instanceof HistogramAggregationBuilder) {
      return new HistogramAggregation(
          queryContext,
          filterContext,
          virtualIndex,
          (HistogramAggregationBuilder) aggregationBuilder,
          parentContext
      );
    } else if (aggregationBuilder instanceof DateRangeAggregationBuilder) {
      return new DateRangeBucketAggregation(
          queryContext,
          filterContext,
          virtualIndex,
          (DateRangeAggregationBuilder) aggregationBuilder,
          parentContext
      );
    } else if (aggregationBuilder instanceof FiltersAggregationBuilder) {
      return new FiltersBucketAggregation(
          queryContext,
          filterContext,
          virtualIndex,
          (FiltersAggregationBuilder) aggregationBuilder,
          parentContext
      );
    } else {
      // Any other builder type cannot be translated into SQL and fails parsing.
      throw new ElasticsearchParseException("Unsupported aggregation: {}.",
          aggregationBuilder.getWriteableName());
    }
  }
}
