/*
 * Base for paged, sortable search requests, built from REST parameters, from a transport stream,
 * or through chained setters. Each setter returns self(), so a subclass keeps its own type when
 * calls are chained. The paging values fall back to 0 and 500 when they are not given. validate
 * rejects a negative from or size. writeTo and the stream constructor carry the same fields in the
 * same order, and equals and hashCode compare only these paging and sorting fields.
 */
package io.siren.federate.connector.search;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.sort.SortOrder;

public abstract class AbstractSearchRequest<Request extends AbstractSearchRequest<Request>> extends MasterNodeRequest<Request> {

    /**
     * REST parameter names; DETAILED is read into the filter flag.
     */
    public final static String FROM = "from";
    public final static String SIZE = "size";
    public final static String SORT_FIELD = "sort_field";
    public final static String SORT_ORDER = "sort_order";
    public final static String SORT_TYPE = "sort_type";
    public final static String DETAILED = "detailed";

    public final static int DEFAULT_FROM = 0;
    /**
     * A request with no size returns at most 500 documents.
     */
    public final static int DEFAULT_SIZE = 500;

    /**
     * A Boolean so that "not set" can be stored and carried over the stream; isFilter reads null
     * as true.
     */
    private Boolean filter;
    private int from = DEFAULT_FROM;
    private int size = DEFAULT_SIZE;
    private String sortField;
    private SortOrder sortOrder;
    private String sortType;

    protected AbstractSearchRequest() {
    }

    /**
     * Missing parameters take their defaults: from 0, size 500, detailed true, and null for the
     * sort field, order and type.
     */
    protected AbstractSearchRequest(RestRequest rest) {
        setFrom(rest.paramAsInt(FROM, DEFAULT_FROM));
        setSize(rest.paramAsInt(SIZE, DEFAULT_SIZE));
        setSortField(rest.param(SORT_FIELD));
        setSortOrder(rest.param(SORT_ORDER));
        setSortType(rest.param(SORT_TYPE));
        setFilter(rest.paramAsBoolean(DETAILED, true));
    }

    /**
     * Lets the final setters in this class return the concrete subclass for chaining.
     */
    protected abstract Request self();

    /**
     * Each subclass decides which source fields a search returns; the action passes this straight
     * to the store.
     */
    protected abstract FetchSourceContext fetchSource();

    public final Request setFrom(Integer from) {
        // A null from resets it to 0 and does not keep the previous value.
        this.from = from == null ? DEFAULT_FROM : from;
        return self();
    }

    public final int getFrom() {
        return this.from;
    }

    public final Request setSize(Integer size) {
        // A null size resets it to 500.
        this.size = size == null ? DEFAULT_SIZE : size;
        return self();
    }

    public final int getSize() {
        return this.size;
    }

    public Request setFilter(Boolean filter) {
        this.filter = filter;
        return self();
    }

    public final Request setSortField(String sortField) {
        this.sortField = sortField;
        return self();
    }

    public final String getSortField() {
        return this.sortField;
    }

    public final Request setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        return self();
    }

    public final Request setSortOrder(String sortOrder) {
        // A null string clears the order. Otherwise SortOrder.fromString accepts "asc" or "desc"
        // in any letter case and throws IllegalArgumentException for any other value.
        this.sortOrder = sortOrder == null ? null : SortOrder.fromString(sortOrder);
        return self();
    }

    public final Request setSortType(String sortType) {
        this.sortType = sortType;
        return self();
    }

    public final boolean isFilter() {
        // An unset flag counts as true, so a request that never had setFilter called behaves as
        // detailed.
        return this.filter == null ? true : this.filter;
    }

    public final SortOrder getSortOrder() {
        return this.sortOrder;
    }

    public final String getSortType() {
        return this.sortType;
    }

    /**
     * Fields are read in the exact order writeTo writes them: parent, from, size, sort field,
     * order, type, filter.
     */
    protected AbstractSearchRequest(StreamInput in) throws IOException {
        super(in);
        this.from = in.readInt();
        this.size = in.readInt();
        this.sortField = in.readOptionalString();
        // The order travels as its string form and is parsed back here; a null string stays null.
        setSortOrder(in.readOptionalString());
        setSortType(in.readOptionalString());
        this.filter = in.readOptionalBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeInt(this.from);
        out.writeInt(this.size);
        out.writeOptionalString(this.sortField);
        // SortOrder.toString gives "asc" or "desc", which the stream constructor turns back into
        // the same value.
        out.writeOptionalString(this.sortOrder == null ? null : this.sortOrder.toString());
        out.writeOptionalString(this.sortType);
        out.writeOptionalBoolean(this.filter);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Both checks run, so a request with from -1 and size -5 gets two errors in one exception;
        // null means the request is valid.
        ActionRequestValidationException validationException = null;

        if (this.from < 0) {
            validationException = ValidateActions.addValidationError("\"" + FROM + "\" parameter value cannot be negative",
                    validationException);
        }
        if (this.size < 0) {
            validationException = ValidateActions.addValidationError("\"" + SIZE + "\" parameter value cannot be negative",
                    validationException);
        }

        return validationException;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AbstractSearchRequest)) {
            return false;
        } else {
            AbstractSearchRequest o = (AbstractSearchRequest) other;
            // isFilter is compared rather than the raw field, so an unset flag and an explicit
            // true count as equal.
            return Objects.equals(this.getFrom(), o.getFrom()) && 
            	   Objects.equals(this.getSize(), o.getSize()) &&
            	   Objects.equals(this.getSortField(), o.getSortField()) && 
                   Objects.equals(this.getSortOrder(), o.getSortOrder()) &&
                   Objects.equals(this.getSortType(), o.getSortType()) &&
                   Objects.equals(this.isFilter(), o.isFilter());
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, including isFilter, so requests that are equal also hash
        // the same.
        return Objects.hash(this.getFrom(), this.getSize(), this.isFilter(), this.getSortField(), this.getSortType(),
                this.getSortOrder());
    }
}
