package io.siren.federate.connector.mget;

import io.siren.federate.core.codec.ReflectionUtil;

import java.lang.reflect.Constructor;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.get.MultiGetShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Action type for the per-shard step of the connector multi-get. Responses are read through
 * MultiGetShardResponse's stream constructor, reached by reflection.
 */
public class MultiGetShardActionType extends ActionType<MultiGetShardResponse> {

    public static final MultiGetShardActionType INSTANCE = new MultiGetShardActionType();
    public static final String NAME = "indices:data/read/federate/connector/mget/shard";

    private static final Constructor<MultiGetShardResponse> responseConstructor = ReflectionUtil.getDeclaredConstructor(
            MultiGetShardResponse.class, StreamInput.class);

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private MultiGetShardActionType() {
        super(NAME, in -> (MultiGetShardResponse) ReflectionUtil.newInstance(responseConstructor, in));
    }
}
