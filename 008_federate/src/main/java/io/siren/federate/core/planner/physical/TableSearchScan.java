/*
 * Models a search over an index table as a Calcite table-function scan. It is built from a call
 * whose single operand is a SearchRexNode carrying the search request, Dewey path and aggregation
 * path. The constructor clones the request through the planner context's SearchRequestCloner, then
 * reads the query, runtime mappings and output fields from it. The scan costs nothing and cannot
 * build a request until transposed. Its task routing must be set before getDataOutputId, which
 * turns the request and table into a TableSearchScanDataId naming the scan's output data.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.RowSchema;
import io.siren.federate.core.planner.SirenCostFactory;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.rex.SearchRexNode;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;
import io.siren.federate.core.util.SearchRequestCloner;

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

public class TableSearchScan extends TableFunctionScan implements ElasticsearchRel {

    /**
     * Obtained through cloneRequest rather than taken straight from the call; query and
     * runtimeMappings are read from its source.
     */
    protected final SearchRequest searchRequest;
    private final QueryBuilder query;
    private final Map<String, Object> runtimeMappings;
    protected final DeweyPath requestInfo;

    protected final List<String> aggregationPath;
    protected final IndexTable table;
    /**
     * No constructor sets this. Copies share the same TaskRouting object, so node ids merged by
     * addInput on one copy are seen by all.
     */
    protected  TaskRouting taskSettings;

    private final ProjectField[] fields;

    /**
     * Empty until setJoins; copies share the list reference.
     */
    protected List<Join> joins = Collections.emptyList();

    /**
     * Shares the fields array of other instead of rebuilding it, but clones the request again from
     * the call; joins and routing are shared by reference.
     */
    public TableSearchScan(TableSearchScan other) {
        this(other.getCluster(), other.getTraitSet(), other.getInputs(), other.getCall(), other.getElementType(), other.getRowType(),
                other.getIndexTable(), t -> other.createFieldNodes());
        setJoins(other.joins);
        setTaskSettings(other.getTaskSettings());
    }

    public TableSearchScan(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType,
                           IndexTable elasticsearchTable) {
        this(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable, t -> t.buildFields());
    }

    /**
     * Order matters. table is set first because the default fields provider reads getIndexTable.
     * searchRequest must exist before its source is read. The provider runs on a partly built scan
     * before aggregationPath is assigned, so it must not read that field.
     */
    protected TableSearchScan(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType,
                             IndexTable elasticsearchTable, Function<TableSearchScan, ProjectField[]> fieldsProvider) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
        this.table = elasticsearchTable;
        this.searchRequest = copySearchRequest((RexCall) rexCall);
        this.query = searchRequest.source().query();
        this.runtimeMappings = searchRequest.source().runtimeMappings();
        this.requestInfo = extractRequestInfo((RexCall) rexCall);
        this.fields = fieldsProvider.apply(this);
        this.aggregationPath = extractAggregationPath((RexCall) rexCall);
    }

    public void setJoins(List<Join> joins){
        this.joins = joins;
    }

    public void setTaskSettings(TaskRouting taskSettings){
        this.taskSettings = taskSettings;
    }

    public TaskRouting getTaskSettings(){
        return taskSettings;
    }

    @Override
    public ProjectField[] createFieldNodes() {
        return fields;
    }

    protected List<String> getAggregationPath(){
        return aggregationPath;
    }

    /**
     * Keys each projection by its alias when it is an AliasedProjectField with an alias, else by
     * its name; Collectors.toMap throws IllegalStateException if two projections share a key.
     */
    private ProjectField[] buildFields() {
        Map<String, io.siren.federate.core.index.query.ProjectField> projects = getIndexTable().getProjectedFields().stream()
                .collect(Collectors.toMap(project -> {
                    if (project instanceof AliasedProjectField) {
                        return ((AliasedProjectField) project).getAlias().orElse(project.getName());
                    }
                    return project.getName();
                }, Function.identity()));
        // Fields follow the order of the row type, each mapped to its projected field.
        return getRowType().getFieldList().stream()
                .map(field -> {
                    // A row field "name" matching a projection of "user.name" aliased "name" gives
                    // AliasedField(field, "user.name"); a row field with no matching key throws.
                    io.siren.federate.core.index.query.ProjectField project = projects.get(field.getName());
                    if (project == null) {
                        throw new IllegalArgumentException("Got unexpected project field: " + field.getName());
                    }
                    return new AliasedField(field, project.getName());
                })
                .toArray(ProjectField[]::new);

    }

    public IndexTable getIndexTable() {
        return table;
    }

    public DeweyPath getRequestInfo() {
        return requestInfo;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Routing with an algo type is required, or IllegalStateException is thrown. The
        // aggregation path is not stored in the id directly; it is folded into the preference.
        JoinQueryBuilder.AlgoType algoType = getTaskSettings().getAlgoType().
                orElseThrow(() -> new IllegalStateException("The algo type is needed by the search task"));
        return Optional.of(new TableSearchScanDataId(getRowType(), query, getSearchRequest().preference(),
                table.getIndices(), table.getVersion(), algoType, runtimeMappings, aggregationPath));
    }

    /**
     * The operand count is checked only by assert, so with assertions off the first operand is
     * used and the rest ignored; any non-SearchRexNode operand throws.
     */
    private DeweyPath extractRequestInfo(RexCall rexCall) {
        List<RexNode> operands = rexCall.getOperands();
        assert operands.size() == 1;
        if (operands.get(0) instanceof SearchRexNode) {
            return ((SearchRexNode) operands.get(0)).getJoinDeweyPath();
        } else {
            throw new IllegalStateException("The rexCall operand should be of type RexSearchRequest");
        }
    }

    private List<String> extractAggregationPath(RexCall rexCall){
        List<RexNode> operands = rexCall.getOperands();
        assert operands.size() == 1;
        if (operands.get(0) instanceof SearchRexNode) {
            return ((SearchRexNode) operands.get(0)).getAggregationPath();
        } else {
            throw new IllegalStateException("The rexCall operand should be of type RexSearchRequest");
        }
    }

    SearchRequest cloneRequest(SearchRequest searchRequest) {
        org.apache.calcite.plan.Context calciteContext = getCluster().getPlanner().getContext();
        // The planner context must hold a SearchRequestCloner. Calcite's unwrap returns null
        // otherwise, and the next line then fails.
        SearchRequestCloner searchRequestCloner = calciteContext.unwrap(SearchRequestCloner.class);
        return searchRequestCloner.cloneRequest(searchRequest);
    }

    private SearchRequest copySearchRequest(RexCall rexCall) {
        return cloneRequest(extractSearchRequest(rexCall));
    }

    /**
     * This casts without a check. Because the constructor calls it before extractRequestInfo, an
     * operand of another type fails here with ClassCastException.
     */
    private SearchRequest extractSearchRequest(RexCall rexCall) {
        List<RexNode> operands = rexCall.getOperands();
        assert operands.size() == 1;
        return ((SearchRexNode) operands.get(0)).getSearchRequest();
    }

    /**
     * The copy always gets no inputs and this scan's fields array, whatever inputs and column
     * mappings are passed; joins and routing are shared by reference.
     */
    public TableSearchScan copyScan(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType, RelDataType rowType,
            Set<RelColumnMapping> columnMappings) {
        TableSearchScan copy = new TableSearchScan(getCluster(), traitSet, Collections.emptyList(), rexCall,
                elementType, rowType, table, t -> fields);
        copy.setJoins(joins);
        copy.setTaskSettings(getTaskSettings());
        return copy;
    }

    @Override
    public RelOptCost computeSelfCost2(RelOptPlanner planner, StatisticsMetadata statisticsMetadata) {
        // Both costs are zero; the join nodes in this package are the ones that charge network
        // cost.
        double networkCost = 0;
        double ioCost = 0;
        return ((SirenCostFactory) planner.getCostFactory()).makeCost(networkCost, ioCost);
    }

    @Override
    public double estimateRowCount(StatisticsMetadata statisticsMetadata) {
        // Takes the largest cardinality over non-internal fields, so fields with 100 and 2500 give
        // 2500. With no fields, or only internal ones, the estimate stays 0.
        double cardinality = 0;

        for (ProjectField field : createFieldNodes()) {
            if (!IndexTable.isInternalField(field.getName2())) {
                cardinality = Math.max(cardinality, statisticsMetadata.getCardinality(this, field.getName2()));
            }
        }
        return cardinality;
    }


    @Override
    public ActionRequestBuilder buildRequest(PlannerContext plannerContext, RequestContext requestContext) {
        // Building a request directly from a scan always throws; another node must take its place
        // first.
        throw new UnsupportedOperationException("TableSearchScan has not been transposed");
    }

    @Override
    public void addInput(ElasticsearchRel rel) {
        // Only another TableSearchScan is accepted. Its node ids are merged into this scan's
        // routing object, and any copy sharing that object sees them too. Any other rel throws
        // PlannerException.
        if (rel instanceof TableSearchScan) {
            TableSearchScan scan = (TableSearchScan) rel;
            TaskRouting thatSettings = scan.getTaskSettings();
            TaskRouting thisSettings = this.getTaskSettings();
            thisSettings.mergeNodeIds(thatSettings);
        } else {
            throw new PlannerException("Cannot merge with {}", rel.getClass().getSimpleName());
        }
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        // Inputs are listed as input#0, input#1 and so on; the element type is written only when
        // it is set.
        for (Ord<RelNode> ord : Ord.zip(getInputs())) {
            pw.input("input#" + ord.i, ord.e);
        }
        pw.item("invocation", describeInvocation()).item("rowType", rowType);
        if (getElementType() != null) {
            pw.item("elementType", getElementType());
        }
        return pw;
    }

    /**
     * Only the Dewey path and aggregation path are printed, not the request body; for path [a, b]
     * the text ends with ",aggregationPath[a, b]}". If building the text throws, a JSON-like
     * string holding the stack trace is returned instead.
     */
    private String describeInvocation() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            return stringBuilder.append("SearchRequest{").append(requestInfo).append(",").append("aggregationPath")
                    .append(aggregationPath).append('}').toString();
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            return stringBuilder.append("{ \"error\" : \"").append(ExceptionsHelper.stackTrace(e)).append("\"}")
                    .toString();
        }
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        return copyScan(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Identifies the data a scan produces by its row schema, query, preference, concrete indices,
     * table version, algo type and runtime mappings; equal values give equal ids.
     */
    public static final class TableSearchScanDataId extends RowSchema {

        public static final String WRITEABLE_NAME = "table_search_scan_data_id";
        private final QueryBuilder query;
        private final String preference;
        private final String[] concreteIndexes;
        private final long tableVersion;
        private final JoinQueryBuilder.AlgoType algoType;
        private final Map<String, Object> runtimeMappings;

        public TableSearchScanDataId(RelDataType rowType, QueryBuilder query, String preference,
                                     String[] concreteIndexes, long tableVersion, JoinQueryBuilder.AlgoType algoType,
                                     Map<String, Object> runtimeMappings, List<String> aggregationPath) {
            super(rowType);
            this.query = query;
            // The aggregation path is not kept as a field. It takes part in equality, hashing and
            // serialization only through preference.
            this.preference = buildPreference(preference, aggregationPath);
            this.concreteIndexes = concreteIndexes;
            this.tableVersion = tableVersion;
            this.algoType = algoType;
            this.runtimeMappings = runtimeMappings;
        }

        // Uses "na" unless the preference contains an underscore, then appends the aggregation path.
        private String buildPreference(String preference, List<String> aggregationPath){
            StringBuilder pref = new StringBuilder(
                    preference != null && preference.contains("_") ? preference : "na");
            // The path is appended with no separator: preference "_local" with path [a, b] becomes
            // "_locala/b", and a null preference becomes "naa/b".
            if(aggregationPath != null && !aggregationPath.isEmpty()){
                pref.append(String.join("/", aggregationPath));
            }
            return pref.toString();
        }

        /**
         * Fields are read after the superclass data and in exactly the order writeTo writes them;
         * the two must change together.
         */
        public TableSearchScanDataId(StreamInput in) throws IOException {
            super(in);
            query = in.readOptionalNamedWriteable(QueryBuilder.class);
            preference = in.readOptionalString();
            concreteIndexes = in.readStringArray();
            tableVersion = in.readLong();
            algoType = in.readEnum(JoinQueryBuilder.AlgoType.class);
            runtimeMappings = in.readGenericMap();
        }

        @Override
        public String getIdentifier() {
            StringBuilder builder = new StringBuilder();
            // Joins each component's hash code with dashes, plus the raw table version. Different
            // ids can share an identifier when hashes collide, while equals compares the values
            // themselves.
            builder.append(Arrays.hashCode(getColumnNames()))
                    .append('-')
                    .append(Arrays.hashCode(getColumnTypes()))
                    .append('-')
                    .append(Objects.hashCode(query))
                    .append('-')
                    .append(Objects.hashCode(preference))
                    .append('-')
                    .append(Arrays.hashCode(concreteIndexes))
                    .append('-')
                    .append(tableVersion)
                    .append('-')
                    .append(Objects.hashCode(algoType))
                    .append('-')
                    .append(Objects.hashCode(runtimeMappings));
            return builder.toString();
        }

        @Override
        public String getNamespace() {
            // The algo type is printed under the label collectorClass.
            return String.format(
                    "TableSearchScanDataId(%s, request=%s, preference=%s, concreteIndexes=%s, tableVersion=%s" +
                            ", collectorClass=%s, runtimeMappings=%s)",
                    super.getNamespace(), query, preference, Arrays.toString(concreteIndexes), tableVersion, algoType,
                    runtimeMappings);
        }

        @Override
        public boolean equals(Object other) {
            // Indices are compared element by element in order, so the same indices listed in
            // another order give unequal ids.
            return super.equals(other) && other instanceof TableSearchScanDataId that
                    && (Objects.equals(query, that.query) && Objects.equals(preference, that.preference) &&
                    Arrays.equals(concreteIndexes, that.concreteIndexes)
                    && Objects.equals(tableVersion, that.tableVersion) && Objects.equals(algoType, that.algoType)
                    && Objects.equals(runtimeMappings, that.runtimeMappings));
        }

        @Override
        public int hashCode() {
            // Hashes every field that equals compares and mixes in the superclass hash with 31,
            // keeping hashCode consistent with equals.
            int thisHashCode = Objects.hash(Objects.hashCode(query), preference, Arrays.hashCode(concreteIndexes),
                    tableVersion, algoType, runtimeMappings);
            return 31 * super.hashCode() + thisHashCode;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeOptionalNamedWriteable(query);
            out.writeOptionalString(preference);
            out.writeStringArray(concreteIndexes);
            out.writeLong(tableVersion);
            out.writeEnum(algoType);
            out.writeGenericMap(runtimeMappings);
        }

        @Override
        public String getWriteableName() {
            return WRITEABLE_NAME;
        }
    }

}
