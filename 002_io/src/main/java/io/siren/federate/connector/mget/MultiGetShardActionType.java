/*
 * Names the shard level transport action of the federate multi get and reads its
 * MultiGetShardResponse from a stream through a constructor found by reflection;
 * TransportShardMultiGetAction2 registers under this name.
 */
package io.siren.federate.connector.mget;

import io.siren.federate.core.reflection.ReflectionAccessor;

import java.lang.reflect.Constructor;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.get.MultiGetShardResponse;
import org.elasticsearch.common.io.stream.StreamInput;

public class MultiGetShardActionType extends ActionType<MultiGetShardResponse> {

    public static final MultiGetShardActionType INSTANCE = new MultiGetShardActionType();

    public static final String ACTION_NAME = "indices:data/read/federate/connector/mget/shard";

    /**
     * The lambda reads this field only when a response is read, so it does not matter that
     * INSTANCE is set up first.
     */
    private static final Constructor<MultiGetShardResponse> responseCtor =
            ReflectionAccessor.getConstructor(MultiGetShardResponse.class, StreamInput.class);

    private MultiGetShardActionType() {
        super(ACTION_NAME, in -> ReflectionAccessor.newInstance(responseCtor, in));
    }
}
