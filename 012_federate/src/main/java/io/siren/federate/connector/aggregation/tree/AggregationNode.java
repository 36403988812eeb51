package io.siren.federate.connector.aggregation.tree;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.aggregation.AggregationHelper;
import io.siren.federate.connector.aggregation.ConnectorBucket;
import io.siren.federate.connector.common.BuilderContext;
import io.siren.federate.connector.common.NodeBuilder;
import io.siren.federate.connector.common.PredicateSet;
import io.siren.federate.connector.common.QueryContext;
import io.siren.federate.connector.common.ResultSetProcessor;
import io.siren.federate.connector.index2.Index2;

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

/**
 * One node per aggregation builder, forming a tree that mirrors the nested aggregations. Metric
 * sub-aggregations go to subContexts and bucket sub-aggregations go to unionSubContexts. Only
 * unionSubContexts are run once per parent bucket by aggregate.
 */
public abstract class AggregationNode {

    /**
     * The name of the UID column used for union-ed group-by queries.
     */
    static final String UID_COLUMN = "_siren_uid_";

    private final Index2 index;

    protected final QueryContext queryContext;

    private final PredicateSet filterContext;

    private final AggregationNode parent;

    protected final AggregationBuilder aggregationBuilder;

    private final List<AggregationNode> subContexts;

    /**
     * These are bucket sub-aggregations. They are run per parent bucket in both modes: in one
     * union query, or one query per bucket.
     */
    private final List<AggregationNode> unionSubContexts;

    /**
     * The constructor never adds to this list, because any pipeline sub-aggregation is rejected
     * there.
     */
    private final List<PipelineAggregationBuilder> pipelineBuilders;

    private final Map<String, Object> metadata;

    public AggregationNode(final QueryContext queryContext,
            final PredicateSet filterContext, final Index2 index,
            final AggregationBuilder aggregationBuilder,
            @Nullable final AggregationNode parent) {
        this.queryContext = queryContext;
        this.filterContext = filterContext;
        this.index = index;
        this.parent = parent;
        this.aggregationBuilder = aggregationBuilder;

        subContexts = new ArrayList<>();
        unionSubContexts = new ArrayList<>();
        pipelineBuilders = new ArrayList<>();
        // Metadata is read before the metric early return, so every node carries it.
        metadata = AggregationHelper.getMetadata(aggregationBuilder);

        // If this is a metric aggregation then we don't have any sub-context to
        // process.
        if (AggregationHelper.isMetricAggregation(aggregationBuilder)) {
            // A metric node keeps both child lists empty.
            return;
        }

        // Create nodes for sub-aggregations.
        for (final AggregationBuilder subBuilder : AggregationHelper.getSubAggregations(aggregationBuilder)) {
            if (AggregationHelper.isMetricAggregation(subBuilder)) {
                subContexts
                        .add(createNode(subBuilder, queryContext, filterContext, index, this));
            } else if (AggregationHelper.isBucketAggregation(subBuilder)) {
                // Under union, only the root node may have bucket sub-aggregations, so a union
                // query never needs more than one level of parent buckets.
                if (parent != null && queryContext.isUnion()) {
                    throw new ElasticsearchParseException(
                            "Only one level of nesting is currently supported when union is enabled.");
                }
                unionSubContexts
                        .add(createNode(subBuilder, queryContext, filterContext, index, this));
            } else {
                // Anything that is neither metric nor bucket is rejected here, before any query
                // runs.
                throw new ElasticsearchParseException("Unsupported aggregation {}",
                        subBuilder.getName());
            }
        }

        // Pipeline aggregations are not supported.
        for (final PipelineAggregationBuilder pipelineBuilderEntry : AggregationHelper.getPipelineSubAggregations(
                aggregationBuilder)) {
            // This throws on the first pipeline sub-aggregation, so pipelineBuilders always stays
            // empty.
            throw new ElasticsearchParseException("Unsupported pipeline aggregation {}",
                    pipelineBuilderEntry.getName());
        }
    }

