/*
 * Wraps an Elasticsearch query builder as a Calcite row-expression node with a fixed type, so a
 * DSL query can sit inside a plan. Visitors see it as a null literal of that type, and its string
 * form is the query's JSON, cached in the inherited digest field.
 */
package io.siren.federate.core.planner.rex;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBiVisitor;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * This RexNode represents a DSL Query.
 */
public class QueryRexNode extends RexNode {
    private final QueryBuilder query;
    private final RelDataType type;

    QueryRexNode(QueryBuilder queryBuilder, RelDataType type) {
        this.query = queryBuilder;
        this.type = type;
    }

    public QueryBuilder getQuery() {
        return query;
    }

    @Override
    public RelDataType getType() {
        return type;
    }

    @Override
    public <R> R accept(RexVisitor<R> rRexVisitor) {
        // Visitors are handed a literal of this node's type built with SqlTypeName.NULL, so they
        // treat the query as an opaque null constant.
        return rRexVisitor.visitLiteral(RexLiteral.fromJdbcString(type, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> rRexBiVisitor, P p) {
        return null;
    }

    @Override
    public String toString() {
        // The JSON is built once and kept in digest; a failed serialization returns an error
        // object without caching it, so the next call tries again.
        if (digest == null) {
            try {
                XContentBuilder builder = XContentFactory.jsonBuilder();
                query.toXContent(builder, ToXContent.EMPTY_PARAMS);
                digest = builder.string();
            } catch (Exception e) {
                return "{ \"error\" : \""+ ExceptionsHelper.detailedMessage(e)+"\"}";
            }
        }
        return digest;
    }
}
