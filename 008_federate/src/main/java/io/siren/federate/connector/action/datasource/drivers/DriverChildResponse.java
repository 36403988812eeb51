package io.siren.federate.connector.action.datasource.drivers;

import java.io.IOException;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import io.siren.federate.connector.datasource.DriverInfo;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Response of {@link DriverChildAction}
 */
public class DriverChildResponse extends ActionResponse
{
    // properties

    /**
     * The list of drivers on the node
     */
    private final List<DriverInfo> datasources;

    // accessors

    /**
     * Get the list of drivers
     *
     * @return the list of drivers
     */
    public List<DriverInfo> getDatasources() {
        return datasources;
    }

    // construction

    /**
     * Default constructor
     */
    public DriverChildResponse() {

        // Retrieve drivers
        var driverEnumeration = DriverManager.getDrivers();
        // The list holds the drivers that DriverManager exposes on this node at the moment the
        // response is built.
        List<DriverInfo> list = new ArrayList<>();
        if(driverEnumeration!=null){
            while (driverEnumeration.hasMoreElements())
                list.add(new DriverInfo(driverEnumeration.nextElement()));
        }
        // Wrapped as unmodifiable so holders of this list, including the aggregated nodes
        // response, cannot change it.
        this.datasources = Collections.unmodifiableList(list);
    }

    /**
     * Constructor for deserialization.
     *
     * @param in stream input
     * @throws IOException exception
     */
    public DriverChildResponse(final StreamInput in) throws IOException
    {
        super(in);
        // Must mirror writeTo, which writes a single collection of DriverInfo entries and no other
        // fields.
        datasources = in.readCollectionAsList(DriverInfo::new);
    }

    // ActionResponse

    @Override public void writeTo(final StreamOutput out) throws IOException
    {
        out.writeCollection(datasources);
    }

    // Object

    @Override public final boolean equals(final Object other)
    {
        if (!(other instanceof final DriverChildResponse o))
            return false;
        // Equality depends only on the driver list, and list equality is order-sensitive.
        return Objects.equals(datasources,o.datasources);
    }

    @Override public final int hashCode()
    {
        return Objects.hash(datasources);
    }
}
