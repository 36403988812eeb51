/*
 * Holds the result of a driver listing: a list of DriverInfo for each string key, plus a failure
 * message for each key that failed. It can be built from two maps, read from a stream, or written
 * out as a JSON object with "nodes" and "failures" members. writeTo and the stream constructor
 * both handle the driver map first and the failure map second, so those two must change together.
 */
package io.siren.federate.connector.a.b.a;

import io.siren.federate.connector.datasource.DriverInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class DriverListResponse extends ActionResponse implements ToXContentObject {
    private static final String NODES_KEY = "nodes";
    private static final String FAILURES_KEY = "failures";
    private final Map<String, List<DriverInfo>> driversByNode;
    private final Map<String, String> nodeFailures;

    public DriverListResponse(
        @Nonnull Map<String, List<DriverInfo>> datasourceDriverMap,
        @Nonnull Map<String, String> nodeFailures
    ) {
        // Read-only views rather than copies, so later changes to the caller's maps still show
        // through here.
        this.driversByNode = Collections.unmodifiableMap(datasourceDriverMap);
        this.nodeFailures = Collections.unmodifiableMap(nodeFailures);
    }

    /**
     * Package-private form with empty maps; serialized, it gives two empty maps, and rendered, an
     * empty nodes object and an empty failures object.
     */
    DriverListResponse() {
        this.driversByNode = Collections.emptyMap();
        this.nodeFailures = Collections.emptyMap();
    }

    public DriverListResponse(StreamInput in) throws IOException {
        super(in);
        this.driversByNode = in.readMapOfLists(DriverInfo::new);
        this.nodeFailures = in.readMap(StreamInput::readString, StreamInput::readString);
    }

    public void writeTo(StreamOutput out) throws IOException {
        // Each list is written as a collection, which readMapOfLists with DriverInfo::new reverses
        // on the reading side.
        out.writeMap(driversByNode, (o, drivers) -> o.writeCollection(drivers));
        out.writeMap(nodeFailures, (o, key) -> o.writeString(key), (o, value) -> o.writeString(value));
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        var objectBuilder = builder.startObject();
        objectBuilder.startObject(NODES_KEY);
        for (var entry : driversByNode.entrySet()) {
            objectBuilder.startObject(entry.getKey());
            for (var driver : entry.getValue()) {
                driver.toXContent(objectBuilder, params);
            }
            objectBuilder.endObject();
        }

        objectBuilder.endObject();
        // The cast selects the field(String, Object) overload, which writes the failure map as a
        // nested object of strings.
        objectBuilder.field(FAILURES_KEY, (Object) nodeFailures);
        return objectBuilder.endObject();
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof DriverListResponse o)) {
            return false;
        }

        return Objects.equals(this.driversByNode, o.driversByNode)
                && Objects.equals(this.nodeFailures, o.nodeFailures);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(driversByNode, nodeFailures);
    }
}
