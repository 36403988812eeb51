/*
 * A Calcite table-function scan that stands for a search on an Elasticsearch table within a plan.
 * At construction it takes the call's single SearchRexNode operand, clones its SearchRequest
 * through the SearchRequestCloner found in the planner context, and reads the operand's join
 * position. Callers set the joins and collector settings afterwards. Copies share the joins list
 * by reference but do not carry the collector settings, and getDataOutputId and visit need those
 * settings to be set. Project fields map row-type columns onto table projections, network cost is
 * the largest cardinality among non-metadata fields, and this base scan refuses to build a
 * request.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ComputedProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.CacheableDataId;
import io.siren.federate.core.planner.CostFactory;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.plan.JoinPosition;
import io.siren.federate.core.planner.rex.SearchRexNode;
import io.siren.federate.core.planner.statistics.StatisticsQuery;
import io.siren.federate.core.planner.table.ElasticsearchTable;
import io.siren.federate.core.util.SearchRequestCloner;
import io.siren.federate.core.task.CollectorSettings;

import io.siren.federate.core.data.DataId;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Relationship of Elasticsearch {@link TableFunctionScan} in a {@link ElasticsearchRel} plan
 */
public class TableSearchScan extends TableFunctionScan implements ElasticsearchRel {

    /**
     * Built once in the constructor from the call operand through the planner context's cloner,
     * and never reassigned.
     */
    protected final SearchRequest searchRequest;
    protected final JoinPosition planSettings;
    protected final ElasticsearchTable table;
    /**
     * Null until setCollectorSettings is called, but getDataOutputId and visit dereference it.
     */
    protected CollectorSettings collectorSettings;
    /**
     * Starts as an immutable empty list, and setJoins replaces it by reference without copying.
     */
    protected List<Join> joins = Collections.emptyList();

    /**
     * Rebuilds the request and join position from the same call and reuses the other scan's joins
     * list. Collector settings are not copied, so they are null here until set.
     */
    public TableSearchScan(TableSearchScan that) {
        this(that.getCluster(), that.getTraitSet(), that.getInputs(),
                that.getCall(), that.getElementType(), that.getRowType(), that.getElasticsearchTable());
        this.joins = that.joins;
    }

    public TableSearchScan(
            final RelOptCluster cluster,
            final RelTraitSet traitSet,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType,
            ElasticsearchTable elasticsearchTable) {
        // TableFunctionScan receives null column mappings.
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
        this.table = elasticsearchTable;
        // The cloner is reached through getCluster(), which works only after super has stored the
        // cluster.
        this.searchRequest = buildSearchRequest((RexCall)rexCall);
        this.planSettings = findPlanSettings((RexCall)rexCall);
    }

    public void setJoins(List<Join> joins) {
        this.joins = joins;
    }

    public void setCollectorSettings(CollectorSettings collectorSettings) {
        this.collectorSettings = collectorSettings;
    }

    public CollectorSettings getCollectorSettings() {
        return collectorSettings;
    }

    /**
     * Retrieve the field information for the projection.
     *
     * @return the fields of the row type, mapped to their projections
     */
    @Override
    public ScanField[] getProjectFields() {
        // Keys each projection by the name it has in the row type: the alias of an aliased field,
        // otherwise its name. Collectors.toMap throws IllegalStateException if two projections end
        // up with the same key. For example, a field named "price" with alias "cost" is keyed
        // "cost".
        Map<String, ProjectField> projects = this.getElasticsearchTable().getProjects().stream()
                .collect(Collectors.toMap(
                        (project) -> {
                            if (project instanceof AliasedProjectField) {
                                //renamed, make it look like that.
                                return ((AliasedProjectField) project).getAlias().orElse(project.getName());
                            }
                            else {
                                return project.getName();
                            }
                        },
                        Function.identity()
                ));

        return this.getRowType().getFieldList().stream()
                .map(field -> {
                    ProjectField project = projects.get(field.getName());

                    // Every row-type column must have a projection, and one without a projection
                    // aborts the whole call.
                    if (project == null) {
                        throw new IllegalArgumentException("Got unexpected project field: " + field.getName());
                    }
                    // Computed projections become script fields. All others become renamed fields
                    // that carry the projection's own name, so row column "cost" maps back to
                    // "price".
                    if (project instanceof ComputedProjectField) {
                        return new ScriptField(field, ((ComputedProjectField) project).getName());
                    }

                    return new RenamedField(field, project.getName());
                })
                .toArray(ScanField[]::new);
    }

    public ElasticsearchTable getElasticsearchTable() {
        return table;
    }

