/*
 * Base planner relation for one search over a table. The constructor reads the SearchRequestNode
 * that must be the rexCall's single operand, takes its request through the planner context's
 * SearchRequestCloner and keeps its optional request id. Collector settings are mutable and null
 * until set. getDataOutputId derives an identity from the projected columns, request, table
 * version, DLS/FLS and collector class, held in the nested TableSearchScanDataId, which also
 * serialises itself and yields a cache key. The base class cannot be executed; subclasses supply
 * toActionRequestBuilder.
 */
package io.siren.federate.core.planner.exec;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.planner.ProjectionDataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rewrite.SearchRequestCloner;
import io.siren.federate.core.planner.rex.SearchRequestNode;
import io.siren.federate.core.planner.schema.SearchTable;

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
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Table function scan over a search request on an Elasticsearch table.
 */
public class TableSearchScan extends TableFunctionScan implements DistributedConvention {

    /**
     * Its query is replaced by JoinQueryRewriter after construction, followed by a digest
     * recompute.
     */
    protected final SearchRequest searchRequest;

    /**
     * Null when the SearchRequestNode carries no id; joins are matched to inputs by this value.
     */
    protected final UUID requestId;

    protected final SearchTable elasticsearchTable;

    /**
     * Null until setCollectorSettings is called. The setter and CollectorScan copies store
     * references, so several scans may hold the same object.
     */
    protected CollectorSettings collectorSettings;

    public TableSearchScan(
            RelOptCluster cluster, RelTraitSet traitSet, RexNode rexCall,
            Type elementType, RelDataType rowType, SearchTable elasticsearchTable) {
        this(cluster, traitSet, Collections.emptyList(), rexCall, elementType, rowType, elasticsearchTable);
    }

    public TableSearchScan(
            RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs,
            RexNode rexCall, Type elementType, RelDataType rowType, SearchTable elasticsearchTable) {
        // No column mappings are given to Calcite. This call also sets the cluster, which
        // cloneSearchRequest needs for the planner context.
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
        this.elasticsearchTable = elasticsearchTable;
        // The request is taken first, and its cast fails unless the operand is a
        // SearchRequestNode, so the id extraction below only ever sees such operands.
        this.searchRequest = cloneSearchRequest((RexCall) rexCall);
        this.requestId = extractRequestId((RexCall) rexCall).orElse(null);
    }

    public void setCollectorSettings(CollectorSettings collectorSettings) {
        this.collectorSettings = collectorSettings;
    }

    public CollectorSettings getCollectorSettings() {
        return collectorSettings;
    }

    public SearchTable getElasticsearchTable() {
        return elasticsearchTable;
    }

    public Optional<UUID> getRequestId() {
        return Optional.ofNullable(requestId);
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Built anew on each call and always present. For example, a row type (id, name) with no
        // collector settings gives columns [id, name] and a null collector class.
        String[] projectedFields = getRowType().getFieldNames()
            .stream()
            .toArray(String[]::new);
        String collectorClass = getCollectorSettings() != null
            ?  getCollectorSettings().getCollectorClass().getName()
            : null;
        return Optional.of(
            new TableSearchScanDataId(
                projectedFields,
                getSearchRequest(),
                elasticsearchTable.getVersion(),
                elasticsearchTable.getDlsFls(),
                collectorClass
            )
        );
    }

    private Optional<UUID> extractRequestId(RexCall rexCall) {
        List<RexNode> operands = rexCall.getOperands();
        // Checked only with assertions enabled; otherwise extra operands are ignored.
        assert operands.size() == 1;

        if (operands.get(0) instanceof SearchRequestNode) {
            return ((SearchRequestNode) operands.get(0)).getSearchRequestId();
        } else {
            return Optional.empty();
        }
    }

    private SearchRequest cloneSearchRequest(RexCall rexCall) {
        // The cloner comes from the planner context, which must provide one.
        SearchRequestCloner cloner =
                (SearchRequestCloner)
                        getCluster().getPlanner().getContext().unwrap(SearchRequestCloner.class);
        return cloner.cloneRequest(extractSearchRequest(rexCall));
    }

    private SearchRequest extractSearchRequest(RexCall rexCall) {
        List<RexNode> operands = rexCall.getOperands();
        assert operands.size() == 1;

        return ((SearchRequestNode) operands.get(0)).getSearchRequest();
    }

    /**
     * The base copy drops the given inputs and the collector settings, keeping only traits, call,
     * types and table.
     */
    public TableSearchScan copyWith(
            RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
            Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        return new TableSearchScan(getCluster(),
                traitSet, rexCall, elementType, rowType, elasticsearchTable);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        float cost = 1.0f;
        // Reports one tenth of the cost Calcite computes for a table function scan.
        return super.computeSelfCost(planner, mq).multiplyBy(0.1);
    }

    @Override
    public ActionRequestBuilder toActionRequestBuilder(ScanImplementor implementor) {
        // Only subclasses produce a request; reaching this means the scan was not replaced by one
        // of them.
        throw new UnsupportedOperationException("TableSearchScan has not been transposed");
    }

