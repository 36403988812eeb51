/*
 * Translates an Elasticsearch aggregation tree into relational queries over one index table and
 * assembles the returned rows into aggregation results. The constructor sorts sub-aggregations
 * into metric and bucket translators through the static factory create, which picks a subclass by
 * builder type. run first calls execute for this aggregation. Then, for every bucket it produced
 * and every bucket sub-aggregation, it derives a child translator restricted to that bucket. The
 * children either run one query each, or are tagged and joined into a single UNION ALL query whose
 * rows are routed back by the tag column.
 */
package io.siren.federate.connector.aggregation.histogram;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.query.AggregateRelBuilder;
import io.siren.federate.connector.query.BuilderContext;
import io.siren.federate.connector.query.FilterContext;
import io.siren.federate.connector.query.QueryContext;
import io.siren.federate.connector.query.ResultSetProcessor;
import io.siren.federate.connector.query.aggregation.AggregationBucket;
import io.siren.federate.connector.query.aggregation.AggregationUtils;
import io.siren.federate.connector.virtualindex2.IndexInfo;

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
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.DateRangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MinAggregationBuilder;

/**
 * Subclasses supply the query shape (bucketExpression, buildRelNode), the execution (execute) and
 * the row decoding (findColumn, readBuckets, toAggregationResult), and run drives them for nested
 * buckets.
 */
public abstract class AggregationTranslator {
	
	/**
	 * Column that tags each union row with its branch index. The same number is used to look up
	 * the translator in the union list and, modulo the parent bucket count, the parent bucket by
	 * position.
	 */
	static final String UID_COLUMN = "_siren_uid_";
	
	/**
	 * The aggregation this translator renders; childTranslator reuses the same builder with a
	 * narrower filter context.
	 */
	protected final AggregationBuilder aggregationBuilder;

	protected final QueryContext queryContext;
	private final FilterContext filterContext;
	private final IndexInfo indexInfo;
	/**
	 * Translator whose bucket sub-aggregation this is, or null at the root; childTranslator asks
	 * it for the bucket match condition.
	 */
	private final AggregationTranslator parent;

	/**
	 * Filled by the constructor from the builder's sub-aggregations; both lists stay empty for a
	 * metric builder.
	 */
	private final List<AggregationTranslator> metricTranslators;
	private final List<AggregationTranslator> bucketTranslators;
	private final List<PipelineAggregationBuilder> pipelineBuilders;
	
	private final Map<String, Object> metadata;

	public AggregationTranslator(QueryContext queryContext, FilterContext filterContext, IndexInfo index,
			AggregationBuilder builder, @Nullable AggregationTranslator parent) {
		this.queryContext = queryContext;
		this.filterContext = filterContext;
		this.indexInfo = index;
		this.parent = parent;
		
		this.aggregationBuilder = builder;
		this.metricTranslators = new ArrayList<AggregationTranslator>();
		this.bucketTranslators = new ArrayList<AggregationTranslator>();
		this.pipelineBuilders = new ArrayList<PipelineAggregationBuilder>();
		
		this.metadata = AggregationUtils.metadata(builder);
		
		// If this is a metric aggregation, return.
	    if (AggregationUtils.isMetric(builder)) {
	    	// Metric builders have no sub-aggregations to translate, so construction stops here.
	    	return;
	    }

	    // Traverse aggregations
	    for (AggregationBuilder aggregationBuilder : AggregationUtils.subAggregations(builder)) {
	    	// Metric aggregations
	    	if (AggregationUtils.isMetric(aggregationBuilder)) {
	    		// The factory builds metric children without a parent, whatever is passed.
	    		metricTranslators.add(create(aggregationBuilder, queryContext, filterContext, indexInfo, this));
	    	// Bucket aggregations
	    	} else if (AggregationUtils.isBucket(aggregationBuilder)) {
	    		// TODO Add support for nested bucket aggregations.
	    		if (parent != null) {
	    			// A bucket sub-aggregation is accepted only under a root translator, so a
	    			// bucket three levels deep fails at parse time.
	    			throw new ElasticsearchParseException("Only one level of nesting is currently supported.");
	    		}
	    		bucketTranslators.add(create(aggregationBuilder, queryContext, filterContext, indexInfo, this));
	    	} else {
	    		// Anything that is neither a metric nor a bucket aggregation is rejected by name.
	    		throw new ElasticsearchParseException("Unsupported aggregation {}", aggregationBuilder.getName());
	    	}
	    }
	    
	    // Pipeline aggregations
	    for (PipelineAggregationBuilder pipelineAggregationBuilder : AggregationUtils.pipelineAggregations(builder)) {
    		// TODO Support pipeline aggregations
	    	throw new ElasticsearchParseException("Unsupported pipeline aggregation {}", pipelineAggregationBuilder.getName());
	    }
	}
	
