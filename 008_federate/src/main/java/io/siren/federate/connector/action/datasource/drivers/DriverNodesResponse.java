/*
 * Carries the merged result of driver discovery: for each node id, the list of drivers that node
 * reported, and for each failed node id, an error message. Instances are built from already merged
 * maps or read back from the transport stream. The stream constructor must read the two maps in
 * the same order writeTo writes them, drivers first and failures second. toXContent renders both
 * maps as one JSON object holding a "nodes" object keyed by node id and a "failures" object.
 */
package io.siren.federate.connector.action.datasource.drivers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import io.siren.federate.connector.datasource.DriverInfo;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The response of {@link DriverAction}.
 */
public class DriverNodesResponse extends ActionResponse implements ToXContentObject
{
    // constants

    private final static String NODES_KEY = "nodes";

    private final static String FAILURES_KEY = "failures";

    /**
     * The responses from each nodes
     */
    private final Map<String, List<DriverInfo>> nodeDrivers;

    /**
     * the failures on each nodes
     */
    private final Map<String, String> nodeFailures;

    // construction

    /**
     * Default constructor
     *
     * @param nodeDriver node/drivers
     * @param nodeFailures node/errors
     */
    public DriverNodesResponse(
        @Nonnull final Map<String,List<DriverInfo>> nodeDriver,
        @Nonnull final Map<String, String> nodeFailures)
    {
        // Collections.unmodifiableMap wraps the caller's maps rather than copying them, so later
        // changes to those maps show through this response.
        this.nodeDrivers = Collections.unmodifiableMap(nodeDriver);
        this.nodeFailures = Collections.unmodifiableMap(nodeFailures);
    }

    /**
     * Constructor for an empty response
     */
    /* package protected */ DriverNodesResponse() {
        // With both maps empty, toXContent yields an object whose nodes and failures members are
        // both empty objects.
        this.nodeDrivers = Collections.emptyMap();
        this.nodeFailures = Collections.emptyMap();
    }

    /**
     * Constructor for deserialization.
     *
     * @param in stream input
     * @throws IOException exception
     */
    public DriverNodesResponse(final StreamInput in) throws IOException
    {
        super(in);
        nodeDrivers = in.readMapOfLists(DriverInfo::new);
        nodeFailures = in.readMap(StreamInput::readString,StreamInput::readString);
    }

    // ActionResponse

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeMap(nodeDrivers, (o,v) -> o.writeCollection(v));
        out.writeMap(nodeFailures, StreamOutput::writeString, StreamOutput::writeString);
    }

    // ToXContentObject

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params)
        throws IOException
    {
        builder.startObject();
        builder.startObject(NODES_KEY);
        for (Map.Entry<String, List<DriverInfo>> entry : nodeDrivers.entrySet()) {
            // Each node id opens its own object and every DriverInfo of that node writes into it,
            // so a node with an empty list renders as an empty object.
            builder.startObject(entry.getKey());
            List<DriverInfo> drivers = entry.getValue();
            for (DriverInfo d : drivers) {
                d.toXContent(builder, params);
            }
            builder.endObject();
        }
        builder.endObject();
        // Failures are written as a plain field, so each node id maps directly to its message
        // string.
        builder.field(FAILURES_KEY,nodeFailures);
        builder.endObject();
        return builder;
    }

    // Object

    @Override
    public final boolean equals(final Object other)
    {
        // Declared final along with hashCode so that subclasses cannot change equality; both maps
        // must match, including the failures.
        if (!(other instanceof final DriverNodesResponse o))
            return false;
        return Objects.equals(nodeDrivers,o.nodeDrivers)
        && Objects.equals(nodeFailures,o.nodeFailures);
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(nodeDrivers,nodeFailures);
    }
}