    @Override
    public void mergeWith(DistributedConvention rel) {
        // Only another TableSearchScan can be merged. The other scan's settings are merged into
        // this scan's settings object, which must not be null, and any scan sharing that object
        // sees the change.
        if (rel instanceof TableSearchScan == false) {
            throw new PlannerException("Cannot merge with {}", rel.getClass().getSimpleName());
        }
        CollectorSettings thatSettings = ((TableSearchScan) rel).getCollectorSettings();
        CollectorSettings thisSettings = getCollectorSettings();
        thisSettings.merge(thatSettings);
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        // The super method is not called: the search request is printed as JSON in place of the rexCall.
        for (Ord<RelNode> ord : Ord.zip(getInputs())) {
            // Inputs are written as input#0, input#1 and so on, in input order.
            pw.input("input#" + ord.i, ord.e);
        }
        // The request JSON stands in for the call, so two scans with different queries get
        // different digests.
        pw.item("invocation", describeSearchRequest())
                .item("rowType", rowType);
        if (getElementType() != null) {
            pw.item("elementType", getElementType());
        }
        return pw;
    }

    private String describeSearchRequest() {
        // Any failure while rendering yields an error JSON string instead of an exception, so
        // explaining a plan does not fail.
        try {
            final XContentBuilder builder = XContentFactory.jsonBuilder();
            searchRequest.source().toXContent(builder, ToXContent.EMPTY_PARAMS);
            return "SearchRequest{" +
                    "id=" + (requestId != null ? requestId.toString() : "null") +
                    ", indices=" + Arrays.toString(searchRequest.indices()) +
                    ", types=" + Arrays.toString(searchRequest.types()) +
                    ", source=" + Strings.toString(builder) +
                    '}';
        } catch (Exception e) {
            return "{ \"error\" : \"" + ExceptionsHelper.detailedMessage(e) + "\"}";
        }
    }

    @Override
    public TableFunctionScan copy(
            RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
            Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Identity of a scan's output: two ids are equal only when the parent comparison passes and
     * the request, table version, DLS/FLS list and collector class all match.
     */
    public final static class TableSearchScanDataId extends ProjectionDataId implements ToXContentFragment {
        private final SearchRequest request;
        private final long tableVersion;
        private final String collectorClass;
        private final List<String> dlsFls;

        public TableSearchScanDataId(
                String[] columns,
                SearchRequest request,
                long tableVersion
        ) {
            // Leaves DLS/FLS and the collector class null, so neither adds a part to the cache
            // key.
            this(columns, request, tableVersion, null, null);
        }

        public TableSearchScanDataId(
                String[] columns,
                SearchRequest request,
                long tableVersion,
                @Nullable List<String> dlsFls,
                @Nullable String collectorClass
        ) {
            super(columns);
            this.request = request;
            this.tableVersion = tableVersion;
            this.dlsFls = dlsFls;
            this.collectorClass = collectorClass;
        }

        public TableSearchScanDataId(StreamInput in) throws IOException {
            // Reads fields in the order writeTo writes them: parent fields, request, version, a
            // presence flag before the DLS/FLS list, then the optional collector class.
            super(in);
            this.request = new SearchRequest();
            this.request.readFrom(in);
            this.tableVersion = in.readLong();
            if (in.readBoolean()) {
                this.dlsFls = in.readList(StreamInput::readString);
            } else {
                this.dlsFls = null;
            }
            this.collectorClass = in.readOptionalString();
        }

        @Override
        public String describe() {
            return String.format("TableSearchScanDataId(%s, request=%s, tableVersion=%s, collectorClass=%s, dlsFls=%s)",
                    super.describe(),
                    request,
                    tableVersion,
                    collectorClass,
                    dlsFls
            );
        }

        @Override
        public String cacheKey() {
            StringBuilder builder = new StringBuilder();
            // Example: column hash 12, request hash 34, version 5, no DLS/FLS and a collector set
            // give 12-34-5-h, where h is the class name's hash. An absent part adds no separator.
            builder.append(Arrays.hashCode(getColumns())).append('-');
            builder.append(Objects.hashCode(this.request)).append('-');
            builder.append(this.tableVersion);
            if (dlsFls != null) {
                builder.append('-').append(Objects.hashCode(dlsFls));
            }
            if (collectorClass != null) {
                builder.append('-').append(Objects.hashCode(collectorClass));
            }
            return builder.toString();
        }

        @Override
        public boolean equals(Object other) {
            if (super.equals(other) == false) {
                return false;
            }

            // The parent check runs first; this type check then guards the cast.
            if (other == null || other instanceof TableSearchScanDataId == false) {
                return false;
            }
            TableSearchScanDataId that = (TableSearchScanDataId) other;
            // tableVersion is boxed for Objects.equals, so the two longs are compared by value.
            return Objects.equals(this.request, that.request) &&
                    Objects.equals(this.tableVersion, that.tableVersion) &&
                    Objects.equals(dlsFls, that.dlsFls) &&
                    Objects.equals(collectorClass, that.collectorClass);
        }

        @Override
        public int hashCode() {
            int hashcode = super.hashCode();
            // Mixes the parent hash with the same four fields that equals compares.
            hashcode = 31 * hashcode + Objects.hash(this.request, this.dlsFls, this.tableVersion, this.collectorClass);
            return hashcode;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Changing this order requires the same change in the StreamInput constructor.
            super.writeTo(out);
            request.writeTo(out);
            out.writeLong(tableVersion);
            // The boolean lets a null list be told apart from an empty one when it is read back.
            if (dlsFls != null) {
                out.writeBoolean(true);
                out.writeStringCollection(dlsFls);
            } else {
                out.writeBoolean(false);
            }
            out.writeOptionalString(collectorClass);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            // Writes the id as one value using toString().
            return builder.value(toString());
        }
    }
}