	public Map<String, Object> metadata() {
		return this.metadata;
	}
	
	public AggregationBuilder aggregationBuilder() {
		return this.aggregationBuilder;
	}
	
	List<AggregationTranslator> metricTranslators() {
		return metricTranslators;
	}
	
	List<PipelineAggregationBuilder> pipelineBuilders() {
		return this.pipelineBuilders;
	}
	
	abstract RexNode bucketExpression(BuilderContext builderContext);
	
	/**
	 * Builds the condition "bucket expression = bucket key"; for a bucket whose key is 5 it yields
	 * expression = 5, which childTranslator adds to restrict a child query to that parent bucket.
	 */
	RexNode matchesBucket(AggregationBucket bucket, BuilderContext builderContext) {
		return builderContext.relBuilder().equals(
				this.bucketExpression(builderContext), 
				builderContext.literal(bucket.key()));
	}
	
	/**
	 * Starts a new relational builder that scans the index table with this translator's own filter
	 * queries and conditions applied; each call returns an independent builder.
	 */
	BuilderContext builderContext() {
		// Initialise relNode builder.
		AggregateRelBuilder builder = queryContext.createRelBuilder();
		builder.scan(new String[]{indexInfo.tableName()});
		builder.applyFilters(filterContext.filterQueries(), filterContext.conditions());
		return new BuilderContext(
				builder, 
				queryContext.dialect(), 
				indexInfo.indexName(),
				indexInfo.tableName(),
				indexInfo.fieldMappings(),
				indexInfo.columnMappings());

	}
	
	/**
	 * Like builderContext(), but filters with the additional context merged with this translator's
	 * own.
	 */
	BuilderContext builderContext(FilterContext additionalFilterContext) {
		// Initialise relNode builder.
		AggregateRelBuilder builder = queryContext.createRelBuilder();
		builder.scan(new String[]{indexInfo.tableName()});
		
		// Update filter context.
		FilterContext filterContext_ = additionalFilterContext.merge(this.filterContext);
		builder.applyFilters(filterContext_.filterQueries(), filterContext_.conditions());
		return new BuilderContext(
				builder, 
				queryContext.dialect(), 
				indexInfo.indexName(),
				indexInfo.tableName(),
				indexInfo.fieldMappings(),
				indexInfo.columnMappings());
	}
	
	abstract RelNode buildRelNode(@Nullable Integer aggregationUid);

	/**
	 * Starts from an empty filter context merged with this translator's filters and, for a
	 * non-null bucket, adds the parent's match condition built against this index table. The
	 * factory then builds a translator for the same builder with this translator as parent.
	 */
	private AggregationTranslator childTranslator(AggregationBucket parentBucket) {
		BuilderContext builderContext = builderContext();
		FilterContext newFilterContext = new FilterContext();
		newFilterContext.merge(this.filterContext);
		if (parentBucket != null) {
			newFilterContext.addCondition(this.parent.matchesBucket(parentBucket, builderContext));
		}
		
		AggregationTranslator childTranslator = create(
				this.aggregationBuilder,
				this.queryContext,
				newFilterContext,
				this.indexInfo,
				this);
		return childTranslator;
	}
	
