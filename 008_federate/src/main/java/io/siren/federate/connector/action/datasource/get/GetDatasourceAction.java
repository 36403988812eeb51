package io.siren.federate.connector.action.datasource.get;

import org.elasticsearch.action.ActionType;

/**
 * Action to get a datasource from the ElasticSearch index.
 */
public class GetDatasourceAction
       extends ActionType<GetDatasourceResponse>
{
    // constants

    /**
     * The default instance
     */
    public final static GetDatasourceAction INSTANCE = new GetDatasourceAction();

    /**
     * name
     */
    public final static String NAME = "cluster:admin/federate/connector/datasource/get";

    // construction

    /**
     * Default constructor
     */
    private GetDatasourceAction() {
        // Transport actions registered under this name reply with GetDatasourceResponse.
        super(NAME);
    }
}
