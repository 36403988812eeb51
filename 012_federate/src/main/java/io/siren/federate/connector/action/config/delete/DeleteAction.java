package io.siren.federate.connector.action.config.delete;

import org.elasticsearch.action.ActionType;

/**
 * Base of the actions that delete a configuration document; each one names its own action.
 */
public class DeleteAction extends ActionType<DeleteConfigResponse> {

    protected DeleteAction(String name) {
        super(name);
    }
}