	abstract AggregationResult execute(Logger logger, ResultSetProcessor pool) throws SQLException;
	
	abstract ColumnContext findColumn(ResultSet rs) throws SQLException;
	
	/**
	 * Convert a result set into aggregation buckets.
	 * @param columnContext
	 *            The column holding the aggregation values.
	 * @param resultSet
	 *            The result set to stream from.
	 * @param pool
	 *            The processor used to read result set values.
	 * @return A sequence of aggregation buckets.
	 * @throws SQLException 
	 */
	abstract ImmutableList<AggregationBucket> readBuckets(ColumnContext columnContext, ResultSet resultSet,
			ResultSetProcessor pool) throws SQLException;
	
	abstract AggregationResult toAggregationResult(ImmutableList<AggregationBucket> logicalBuckets);
	
	/**
	 * Returns the result of execute, with each bucket sub-aggregation stored in every parent
	 * bucket's sub-aggregation map under the child aggregation's name. Only bucket
	 * sub-aggregations are iterated here.
	 */
	public AggregationResult run(Logger logger, ResultSetProcessor resultSetProcessor) throws SQLException {
		// Root aggregation for which we will recursively compute sub-aggregations.
		AggregationResult result = execute(logger, resultSetProcessor);
		
		// Temporary storage for sub-aggregation contexts (used for union queries).
		List<AggregationTranslator> unionContexts = new ArrayList<AggregationTranslator>();

		// Should we execute nested aggregations using UNION ALL (if possible) ?
		boolean enableUnion = queryContext.isUnionEnabled();
		
		// AGGREGATION RUNTIME
		long runtime = System.currentTimeMillis();
		logger.debug(
				"Running {} aggregation {}",
				this.aggregationBuilder().getWriteableName(),
				this.aggregationBuilder().getName());
		
		// Children are collected sub-aggregation first, bucket second. With 2 bucket
		// sub-aggregations over 3 parent buckets, the tags run 0 to 5, and tag 4 is the second
		// sub-aggregation of parent bucket 1 (4 % 3); the union decoding below relies on this
		// order.
		for (AggregationTranslator subTranslator : bucketTranslators) {
			
			// The limit is checked before any child is built, so an oversized parent fails without
			// running child queries; with zero parent buckets no children are created at all.
			if (result.buckets().size() > queryContext.maxNestedBuckets()) {
				throw new ElasticsearchException(
						"Could not execute nested aggregations; " +
						"the number of buckets generated by the aggregation {} is higher than {}.", 
						result.aggregation().getName(),
						queryContext.maxNestedBuckets());
			}

			for (AggregationBucket bucket : result.buckets()) {
				// Compute child context for that bucket.
				AggregationTranslator context = subTranslator.childTranslator(bucket);
				
				// Take care of sub-aggregation.
				if (!enableUnion) {
					// In sequential mode each parent bucket costs its own query, run through
					// execute on the bucket-filtered child.
					long bucketRuntime = System.currentTimeMillis();
					logger.debug(
							"Processing bucket of sub {} aggregation {}",
							subTranslator.aggregationBuilder().getWriteableName(),
							subTranslator.aggregationBuilder().getName());
					// Run sub-aggregation.
					InternalAggregation subAggregation = context.execute(logger, resultSetProcessor).aggregation();
					// Save sub-aggregation results into bucket
					bucket.subAggregations().put(subAggregation.getName(), subAggregation);
					
					// Elapsed time is reported as at least 1 ms.
					logger.debug("Processed aggregation in {} ms", Math.max(1, System.currentTimeMillis() - bucketRuntime));
				// Storing union context for later use.
				} else {
					// Deferred so that all children run in one round trip below.
					unionContexts.add(context);
				}
			}
		}

		// Union-all strategy for processing nested aggregations
		if (enableUnion && unionContexts.size() > 0) {			
			// Builder Union
			BuilderContext builderContext = this.builderContext();
			AggregateRelBuilder relBuilder = builderContext.relBuilder();
			// Each child's tag equals its index in unionContexts, which is how its rows are found
			// again.
			int tag = 0;
			for (AggregationTranslator subTranslator : unionContexts) {
				relBuilder.push(subTranslator.buildRelNode(tag));
				tag++;
			}
			
			// Translate union.
			RelNode relNode = relBuilder.union(true, tag).build();
			String sql = queryContext.toSql(
					relNode, 
					null);
			logger.debug("Generated union query: {}", sql);
			
			// Open connection.
			try (Connection connection = queryContext.getConnection()){
				try (Statement statement = queryContext.createStatement(connection)) {
					// Query
					queryContext.executeQuery(statement, sql);
					// Fetch result set
					try (ResultSet rs = statement.getResultSet()) {
						// The column position and type come from the first child and are reused
						// for every row, so all branches are read with the same layout.
						ColumnContext columnContext = unionContexts.get(0).findColumn(rs);
						
						// currentUid is the tag whose buckets are being collected; it stays null
						// until the first row has been read.
						Integer currentUid = null;
						Integer aggregationUid = null;
						
						List<AggregationBucket> buckets = new ArrayList<AggregationBucket>();
						// Rows of one tag are expected to arrive consecutively. Buckets accumulate
						// until the tag changes, then the collected ones become that child's
						// aggregation and are stored in its parent bucket.
						while(rs.next()) {
							// Get UID
							aggregationUid = rs.getInt(UID_COLUMN);
							if (aggregationUid == null) {
								throw new ElasticsearchException("Empty aggregation UID");
							}
							AggregationTranslator translator = unionContexts.get(aggregationUid);
							if (currentUid != null && !aggregationUid.equals(currentUid)) {
								if (buckets.size() > 0) {
									// Build bucket, convert to aggregation result.
									AggregationResult subAggregationResult = unionContexts.get(currentUid).toAggregationResult(ImmutableList.copyOf(buckets));
									InternalAggregation subAggregation = subAggregationResult.aggregation();
									
									// Get parent bucket
									AggregationBucket parentBucket = result.buckets().get(currentUid % result.buckets().size());
									// The parent bucket is found by currentUid modulo the parent
									// bucket count, following the order in which unionContexts was
									// filled.
									parentBucket.subAggregations().put(subAggregation.getName(), subAggregation);
									
									buckets.clear();
								}
								currentUid = aggregationUid;
							}
							
							// Read buckets.
							buckets.addAll(translator.readBuckets(
									columnContext, 
									rs, 
									resultSetProcessor));
							// Set on the first row only, after that row's buckets have been read.
							if (currentUid == null) {
								currentUid = aggregationUid;
							}
						}
						
						// The last group has no following tag change, so it is flushed here with
						// the final row's tag. In union mode a tag with no rows leaves its parent
						// bucket without that sub-aggregation, unlike sequential mode; an empty
						// result set flushes nothing.
						if (buckets.size() > 0) {
							// Build bucket, convert to aggregation result.
							AggregationResult subAggregationResult = unionContexts.get(aggregationUid).toAggregationResult(ImmutableList.copyOf(buckets));
							InternalAggregation subAggregation = subAggregationResult.aggregation();
							
							// Get parent bucket
							AggregationBucket parentBucket = result.buckets().get(aggregationUid % result.buckets().size());
							parentBucket.subAggregations().put(subAggregation.getName(), subAggregation);
							
							buckets.clear();
						}						
					}
				}
			}
		}

		// Reports the total time, including all child queries, and at least 1 ms.
		logger.debug("Ran {} aggregation in {} ms", aggregationBuilder().getName(), Math.max(1, System.currentTimeMillis() - runtime));
		return result;
	}

