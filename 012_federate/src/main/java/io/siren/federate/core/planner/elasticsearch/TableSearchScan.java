/*
 * Planner node for a search against an Elasticsearch table, built from a RexCall whose single
 * operand carries the search request and an optional request id. The constructor obtains the
 * request through the SearchRequestCloner in the planner context and keeps the id. Subclasses
 * decide how the request runs through buildRequest and withTraits, while copy always delegates to
 * withTraits. Collector settings are mutable state, set after construction and merged through
 * accept. getDataOutputId describes the output as a SearchFragment identified by columns, request,
 * table version and collector class.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.action.join.CollectorSettings;
import io.siren.federate.core.data.output.DataId;
import io.siren.federate.core.planner.ColumnsHolder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rex.SearchRequestRexNode;
import io.siren.federate.core.planner.schema.ElasticsearchTable;
import io.siren.federate.core.request.SearchRequestCloner;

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
import org.apache.calcite.plan.Context;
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
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class TableSearchScan extends TableFunctionScan implements ElasticsearchRelNode {

    /**
     * Parsed once in the constructor. QueryRewriter later replaces its query in place, so the
     * request is mutable even though the field is final.
     */
    protected final SearchRequest searchRequest;

    /**
     * Null when the operand carries no request id. getSearchRequestId exposes it as an Optional,
     * and QueryRewriter matches it against join clauses.
     */
    protected final UUID searchRequestId;

    protected final ElasticsearchTable table;

    /**
     * Not set by the constructor; it stays null until setCollectorSettings is called.
     */
    protected CollectorSettings collectorSettings;

    public void setCollectorSettings(CollectorSettings collectorSettings) {
        this.collectorSettings = collectorSettings;
    }

    public CollectorSettings getCollectorSettings() {
        return collectorSettings;
    }

    public ElasticsearchTable getTable() {
        return table;
    }

    public Optional<UUID> getSearchRequestId() {
        return Optional.ofNullable(searchRequestId);
    }

    public SearchRequest getSearchRequest() {
        return this.searchRequest;
    }

    /**
     * The base copy drops both the inputs argument and the collector settings, producing a scan
     * with no inputs.
     */
    public TableSearchScan withTraits(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        final TableSearchScan rel = new TableSearchScan(getCluster(), traitSet, rexCall, elementType, rowType,  table);
        return rel;
    }

    public TableSearchScan(RelOptCluster cluster, RelTraitSet traitSet, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        this(cluster, traitSet, Collections.emptyList(), rexCall, elementType, rowType,  elasticsearchTable);
    }

    public TableSearchScan(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable) {
        // No column mappings are passed to Calcite.
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
        this.table = elasticsearchTable;
        // Both helpers expect rexCall to be a RexCall with exactly one operand, which is checked
        // only by asserts.
        this.searchRequest = parseSearchRequest(((RexCall) rexCall));
        this.searchRequestId = extractSearchRequestId(((RexCall) rexCall)).orElse(null);
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Field names come from the current row type, so a scan projected to fewer columns yields
        // a different fragment.
        final String[] projectedFields = this.getRowType().getFieldNames().toArray(new String[0]);
        // The collector class name is null when no settings are set, and a null name is left out
        // of the fragment key.
        final String collectorClass = getCollectorSettings() != null ? getCollectorSettings().getCollectorClass().getName() : null;
        return Optional.of(
                new SearchFragment(projectedFields, searchRequest, table.getTableVersion(), collectorClass)
        );
    }


    private Optional<UUID> extractSearchRequestId(RexCall rexCall) {
        final List<RexNode> operands = rexCall.getOperands();
        assert operands.size() == 1;
        // Operands of any other type give no id rather than failing.
        if (operands.get(0) instanceof SearchRequestRexNode) {
            return ((SearchRequestRexNode) operands.get(0)).getRequestId();
        }
        return Optional.empty();
    }

    SearchRequest cloneSearchRequest(SearchRequest searchRequest) {
        // The planner context must provide a SearchRequestCloner.
        final Context caliteContext = getCluster().getPlanner().getContext();
        final SearchRequestCloner searchRequestCloner = caliteContext.unwrap(SearchRequestCloner.class);
        return searchRequestCloner.cloneRequest(searchRequest);

    }

    private SearchRequest parseSearchRequest(RexCall rexCall) {
        return cloneSearchRequest(extractSearchRequest(rexCall));
    }

    private SearchRequest extractSearchRequest(RexCall rexCall) {
        final List<RexNode> operands = rexCall.getOperands();
        assert operands.size() == 1;
        // The single operand must be a SearchRequestRexNode here.
        return ((SearchRequestRexNode)operands.get(0)).getSearchRequest();
    }

    @Override public RelOptCost computeSelfCost(RelOptPlanner planner,
                                                RelMetadataQuery mq) {

        float f =  1f;
        // Reports a tenth of the cost TableFunctionScan computes. For example, a base cost of 100
        // rows becomes 10.
        return super.computeSelfCost(planner, mq).multiplyBy(.1);

    }

    @Override public ActionRequestBuilder buildRequest(ElasticsearchImplementor implementor) {
        // Each concrete scan overrides this. Reaching it means the plan still holds a base
        // TableSearchScan.
        throw new UnsupportedOperationException("TableSearchScan has not been transposed");
    }

    @Override
    public void accept(ElasticsearchRelNode rel) {
        // Merges the other scan's collector settings into this scan's settings, which must already
        // be set. Any node that is not a TableSearchScan is rejected with a PlannerException.
        if (rel instanceof TableSearchScan) {
            CollectorSettings thatSettings = ((TableSearchScan) rel).getCollectorSettings();
            CollectorSettings thisSettings = getCollectorSettings();
            thisSettings.merge(thatSettings);
        } else {
            throw new PlannerException("Cannot merge with " + rel.getClass().getSimpleName());
        }
    }

    @Override public RelWriter explainTerms(RelWriter pw) {
        // Inputs are labelled input#0, input#1 and so on in the plan output.
        for (Ord<RelNode> ord : Ord.zip(getInputs())) {
            pw.input("input#" + ord.i, ord.e);
        }
        // Only the request id is described, not the query itself.
        pw.item("invocation", describeInvocation())
                .item("rowType", this.rowType);
        if (getElementType() != null) {
            pw.item("elementType", getElementType());
        }
        return pw;
    }


    private String describeInvocation() {
        try {
            final StringBuilder stringBuilder = new StringBuilder();
            return stringBuilder.append("SearchRequest{")
                    .append("id=")
                    .append(searchRequestId)
                    .append('}').toString();
        } catch (Exception e) {
            final StringBuilder stringBuilder = new StringBuilder();
            // On failure, the invocation is rendered as a small JSON error object carrying the
            // exception's detailed message.
            return stringBuilder.append("{ \"error\" : \"")
                    .append(ExceptionsHelper.detailedMessage(e))
                    .append("\"}")
                    .toString();
        }
    }

    @Override
    public TableFunctionScan copy(RelTraitSet set, List list, RexNode node, Type type, RelDataType type1, Set set1) {
        // Routing through withTraits lets each subclass return its own type.
        return this.withTraits(set, list, node, type, type1, set1);
    }

    /**
     * Contains information needed by all elasticsearch search request elements
     */
    public static final class SearchFragment extends ColumnsHolder implements ToXContentFragment {

        private SearchRequest request;

        private long tableVersion;

        private String collectorClass;

        /**
         * Computed once at construction from the other fields. Those fields are not reassigned
         * afterwards, so the key stays consistent with them.
         */
        private final String key;

        public SearchFragment(String[] columns, SearchRequest request, long tableVersion) {
            this(columns, request, tableVersion,null);
        }

        public SearchFragment(String[] columns, SearchRequest request, long tableVersion, @Nullable String collectorClass) {
            super(columns);
            this.request = request;
            this.tableVersion = tableVersion;
            this.collectorClass = collectorClass;
            this.key = computeKey();
        }

        /**
         * Reads columns, request, table version and optional collector class in the order writeTo
         * writes them, then rebuilds the key.
         */
        public SearchFragment(StreamInput in) throws IOException {
            super(in);
            this.request = new SearchRequest();
            this.request.readFrom(in);
            this.tableVersion = in.readLong();
            this.collectorClass = in.readOptionalString();
            this.key = computeKey();
        }

        /**
         * The format is columnsHash-requestHash-tableVersion, with an optional -collectorHash
         * suffix. For example, a column hash of 17, a request hash of 42 and version 3 with no
         * collector give 17-42-3. Adding a collector whose name hashes to 5 gives 17-42-3-5.
         */
        private String computeKey() {
            final StringBuilder builder = new StringBuilder();
            builder
                    .append(Arrays.hashCode(getColumns()))
                    .append('-')
                    .append(Objects.hashCode(request))
                    .append('-')
                    .append(tableVersion);
            if (collectorClass != null) {
                builder.append('-').append(Objects.hashCode(collectorClass));
            }
            return builder.toString();
        }

        @Override
        public String getKey() {
            return this.key;
        }

        @Override
        public boolean equals(Object other) {
            // ColumnsHolder checks column equality first; the request, table version and collector
            // class must then match.
            if (!super.equals(other)) {
                return false;
            }
            if (other == null || !(other instanceof SearchFragment)) {
                return false;
            }
            SearchFragment that = (SearchFragment) other;
            return Objects.equals(request, that.request) &&
                    Objects.equals(tableVersion, that.tableVersion) &&
                    Objects.equals(collectorClass, that.collectorClass);
        }

        @Override
        public int hashCode() {
            int hashcode = super.hashCode();
            // Combines the ColumnsHolder hash with the same three fields that equals compares,
            // keeping the two methods consistent.
            hashcode = 31 * hashcode + Objects.hash(request, tableVersion, collectorClass);
            return hashcode;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // The field order here must match the StreamInput constructor.
            request.writeTo(out);
            out.writeLong(tableVersion);
            out.writeOptionalString(collectorClass);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            // Writes the fragment as a single value built from toString().
            return builder.value(toString());
        }

    }


}
