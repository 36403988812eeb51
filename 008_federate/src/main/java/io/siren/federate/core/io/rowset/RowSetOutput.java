/*
 * Adapts a RowSet into an ExecutionOutput: vector access, schema, size and closing all delegate to
 * the row set, while the query, data and request ids come from the task context at construction.
 * Splitting moves the row set to a new allocator and keeps the rest of the metadata.
 */
package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.task.TaskContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamOutput;

public class RowSetOutput implements ExecutionOutput {

    private final RowSet rowSet;
    private final String queryId;
    private final DataId dataId;
    private final List<String> path;
    private final String requestId;
    private final String[] targetNodes;

    /**
     * Used only by splitNew: it takes the new row set and shares the path, ids and target node
     * array of the source by reference.
     */
    private RowSetOutput(RowSetOutput that, RowSet rowSet) {
        this.rowSet = rowSet;
        this.queryId = that.queryId;
        this.dataId = that.dataId;
        this.path = that.path;
        this.requestId = that.requestId;
        this.targetNodes = that.targetNodes;
    }

    /**
     * The row set, path and target nodes are required; the query id, data id and request id come
     * from the task context's job id, data id and source id.
     */
    public RowSetOutput(RowSet rowSet, List<String> path, String[] targetNodes,  TaskContext taskExecutionContext) {
        this.rowSet = Objects.requireNonNull(rowSet);
        this.queryId = taskExecutionContext.getJobId();
        this.dataId = taskExecutionContext.getDataId();
        this.path = Objects.requireNonNull(path);
        this.requestId = taskExecutionContext.getSourceId();
        this.targetNodes = Objects.requireNonNull(targetNodes);
    }

    @Override
    public Schema.SchemaView getSchema() {
        return rowSet.getSchema();
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    @Override
    public DataId getDataId() {
        return dataId;
    }

    @Override
    public String getQueryId() {
        return queryId;
    }

    @Override
    public int size() {
        // Row count of the row set; for an IndirectRowSet this is the number of selected rows.
        return rowSet.getRowCount();
    }

    @Override
    public long getByteSize() {
        return rowSet.getByteSize();
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String[] getTargetNodes() {
        // The array is returned as is, so changes by a caller show in this output and in any split
        // sharing it.
        return targetNodes;
    }

    public RowSet getRowSet() {
        return rowSet;
    }

    @Override
    public ExecutionOutput splitNew(BufferAllocator allocator) {
        // The row set splits itself onto the new allocator; the output keeps its metadata around
        // the split.
        return new RowSetOutput(this, rowSet.splitNew(allocator));
    }

    @Override
    public void updateRowCount() {
        // noop
    }

    @Override
    public void close() {
        // Releasing the output releases the row set and, through it, the container's vectors.
        rowSet.close();
    }

    @Override
    public String toString() {
        return String.format("RowSetOutput: nodes=%s path=%s\n%s", Arrays.toString(targetNodes), path, rowSet);
    }

    @Override
    public long getVectorSize(int vector, boolean isFirst) {
        // Both vector calls forward to the row set, so the writers it built serve this output.
        return rowSet.getVectorSize(vector, isFirst);
    }

    @Override
    public void writeVector(int vector, int field, boolean isFirst, StreamOutput out) throws IOException {
        rowSet.writeVector(vector, field, isFirst, out);
    }
}