	/**
	 * Return a column name derived from the provided field name, truncated to fit
	 * the maximum identifier length and suffixed with "_iv".
	 */
	public String virtualFieldName(String fieldName) {
		// The "_iv" suffix takes three characters. With a limit of 30, a 40-character name becomes
		// its first 27 characters plus "_iv" (30 in total), while a 26-character name is kept and
		// yields 29.
		if (fieldName.length() + 3 >= queryContext.maxIdentifierLength()) {
			fieldName = StringUtils.substring(fieldName, 0, queryContext.maxIdentifierLength() - 3);
		}
		return String.format("%s_iv", fieldName);
	}
	
	public static AggregationTranslator create(
			AggregationBuilder aggregationBuilder,
			QueryContext queryContext, 
			FilterContext filterContext, 
			IndexInfo indexInfo,
			@Nullable AggregationTranslator parent) {
		// Tested first, so a cardinality builder never reaches the generic metric branches below.
		if (aggregationBuilder instanceof CardinalityAggregationBuilder) {
			return new CardinalityMetricAggregation(
					queryContext, 
					filterContext, 
					indexInfo, 
					aggregationBuilder,
					null);
		}  else if (AggregationUtils.isMetric(aggregationBuilder)) {
			// Avg builders get the single-value translator, min and max the date-aware one, and
			// every other metric the generic one.
			if (aggregationBuilder instanceof AvgAggregationBuilder) {
				return new SingleValueMetricAggregation(
						queryContext, 
						filterContext, 
						indexInfo, 
						aggregationBuilder,
						null);
			} else if (aggregationBuilder instanceof MinAggregationBuilder || aggregationBuilder instanceof MaxAggregationBuilder) {
				return new DateMetricAggregation(
						queryContext, 
						filterContext, 
						indexInfo, 
						aggregationBuilder,
						null);
			} else {
				return new MetricAggregation(
						queryContext, 
						filterContext, 
						indexInfo, 
						aggregationBuilder,
						null);
			}
		} else if (aggregationBuilder instanceof TermsAggregationBuilder) {
			// Bucket translators keep the given parent, which the constructor's nesting check and
			// childTranslator depend on.
			return new TermsBucketQuery(
					queryContext, 
					filterContext, 
					indexInfo, 
					(TermsAggregationBuilder) aggregationBuilder,
					parent);
		} else if (aggregationBuilder instanceof DateHistogramAggregationBuilder) {
			return new DateHistogramAggregation(
					queryContext, 
					filterContext, 
					indexInfo, 
					(DateHistogramAggregationBuilder) aggregationBuilder,
					parent);
		} else if (aggregationBuilder instanceof RangeAggregationBuilder) {
			return new RangeBucketQuery(
					queryContext, 
					filterContext, 
					indexInfo, 
					(RangeAggregationBuilder) aggregationBuilder,
					parent);
		} else if (aggregationBuilder instanceof HistogramAggregationBuilder) {
			return new HistogramAggregation(
					queryContext, 
					filterContext, 
					indexInfo, 
					(HistogramAggregationBuilder) aggregationBuilder,
					parent);
		} else if (aggregationBuilder instanceof DateRangeAggregationBuilder) {
			return new DateRangeAggregation(
					queryContext, 
					filterContext, 
					indexInfo, 
					(DateRangeAggregationBuilder) aggregationBuilder,
					parent);
		} else if (aggregationBuilder instanceof FiltersAggregationBuilder) {
			return new FiltersAggregation(
					queryContext, 
					filterContext, 
					indexInfo, 
					(FiltersAggregationBuilder) aggregationBuilder,
					parent);
		} else {
			// Any other builder type fails here with its writeable name.
			throw new ElasticsearchParseException("Unsupported aggregation: {}.", aggregationBuilder.getWriteableName());
		}
	}
}
