/*
 * Registers the transport action name of the federate multi get and tells the transport layer how
 * to read a MultiGetResponse from a stream, through a constructor found by reflection.
 */
package io.siren.federate.connector.mget;

import io.siren.federate.core.reflection.ReflectionAccessor;

import java.lang.reflect.Constructor;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.common.io.stream.StreamInput;

public class MultiGetActionType extends ActionType<MultiGetResponse> {

    public static final MultiGetActionType INSTANCE = new MultiGetActionType();

    public static final String ACTION_NAME = "indices:data/read/federate/connector/mget";

    /**
     * The lambda reads this field only when a response is read, so it does not matter that
     * INSTANCE is built before this field is set.
     */
    private static final Constructor<MultiGetResponse> responseCtor =
            ReflectionAccessor.getConstructor(MultiGetResponse.class, StreamInput.class);

    private MultiGetActionType() {
        super(ACTION_NAME, in -> ReflectionAccessor.newInstance(responseCtor, in));
    }
}
