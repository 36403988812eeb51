/*
 * Pairs the JDBC type code of the aggregation value with its column position in a result set, so
 * rows can be decoded.
 */
package io.siren.federate.connector.aggregation.histogram;

public class ColumnContext {

	private final int jdbcType;
	private final int columnIndex;
	
	ColumnContext(int aggregationJdbcType, int aggregationColumnIndex) {
		this.jdbcType = aggregationJdbcType;
		this.columnIndex = aggregationColumnIndex;
	}

	public int jdbcType() {
		return this.jdbcType;
	}

	public int columnIndex() {
		return this.columnIndex;
	}
}
