/*
 * Defines a scan node that takes no inputs of its own and reports zero cost. It sends its stored
 * search request to Elasticsearch as an ordinary search, exposes no data output id and ignores
 * attached relations. The public constructor turns any TableSearchScan into this node while
 * dropping its inputs. Both copy methods go through copyWith, so planner copies keep this class.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.SearchCostFactory;
import io.siren.federate.core.planner.schema.IndexTable;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchAction;

/**
 * Relational expression representing a scan of an Elasticsearch type.
 */
public class EmptySearchRel extends TableSearchScan {

    /**
     * Unlike the public constructor, this keeps whatever inputs the caller passes, so a copy made
     * by the planner can carry inputs.
     */
    private EmptySearchRel(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelNode> inputs,
            RexNode rexCall,
            Type elementType,
            RelDataType rowType,
            IndexTable elasticsearchTable) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable);
    }

    /**
     * The inputs are replaced with an empty list, so the node reads no other relation's output;
     * the call, row type and index table are reused from the source scan.
     */
    public EmptySearchRel(TableSearchScan other) {
        super(
                other.getCluster(),
                other.getTraitSet(),
                Collections.emptyList(),
                other.getCall(),
                other.getElementType(),
                other.getRowType(),
                other.getIndexTable());
    }

    /**
     * The column mapping set is accepted but not passed on, and the current index table is reused
     * unchanged.
     */
    @Override
    public EmptySearchRel copyWith(
            final RelTraitSet newTraitSet,
            final List<RelNode> inputs,
            final RexNode call,
            final Type elementType,
            final RelDataType rowType,
            final Set<RelColumnMapping> set) {
        return new EmptySearchRel(
                this.getCluster(), newTraitSet, inputs, call, elementType, rowType, table);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ActionRequestBuilder buildRequest(final Implementor implementor) {
        // Wraps the scan's own search request rather than a new one, so any query and runtime
        // mappings already set on it are sent as they are.
        var builder =
                new org.elasticsearch.action.search.e(implementor.getClient(), SearchAction.INSTANCE, this.getSearchRequest());
        builder.request().indices(this.table.getConcreteIndexes());
        // Request caching is turned off only when the index table has a non-null field name list;
        // otherwise the request's cache setting is left untouched.
        if (this.getIndexTable().getFieldNames() != null) {
            builder.request().requestCache(false);
        }
        builder.a(implementor.getRequestContext().getJobId());
        // The table's point in time is applied only when the request carries no point in time
        // builder yet; otherwise the no-argument call is made instead.
        if (builder.request().pointInTimeBuilder() == null) {
            builder.b(this.table.getContextIds().getPointInTime());
        } else {
            builder.a();
        }
        return builder;
    }

    @Override
    public Optional<DataId> getDataOutputId() {
        // Produces no cached output, so no other node can read this scan's results by data id.
        return Optional.empty();
    }

    @Override
    public void attach(final ElasticsearchRel rel) {
    }

    @Override
    public RelOptCost computeSelfCost(final RelOptPlanner planner, final RelMetadataQuery mq) {
        // Both network and IO costs are zero, so the planner sees this node as free; the planner's
        // cost factory must be a SearchCostFactory or the cast fails.
        final double selectNet = 0.0;
        final double selectIO = 0.0;
        return ((SearchCostFactory) planner.getCostFactory()).makeCost(selectNet, selectIO);
    }

    @Override
    public TableFunctionScan copy(
            final RelTraitSet traitSet,
            final List list,
            final RexNode call,
            final Type elementType,
            final RelDataType rowType,
            final Set set) {
        // The raw-typed Calcite copy hook delegates to copyWith, so copies stay EmptySearchRel.
        return copyWith(traitSet, list, call, elementType, rowType, set);
    }

}
