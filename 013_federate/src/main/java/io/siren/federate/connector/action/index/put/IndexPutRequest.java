/*
 * Carries a virtual index configuration to the master node. The body constructor parses the body
 * into a map and takes each field out as an optional string. The stream constructor and writeTo
 * move the same fields in a fixed order. validate requires id, datasource and resource, while
 * catalog, schema and key stay optional. The seqNo and primary term conditions are set after
 * construction through the chained setters.
 */
package io.siren.federate.connector.action.index.put;

import io.siren.federate.connector.virtualindex.VirtualIndex;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.AcknowledgedRequest;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.seqno.SequenceNumbers;
import org.elasticsearch.xcontent.XContentType;

/**
 * The configuration of a virtual index, read from a body such as
 * {"datasource": "ds1", "resource": "table1", "catalog": ..., "schema": ..., "key": ...}. The
 * write of the configuration can be made conditional on its seqNo and primary term.
 */
public class IndexPutRequest extends AcknowledgedRequest<IndexPutRequest> {

    /**
     * Written as a non-optional string, so the id must be non-null whenever the request is sent
     * over the wire.
     */
    private final String id;
    /**
     * Each of these fields is null when the body does not contain it; the wire format sends them
     * as optional strings.
     */
    private String datasourceId;
    private String resource;
    private String catalog;
    private String schema;
    private String key;
    /**
     * Both fields start at the unassigned sentinels and keep them unless the setters are called.
     */
    private long ifSeqNo = SequenceNumbers.UNASSIGNED_SEQ_NO;
    private long ifPrimaryTerm = SequenceNumbers.UNASSIGNED_PRIMARY_TERM;

    public IndexPutRequest(final String id, final BytesReference source, final XContentType xContentType) {
        this.id = id;
        // A null or empty body leaves every configuration field null. validate then reports both
        // datasource and resource as missing.
        if (source != null && source.length() > 0) {
            // false asks for a map without key order. v2 is the parsed map; v1 would be the
            // detected content type.
            final Map<String, Object> sourceMap = XContentHelper.convertToMap(source, false, xContentType).v2();
            this.datasourceId = readString(sourceMap, VirtualIndex.DATASOURCE_FIELD);
            this.resource = readString(sourceMap, VirtualIndex.RESOURCE_FIELD);
            this.catalog = readString(sourceMap, VirtualIndex.CATALOG_FIELD);
            this.schema = readString(sourceMap, VirtualIndex.SCHEMA_FIELD);
            this.key = readString(sourceMap, VirtualIndex.KEY_FIELD);
        }
    }

    public IndexPutRequest(final StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        this.datasourceId = in.readOptionalString();
        this.resource = in.readOptionalString();
        this.catalog = in.readOptionalString();
        this.schema = in.readOptionalString();
        this.key = in.readOptionalString();
        this.ifSeqNo = in.readZLong();
        this.ifPrimaryTerm = in.readVLong();
    }

    /**
     * A missing field yields null. A value of another type is rejected with an
     * ElasticsearchParseException naming the field rather than being converted; a number given for
     * the resource field is one example.
     */
    @Nullable
    private static String readString(final Map<String, Object> source, final String field) {
        final Object value = source.get(field);
        if (value != null && !(value instanceof String)) {
            throw new ElasticsearchParseException("[{}] must be a string.", field);
        }
        return (String) value;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(id);
        out.writeOptionalString(datasourceId);
        out.writeOptionalString(resource);
        out.writeOptionalString(catalog);
        out.writeOptionalString(schema);
        out.writeOptionalString(key);
        // The seqNo is zigzag encoded so that its negative unassigned sentinel stays compact. The
        // primary term uses VLong, which needs a non-negative value.
        out.writeZLong(ifSeqNo);
        out.writeVLong(ifPrimaryTerm);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors are collected rather than returned on the first one. For example, a request with
        // an empty id and no body yields three errors in one exception.
        ActionRequestValidationException validationException = null;
        if (id == null || id.isEmpty()) {
            validationException = ValidateActions.addValidationError("[id] is missing.", validationException);
        }
        if (datasourceId == null || datasourceId.isEmpty()) {
            validationException = ValidateActions.addValidationError("[datasource] is missing.", validationException);
        }
        if (resource == null || resource.isEmpty()) {
            validationException = ValidateActions.addValidationError("[resource] is missing.", validationException);
        }
        return validationException;
    }

    public String getId() {
        return id;
    }

    public String getDatasourceId() {
        return datasourceId;
    }

    public String getResource() {
        return resource;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getKey() {
        return key;
    }

    public long getIfSeqNo() {
        return ifSeqNo;
    }

    /**
     * Returns this, so both conditions can be chained after construction, as in
     * request.setIfSeqNo(5).setIfPrimaryTerm(1).
     */
    public IndexPutRequest setIfSeqNo(final long ifSeqNo) {
        this.ifSeqNo = ifSeqNo;
        return this;
    }

    public long getIfPrimaryTerm() {
        return ifPrimaryTerm;
    }

    public IndexPutRequest setIfPrimaryTerm(final long ifPrimaryTerm) {
        this.ifPrimaryTerm = ifPrimaryTerm;
        return this;
    }
}