    JoinPosition getPlanSettings() {
        return planSettings;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    /**
     * Cache identity of a scan's output. It extends the row-type part held by CacheableDataId with
     * the query, preference, concrete indices, table version and algorithm type. All five feed the
     * digest, equality, hash and wire format.
     */
    public static final class TableSearchScanDataId extends CacheableDataId {
        private final QueryBuilder query;
        private final String preference;
        private final String[] concreteIndexes;
        private final long tableVersion;
        private final JoinQueryBuilder.AlgoType algoType;

        public TableSearchScanDataId(
                RelDataType rowType,
                QueryBuilder request,
                String preference,
                String[] concreteIndexes,
                long tableVersion,
                JoinQueryBuilder.AlgoType collectorClass) {
            super(rowType);

            query = request;
            // Null preferences and preferences without an underscore collapse to "na". For
            // example, "_local" is kept but "custom" becomes "na", so such ids compare as equal.
            this.preference = preference != null && preference.contains("_") ?
                    preference :
                    "na";
            this.concreteIndexes = concreteIndexes;
            this.tableVersion = tableVersion;
            algoType = collectorClass;
        }

        /**
         * Must read the fields in exactly the order writeTo writes them.
         */
        public TableSearchScanDataId(StreamInput in) throws IOException {
            super(in);
            query = in.readOptionalNamedWriteable(QueryBuilder.class);
            preference = in.readOptionalString();
            concreteIndexes = in.readStringArray();
            tableVersion = in.readLong();
            algoType = in.readEnum(JoinQueryBuilder.AlgoType.class);
        }

        @Override
        public String computeDigest() {
            StringBuilder sb = new StringBuilder();
            // The digest joins per-field hash codes with '-'. Equal ids give equal digests, but
            // because these are hashes, two different ids can share one.
            sb.append(Arrays.hashCode(getFieldNames()))
                    .append('-')
                    .append(Arrays.hashCode(getFieldTypes()))
                    .append('-')
                    .append(Objects.hashCode(this.query))
                    .append('-')
                    .append(Objects.hashCode(this.preference))
                    .append('-')
                    .append(Arrays.hashCode(concreteIndexes))
                    .append('-')
                    .append(tableVersion)
                    .append('-')
                    .append(Objects.hashCode(algoType));

            return sb.toString();
        }

        @Override
        public String describe() {
            return String.format("TableSearchScanDataId(%s, request=%s, preference=%s, " +
                    "concreteIndexes=%s, tableVersion=%s, collectorClass=%s)",
                    super.describe(),
                    this.query,
                    this.preference,
                    Arrays.toString(concreteIndexes),
                    tableVersion,
                    this.algoType);
        }

        @Override
        public boolean equals(final Object o) {
            // The row-type comparison in CacheableDataId runs first, and a mismatch there
            // short-circuits.
            if (!super.equals(o)) {
                return false;
            }

            if (!(o instanceof TableSearchScanDataId)) {
                return false;
            }

            final TableSearchScanDataId other = (TableSearchScanDataId)o;

            return Objects.equals(query, other.query) &&
                    Objects.equals(preference, other.preference) &&
                    Arrays.equals(concreteIndexes, other.concreteIndexes) &&
                    Objects.equals(tableVersion, other.tableVersion) &&
                    Objects.equals(algoType, other.algoType);
        }

        @Override
        public int hashCode() {
            int hashcode = super.hashCode();
            // Folds the parent hash with the local fields using the usual 31 multiplier, hashing
            // the array by content so the result agrees with equals.
            hashcode = 31 * hashcode + Objects.hash(
                    query, preference, Arrays.hashCode(concreteIndexes),
                    tableVersion, algoType);
            return hashcode;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // The order here is the wire format and must match the StreamInput constructor.
            super.writeTo(out);
            out.writeOptionalNamedWriteable(query);
            out.writeOptionalString(preference);
            out.writeStringArray(concreteIndexes);
            out.writeLong(tableVersion);
            out.writeEnum(algoType);
        }
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Throws NullPointerException if setCollectorSettings was never called.
        final JoinQueryBuilder.AlgoType algoType = getCollectorSettings().getAlgoType();
        return Optional.of(new TableSearchScanDataId(
                getRowType(),
                getSearchRequest().source().query(),
                getSearchRequest().preference(),
                this.table.getConcreteIndices(),
                this.table.getVersion(),
                algoType
        ));
    }

    /**
     * Exactly one operand is expected, and the assert checks this only when assertions are
     * enabled.
     */
    private JoinPosition findPlanSettings(RexCall call) {
        final List<RexNode> operands = call.getOperands();
        assert operands.size() == 1;
        if (operands.get(0) instanceof SearchRexNode) {
            return ((SearchRexNode) operands.get(0)).getJoinPosition();
        }
        else {
            return null;
        }
    }

    SearchRequest cloneRequest(SearchRequest toClone) {
        Context calciteContext = getCluster().getPlanner().getContext();
        // Depends on the planner context exposing a SearchRequestCloner.
        SearchRequestCloner searchRequestCloner = calciteContext.unwrap(SearchRequestCloner.class);
        return searchRequestCloner.cloneRequest(toClone);
    }

    private SearchRequest buildSearchRequest(RexCall call) {
        return cloneRequest(extractRequest(call));
    }

    private SearchRequest extractRequest(RexCall call) {
        final List<RexNode> operands = call.getOperands();
        assert operands.size() == 1;
        // Casts without checking, so an operand that is not a SearchRexNode fails here with
        // ClassCastException during construction.
        return ((SearchRexNode) operands.get(0)).getSearchRequest();
    }

    /**
     * Ignores the passed inputs and columnMappings. The new scan shares this scan's joins list but
     * starts with no collector settings.
     */
    public TableSearchScan copyWith(
            final RelTraitSet traitSet,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType,
            final Set<RelColumnMapping> columnMappings) {
        TableSearchScan scan = new TableSearchScan(
                getCluster(), traitSet, Collections.emptyList(), rexCall, elementType, rowType, table);
        scan.setJoins(joins);
        return scan;
    }

    @Override
    public RelOptCost estimateCost(RelOptPlanner planner, StatisticsQuery mq) {
        // Self cost is zero, and network traffic is estimated separately in getNetworkCost.
        final double networkCost = 0.0;
        final double ioCost = 0.0;
        return ((CostFactory)planner.getCostFactory()).makeCost(networkCost, ioCost);
    }

    @Override
    public double getNetworkCost(StatisticsQuery mq) {
        // Takes the largest cardinality over projected non-metadata fields. For example, fields
        // with cardinalities 100 and 250 give 250, and a metadata field is skipped whatever its
        // count. If no non-metadata fields remain, the result is 0.
        double cardinality = 0.0;
        for (ScanField projectField : getProjectFields()) {
            if (!ElasticsearchTable.isMetadataField(projectField.getFieldName())) {
                cardinality = Math.max(cardinality, mq.getCardinality(this, projectField.getFieldName()));
            }
        }
        return cardinality;
    }

    @Override
    public ActionRequestBuilder createRequestBuilder(PlanBuilder planBuilder) {
        // This scan must be replaced by a subclass such as SearchScanImpl before request builders
        // are created.
        throw new UnsupportedOperationException("TableSearchScan has not been transposed");
    }

    @Override
    public void visit(ElasticsearchRel that) {
        if (that instanceof TableSearchScan) {
            CollectorSettings thatCollectorSettings = ((TableSearchScan) that).getCollectorSettings();
            CollectorSettings thisCollectorSettings = getCollectorSettings();
            // Folds the other scan's collector settings into this one's, so both must have been
            // set.
            thisCollectorSettings.mergeFrom(thatCollectorSettings);
            return;
        }
        // Any rel that is not a TableSearchScan cannot be merged.
        throw new PlannerException("Cannot merge with {}", that.getClass().getSimpleName());
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        // Lists the inputs, the invocation, the row type and, when present, the element type,
        // without calling the superclass.
        for (Ord<RelNode> input : Ord.zip(getInputs()))
            pw.input("input#" + input.i, input.e);
        pw.item("invocation", describeInvocation())
                .item("rowType", rowType);
        if (getElementType() != null) {
            pw.item("elementType", getElementType());
        }
        return pw;
    }

    /**
     * Rendering the request source can throw. The exception is caught and turned into a JSON-like
     * error string so that explaining the plan does not fail.
     */
    private String describeInvocation() {
        try {
            final StringBuilder strBuilder = new StringBuilder();
            return strBuilder.append("SearchRequest{").append(searchRequest.source())
                    .append(", ").append(planSettings).append('}').toString();
        }
        catch (Exception e) {
            final StringBuilder strBuilder = new StringBuilder();
            return strBuilder.append("{ \"error\" : \"").append(ExceptionsHelper.detailedMessage(e)).append("\"}").toString();
        }
    }

    /**
     * Routes Calcite's copy through the overridable copyWith, so subclasses control the type of
     * their copies.
     */
    @Override
    public TableFunctionScan copy(
            final RelTraitSet traitSet,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType,
            final Set<RelColumnMapping> columnMappings) {
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
