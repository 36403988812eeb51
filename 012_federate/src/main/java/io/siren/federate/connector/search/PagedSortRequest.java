/*
 * Base request for paged, sorted listings run on the master node: offset, page size and an
 * optional sort field, order and type. It can be filled from REST parameters, from setters that
 * return the concrete subclass through self(), or from the transport stream. validate rejects
 * negative paging before execution.
 */
package io.siren.federate.connector.search;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.search.sort.SortOrder;

public abstract class PagedSortRequest<Request extends PagedSortRequest<Request>> extends MasterNodeRequest<Request>
{
	private int from;
	private int size;
	private String sortField;
	private SortOrder sortOrder;
	private String sortType;

	/**
	 * Defaults are 0 and 500; the sort fields stay null.
	 */
	protected PagedSortRequest()
	{
		this.from = DEFAULT_FROM;
		this.size = DEFAULT_SIZE;
	}

	/**
	 * Missing from or size parameters fall back to 0 and 500, and absent sort parameters stay
	 * null.
	 */
	protected PagedSortRequest(RestRequest rest)
	{
		this.setFrom(rest.paramAsInt(FROM_PARAM, DEFAULT_FROM));
		this.setSize(rest.paramAsInt(SIZE_PARAM, DEFAULT_SIZE));
		this.setSortField(rest.param(SORT_FIELD_PARAM));
		this.setSortOrder(rest.param(SORT_ORDER_PARAM));
		this.setSortType(rest.param(SORT_TYPE_PARAM));
	}

	/**
	 * Lets the setters declared here return the concrete request type, so calls chain without
	 * casts.
	 */
	protected abstract Request self();

	public static final String FROM_PARAM = "from";
	public static final String SIZE_PARAM = "size";
	public static final String SORT_FIELD_PARAM = "sort_field";
	public static final String SORT_ORDER_PARAM = "sort_order";
	public static final String SORT_TYPE_PARAM = "sort_type";

	public static final int DEFAULT_FROM = 0;
	public static final int DEFAULT_SIZE = 500;

	/**
	 * A null argument resets to the default, so setFrom(null) gives 0 and setSize(null) gives 500.
	 */
	public final Request setFrom(Integer from)
	{
		this.from = from == null ? DEFAULT_FROM : from.intValue();
		return self();
	}

	public final int getFrom()
	{
		return this.from;
	}

	public final Request setSize(Integer size)
	{
		this.size = size == null ? DEFAULT_SIZE : size.intValue();
		return self();
	}

	public final int getSize()
	{
		return this.size;
	}

	public final Request setSortField(String sortField)
	{
		this.sortField = sortField;
		return self();
	}

    public final String getSortField()
    {
        return this.sortField;
    }

	public final Request setSortOrder(SortOrder sortOrder)
	{
		this.sortOrder = sortOrder;
		return self();
	}

	/**
	 * Null clears the order; any other text is parsed by SortOrder.fromString, so "desc" becomes
	 * SortOrder.DESC.
	 */
	public final Request setSortOrder(String sortOrder)
	{
		this.sortOrder = sortOrder == null ? null : SortOrder.fromString(sortOrder);
		return self();
	}

	public final Request setSortType(String sortType)
	{
		this.sortType = sortType;
		return self();
	}

    public final SortOrder getSortOrder()
    {
        return this.sortOrder;
    }

    public final String getSortType()
    {
        return this.sortType;
    }

	/**
	 * Reads fields in the exact order writeTo writes them: from, size, sort field, sort order as
	 * text, then sort type. Both sides must change together.
	 */
	protected PagedSortRequest(StreamInput in)
			throws IOException
	{
		super(in);
		this.from = in.readInt();
		this.size = in.readInt();
		this.sortField = in.readOptionalString();
		this.setSortOrder(in.readOptionalString());
		this.setSortType(in.readOptionalString());
	}

	@Override
	public void writeTo(StreamOutput out)
		throws IOException
	{
		super.writeTo(out);
		out.writeInt(this.from);
		out.writeInt(this.size);
		out.writeOptionalString(this.sortField);
		// The order goes out as text so the reading constructor can parse it back through
		// setSortOrder.
		out.writeOptionalString(this.sortOrder == null ? null : this.sortOrder.toString());
		out.writeOptionalString(this.sortType);
	}

	/**
	 * Collects every problem into one exception and returns null when there is none; from = -1
	 * with size = -5 yields both messages.
	 */
	@Override
	public ActionRequestValidationException validate()
	{
		ActionRequestValidationException validationException = null;
		if(from < 0)
			validationException = ValidateActions.addValidationError("\"from\" parameter value cannot be negative", validationException);
		if(size < 0)
			validationException = ValidateActions.addValidationError("\"size\" parameter value cannot be negative", validationException);
		return validationException;
	}
}
