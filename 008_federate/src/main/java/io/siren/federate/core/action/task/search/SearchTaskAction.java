package io.siren.federate.core.action.task.search;

import org.elasticsearch.action.ActionType;

/**
 * Runs a search task on the shards of the searched indices; each shard sends the projected
 * values of its matching documents to the nodes that need them.
 */
public class SearchTaskAction extends ActionType<SearchTaskResponse> {

    public static final SearchTaskAction INSTANCE = new SearchTaskAction();
    public static final String NAME = "indices:data/read/federate/task/search";

    protected SearchTaskAction() {
        super(NAME);
    }
}
