/*
 * Names the datasource delete action, which answers with a DeleteConfigResponse. The private
 * constructor keeps INSTANCE the only instance.
 */
package io.siren.federate.connector.action.common.delete;

import io.siren.federate.connector.action.config.delete.DeleteAction;

/**
 * The action that deletes a stored datasource.
 */
public class DeleteDatasourceAction extends DeleteAction {

    public static final String NAME = "cluster:admin/federate/connector/datasource/delete";

    public static final DeleteDatasourceAction INSTANCE = new DeleteDatasourceAction();

    private DeleteDatasourceAction() {
        super(NAME);
    }
}