    protected Index2 getIndex() {
        return index;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public AggregationBuilder getAggregationBuilder() {
        return aggregationBuilder;
    }

    List<AggregationNode> getSubContexts() {
        return subContexts;
    }

    List<PipelineAggregationBuilder> getPipelineBuilders() {
        return pipelineBuilders;
    }

    /**
     * Creates the expression whose value identifies a bucket of this
     * aggregation; child aggregations compare it against a bucket key to
     * limit the recordset to the bucket being aggregated.
     * 
     * @param builderContext
     *            the builder context.
     * @return a rex node for the bucket expression.
     */
    abstract RexNode createChildContext(final BuilderContext builderContext);

    /**
     * Creates a new predicate used in sub-aggregations to constrain the
     * recordset to the bucket being aggregated.
     * 
     * @param bucket
     *            the bucket being run.
     * @param builderContext
     *            the builder context for the expression.
     * @return a rex node for the new predicate.
     */
    RexNode bucketPredicate(final ConnectorBucket bucket,
            final BuilderContext builderContext) {
        // The predicate is "bucket expression = key literal". For example, a terms bucket with key
        // "red" limits rows to those whose term expression equals 'red'.
        return builderContext.getNodeBuilder().equals(
                createChildContext(builderContext),
                builderContext.getLiteral(bucket.getKey()));
    }

    /**
     * Creates a relational builder based on the base table from which data are
     * being aggregated.
     * 
     * @return a relational node builder.
     */
    BuilderContext createBuilderContext() {
        final NodeBuilder relBuilder = queryContext.createNodeBuilder();
        relBuilder.scan(index.getTableName());
        // Only this node's own filters apply here. Bucket predicates reach a child through the
        // filterContext that createSubContext gives it.
        relBuilder.filter(filterContext.getCorrelVariables(),
                filterContext.getPredicates());
        return new BuilderContext(relBuilder, queryContext.getRexBuilder(),
                index.getColumns(), index.getTableName(), index.getSchemaName(),
                index.getFields());
    }

    /**
     * Creates a relational builder based on the base table from which data are
     * being aggregated.
     * 
     * @return a relational node builder.
     */
    BuilderContext createFilteredBuilderContext(final PredicateSet filterContext) {
        final NodeBuilder relBuilder = queryContext.createNodeBuilder();
        relBuilder.scan(index.getTableName());

        // Add the predicates specific to a context of aggregation (used for
        // group by nodes).
        final PredicateSet finalFilterContext = filterContext.merge(this.filterContext);

        relBuilder.filter(finalFilterContext.getCorrelVariables(),
                finalFilterContext.getPredicates());

        return new BuilderContext(relBuilder, queryContext.getRexBuilder(),
                index.getColumns(), index.getTableName(), index.getSchemaName(),
                index.getFields());
    }

    /**
     * Produces a relational node reproducing the aggregation being run so that
     * it could be used in a union query.
     * 
     * @param aggregationNodeUId
     *            a unique identifier used to identify which aggregation maps to
     *            the result rows (can be null).
     * @return a relational node.
     */
    abstract RelNode toRelNode(final @Nullable Integer aggregationNodeUId);

    /**
     * Call this on a child node whose parent produced parentBucket, because the bucket predicate
     * is built by that parent. The new node takes this node as its parent, so under union its own
     * bucket sub-aggregations are rejected by the constructor.
     */
    private AggregationNode createSubContext(final ConnectorBucket parentBucket) {
        // Add the predicates specific to a bucket.
        final BuilderContext builderContext = createBuilderContext();
        final PredicateSet childContext = new PredicateSet();
        childContext.merge(filterContext);
        if (parentBucket != null) {
            // A non-null bucket needs a non-null parent. Bucket nodes get one from createNode,
            // while metric nodes do not.
            childContext.addPredicate(parent.bucketPredicate(parentBucket, builderContext));
        }

        // Create a new context for running the sub-aggregation.
        return createNode(aggregationBuilder, queryContext, childContext, index, this);
    }

    /**
     * Runs the aggregation.
     * 
     * @param logger
     *            a logger.
     * @param sourceResultSetProcessor
     *            a result set processor.
     * @return the aggregation result.
     */
    abstract AggregationResult executeAggregation(Logger logger,
            ResultSetProcessor sourceResultSetProcessor)
            throws SQLException;

    /**
     * Returns the result set column read when fetching buckets from a union
     * query, or -1 by default.
     */
    int getAggregationColumn(final ResultSetProcessor resultSetProcessor) {
        // Subclasses that read buckets from a union result override this. The value is taken from
        // the first union context only.
        return -1;
    }

    /**
     * Reads the buckets of the current result set row.
     */
    abstract ImmutableList<ConnectorBucket> fetchBuckets(final int aggregationUid,
            final ResultSetProcessor resultSetProcessor)
            throws SQLException;

    /**
     * Builds the aggregation result from the given buckets.
     */
    abstract AggregationResult buildResult(final ImmutableList<ConnectorBucket> buckets);

    /**
     * Runs the union for a bucket aggregation (i.e. runs the sub-aggregations
     * for all buckets in a single query).
     * 
     * @param logger
     *            a logger.
     * @param sourceResultSetProcessor
     *            a result set processor.
     * @return the aggregation result.
     */
    private AggregationResult aggregateUnion(final Logger logger,
            final ResultSetProcessor sourceResultSetProcessor)
            throws SQLException {

        // Execute the current aggregation.
        final AggregationResult parentResult = executeAggregation(logger,
                sourceResultSetProcessor);

        // Prepare union queries by processing the sub-buckets.
        final List<AggregationNode> unionContexts = new ArrayList<>();
        final long start = System.currentTimeMillis();
        logger.debug("Running {} aggregation {}",
                getAggregationBuilder().getWriteableName(),
                getAggregationBuilder().getName());

        // Prepare sub-contexts for union.
        for (final AggregationNode subContext : unionSubContexts) {
            // This limit is checked before any sub-context is built, and only when there is at
            // least one bucket sub-aggregation.
            if (parentResult.getBuckets().size() > queryContext.getMaxBuckets()) {
                throw new ElasticsearchException(
                        "Could not execute nested aggregations; the number of buckets generated by the aggregation {} is higher than {}.",
                        parentResult.getAggregation().getName(),
                        queryContext.getMaxBuckets());
            }

            // One context per (sub-aggregation, parent bucket) pair, ordered by sub-aggregation
            // then bucket. For example, 2 sub-aggregations over 3 buckets give 6 contexts with
            // uids 0 to 5.
            for (final ConnectorBucket parentBucket : parentResult
                    .getBuckets()) {
                unionContexts.add(subContext.createSubContext(parentBucket));
            }
        }

        // Only run the query if there is at least one sub-aggregation.
        if (unionContexts.size() > 0) {
            // Start by creating a union node.
            final BuilderContext builderContext = createBuilderContext();
            final NodeBuilder relBuilder = builderContext.getNodeBuilder();
            // A context's uid is its position in unionContexts, so a row's UID_COLUMN value
            // selects its context.
            int uid = 0;
            for (final AggregationNode bucketContext : unionContexts) {
                relBuilder.push(bucketContext.toRelNode(uid));
                uid++;
            }
            // After the loop, uid equals the number of pushed branches, so every context is
            // included in the union.
            final RelNode unionNode = relBuilder.union(true, uid).build();

            // Run the union query
            final String sqlQuery = queryContext.toSql(unionNode, null,
                    index.getSchemaName());
            logger.debug("Generated union query: {}", sqlQuery);
            try (final Connection connection = queryContext
                    .getConnection()) {
                try (final Statement statement = queryContext
                        .createStatement(connection)) {
                    queryContext.executeQuery(statement, sqlQuery);

                    // Process the result set.
                    try (final ResultSet resultSet = statement
                            .getResultSet()) {
                        final ResultSetProcessor resultSetProcessor = sourceResultSetProcessor
                                .forResultSet(resultSet);

                        // The same column is used for every row, so all union branches share one
                        // result layout.
                        final int aggregationColumn = unionContexts.get(0).getAggregationColumn(resultSetProcessor);
                        Integer previousAggregationUid = null;
                        Integer aggregationUid = null;
                        List<ConnectorBucket> bucketsBuffer = new ArrayList<>();
                        // Buckets are buffered per uid and flushed when the uid changes, so rows
                        // of one uid must arrive consecutively. If a uid reappeared later, it
                        // would be flushed again under the same name and replace the earlier
                        // entry.
                        while (resultSet.next()) {
                            aggregationUid = resultSet.getInt(UID_COLUMN);

                            if (aggregationColumn == 0) {
                                throw new ElasticsearchException(
                                        "Empty aggregation UID");
                            }

                            // Retrieve the context for the current aggregation.
                            AggregationNode bucketContext = unionContexts
                                    .get(aggregationUid);

                            // The aggregation context has changed, output
                            // results
                            // from the previous context and start buffering
                            // buckets
                            // for the next aggregation context.
                            if (previousAggregationUid != null
                                    && !aggregationUid
                                            .equals(previousAggregationUid)) {
                                // Output the result of the previous context.
                                if (bucketsBuffer.size() > 0) {
                                    ImmutableList<ConnectorBucket> resultBuckets = ImmutableList.copyOf(bucketsBuffer);
                                    final InternalAggregation bucketAggregation = unionContexts.get(previousAggregationUid)
                                            .buildResult(resultBuckets).getAggregation();
                                    // The uid runs over sub-aggregations times parent buckets, so
                                    // the parent bucket is its position modulo the bucket count.
                                    final ConnectorBucket parentBucket = parentResult.getBuckets().get(
                                            previousAggregationUid % parentResult.getBuckets().size());
                                    parentBucket.getSubAggregations().put(
                                            bucketAggregation.getName(),
                                            bucketAggregation);
                                    // The buffer is reused for the next uid.
                                    bucketsBuffer.clear();

                                }

                                // Switch contexts.
                                previousAggregationUid = aggregationUid;
                            }

                            // Fetch the buckets for the current context.
                            bucketsBuffer
                                    .addAll(
                                            bucketContext
                                                    .fetchBuckets(
                                                            aggregationColumn,
                                                            resultSetProcessor));

                            // Ensure previous context is set.
                            if (previousAggregationUid == null) {
                                // The first row only records its uid; nothing is flushed yet.
                                previousAggregationUid = aggregationUid;
                            }
                        }

                        // Output the final aggregation result if the buffer is
                        // not
                        // empty.
                        if (bucketsBuffer.size() > 0) {
                            // The last uid is never followed by a change, so it is flushed here.
                            // An empty result set leaves every parent bucket without
                            // sub-aggregations.
                            ImmutableList<ConnectorBucket> resultBuckets = ImmutableList.copyOf(bucketsBuffer);
                            AggregationNode bucketContext = unionContexts.get(aggregationUid);
                            final InternalAggregation bucketAggregation = bucketContext
                                    .buildResult(resultBuckets).getAggregation();
                            final ConnectorBucket parentBucket = parentResult.getBuckets().get(
                                    aggregationUid % parentResult.getBuckets().size());
                            parentBucket.getSubAggregations().put(
                                    bucketAggregation.getName(), bucketAggregation);
                            bucketsBuffer.clear();
                        }
                    }
                }
            }
        }

        logger.debug("Ran {} aggregation in {} ms",
                getAggregationBuilder().getName(),
                Math.max(1, System.currentTimeMillis() - start));

        // The sub-aggregation results were attached to the parent's buckets in place.
        return parentResult;
    }

    /**
     * Runs one query per parent bucket for each bucket sub-aggregation, then recurses into the
     * results. The query count therefore multiplies with the bucket count of each level, while the
     * bucket limit is checked per level only.
     */
    private void aggregateSubBuckets(final AggregationResult parentResult,
            final Logger logger, final ResultSetProcessor sourceResultSetProcessor)
            throws SQLException {
        // Process sub-aggregation for each row.
        for (final AggregationNode subContext : unionSubContexts) {
            // Control the number of buckets when running nested aggregations
            // separately.
            if (parentResult.getBuckets().size() > queryContext.getMaxBuckets()) {
                throw new ElasticsearchException(
                        "Could not execute nested aggregations; the number of buckets generated by the aggregation {} is higher than {}.",
                        parentResult.getAggregation().getName(),
                        queryContext.getMaxBuckets());
            }
            for (final ConnectorBucket parentBucket : parentResult
                    .getBuckets()) {
                // The sub-context carries the predicate restricting rows to parentBucket.
                final AggregationNode bucketContext = subContext.createSubContext(parentBucket);

                final long intermediate = System.currentTimeMillis();
                logger.debug("Processing bucket of sub {} aggregation {}",
                        subContext.getAggregationBuilder()
                                .getWriteableName(),
                        subContext.getAggregationBuilder().getName());

                final AggregationResult bucketResult = bucketContext
                        .executeAggregation(logger, sourceResultSetProcessor);
                final InternalAggregation bucketAggregation = bucketResult
                        .getAggregation();
                // The result is keyed by aggregation name, so an existing entry with that name is
                // replaced.
                parentBucket.getSubAggregations().put(
                        bucketAggregation.getName(), bucketAggregation);
                logger.debug("Processed aggregation in {} ms", Math.max(1,
                        System.currentTimeMillis() - intermediate));

                // Recurse into the bucket result.
                bucketContext.aggregateSubBuckets(bucketResult, logger,
                        sourceResultSetProcessor);
            }
        }
    }

    /**
     * Runs non-union aggregations, i.e. aggregations that are run separately.
     * 
     * @param logger
     *            a logger.
     * @param sourceResultSetProcessor
     *            a result set processor.
     * @return the aggregation result.
     */
    private AggregationResult aggregateSingle(final Logger logger,
            final ResultSetProcessor sourceResultSetProcessor)
            throws SQLException {

        // Run the current aggregation.
        final AggregationResult parentResult = executeAggregation(logger, sourceResultSetProcessor);

        final long start = System.currentTimeMillis();
        logger.debug("Running {} aggregation {}",
                getAggregationBuilder().getWriteableName(),
                getAggregationBuilder().getName());
        aggregateSubBuckets(parentResult, logger, sourceResultSetProcessor);
        logger.debug("Ran {} aggregation in {} ms",
                getAggregationBuilder().getName(),
                Math.max(1, System.currentTimeMillis() - start));

        return parentResult;
    }

    /**
     * Runs an aggregation.
     * 
     * @param logger
     *            a logger.
     * @param sourceResultSetProcessor
     *            a result set processor.
     * @return the aggregation result.
     */
    public AggregationResult aggregate(final Logger logger,
            final ResultSetProcessor sourceResultSetProcessor)
            throws SQLException {
        // The mode comes from the query context. Union mode has already rejected bucket nesting
        // below the root during construction.
        if (queryContext.isUnion()) {
            return aggregateUnion(logger, sourceResultSetProcessor);
        } else {
            return aggregateSingle(logger, sourceResultSetProcessor);
        }
    }

    public String shortenFieldName(final String fieldName) {
        final String baseFieldName;
        // The result never exceeds the maximum field length, since "_iv" adds 3 characters. For
        // example, with a maximum of 30, a 28-character name is cut to 27 and becomes 30
        // characters, while a 26-character name becomes 29.
        if (fieldName.length() + 3 >= queryContext.getMaxFieldLength()) {
            baseFieldName = StringUtils.substring(fieldName,
                    0, queryContext.getMaxFieldLength() - 3);
        } else {
            baseFieldName = fieldName;
        }
        return String.format("%s_iv", baseFieldName);
    }

    /**
     * Creates an aggregation node matching the aggregation provided as
     * argument.
     * 
     * @param aggregationBuilder
     *            the Elasticsearch aggregation builder.
     * @param queryContext
     *            the query context.
     * @param filterContext
     *            the filter context.
     * @param virtualIndex
     *            the current index from which data is being aggregated.
     * @return an aggregation node.
     */
    public static AggregationNode createNode(
            final AggregationBuilder aggregationBuilder,
            final QueryContext queryContext, final PredicateSet filterContext,
            final Index2 virtualIndex,
            @Nullable AggregationNode parent) {
        // Cardinality is checked before the generic metric branch so that it gets its own node
        // type.
        if (aggregationBuilder instanceof CardinalityAggregationBuilder) {
            // Metric nodes are always created with a null parent whatever is passed in. Only
            // bucket nodes keep the parent that createSubContext needs.
            return new CardinalityNode(queryContext, filterContext,
                    virtualIndex, aggregationBuilder, null);
        } else if (AggregationHelper.isMetricAggregation(aggregationBuilder)) {
            if (aggregationBuilder instanceof AvgAggregationBuilder) {
                return new AvgNode(queryContext, filterContext,
                        virtualIndex, aggregationBuilder, null);
            } else if (aggregationBuilder instanceof MinAggregationBuilder
                    || aggregationBuilder instanceof MaxAggregationBuilder) {
                // Min and max share this node type.
                return new DateTimeFormats(queryContext,
                        filterContext, virtualIndex, aggregationBuilder, null);
            } else {
                return new MetricNode(queryContext, filterContext,
                        virtualIndex, aggregationBuilder, null);
            }
        } else {
            if (aggregationBuilder instanceof TermsAggregationBuilder) {
                return new TermsBucketAggregator(queryContext, filterContext,
                        virtualIndex, (TermsAggregationBuilder) aggregationBuilder, parent);
            } else if (aggregationBuilder instanceof DateHistogramAggregationBuilder) {
                return new DateHistogramAggregation(queryContext, filterContext,
                        virtualIndex, (DateHistogramAggregationBuilder) aggregationBuilder, parent);
            } else if (aggregationBuilder instanceof RangeAggregationBuilder) {
                return new RangeBucketAggregator(queryContext, filterContext,
                        virtualIndex, (RangeAggregationBuilder) aggregationBuilder, parent);
            } else if (aggregationBuilder instanceof HistogramAggregationBuilder) {
                return new HistogramNode(queryContext, filterContext,
                        virtualIndex, (HistogramAggregationBuilder) aggregationBuilder, parent);
            } else if (aggregationBuilder instanceof DateRangeAggregationBuilder) {
                return new DateRangeNode(queryContext, filterContext,
                        virtualIndex, (DateRangeAggregationBuilder) aggregationBuilder, parent);
            } else if (aggregationBuilder instanceof FiltersAggregationBuilder) {
                return new FiltersNode(queryContext, filterContext,
                        virtualIndex, (FiltersAggregationBuilder) aggregationBuilder, parent);
            } else {
                // Bucket types without a node class are rejected here.
                throw new ElasticsearchParseException(
                        "Unsupported aggregation: {}.",
                        aggregationBuilder.getWriteableName());
            }
        }
    }

}
