/*
 * Wraps a RowSet as an output batch and adds routing metadata: task and job ids, a data location,
 * a path and target node names. Row count, schema and value writing all go straight to the wrapped
 * row set, and closing the batch closes it. sliceTransfer moves only the row set to another
 * allocator, and the private copy constructor shares every metadata field with the original.
 */
package io.siren.federate.core.io.rowset;

import io.siren.federate.core.h.task.TaskExecutionContext;
import io.siren.federate.core.io.output.DataId;
import io.siren.federate.core.io.output.OutputBatch;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.common.io.stream.StreamOutput;

public class RowSetOutput implements OutputBatch {
    private final RowSet rowSet;
    private final String taskId;
    private final DataId location;
    private final List<String> path;
    private final String jobId;
    private final String[] targetNodes;

    /**
     * Skips the null checks because the source batch has already passed them; the path list and
     * target node array are shared, not copied.
     */
    private RowSetOutput(RowSetOutput that, RowSet rowSet) {
        this.rowSet = rowSet;
        this.taskId = that.taskId;
        this.location = that.location;
        this.path = that.path;
        this.jobId = that.jobId;
        this.targetNodes = that.targetNodes;
    }

    public RowSetOutput(RowSet rowSet, List<String> path, String[] targetNodes, TaskExecutionContext taskExecutionContext) {
        this.rowSet = Objects.requireNonNull(rowSet);
        // taskId comes from the context's job id and jobId below from its source id, so getTaskId
        // and getJobId return those context values.
        this.taskId = Objects.requireNonNull(taskExecutionContext.getJobId());
        this.location = Objects.requireNonNull(taskExecutionContext.getDataId());
        this.path = Objects.requireNonNull(path);
        this.jobId = Objects.requireNonNull(taskExecutionContext.getSourceId());
        this.targetNodes = Objects.requireNonNull(targetNodes);
    }

    @Override
    public Schema getSchema() {
        return rowSet.getSchema();
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    @Override
    public DataId getLocation() {
        return location;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public int getRowCount() {
        return rowSet.getRowCount();
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public String[] getTargetNodes() {
        return targetNodes;
    }

    public RowSet getRowSet() {
        return rowSet;
    }

    @Override
    public OutputBatch sliceTransfer(BufferAllocator allocator) {
        return new RowSetOutput(this, rowSet.sliceTransfer(allocator));
    }

    @Override
    public void finish() {
    }

    @Override
    public void close() {
        // Slices returned by sliceTransfer wrap a separate container and must be closed on their
        // own.
        rowSet.close();
    }

    @Override
    public String toString() {
        return String.format("RowSetOutput: nodes=%s path=%s\n%s", Arrays.toString(targetNodes), path, rowSet);
    }

    @Override
    public int getValueCount(int vectorIndex, boolean isFirst) {
        return rowSet.getValueCount(vectorIndex, isFirst);
    }

    @Override
    public void writeValue(int vectorIndex, int valueIndex, boolean isFirst, StreamOutput out) throws IOException {
        rowSet.writeValue(vectorIndex, valueIndex, isFirst, out);
    }
}
