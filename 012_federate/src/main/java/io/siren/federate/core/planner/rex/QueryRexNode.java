/*
 * Carries an Elasticsearch query inside a Calcite expression tree so a plan can hold it as an
 * opaque operand. Visitors see it as a null literal of its type, equality depends on the query and
 * the type, and the printed form is the query rendered as JSON.
 */
package io.siren.federate.core.planner.rex;

import java.util.Objects;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBiVisitor;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.common.Strings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;

public class QueryRexNode extends RexNode {

    private final QueryBuilder query;
    private final RelDataType relType;

    QueryRexNode(QueryBuilder query, RelDataType relType) {
        this.query = query;
        this.relType = relType;
    }

    public QueryBuilder getQuery() {
        return query;
    }

    @Override
    public RelDataType getType() {
        return relType;
    }

    @Override
    public <R> R accept(RexVisitor<R> visitor) {
        // The visitor gets a fresh NULL-typed literal carrying this node's type instead of the
        // node itself, so expression visitors never reach the wrapped query.
        return visitor.visitLiteral(RexLiteral.fromJdbcString(relType, SqlTypeName.NULL, ""));
    }

    @Override
    public <R, P> R accept(RexBiVisitor<R, P> visitor, P arg) {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Two nodes are equal when their queries and their types are equal, and hashCode combines
        // the same two fields, which keeps equals and hashCode consistent.
        return this == obj || obj instanceof QueryRexNode && Objects.equals(query, ((QueryRexNode) obj).query)
            && Objects.equals(relType, ((QueryRexNode) obj).relType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(query, relType);
    }

    @Override
    public String toString() {
        // The JSON is built once and cached in the inherited digest field; if rendering throws, an
        // error JSON string is returned without caching, so a later call tries again.
        if (digest == null) {
            try {
                XContentBuilder builder = XContentFactory.jsonBuilder();
                this.query.toXContent(builder, ToXContent.EMPTY_PARAMS); // TODO, should we include them?
                digest = Strings.toString(builder);
            } catch (Exception e) {
                return "{ \"error\" : \"" + e.toString() + "\"}";
            }
        }
        return digest;
    }
}
