/*
 * Splits a batch's rows among target nodes, using a routing column that holds node indexes, and
 * forwards one RowSetOutput per node that received rows. A Router chosen at construction removes
 * the routing column from the container. The single-index router reads one short node index per
 * row; the multi-index router reads a list of shorts per row, so a row can go to several nodes.
 * Each index selects an entry of targetNodes, so the indexes must follow the sorted order of the
 * nodes given to the constructor.
 */
package io.siren.federate.core.task.exec.operator;

import com.carrotsearch.hppc.IntArrayList;

import io.siren.federate.core.io.rowset.IndirectRowSet;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.accessor.ShortReader;
import io.siren.federate.core.io.accessor.VarBinaryReader;
import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.util.NumericUtils2;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.commons.lang3.ArrayUtils;

/**
 * An operator that sends rows according to a routing key to multiple targets. Each target is represented by a {@link
 * String} node, the target must be sorted.
 */
public class RoutingExchangeOperator
        extends AbstractExchangeOperator {

    private final TaskContext taskContext;

    private final String[][] targetNodes;

    private final Router router;

    private final Field routingField;

    public RoutingExchangeOperator(TaskContext taskExecutionContext, Field keyField, String[] targetNodes, boolean isSingleIndex) {
        // Checked only when assertions are enabled; an unsorted array would make routing indexes
        // point at the wrong nodes.
        assert ArrayUtils.isSorted(
                targetNodes) : "Target nodes must be sorted";
        // Each node is wrapped in its own one-element array, because RowSetOutput takes an array
        // of targets.
        this.targetNodes = Arrays.stream(targetNodes).map(node -> new String[] {node}).toArray(String[][]::new);
        this.taskContext = Objects.requireNonNull(taskExecutionContext);
        // Must describe the same routing column as the upstream RoutingOperator built, in the same
        // single- or multi-index mode, or removeVector will not find it.
        this.routingField = RoutingOperator.buildRoutingField(keyField, isSingleIndex);
        this.router = createRouter(isSingleIndex);
    }

    @Override
    protected String name() {
        return "routing_exchange_operator";
    }

    @Override
    protected void onStart() {
        VectorContainer container = batch.getContainer();
        // Routing removes the routing column, so it is not part of the row sets sent on.
        IntArrayList[] mapping = router.route(container, routingField);
        for (int i = 0; i < mapping.length; i++) {
            // Build a row set with each mapping if the list is not empty
            if (!mapping[i].isEmpty()) {
                // The list's backing buffer can be longer than its content, so size() bounds the
                // rows used. Each target gets its own snapshot.
                IndirectRowSet indirectRowSet = new IndirectRowSet(container.snapshot(), mapping[i].buffer, 0, mapping[i].size());
                String[] targetNode = targetNodes[i];
                RowSetOutput rowSetOutput = new RowSetOutput(indirectRowSet, Collections.emptyList(), targetNode, taskContext);
                forward(rowSetOutput);
            }
        }
    }

    private Router createRouter(boolean isSingleIndex) {
        if (isSingleIndex) {
            return new SingleIndexRouter();
        } else {
            return new MultiIndexRouter();
        }
    }

    /**
     * Turns the routing column into one list of row numbers per target node, indexed like
     * targetNodes.
     */
    protected abstract static class Router {
        abstract IntArrayList[] route(VectorContainer container, Field routingField);

        /**
         * Each list starts with capacity rows / nodes (1000 rows over 4 nodes gives 250) and grows
         * if the rows are unevenly spread.
         */
        protected IntArrayList[] newMapping(int nodes, int rows) {
            IntArrayList[] mapping = new IntArrayList[nodes];
            int approximateListSize = rows / nodes;
            for (int i = 0; i < nodes; i++) {
                mapping[i] = new IntArrayList(approximateListSize);
            }
            return mapping;
        }
    }

    /**
     * An inner class, so it reads the enclosing operator's targetNodes to size the mapping.
     */
    class MultiIndexRouter
            extends Router {

        /**
         * Reused across rows to avoid a holder per routing value.
         */
        private final NullableVarBinaryHolder holder = new NullableVarBinaryHolder();

        public MultiIndexRouter() {
        }

        @Override
        public IntArrayList[] route(VectorContainer container, Field routingField) {
            IntArrayList[] mapping = newMapping(targetNodes.length, container.getRowCount());
            try (BinaryVectorWrapper routingColumn = (BinaryVectorWrapper) container.removeVector(routingField)) {
                VarBinaryReader routingReader = new VarBinaryReader(routingColumn);
                int routingColumnSize = routingColumn.size();
                for (int i = 0; i < routingColumnSize; i++) {
                    routingReader.loadVarBinary(holder);
                    assert holder.isSet == 1 : "Got a null value";
                    int offset = holder.start;
                    // Each value is a run of 2-byte node indexes; a 6-byte value adds the row to
                    // three nodes' lists.
                    while (offset < holder.end) {
                        // Every stored index must be below targetNodes.length, or this throws
                        // ArrayIndexOutOfBoundsException.
                        mapping[holder.buffer.getShort(offset)].add(i);
                        offset += Short.BYTES;
                    }
                }

            }
            return mapping;
        }
    }

    /**
     * Each row carries exactly one short node index.
     */
    class SingleIndexRouter
            extends Router {
        @Override
        public IntArrayList[] route(VectorContainer container, Field routingField) {
            IntArrayList[] mapping = newMapping(targetNodes.length, container.getRowCount());
            // Assign to each index to the right node
            try (ValueVector routingColumn = container.removeVector(routingField)) {
                int routingColumnSize = routingColumn.size();
                int roundedSize = NumericUtils2.roundDownTo4(routingColumnSize);
                short[] packedShortValues = new short[4];
                // Builds mappings
                ShortReader partitionReader = new ShortReader(routingColumn);
                // Reads four indexes per call, then handles the tail one at a time. If roundedSize
                // is 8 for 10 rows, rows 0 to 7 go in two groups and rows 8 and 9 singly.
                for (int i = 0; i < roundedSize; i += 4) {
                    partitionReader.unpackShorts(packedShortValues);
                    mapping[packedShortValues[0]].add(i);
                    mapping[packedShortValues[1]].add(i + 1);
                    mapping[packedShortValues[2]].add(i + 2);
                    mapping[packedShortValues[3]].add(i + 3);
                }
                // Process the remaining values
                for (int i = roundedSize; i < routingColumnSize; i++) {
                    short value = partitionReader.readShort();
                    // A value outside 0 to targetNodes.length - 1 throws here.
                    mapping[value].add(i);
                }
            }
            return mapping;
        }
    }
}
