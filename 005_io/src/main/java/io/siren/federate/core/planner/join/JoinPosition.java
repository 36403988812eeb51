package io.siren.federate.core.planner.join;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.elasticsearch.common.UUIDs;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * Identifies a join of a request, so that the plan nodes built for it can be matched back to
 * the join query. Copies read from a stream are equal to the original. The paths locate the join
 * in the request; a position without paths is not valid.
 */
public class JoinPosition implements Writeable {

    private final String id;
    private final String[] paths;

    /**
     * A new position, different from every other one.
     */
    public JoinPosition() {
        this.id = UUIDs.randomBase64UUID();
        this.paths = new String[0];
    }

    public JoinPosition(StreamInput in) throws IOException {
        this.id = in.readString();
        this.paths = in.readStringArray();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeStringArray(paths);
    }

    public String[] getPaths() {
        return paths;
    }

    public boolean isValid() {
        return paths.length > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JoinPosition that = (JoinPosition) o;
        return id.equals(that.id) && Arrays.equals(paths, that.paths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, Arrays.hashCode(paths));
    }

    @Override
    public String toString() {
        return id + Arrays.toString(paths);
    }
}
