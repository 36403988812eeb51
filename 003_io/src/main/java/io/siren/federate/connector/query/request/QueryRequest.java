/*
 * Request that carries a query string on top of the id and optional version of GetConfigRequest.
 * It can be built from a request body, from a transport stream, or through setQuery. validate adds
 * an error when no query is set. equals and hashCode use the id, the version and the query.
 */
package io.siren.federate.connector.query.request;

import io.siren.federate.connector.actions.get.GetConfigRequest;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;

public class QueryRequest extends GetConfigRequest {

    private String query;

    public QueryRequest() {}

  
    /**
     * Builds the request from a body in the given content type; the id and version go to the
     * parent.
     */
    public QueryRequest(String id,@Nullable Long version, BytesReference source, XContentType xContentType) {
        super(id,version);
        // An empty body is skipped, which leaves query null, so validate later reports "[query] is
        // missing."
        if (source.length() > 0) {
            // convertToMap returns the content type together with the parsed map; only the map
            // (v2) is used. The true argument keeps the key order.
            Map<String, Object> sourceMap = XContentHelper.convertToMap(source, true, xContentType).v2();
            parseSource(sourceMap);
        }
       
    }

    /**
     * Protected so that subclasses can read more keys from the same parsed body.
     */
    protected void parseSource(Map<String, Object> sourceMap) {

        // A missing or null "query" key leaves query null, so validate reports it as missing. A
        // non-string value is stored as its toString form.
        this.query = Objects.toString(sourceMap.get("query"), null);
        
    }

    public QueryRequest setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Reads the parent's fields first and then the query, which is the same order writeTo uses;
     * changing one side alone would misread the stream.
     */
    public QueryRequest(StreamInput in) throws IOException {
        super(in);
        this.query = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(query);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors from the parent come first, and the missing-query error is appended to them.
        ActionRequestValidationException validationException = super.validate();
        if (query == null) {
            validationException = ValidateActions.addValidationError("[query] is missing.", validationException);
        }
        return validationException;
    }

    @Override
    public boolean equals(Object other) {
        // Any QueryRequest subclass with the same id, query and version compares equal, because
        // subclass fields are not checked.
        if (!(other instanceof QueryRequest)) {
            return false;
        } else {
            QueryRequest o = (QueryRequest) other;
            return Objects.equals(this.getId(), o.getId()) && 
                   Objects.equals(this.getQuery(), o.getQuery()) &&
                   Objects.equals(this.getVersion(), o.getVersion());
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal requests give equal hashes.
        return Objects.hash(this.getId(), this.getVersion(), this.getQuery());
    }
}
