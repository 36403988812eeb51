/*
 * Represents a scan of an index table whose rows come from the search request held by the call's
 * single SearchPredicate operand. The constructor clones that request through the ClusterContext
 * in the planner context, pulls out its query, runtime mappings and any attached DeweyPath filter,
 * and then builds the physical fields from the row type or reuses fields from another scan. Joins
 * and task settings are set after construction; getDataOutputId and connectInput both read the
 * task settings, and getDataOutputId also needs them to hold an algo type. SearchScanDataId
 * identifies the scan's output for equality, hashing, a string hash key and stream serialization.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.codec.ClusterContext;
import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.io.spi.DataId;
import io.siren.federate.core.planner.ScanDataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.SearchCostFactory;
import io.siren.federate.core.planner.rex.SearchPredicate;
import io.siren.federate.core.planner.schema.IndexTable;
import io.siren.federate.core.planner.search2.DeweyPath;
import io.siren.federate.core.planner.statistics.QueryStatistics;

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
 * Scan of an Elasticsearch table that is driven by a search request.
 */
public class TableSearchScan extends TableFunctionScan implements ElasticsearchRel {

    /**
     * Set from the clone that cloneRequest returns, not from the request object held by the
     * operand.
     */
    protected final SearchRequest searchRequest;
    private final QueryBuilder query;

    private final Map<String, Object> runtimeMappings;
    /**
     * Null when the call's operand is not a SearchPredicate.
     */
    protected final DeweyPath filter;
    protected final IndexTable table;
    /**
     * Null until setTaskSettings runs, so getDataOutputId and connectInput must only be called
     * afterwards.
     */
    protected TaskSettings taskSettings;

    private final PhysicalField[] fields;

    /**
     * Starts as a shared immutable empty list until setJoins replaces it.
     */
    protected List<Join> joins = Collections.emptyList();

    /**
     * Reuses the other scan's fields array instead of calling buildFields again, and shares its
     * joins list and task settings object.
     */
    public TableSearchScan(TableSearchScan other) {
        this(other.getCluster(), other.getTraitSet(), other.getInputs(), other.getCall(),
                other.getElementType(), other.getRowType(), other.getTable(), scan -> other.getFields());
        setJoins(other.joins);
        setTaskSettings(other.getTaskSettings());
    }

    public TableSearchScan(RelOptCluster cluster, RelTraitSet traitSet,
            List<RelNode> inputs, RexNode rexCall, Type elementType,
            RelDataType rowType, IndexTable elasticsearchTable) {
        // The field provider runs inside the protected constructor, after table and row type are
        // set, so buildFields can read both.
        this(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable,
                scan -> ((TableSearchScan) scan).buildFields());
    }

