package io.siren.federate.connector.action.datasource.drivers;

import org.elasticsearch.action.ActionType;

/**
 * Action to discover all drivers available on each node.
 */
public class DriverChildAction extends ActionType<DriverChildResponse>
{
    // constants

    /**
     * Default instance
     */
    public final static DriverChildAction INSTANCE = new DriverChildAction();

    /**
     * Action name
     */
    public final static String CHILD_ACTION_NAME = "cluster:admin/federate/connector/datasource/drivers/child";

    // construction

    /**
     * Default constructor
     */
    private DriverChildAction()
    {
        // The per-node transport action registers under this child name, and the nodes action
        // sends it to every node.
        super(CHILD_ACTION_NAME);
    }

}
