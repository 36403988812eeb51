/*
 * Defines a Calcite table-function scan whose single operand is a SearchRequestRexNode holding an
 * Elasticsearch SearchRequest and an optional request id. The constructor extracts that request
 * and passes it through the SearchRequestCloner found in the planner context. The scan maps its
 * row type onto the table's projections as field accessors. It also derives a
 * TableSearchScanDataId from row field names, the request, table version, DLS/FLS set and
 * collector class. Collector settings are attached after construction and merged between scans,
 * and implement always throws.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.execution.collector.CollectorSettings;
import io.siren.federate.core.search.SearchRequestCloner;
import io.siren.federate.core.index.query.ComputedProjection;
import io.siren.federate.core.index.query.FieldDescriptor;
import io.siren.federate.core.index.query.FieldProjection;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.AbstractDataId;
import io.siren.federate.core.planner.PlanException;
import io.siren.federate.core.planner.rex.SearchRequestRexNode;
import io.siren.federate.core.planner.schema.ElasticsearchTable;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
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
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class TableSearchScan extends org.apache.calcite.rel.core.TableFunctionScan implements SearchRel
{
    protected final SearchRequest searchRequest;
    /**
     * Taken from the request node; null when the node carries no id, which findRequestId then
     * reports as empty.
     */
    protected final UUID requestId;
    protected final ElasticsearchTable elasticsearchTable;
    /**
     * Not final and set by no constructor: it stays null until setCollectorSettings, and merge
     * needs it set on this scan.
     */
    protected CollectorSettings collectorSettings;

    /**
     * Rebuilds from the source's call, so the request is extracted and passed through the cloner
     * again; the source's collector settings are not carried over.
     */
    public TableSearchScan(TableSearchScan source)
    {
        this(source.getCluster(), source.getTraitSet(), source.getInputs(), source.getCall(), source.getElementType(), source.getRowType(), source.getElasticsearchTable());
    }

    public TableSearchScan(RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            ElasticsearchTable elasticsearchTable)
    {
        // no column mappings
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
        this.elasticsearchTable = elasticsearchTable;
        // Both casts require rexCall to be a RexCall; cloneRequest can call getCluster here
        // because super has already run.
        this.searchRequest = loadSearchRequest((RexCall) rexCall);
        this.requestId = extractRequestId((RexCall) rexCall).orElse(null);
    }

    public void setCollectorSettings(CollectorSettings collectorSettings)
    {
        this.collectorSettings = collectorSettings;
    }

    public CollectorSettings getCollectorSettings()
    {
        return collectorSettings;
    }

    @Override
    public FieldAccessor[] toColumns()
    {
        // Keys each table projection by its alias when a FieldProjection has one, otherwise by its
        // name; toMap throws IllegalStateException if two projections end up with the same key.
        // Example: projection "price" aliased "cost" is keyed "cost".
        Map<String, FieldDescriptor> projects = getElasticsearchTable()
                .getProjects()
                .stream()
                .collect(Collectors.toMap(project -> {
                    if (project instanceof FieldProjection)
                    {
                        return (String) ((FieldProjection)project).getAlias().orElse(project.getName());
                    }
                    return project.getName();
                }, Function.identity()));

        // Each row field is looked up by name. A field with no projection is accepted only if
        // reserved and maps to itself. Computed projections carry their expression. Any other
        // field maps the row name to the underlying field, so row field "cost" becomes
        // AliasedField(field, "price").
        return getRowType().getFieldList()
                .stream()
                .map(field -> {
                    FieldDescriptor project = projects.get(field.getName());
                    if (project == null)
                    {
                        if (!ElasticsearchTable.isReservedField(field.getName())) {
                            throw new IllegalArgumentException("Got unexpected project field: " + field.getName());
                        }
                        return new AliasedField(field);
                    }

                    if (project instanceof ComputedProjection)
                    {
                        return new ProjectedFieldAccessor(field, ((ComputedProjection)project).getExpression());
                    }

                    return new AliasedField(field, project.getName());
                })
                .toArray(FieldAccessor[]::new);
    }

    public ElasticsearchTable getElasticsearchTable()
    {
        return elasticsearchTable;
    }

    Optional<UUID> findRequestId()
    {
        return Optional.ofNullable(requestId);
    }

    public SearchRequest getSearchRequest()
    {
        return searchRequest;
    }

    @Override
    public Optional<DataId> toDataId()
    {
        // Row field names in order, so scans projecting different columns over the same request
        // get different ids.
        String[] projectedFields = getRowType().getFieldNames().toArray(new String[0]);
        // Null when no collector settings are attached; the data id then leaves out that
        // component.
        String collectorClass = getCollectorSettings() != null ? getCollectorSettings().getCollectorClass().getName() : null;
        return Optional.of(new TableSearchScanDataId(projectedFields, getSearchRequest(), elasticsearchTable.getVersion(), elasticsearchTable.getDlsFls(), collectorClass));
    }

    private Optional<UUID> extractRequestId(RexCall rexCall)
    {
        List<RexNode> operands = rexCall.getOperands();
        // Exactly one operand is expected; the assertion is only checked when assertions are
        // enabled.
        assert operands.size() == 1;

        // Unlike extractSearchRequest, an operand of another type yields no id instead of a cast
        // failure.
        if (SearchRequestRexNode.class.isInstance(operands.get(0)))
        {
            return ((SearchRequestRexNode)operands.get(0)).getSearchRequestId();
        }
        return Optional.empty();
    }

    SearchRequest cloneRequest(SearchRequest request)
    {
        Context caliteContext = getCluster().getPlanner().getContext();
        // The planner context has to supply a SearchRequestCloner for any scan to be built.
        SearchRequestCloner searchRequestCloner = caliteContext.unwrap(SearchRequestCloner.class);
        return searchRequestCloner.cloneRequest(request);
    }

    private SearchRequest loadSearchRequest(RexCall rexCall)
    {
        return cloneRequest(extractSearchRequest(rexCall));
    }

    private SearchRequest extractSearchRequest(RexCall rexCall)
    {
        List<RexNode> operands = rexCall.getOperands();
        assert operands.size() == 1;
        // Casts without a check, so an operand of any other type fails with ClassCastException.
        return ((SearchRequestRexNode)operands.get(0)).getSearchRequest();
    }

    public TableSearchScan copyWith(RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            Set<RelColumnMapping> columnMappings)
    {
        // The given inputs and column mappings are not used: the copy always has no inputs, keeps
        // this scan's table, and starts without collector settings.
        return new TableSearchScan(getCluster(), traitSet, Collections.emptyList(), rexCall, elementType, rowType, elasticsearchTable);
    }

    /**
     * Returns the default cost scaled down to a tenth.
     */
    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq)
    {
        float dRows = 1F;
        // multiplyBy scales every part of the parent cost, so a cost of 100 rows becomes 10 rows.
        return super.computeSelfCost(planner, mq).multiplyBy(0.1);
    }

    @Override
    public ActionRequestBuilder implement(SearchImplementor implementor)
    {
        // Every call throws, so implementation paths must never reach this scan itself.
        throw new UnsupportedOperationException("TableSearchScan has not been transposed");
    }

    @Override
    public void merge(SearchRel otherScan)
    {
        // Only another TableSearchScan can be merged: its collector settings are folded into this
        // scan's, which must already be set.
        if (otherScan instanceof TableSearchScan)
        {
            CollectorSettings thatSettings = ((TableSearchScan)otherScan).getCollectorSettings();
            CollectorSettings thisSettings = this.getCollectorSettings();
            thisSettings.merge(thatSettings);
        }
        else
        {
            // Any other SearchRel type is rejected with a PlanException naming its class.
            throw new PlanException("Cannot merge with {}", otherScan.getClass().getSimpleName());
        }
    }

    @Override
    public RelWriter explainTerms(RelWriter pw)
    {
        // Inputs are listed as input#0, input#1 and so on; scans made by copyWith have none.
        for (Ord<RelNode> ord : Ord.zip(getInputs()))
        {
            pw.input("input#" + ord.i, ord.e);
        }
        // The invocation shows only the request id, not the request body.
        pw.item("invocation", describeInvocation()).item("rowType", rowType);
        if (getElementType() != null)
        {
            pw.item("elementType", getElementType());
        }
        return pw;
    }

    private String describeInvocation()
    {
        try
        {
            return new StringBuilder().append("SearchRequest{").append("id=").append(requestId).append('}').toString();
        }
        catch (Exception e)
        {
            // Falls back to a JSON-like error text so that printing the plan does not fail.
            return new StringBuilder().append("{ \"error\" : \"").append(ExceptionsHelper.detailedMessage(e)).append("\"}").toString();
        }
    }

    @Override
    public org.apache.calcite.rel.core.TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings)
    {

        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Identity of the data a scan produces, serializable through writeTo and the StreamInput
     * constructor. The string id and equality both cover columns, request, table version, DLS/FLS
     * set and collector class.
     */
    public static final class TableSearchScanDataId extends AbstractDataId implements ToXContentFragment
    {
        private final SearchRequest request;
        private final long tableVersion;
        private final String collectorClass;
        private final Set<String> dlsFls;
        /**
         * Precomputed by each constructor once the other fields are set.
         */
        private final String dataId;

        public TableSearchScanDataId(String[] columns, SearchRequest request, long tableVersion)
        {
            // No DLS/FLS and no collector class, so the id has only three parts.
            this(columns, request, tableVersion, null, null);
        }

        public TableSearchScanDataId(String[] columns, SearchRequest request, long tableVersion, @Nullable Set<String> dlsFls, @Nullable String collectorClass)
        {
            super(columns);
            this.request = request;
            this.tableVersion = tableVersion;
            this.dlsFls = dlsFls;
            this.collectorClass = collectorClass;
            dataId = computeId();
        }

        public TableSearchScanDataId(StreamInput in) throws IOException
        {
            super(in);
            request = new SearchRequest(in);
            tableVersion = in.readLong();
            // Field order and the presence flag must match writeTo exactly, or the stream is read
            // misaligned.
            if (in.readBoolean())
            {
                dlsFls = in.readSet(StreamInput::readString);
            }
            else
            {
                dlsFls = null;
            }
            collectorClass = in.readOptionalString();
            dataId = computeId();
        }

        private String computeId()
        {
            StringBuilder builder = new StringBuilder();
            // Example: column hash 123, request hash 456, version 7, no DLS/FLS and no collector
            // gives "123-456-7"; each optional part that is present adds "-" plus its hash.
            builder.append(Arrays.hashCode(columns())).append('-').append(Objects.hashCode(request)).append('-').append(tableVersion);
            if (dlsFls != null)
            {
                builder.append('-').append(Objects.hashCode(dlsFls));
            }
            if (collectorClass != null)
            {
                builder.append('-').append(Objects.hashCode(collectorClass));
            }
            return builder.toString();
        }

        @Override
        public String describe()
        {
            return String.format("TableSearchScanDataId(%s, request=%s, tableVersion=%s, collectorClass=%s, dlsFls=%s)", super.describe(), request, tableVersion, collectorClass,
                    dlsFls);
        }

        @Override
        public String getId()
        {
            return dataId;
        }

        @Override
        public boolean equals(Object other)
        {
            // The base class comparison runs first, then the fields this class adds.
            if (!super.equals(other))
            {
                return false;
            }
            if (!(other instanceof TableSearchScanDataId))
            {
                return false;
            }
            TableSearchScanDataId that = (TableSearchScanDataId)other;
            return Objects.equals(request, that.request) && Objects.equals(tableVersion, that.tableVersion) && Objects.equals(dlsFls, that.dlsFls)
                    && Objects.equals(collectorClass, that.collectorClass);
        }

        @Override
        public int hashCode()
        {
            // Combines the base hash with the same fields that equals compares.
            int hashcode = super.hashCode();
            hashcode = 31 * hashcode + Objects.hash(request, dlsFls, tableVersion, collectorClass);
            return hashcode;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException
        {
            super.writeTo(out);
            request.writeTo(out);
            out.writeLong(tableVersion);
            // A boolean flag comes before the set so the reader knows whether to read it; a null
            // set and an empty set stay distinct.
            if (dlsFls != null)
            {
                out.writeBoolean(true);
                out.writeStringCollection(dlsFls);
            }
            else
            {
                out.writeBoolean(false);
            }
            out.writeOptionalString(collectorClass);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException
        {
            // Writes the object's string form as one value, not as an object with fields.
            return builder.value(toString());
        }
    }
}
