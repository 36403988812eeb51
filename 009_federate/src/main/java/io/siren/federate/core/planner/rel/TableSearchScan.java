/*
 * Plans a search table function by building a search request from the call's single operand. The
 * request is cloned through the planner context's RequestCloner, and the clone is kept along with
 * the table and any request id taken from the operand. Collector settings are attached later
 * through the setter, and visitChild merges in the settings of child scans. These settings also
 * feed the data output id, a VersionedSearchTable keyed on projected columns, request, table
 * version and collector class. This base scan cannot build an executable request, so a subclass
 * must replace it before execution.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.action.broadcast.CollectorSettings;
import io.siren.federate.core.data.output.DataId;
import io.siren.federate.core.planner.ColumnsWritable;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.context.RequestCloner;
import io.siren.federate.core.planner.rex.QueryRexNode;
import io.siren.federate.core.planner.rex.SearchRexNode;
import io.siren.federate.core.planner.index.IndexTable;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Invoking a search table function. Column mappings are null in this
 * class.
 *
 */
public class TableSearchScan extends TableFunctionScan
    implements ElasticsearchNode {

  /**
   * Built once at construction; copies derive their own from their rexCall.
   */
  protected final SearchRequest searchRequest;
  /**
   * Null unless the operand is a SearchRexNode that carries a request id.
   */
  protected final UUID searchId;
  protected final IndexTable esTable;
  /**
   * Mutable and null until setCollectorSettings is called; the base copyWithInputs does not carry
   * it over.
   */
  private CollectorSettings collectorSettings;

  public TableSearchScan(RelOptCluster cluster, RelTraitSet traitSet,
      RexNode rexCall, Type elementType, RelDataType rowType,
      IndexTable elasticsearchTable) {
    this(cluster, traitSet, Collections.emptyList(), rexCall, elementType,
        rowType, elasticsearchTable);
  }

  public TableSearchScan(RelOptCluster cluster, RelTraitSet traitSet,
      List<RelNode> inputs, RexNode rexCall, Type elementType,
      RelDataType rowType, IndexTable elasticsearchTable) {
    // Column mappings are passed as null, so this scan declares no input-to-output column mapping.
    super(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
    this.esTable = elasticsearchTable;
    // The cast requires rexCall to be a RexCall; any other node throws ClassCastException.
    this.searchRequest = cloneRequest((RexCall) rexCall);
    searchId = extractSearchId((RexCall) rexCall).orElse(null);
  }

  public void setCollectorSettings(CollectorSettings collectorSettings) {
    this.collectorSettings = collectorSettings;
  }

  public CollectorSettings getCollectorSettings() {
    return this.collectorSettings;
  }

  public IndexTable getEsTable() {
    return esTable;
  }

  public Optional<UUID> getSearchId() {
    return Optional.ofNullable(searchId);
  }

  public SearchRequest getSearchRequest() {
    return searchRequest;
  }

  @Override
  public Optional<DataId> getDataOutputId() {
    String[] projectedFields = getRowType().getFieldNames().stream().toArray(String[]::new);
    String collectorClass = getCollectorSettings() != null ? getCollectorSettings().getCollectorClass().getName() : null;
    // Two scans with the same projected fields, request, table version and collector class yield
    // equal ids; a scan without collector settings records null for the class.
    return Optional.of(new VersionedSearchTable(projectedFields, getSearchRequest(), esTable.getTableVersion(), collectorClass));
  }

  private Optional<UUID> extractSearchId(RexCall rexCall) {
    List<RexNode> operands = rexCall.getOperands();
    // The call must carry exactly one operand.
    assert (operands.size() == 1);
    if (operands.get(0) instanceof SearchRexNode) {
      return ((SearchRexNode) operands.get(0)).getRequestId();
    }
    return Optional.empty();
  }

  private SearchRequest cloneRequest(RexCall rexCall) {
    // The planner context must supply a RequestCloner; if it has none, unwrap yields null and the
    // copy call throws.
    RequestCloner cloner = getCluster().getPlanner().getContext()
        .unwrap(RequestCloner.class);
    return cloner.copy(buildSearchRequest(rexCall));
  }

  private SearchRequest buildSearchRequest(RexCall rexCall) {
    List<RexNode> operands = rexCall.getOperands();
    assert (operands.size() == 1);
    // A SearchRexNode already holds a full request, which is used as it is, with its own indices
    // and types.
    if (operands.get(0) instanceof SearchRexNode) {
      return ((SearchRexNode) operands.get(0)).getRequest();
    }
    QueryBuilder query;
    // A QueryRexNode supplies a query object; any other operand is read as a string literal and
    // wrapped as a wrapper query, e.g. a literal holding a query's JSON text.
    if (operands.get(0) instanceof QueryRexNode) {
      query = (QueryBuilder) ((QueryRexNode) operands.get(0)).getQuery();
    } else {
      query = QueryBuilders.wrapperQuery(RexLiteral.stringValue(operands.get(0)));
    }
    // Size 0 asks for no hits, so the built request is defined by the query and the table's
    // indices and types.
    SearchRequest request = new SearchRequest(this.esTable.getIndices())
        .types(this.esTable.getTypes())
        .source(SearchSourceBuilder.searchSource()
            .query(query).size(0));
    return request;
  }

  public TableSearchScan copyWithInputs(RelTraitSet traitSet,
      List<RelNode> inputs, RexNode rexCall, Type elementType,
      RelDataType rowType, Set<RelColumnMapping> columnMappings) {
    // The inputs and column mappings given are dropped, and collector settings are not copied, so
    // a copy starts with none.
    return new TableSearchScan(getCluster(), traitSet, rexCall, elementType,
        rowType, this.esTable);
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner,
      RelMetadataQuery mq) {
    final float factor = 1.0F;
    // Scales the default table-function cost by 0.1, so the planner rates search scans below the
    // default estimate.
    return super.computeSelfCost(planner, mq).multiplyBy(0.1);
  }

  @Override
  public ActionRequestBuilder buildRequest(Implementor implementor) {
    // Executable scans are subclasses that override this; reaching here means a plain
    // TableSearchScan was left in the plan.
    throw new UnsupportedOperationException(
        "TableSearchScan has not been transposed");
  }

  @Override
  public void visitChild(ElasticsearchNode rel) {
    if (rel instanceof TableSearchScan) {
      CollectorSettings thatSettings = ((TableSearchScan) rel)
          .getCollectorSettings();
      CollectorSettings thisSettings = getCollectorSettings();
      // Folds the child's settings into this scan's own, which must have been set beforehand.
      thisSettings.merge(thatSettings);
    } else {
      // Only other search scans can be merged; any other node kind fails planning.
      throw new PlannerException(
          "Cannot merge with " + rel.getClass().getSimpleName());
    }
  }

  public RelWriter explainTerms(RelWriter pw) {
    for (Ord<RelNode> ord : Ord.zip(getInputs())) {
      // Inputs are labelled input#0, input#1 and so on in the plan explanation.
      pw.input("input#" + ord.i, ord.e);
    }
    // The invocation text includes the search id and the source JSON, so scans that differ in
    // either are written differently.
    pw.item("invocation", describeInvocation()).item("rowType", rowType);
    if (getElementType() != null) {
      pw.item("elementType", getElementType());
    }
    return pw;
  }

  private String describeInvocation() {
    try {
      XContentBuilder builder = XContentFactory.jsonBuilder();
      searchRequest.source().toXContent(builder, ToXContent.EMPTY_PARAMS);
      return "SearchRequest" + "{id="
          + ((searchId != null) ? searchId.toString() : "null") + ", indices="
          + Arrays.toString(searchRequest.indices()) + ", types="
          + Arrays.toString(searchRequest.types()) + ", source="
          + builder.string() + '}';
    } catch (Exception e) {
      // A serialization failure becomes an error text instead of an exception, so explaining a
      // plan does not throw.
      return "{ \"error\" : \"" + ExceptionsHelper.detailedMessage(e) + "\"}";
    }
  }

  /**
   * Calcite's raw-typed copy is routed through copyWithInputs, so subclasses that override it keep
   * their own type.
   */
  @Override
  public TableFunctionScan copy(RelTraitSet set, List list, RexNode node,
      Type type, RelDataType type1, Set set1) {
    return copyWithInputs(set, list, node, type, type1, set1);
  }

  /**
   * Identifies a scan's output by its projected columns, search request, table version and
   * optional collector class name, and can be written to and read from a stream.
   */
  public static final class VersionedSearchTable extends ColumnsWritable {
    private SearchRequest request;
    private long tableVersion;
    private String collectorClass;

    public VersionedSearchTable(String[] columns, SearchRequest request,
        long tableVersion) {
      this(columns, request, tableVersion, null);
    }

    public VersionedSearchTable(String[] columns, SearchRequest request,
        long tableVersion, @Nullable String collectorClass) {
      super(columns);
      this.request = request;
      this.tableVersion = tableVersion;
      this.collectorClass = collectorClass;
    }

    /**
     * Reads fields in exactly the order writeTo writes them: columns, request, version, then the
     * optional collector class; changing one side without the other breaks decoding.
     */
    public VersionedSearchTable(StreamInput in) throws IOException {
      super(in);
      this.request = new SearchRequest();
      this.request.readFrom(in);
      this.tableVersion = in.readLong();
      this.collectorClass = in.readOptionalString();
    }

    @Override
    public String getDigest() {
      StringBuilder builder = new StringBuilder();
      // Digest example: column hash 17, request hash 42 and version 3 give 17-42-3; a collector
      // class adds a fourth part with its hash.
      builder.append(Arrays.hashCode(getColumns()));
      builder.append('-');
      builder.append(Objects.hashCode(request));
      builder.append('-');
      builder.append(tableVersion);
      // Without a collector class the digest has three parts, so it differs from any digest that
      // includes one.
      if (collectorClass != null) {
        builder.append('-');
        builder.append(Objects.hashCode(collectorClass));
      }
      return builder.toString();
    }

    @Override
    public boolean equals(Object other) {
      // Column equality is checked by the superclass first; request, version and collector class
      // are compared here.
      if (!super.equals(other))
        return false;
      if (other == null)
        return false;
      if (other instanceof VersionedSearchTable) {
        final VersionedSearchTable that = (VersionedSearchTable) other;
        return Objects.equals(this.request, that.request)
            && Objects.equals(this.tableVersion, that.tableVersion)
            && Objects.equals(this.collectorClass, that.collectorClass);
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      int hashcode = super.hashCode();
      // Combines the superclass hash with the hash of the remaining fields using the usual 31
      // multiplier, matching the fields that equals compares.
      hashcode = 31 * hashcode
          + Objects.hash(request, tableVersion, collectorClass);
      return hashcode;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);
      this.request.writeTo(out);
      out.writeLong(tableVersion);
      // Written as an optional string, so a null collector class survives the round trip.
      out.writeOptionalString(collectorClass);
    }
  }

}
