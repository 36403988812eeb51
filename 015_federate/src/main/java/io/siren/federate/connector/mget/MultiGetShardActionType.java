package io.siren.federate.connector.mget;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.get.MultiGetShardResponse;

/**
 * Action type for the per-shard step of the connector multi-get.
 */
public class MultiGetShardActionType extends ActionType<MultiGetShardResponse> {

    public static final MultiGetShardActionType INSTANCE = new MultiGetShardActionType();
    public static final String NAME = "indices:data/read/federate/connector/mget/shard";

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private MultiGetShardActionType() {
        super(NAME);
    }
}
