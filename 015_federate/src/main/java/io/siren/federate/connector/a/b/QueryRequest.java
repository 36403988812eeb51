/*
 * Adds a query string to the document id that ConfigDocumentGetRequest carries. The query arrives
 * in one of three ways: from the "query" key of a request body, from setQuery, or from a stream
 * after the parent's fields, and writeTo writes it in that same order. validate adds a
 * missing-query error on top of the parent's checks. Equality and hashing look only at the id and
 * the query.
 */
package io.siren.federate.connector.a.b;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class QueryRequest extends ConfigDocumentGetRequest {
    private String query;

    public QueryRequest() {
    }

    public QueryRequest(String id, BytesReference source, XContentType xContentType) {
        super(id);
        // An empty body skips parsing and leaves query null, which validate() then reports; the
        // true argument asks convertToMap to keep key order, and v2() takes the map from the
        // returned pair.
        if (source.length() > 0) {
            var sourceMap = XContentHelper.convertToMap(source, true, xContentType).v2();
            parseSource(sourceMap);
        }
    }

    public QueryRequest(StreamInput in) throws IOException {
        super(in);
        // Read after the parent's fields, mirroring writeTo, which writes super's fields first and
        // the query last.
        query = in.readString();
    }

    protected void parseSource(Map<String, Object> sourceMap) {
        // An absent or null "query" key leaves query null, so validate() reports it as missing.
        // Non-string values are stored as their toString() form.
        query = Objects.toString(sourceMap.get("query"), null);
    }

    /**
     * Returns this so that calls can be chained.
     */
    public QueryRequest setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(query);
    }

    @Override
    public ActionRequestValidationException validate() {
        var validationException = super.validate();
        if (query == null) {
            validationException = ValidateActions.addValidationError("[query] is missing.", validationException);
        }
        return validationException;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof QueryRequest o)) {
            return false;
        }
        // Any other state the parent holds is left out, so two requests with the same id and query
        // are equal; hashCode hashes the same two values to stay consistent.
        return Objects.equals(getId(), o.getId()) && Objects.equals(getQuery(), o.getQuery());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getQuery());
    }
}
