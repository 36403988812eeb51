/*
 * Holds a position as an int array of segments, such as [0, 3, 1], and sends it over the wire with
 * writeTo and the StreamInput constructor, which reads back the same int array. Equality and
 * hashing go by array contents. XContent output is the toString text, for example DeweyPath(0, 3,
 * 1).
 */
package io.siren.federate.core.planner.plan;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Dewey path, a sequence of integer segments.
 */
public class DeweyPath implements Writeable, ToXContentFragment {
    /**
     * Never copied: the varargs constructor stores the caller's array and getSegments returns it.
     */
    private final int[] path;

    public DeweyPath(int... deweyPath) {
        this.path = deweyPath;
    }

    public DeweyPath(StreamInput input) throws IOException {
        this.path = input.readIntArray();
    }

    /**
     * Returns an optional parent, empty if this is a top level DeweyPath.
     */
    public Optional<DeweyPath> getParent() {
        // A path with two segments is top level: [0, 3, 1] gives parent [0, 3], and [0, 3] gives
        // empty.
        if (isTopLevel()) {
            return Optional.empty();
        }
        // copyOf makes a new array, so the parent shares no storage with this path.
        final var parentPath = Arrays.copyOf(path, path.length - 1);
        return Optional.of(new DeweyPath(parentPath));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeIntArray(path);
    }

    public int[] getSegments() {
        return path;
    }

    /**
     * The last segment: the position of the path among its siblings.
     */
    public int getIndex() {
        return path[path.length - 1];
    }

    public boolean isTopLevel() {
        return path.length == 2;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return builder.value(this.toString());
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DeweyPath other && Arrays.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(path);
    }

    @Override
    public String toString() {
        final var sb = new StringBuilder();
        if (path.length != 0) {
            sb.append(path[0]);
            for (int i = 1; i < path.length; i++) {
                sb.append(", ").append(path[i]);
            }
        }

        // Segments are joined with ", ", and an empty path prints as DeweyPath().
        return String.format("DeweyPath(%s)", sb);
    }
}
