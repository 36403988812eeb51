package io.siren.federate.connector.mget;

import io.siren.federate.core.codec.ReflectionUtil;

import java.lang.reflect.Constructor;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Action type for the connector multi-get. Responses are read through MultiGetResponse's stream
 * constructor, reached by reflection.
 */
public class MultiGetActionType extends ActionType<MultiGetResponse> {

    public static final MultiGetActionType INSTANCE = new MultiGetActionType();
    public static final String NAME = "indices:data/read/federate/connector/mget";

    private static final Constructor<MultiGetResponse> responseConstructor = ReflectionUtil.getDeclaredConstructor(
            MultiGetResponse.class, StreamInput.class);

    /**
     * The constructor is private, so INSTANCE is the only instance and NAME is the registered
     * action name.
     */
    private MultiGetActionType() {
        super(NAME, in -> (MultiGetResponse) ReflectionUtil.newInstance(responseConstructor, in));
    }
}
