/*
 * Defines the single shared action type that gives the transform suggestion request for an
 * ingestion its transport name, with SuggestTransformResponse as the result.
 */
package io.siren.federate.connector.action.ingestion.suggest;

import io.siren.federate.connector.suggest.SuggestTransformResponse;

import org.elasticsearch.action.ActionType;

/**
 * Action suggesting a transform for an ingestion.
 */
public class SuggestIngestionAction extends ActionType<SuggestTransformResponse> {

    public static final SuggestIngestionAction INSTANCE = new SuggestIngestionAction();
    public static final String ACTION_NAME = "cluster:admin/federate/connector/ingestion/suggest/transform";

    private SuggestIngestionAction() {
        super(ACTION_NAME);
    }
}