    protected TableSearchScan(RelOptCluster cluster, RelTraitSet traitSet,
            List<RelNode> inputs, RexNode rexCall, Type elementType,
            RelDataType rowType, IndexTable elasticsearchTable, Function<TableSearchScan, PhysicalField[]> fieldsProvider) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
        this.table = elasticsearchTable;
        // Must come before the next two lines, which read the query and runtime mappings from this
        // request's source.
        this.searchRequest = parseSearchRequest((RexCall) rexCall);
        this.query = searchRequest.source().query();
        this.runtimeMappings = searchRequest.source().runtimeMappings();
        this.filter = extractFilter((RexCall) rexCall);
        // Kept last because a provider such as buildFields reads the table and row type assigned
        // above.
        this.fields = fieldsProvider.apply(this);
    }

    public void setJoins(List<Join> joins) {
        this.joins = joins;
    }

    public void setTaskSettings(TaskSettings taskSettings) {
        this.taskSettings = taskSettings;
    }

    public TaskSettings getTaskSettings() {
        return taskSettings;
    }

    @Override
    public PhysicalField[] getFields() {
        return fields;
    }

    private PhysicalField[] buildFields() {
        // Projections are keyed by alias when an AliasedField has one, otherwise by name; two
        // projections with the same key make toMap throw IllegalStateException.
        final Map<String, Projection> projections = getTable().getAllProjections().stream().collect(Collectors.toMap(projection -> {
            if (projection instanceof AliasedField) {
                return ((AliasedField) projection).getAlias().orElse(projection.getName());
            } else {
                return projection.getName();
            }
        }, Function.identity()));

        // Retrieve physical fields according to the rowType.
        return getRowType().getFieldList().stream().map(field -> {
            // Example: an AliasedField named "user.name" with alias "author" matches a row field
            // "author", which maps to the physical name "user.name".
            Projection projection = projections.get(field.getName());
            if (projection == null) {
                // Every row-type column must match a projection key of the table, otherwise the
                // scan cannot be built.
                throw new IllegalArgumentException("Got unexpected project field: " + field.getName());
            }
            return new PhysicalFieldAdapter(field, projection.getName());
        }).toArray(PhysicalField[]::new);
    }

    public IndexTable getTable() {
        return table;
    }

    public DeweyPath getFilter() {
        return filter;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // The algo type is part of the data identity, so a scan without one cannot name its
        // output.
        final JoinQueryBuilder.AlgoType algoType = getTaskSettings().getAlgoType().orElseThrow(() ->
                new IllegalStateException("The algo type is needed by the search task"));
        // Two scans agree on their data id only when row type, query, kept preference, concrete
        // indexes, table version, algo type and runtime mappings all match.
        DataId dataId = new SearchScanDataId(getRowType(), query, getSearchRequest().preference(), table.getConcreteIndexes(), table.getVersion(), algoType,
            runtimeMappings);
        return Optional.of(dataId);
    }

    private DeweyPath extractFilter(RexCall rexCall) {
        DeweyPath filter;
        List<RexNode> operands = rexCall.getOperands();
        // The single-operand check is an assert, so it only runs when assertions are enabled.
        assert operands.size() == 1;
        if (operands.get(0) instanceof SearchPredicate) { // attach filter
            filter = ((SearchPredicate) operands.get(0)).getFilter();
        } else {
            filter = null;
        }
        return filter;
    }

    SearchRequest cloneRequest(SearchRequest searchRequest) {
        // The planner's Calcite context must be able to unwrap a ClusterContext, which performs
        // the request clone.
        Context calciteContext = getCluster().getPlanner().getContext();
        ClusterContext clusterContext = calciteContext.unwrap(ClusterContext.class);
        return clusterContext.cloneSearchRequest(searchRequest);
    }

    private SearchRequest parseSearchRequest(RexCall rexCall) {
        return cloneRequest(extractRequest(rexCall));
    }

    private SearchRequest extractRequest(RexCall rexCall) {
        List<RexNode> operands = rexCall.getOperands();
        assert operands.size() == 1;
        // The cast is unchecked, so an operand that is not a SearchPredicate fails here with
        // ClassCastException.
        return ((SearchPredicate) operands.get(0)).getSearchRequest();
    }

    public TableSearchScan copyWith(RelTraitSet traitSet, List<RelNode> inputs,
            RexNode rexCall, Type elementType, RelDataType rowType,
            Set<RelColumnMapping> columnMappings) {
        // The copy always gets an empty input list and shares this scan's fields array; its
        // request, query and filter come from the given rexCall, and the columnMappings argument
        // plays no part.
        TableSearchScan copy = new TableSearchScan(getCluster(), traitSet, Collections.emptyList(),
                rexCall, elementType, rowType, table, scan -> this.fields);
        copy.setJoins(this.joins);
        copy.setTaskSettings(getTaskSettings());
        return copy;
    }

    @Override
    public RelOptCost computeCost(RelOptPlanner planner, QueryStatistics queryStatistics) {
        // The scan itself is costed at zero; the rows it sends are estimated separately by
        // estimateTransferCost.
        double networkCost = .0;
        double ioCost = .0;
        return ((SearchCostFactory)planner.getCostFactory()).makeCost(networkCost, ioCost);
    }

    @Override
    public double estimateTransferCost(QueryStatistics queryStatistics) {
        // The estimate is the largest cardinality among non-metadata fields, e.g. fields with 300
        // and 1,200 rows give 1,200; with no such fields it stays 0.
        double cardinality = 0;
        for (PhysicalField field : getFields()) {
            if (!IndexTable.isMetadataField(field.getName())) {
                cardinality = Math.max(cardinality, queryStatistics.getCardinality(this, field.getName()));
            }
        }
        return cardinality;
    }

    @Override
    public ActionRequestBuilder buildRequest(Implementor implementor) {
        // A scan must be replaced by another relational node before any request is built from it.
        throw new UnsupportedOperationException("TableSearchScan has not been transposed");
    }

    @Override
    public void connectInput(ElasticsearchRel rel) {
        // Only another scan's task settings can be folded into this one; both scans need task
        // settings set first.
        if (rel instanceof TableSearchScan) {
            TaskSettings thatSettings = ((TableSearchScan) rel).getTaskSettings();
            TaskSettings thisSettings = getTaskSettings();
            thisSettings.merge(thatSettings);
        } else {
            throw new PlannerException("Cannot merge with {}", rel.getClass().getSimpleName());
        }
    }

    public RelWriter explainTerms(RelWriter pw) {
        for (Ord<RelNode> ord : Ord.zip(getInputs())) {
            // Inputs are labelled input#0, input#1 and so on in the plan explanation.
            pw.input("input#" + ord.i, ord.e);
        }
        return pw
                .item("invocation", describeRequest())
                .item("rowType", rowType)
                .itemIf("elementType", getElementType(), getElementType() != null);
    }

    private String describeRequest() {
        try {
            return new StringBuilder().append("SearchRequest{")
                    .append(filter)
                    .append('}')
                    .toString();
        } catch (Exception e)        {
            // Any failure while rendering the filter becomes a small JSON-like error string, so
            // explaining a plan does not throw.
            return new StringBuilder().append("{ \"error\" : \"").append(ExceptionsHelper.detailedMessage(e)).append("\"}").toString();
        }
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType,
            RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // All copies made through Calcite go through copyWith, so joins and task settings are
        // carried across.
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    // Specialised ScanDataId for the simple TableSearchScan
    public static final class SearchScanDataId extends ScanDataId {

        /**
         * Returned by getWriteableName and used as the key for named-writeable lookup.
         */
        public static final String WRITEABLE_NAME = "table_search_scan_data_id";

        private final QueryBuilder query;
        private final String preference;
        private final String[] concreteIndexes;
        private final long tableVersion;
        private final JoinQueryBuilder.AlgoType algoType;

        private final Map<String, Object> runtimeMappings;

        public SearchScanDataId(RelDataType rowType, QueryBuilder queryBuilder, String preference, String[] concreteIndexes, long tableVersion,
            JoinQueryBuilder.AlgoType algoType, Map<String, Object> runtimeMappings) {
            super(rowType);
            this.query = queryBuilder;
            // Example: "_local" is kept as is, while null or "custom" both become "na", so such
            // ids compare and hash alike.
            this.preference = (preference == null || !preference.contains("_")) ? "na" : preference; // only preferences containing '_' are kept
            this.concreteIndexes = concreteIndexes;
            this.tableVersion = tableVersion;
            this.algoType = algoType;
            this.runtimeMappings = runtimeMappings;
        }

        public SearchScanDataId(StreamInput in) throws IOException {
            // Fields must be read in exactly the order writeTo writes them, starting with the
            // superclass state.
            super(in);
            this.query = in.readOptionalNamedWriteable(QueryBuilder.class);
            this.preference = in.readOptionalString();
            this.concreteIndexes = in.readStringArray();
            this.tableVersion = in.readLong();
            this.algoType = in.readEnum(JoinQueryBuilder.AlgoType.class);
            this.runtimeMappings = in.readMap();
        }

        @Override
        public String computeHashKey() {
            // The key joins the hash codes of each part with '-', so equal ids give equal keys,
            // while different ids can still share a key when hashes collide.
            StringBuilder builder = new StringBuilder();
            builder.append(Arrays.hashCode(getFieldNames()))
                    .append('-').append(Arrays.hashCode(getFieldTypes()))
                    .append('-').append(Objects.hashCode(query))
                    .append('-').append(Objects.hashCode(preference))
                    .append('-').append(Arrays.hashCode(concreteIndexes))
                    .append('-').append(tableVersion)
                    .append('-').append(Objects.hashCode(algoType))
                    .append('-').append(Objects.hashCode(runtimeMappings))
            ;
            return builder.toString();
        }

        @Override
        public String toString2() {
            return String.format("TableSearchScanDataId(%s, request=%s, preference=%s, " +
                    "concreteIndexes=%s, tableVersion=%s, collectorClass=%s, runtimeMappings=%s)",
                    super.toString2(), query, preference,
                    Arrays.toString(concreteIndexes), tableVersion,
                    algoType, runtimeMappings);
        }

        @Override
        public boolean equals(Object other) {
            // Superclass state is compared first, then the six fields of this class.
            return super.equals(other)
                && other instanceof SearchScanDataId
                && this.equals0((SearchScanDataId) other);
        }

        private boolean equals0(SearchScanDataId other) {
            // The negated OR of negated checks is true only when query, preference, indexes,
            // version, algo type and runtime mappings all match.
            return !(!Objects.equals(query, other.query)
                    || !Objects.equals(preference, other.preference)
                    || !Arrays.equals(concreteIndexes, other.concreteIndexes)
                    || !Objects.equals(tableVersion, other.tableVersion)
                    || !Objects.equals(algoType, other.algoType)
                    || !Objects.equals(runtimeMappings, other.runtimeMappings))
            ;
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals0 compares, with the index array hashed by content
            // to match Arrays.equals.
            int thisHashCode = Objects.hash(
                    Objects.hashCode(query),
                    preference,
                    Arrays.hashCode(concreteIndexes),
                    tableVersion,
                    algoType,
                    runtimeMappings
            );
            // Folds in the superclass hash so ids that differ only in row type still tend to hash
            // apart.
            return 31 * super.hashCode() + thisHashCode;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Writes the superclass state first and then each field in the order the StreamInput
            // constructor reads them.
            super.writeTo(out);
            out.writeOptionalNamedWriteable(this.query);
            out.writeOptionalString(this.preference);
            out.writeStringArray(concreteIndexes);
            out.writeLong(tableVersion);
            out.writeEnum(algoType);
            out.writeMap(runtimeMappings);
        }

        @Override
        public String getWriteableName() {
            return WRITEABLE_NAME;
        }
    }

}
