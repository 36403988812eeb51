/*
 * Declares the singleton action type for closing a federated point in time, with a reader that
 * decodes ClosePitResponse from the stream.
 */
package io.siren.federate.core.action.planner.ref;

import org.elasticsearch.action.ActionType;

public class ClosePitAction extends ActionType<ClosePitResponse> {

    public static final ClosePitAction INSTANCE = new ClosePitAction();
    public static final String NAME = "indices:data/read/federate/pit/close";

    private ClosePitAction() {
        super(NAME, ClosePitResponse::new);
    }
}
