/*
 * Carries the paging, sorting and detail options of a configuration-document search sent to the
 * master node. A request can be built from REST parameters, from a transport stream, or through
 * fluent setters that return the concrete subclass via self(). The stream constructor reads fields
 * in exactly the order writeTo writes them, so both must change together. validate() rejects a
 * negative from or size, and equals and hashCode use the same six options, reading an unset
 * detailed flag as true.
 */
package io.siren.federate.connector.action.configdocument.search;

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

/**
 * Request is the concrete subclass itself, so each setter can return it through self() without a
 * cast.
 */
public abstract class ConfigSearchRequest<Request extends ConfigSearchRequest<Request>>
  extends MasterNodeRequest<Request> {

  public static final String FROM_PARAM = "from";
  public static final String SIZE_PARAM = "size";
  public static final String SORT_FIELD_PARAM = "sort_field";
  public static final String SORT_ORDER_PARAM = "sort_order";
  public static final String SORT_TYPE_PARAM = "sort_type";
  public static final String DETAILED_PARAM = "detailed";

  public static final int DEFAULT_FROM = 0;
  public static final int DEFAULT_SIZE = 500;

  /**
   * Boxed so an unset flag stays null and is written as absent on the wire; isDetailed reads null
   * as true.
   */
  private Boolean detailed;
  private int from = DEFAULT_FROM;
  private int size = DEFAULT_SIZE;
  private String sortField;
  private SortOrder sortOrder;
  private String sortType;

  protected ConfigSearchRequest() {
  }

  /**
   * Field order must mirror writeTo: from, size, sort field, sort order as a string, sort type,
   * then detailed.
   */
  protected ConfigSearchRequest(StreamInput in) throws IOException {
    super(in);
    from = in.readInt();
    size = in.readInt();
    sortField = in.readOptionalString();
    // The sort order travels as a string and goes back through setSortOrderName, so a null stays
    // null.
    setSortOrderName(in.readOptionalString());
    setSortType(in.readOptionalString());
    detailed = in.readOptionalBoolean();
  }

  protected ConfigSearchRequest(RestRequest rest) {
    // Missing REST parameters fall back to from 0, size 500 and detailed true; the three sort
    // options stay null when absent.
    setFrom(rest.paramAsInt(FROM_PARAM, DEFAULT_FROM));
    setSize(rest.paramAsInt(SIZE_PARAM, DEFAULT_SIZE));
    setSortField(rest.param(SORT_FIELD_PARAM));
    setSortOrderName(rest.param(SORT_ORDER_PARAM));
    setSortType(rest.param(SORT_TYPE_PARAM));
    setDetailed(rest.paramAsBoolean(DETAILED_PARAM, true));
  }

  protected abstract Request self();
  protected abstract FetchSourceContext fetchSourceContext();

  /**
   * A null argument resets to the default, so setFrom(null) gives 0 and setSize(null) gives 500;
   * negative values are stored and only rejected by validate().
   */
  public final Request setFrom(Integer from) {
    this.from = (from == null) ? DEFAULT_FROM : from;
    return self();
  }

  public final int getFrom() {
    return this.from;
  }

  public final Request setSize(Integer size) {
    this.size = (size == null) ? DEFAULT_SIZE : size;
    return self();
  }

  public final int getSize() {
    return this.size;
  }

  public Request setDetailed(Boolean detailed) {
    this.detailed = detailed;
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

  /**
   * SortOrder.fromString accepts names such as "asc" or "desc" in any case and throws on an
   * unknown name, so a bad sort_order fails while the request is built.
   */
  public final Request setSortOrderName(String sortOrder) {
    this.sortOrder = (sortOrder == null) ? null : SortOrder.fromString(sortOrder);
    return self();
  }

  public final Request setSortType(String sortType) {
    this.sortType = sortType;
    return self();
  }

  public final boolean isDetailed() {
    return detailed == null ? true : detailed.booleanValue();
  }

  public final SortOrder getSortOrder() {
    return this.sortOrder;
  }

  public final String getSortType() {
    return this.sortType;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeInt(from);
    out.writeInt(size);
    out.writeOptionalString(sortField);
    // SortOrder.toString gives the lowercase name, which setSortOrderName reads back on the
    // receiving node.
    out.writeOptionalString(sortOrder == null ? null : sortOrder.toString());
    out.writeOptionalString(sortType);
    out.writeOptionalBoolean(detailed);
  }

  @Override
  public ActionRequestValidationException validate() {
    ActionRequestValidationException validationException = null;

    // Zero is allowed for both values. Each failed check adds its own message, so from=-1 with
    // size=-5 yields one exception holding two errors. A null return means the request passed.
    if (from < 0) {
      validationException =
        ValidateActions.addValidationError("\"from\" parameter value cannot be negative", validationException);
    }

    if (size < 0) {
      validationException =
        ValidateActions.addValidationError("\"size\" parameter value cannot be negative", validationException);
    }

    return validationException;
  }

  @Override
  public boolean equals(Object other) {
    if (! (other instanceof ConfigSearchRequest)) {
      return false;
    }
    ConfigSearchRequest<?> o = (ConfigSearchRequest<?>) other;
    // isDetailed is compared rather than the raw field, so a null flag equals an explicit true.
    return Objects.equals(getFrom(), o.getFrom())
      && Objects.equals(getSize(), o.getSize())
      && Objects.equals(getSortField(), o.getSortField())
      && Objects.equals(getSortOrder(), o.getSortOrder())
      && Objects.equals(getSortType(), o.getSortType())
      && Objects.equals(isDetailed(), o.isDetailed());
  }

  @Override
  public int hashCode() {
    // Hashes the same six values that equals compares, so equal requests get equal hashes.
    return Objects.hash(getFrom(), getSize(), isDetailed(), getSortField(), getSortType(), getSortOrder());
  }
}
