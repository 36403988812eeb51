/*
 * Carries a join task to a set of nodes. The caller fills a JoinRequest through its setters, and
 * validate checks that the inputs, output, condition and projection mapping are all present.
 * TaskJoinHandler wraps the request into a JoinNodeRequest for each node, which copies those
 * fields, and on the node toTask builds the join task from them. Both classes write their own
 * fields after the base fields in one fixed order: left, right, output, condition, projection
 * mapping, then the optional timeout. Their stream constructors read the fields back in that
 * order, so any change must be made in all four places.
 */
package io.siren.federate.core.action.task.join;

import io.siren.federate.core.action.support.DataIoAware;
import io.siren.federate.core.action.task.FederateNodesRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.task.TaskFactory;
import io.siren.federate.core.task.join.AbstractJoinTask;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/**
 * A join task on some nodes: the left and right staged inputs, the condition joining them, the
 * columns of the joined rows that are kept, and the data the output is written to.
 */
public class JoinRequest extends FederateNodesRequest<JoinRequest> implements DataIoAware<JoinRequest> {

    private DataId left;
    private DataId right;
    private DataId output;
    private JoinCondition condition;
    /**
     * Positions of the joined row's columns that are kept. It is sent as a variable-length int
     * array, and validate requires it to be set.
     */
    private int[] projectionMapping;
    /**
     * Time allowed for the task, handed to the task's setTimeAllowed. It may be null and is then
     * written as an absent optional long.
     */
    private Long taskTimeout;

    public JoinRequest(String... nodeIds) {
        super(nodeIds);
    }

    /**
     * Reads the base fields first, then the fields in the order writeTo writes them. The condition
     * carries no type name and is read straight by JoinCondition's stream constructor.
     */
    public JoinRequest(StreamInput in) throws IOException {
        super(in);
        left = in.readNamedWriteable(DataId.class);
        right = in.readNamedWriteable(DataId.class);
        output = in.readNamedWriteable(DataId.class);
        condition = new JoinCondition(in);
        projectionMapping = in.readVIntArray();
        taskTimeout = in.readOptionalLong();
    }

    @Override
    public ActionRequestValidationException validate() {
        // Adds every missing part to the same exception instead of stopping at the first one. A
        // null result means no errors were found.
        ActionRequestValidationException validationException = super.validate();
        // A missing left input, a missing right input, or both produce one message.
        if (left == null || right == null) {
            validationException = ValidateActions.addValidationError("The join inputs are missing", validationException);
        }
        if (output == null) {
            validationException = ValidateActions.addValidationError("The data output is missing", validationException);
        }
        if (condition == null) {
            validationException = ValidateActions.addValidationError("The join condition is missing", validationException);
        }
        if (projectionMapping == null) {
            validationException = ValidateActions.addValidationError("The projection mapping is missing", validationException);
        }
        return validationException;
    }

    public JoinRequest setLeft(DataId left) {
        this.left = left;
        return this;
    }

    public DataId getLeft() {
        return left;
    }

    public JoinRequest setRight(DataId right) {
        this.right = right;
        return this;
    }

    public DataId getRight() {
        return right;
    }

    @Override
    public JoinRequest setDataOutput(DataId dataOutput) {
        this.output = dataOutput;
        return this;
    }

    @Override
    public DataId getDataOutput() {
        return output;
    }

    /**
     * Returns the same field as getDataOutput; JoinNodeRequest reads the output through this
     * accessor.
     */
    public DataId getOutput() {
        return output;
    }

    public JoinRequest setCondition(JoinCondition condition) {
        this.condition = condition;
        return this;
    }

    public JoinCondition getCondition() {
        return condition;
    }

    public JoinRequest setProjectionMapping(int[] projectionMapping) {
        this.projectionMapping = projectionMapping;
        return this;
    }

    public int[] getProjectionMapping() {
        return projectionMapping;
    }

    public JoinRequest setTaskTimeout(@Nullable Long taskTimeout) {
        this.taskTimeout = taskTimeout;
        return this;
    }

    public Long getTaskTimeout() {
        return taskTimeout;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The base fields must come first, because the stream constructor calls super(in) before
        // reading the rest. The inputs, output, condition and mapping are written without a
        // presence flag, and validate is where their being non-null is checked.
        super.writeTo(out);
        out.writeNamedWriteable(left);
        out.writeNamedWriteable(right);
        out.writeNamedWriteable(output);
        condition.writeTo(out);
        out.writeVIntArray(projectionMapping);
        out.writeOptionalLong(taskTimeout);
    }

    @Override
    public String toString() {
        // The task class may not be set yet, so its name is printed as null instead of calling
        // getSimpleName on null.
        return "JoinRequest{jobId=" + getJobId()
                + ", taskType=" + (getTaskClass() == null ? null : getTaskClass().getSimpleName())
                + ", left=" + left + ", right=" + right + ", output=" + output
                + ", condition=" + condition + ", projection=" + Arrays.toString(projectionMapping)
                + ", timeout=" + taskTimeout + "}";
    }

    /**
     * The join task of one node.
     */
    public static class JoinNodeRequest extends NodeRequest {
        /**
         * Values taken from the JoinRequest once, when the node request is built. The projection
         * array is the same array object the request holds.
         */
        private final DataId left;
        private final DataId right;
        private final DataId output;
        private final JoinCondition condition;
        private final int[] projectionMapping;
        private final Long taskTimeout;

        public JoinNodeRequest(JoinRequest request) {
            super(request);
            this.left = request.getLeft();
            this.right = request.getRight();
            this.output = request.getOutput();
            this.condition = request.getCondition();
            this.projectionMapping = request.getProjectionMapping();
            this.taskTimeout = request.getTaskTimeout();
        }

        /**
         * Reads in the same layout as JoinRequest's stream constructor, which matches this class's
         * writeTo.
         */
        public JoinNodeRequest(StreamInput in) throws IOException {
            super(in);
            left = in.readNamedWriteable(DataId.class);
            right = in.readNamedWriteable(DataId.class);
            output = in.readNamedWriteable(DataId.class);
            condition = new JoinCondition(in);
            projectionMapping = in.readVIntArray();
            taskTimeout = in.readOptionalLong();
        }

        @Override
        public ActionRequestValidationException validate() {
            // Performs no checks of its own; its fields come from a JoinRequest whose validate
            // covers them.
            return null;
        }

        /**
         * The task class must be an {@link AbstractJoinTask}.
         */
        public AbstractJoinTask toTask() {
            // The cast fails if the task class is not a join task. The task is only configured
            // here; TaskJoinHandler opens and executes it afterwards.
            AbstractJoinTask task = (AbstractJoinTask) TaskFactory.create(getTaskClass(), getJobId());
            task.setDataInputs(left, right);
            task.setDataOutput(output);
            task.setTaskSettings(getTaskSettings());
            task.setJoinCondition(condition);
            task.setProjectionMapping(projectionMapping);
            task.setTimeAllowed(taskTimeout);
            return task;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Same field order as JoinRequest.writeTo, after the base node fields.
            super.writeTo(out);
            out.writeNamedWriteable(left);
            out.writeNamedWriteable(right);
            out.writeNamedWriteable(output);
            condition.writeTo(out);
            out.writeVIntArray(projectionMapping);
            out.writeOptionalLong(taskTimeout);
        }
    }
}
