/*
 * Declares the single shared action type for federated search tasks and binds its action name to
 * SearchTaskResponse, so clients and handlers refer to the same instance.
 */
package io.siren.federate.core.action.search;

import io.siren.federate.core.action.task.search.SearchTaskResponse;
import org.elasticsearch.action.ActionType;

public class SearchTaskAction extends ActionType<SearchTaskResponse> {

    public static final SearchTaskAction INSTANCE = new SearchTaskAction();
    public static final String NAME = "indices:data/read/federate/task/search";

    protected SearchTaskAction() {
        super(NAME);
    }

}
