/*
 * Computes a cardinality metric with one query that carries no union tag, and returns it as an
 * aggregation without buckets. The count is read as a long from the column named after the
 * aggregation, and the builder's metadata is copied onto the result. A fresh connection and
 * statement are opened for each call and closed when it returns.
 */
package io.siren.federate.connector.aggregation.histogram;

import io.siren.federate.connector.query.FilterContext;
import io.siren.federate.connector.query.QueryContext;
import io.siren.federate.connector.query.ResultSetProcessor;
import io.siren.federate.connector.query.aggregation.result.CardinalityAggregation;
import io.siren.federate.connector.virtualindex2.IndexInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * Cardinality aggregation
 */
class CardinalityMetricAggregation
extends MetricAggregation {

	CardinalityMetricAggregation(QueryContext queryContext, FilterContext filterContext, IndexInfo index,
			AggregationBuilder builder, AggregationTranslator parent) {
		super(queryContext, filterContext, index, builder, parent);
	}

	@Override
	AggregationResult execute(Logger logger, ResultSetProcessor pool) throws SQLException {
		AggregationResult result = new AggregationResult();
		
		String sql = queryContext.toSql(
				this.buildRelNode((Integer) null),
				null);
		try (Connection con = queryContext.getConnection()){
			try (Statement st = queryContext.createStatement(con)) {
				// Query
				queryContext.executeQuery(st, sql);

				// Fetch result set
				try (ResultSet rs = st.getResultSet()) {
					// Read the cardinality, zero when there is no row
					 Long cardinality;
					// Only the first row is read; any further rows are ignored.
					if (rs.next()) {
						cardinality = rs.getLong(this.aggregationBuilder().getName());
					} else {
						cardinality = 0L;
					}
					// The aggregation name, the count and the builder's metadata together form the
					// result; the result's bucket list stays empty.
					CardinalityAggregation cardinalityAggregation = new CardinalityAggregation(
							this.aggregationBuilder().getName(),
							cardinality,
							this.metadata());
					result.setAggregation(cardinalityAggregation);
				}
			}
		}
		return result;
	}

}
