package io.siren.federate.connector.action.datasource.drivers;

import org.elasticsearch.action.ActionType;

/**
 * Action to get all the drivers available on the member nodes.
 */
public class DriverAction extends ActionType<DriverNodesResponse>
{
    // constants

    /**
     * The default instance
     */
    public final static DriverAction INSTANCE = new DriverAction();

    /**
     * name
     */
    public final static String NAME = "cluster:admin/federate/connector/datasource/drivers";

    // construction

    /**
     * Default constructor
     */
    private DriverAction()
    {
        // This is the cluster-level name; each node answers through the child action name of
        // DriverChildAction.
        super(NAME);
    }
}
