/*
 * Wraps a RowSet as a DataOutput, pairing its rows with routing data: path, target nodes and the
 * execution id, session key and owner read from the task context at construction. Row count, size,
 * schema and serialization calls are forwarded to the row set. Transfer moves the rows to another
 * allocator and keeps the routing data.
 */
package io.siren.federate.core.io.rowset;

import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.io.data.DataOutput;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A simple implementation of a {@link DataOutput} that contains an {@link RowSet}.
 */
public class RowSetOutput implements DataOutput {
    private final RowSet rowSet;
    private final String executionId;
    private final DataId sessionKey;
    private final List<String> path;
    private final String owner;
    private final String[] targetNodes;

    /**
     * Used by transfer: copies the routing fields by reference and swaps in the given row set.
     */
    private RowSetOutput(RowSetOutput that, RowSet rowSet) {
        this.rowSet = rowSet;
        this.executionId = that.executionId;
        this.sessionKey = that.sessionKey;
        this.path = that.path;
        this.owner = that.owner;
        this.targetNodes = that.targetNodes;
    }

    /**
     * Row set, path and target nodes are checked for null here; the three values from the context
     * are stored as returned.
     */
    public RowSetOutput(RowSet rowSet, List<String> path, String[] targetNodes, TaskExecutionContext taskExecutionContext) {
        this.rowSet = Objects.requireNonNull(rowSet);
        this.executionId = taskExecutionContext.getExecutionId();
        this.sessionKey = taskExecutionContext.getSessionKey();
        this.path = Objects.requireNonNull(path);
        this.owner = taskExecutionContext.getOwner();
        this.targetNodes = Objects.requireNonNull(targetNodes);
    }

    @Override
    public BatchSchema getSchema() {
        return rowSet.getSchema();
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    @Override
    public DataId getSessionKey() {
        return sessionKey;
    }

    @Override
    public String getExecutionId() {
        return executionId;
    }

    @Override
    public int getRowCount() {
        return rowSet.getRowCount();
    }

    @Override
    public long getDataSize() {
        return rowSet.getDataSize();
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public String[] getTargetNodes() {
        return targetNodes;
    }

    public RowSet getRowSet() {
        return rowSet;
    }

    @Override
    public DataOutput transfer(BufferAllocator allocator) {
        // The original output keeps its own row set, so each of the two outputs must be closed
        // separately.
        return new RowSetOutput(this, rowSet.transfer(allocator));
    }

    /**
     * Does nothing; the rows are only freed by close.
     */
    @Override
    public void release() {}

    /**
     * Closes the row set and with it the vectors it holds.
     */
    @Override
    public void close() {
        rowSet.close();
    }

    @Override
    public String toString() {
        // Target nodes are printed through Arrays.toString, followed by the row set on the next
        // line.
        return String.format("RowSetOutput: nodes=%s path=%s\n%s", Arrays.toString(targetNodes), path, rowSet);
    }

    @Override
    public int getLength(int vector, boolean isFirst) {
        return rowSet.getLength(vector, isFirst);
    }

    @Override
    public void write(int vector, int field, boolean isFirst, StreamOutput out) throws IOException {
        rowSet.write(vector, field, isFirst, out);
    }
}
