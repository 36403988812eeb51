package io.siren.federate.core.action.task.join;

import io.siren.federate.core.index.query.condition.Operator;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * The condition of a join task: the operator comparing the key column of the left input with the
 * key column of the right input, given by their offsets in the rows of the inputs.
 */
public class JoinCondition implements Writeable {

    private final Operator operator;
    private final int leftKeys;
    private final int rightKeys;

    public JoinCondition(Operator operator, int leftKeys, int rightKeys) {
        this.operator = operator;
        this.leftKeys = leftKeys;
        this.rightKeys = rightKeys;
    }

    public JoinCondition(StreamInput in) throws IOException {
        this.operator = in.readEnum(Operator.class);
        this.leftKeys = in.readVInt();
        this.rightKeys = in.readVInt();
    }

    public Operator getOperator() {
        return operator;
    }

    public int getLeftKeys() {
        return leftKeys;
    }

    public int getRightKeys() {
        return rightKeys;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeEnum(operator);
        out.writeVInt(leftKeys);
        out.writeVInt(rightKeys);
    }

    @Override
    public String toString() {
        return "JoinCondition{" + operator + ", left=" + leftKeys + ", right=" + rightKeys + "}";
    }
}
