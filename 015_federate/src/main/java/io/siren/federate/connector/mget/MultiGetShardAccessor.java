/*
 * Gives the multi-get actions reflective access to the shard request and shard response of the
 * Elasticsearch multi-get. The handles are looked up once, when the interface is initialised, and
 * the default methods read or build through them. A shard request holds parallel items and
 * locations lists, where each location is the item's position in the original multi-get; a shard
 * response holds parallel locations, responses and failures lists. Implementing classes pair these
 * lists by index to put results back in request order.
 */
package io.siren.federate.connector.mget;

import io.siren.federate.core.codec.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.get.MultiGetShardRequest;
import org.elasticsearch.action.get.MultiGetShardResponse;

/**
 * Reflective access to the non-public members of the multi-get shard request and response.
 */
interface MultiGetShardAccessor {

    /**
     * Constructor taking the parent multi-get request, an index name and a shard number;
     * newShardRequest calls it.
     */
    static final Constructor<MultiGetShardRequest> shardRequestConstructor = ReflectionUtil.getDeclaredConstructor(
            MultiGetShardRequest.class, MultiGetRequest.class, String.class, int.class);
    static final Method addItemMethod = ReflectionUtil.getDeclaredMethod(MultiGetShardRequest.class,
            "add", int.class, MultiGetRequest.Item.class);
    /**
     * These four handles read the list fields directly, so the lists returned by the getters are
     * the objects' own lists, cast without a type check.
     */
    static final Field itemsField = ReflectionUtil.getDeclaredField(MultiGetShardRequest.class, "items");
    static final Field requestLocationsField = ReflectionUtil.getDeclaredField(MultiGetShardRequest.class, "locations");
    static final Field responseLocationsField = ReflectionUtil.getDeclaredField(MultiGetShardResponse.class, "locations");
    static final Field responsesField = ReflectionUtil.getDeclaredField(MultiGetShardResponse.class, "responses");
    static final Field failuresField = ReflectionUtil.getDeclaredField(MultiGetShardResponse.class, "failures");

    default List<Integer> getRequestLocations(MultiGetShardRequest request) {
        return (List<Integer>) ReflectionUtil.getObject(requestLocationsField, request);
    }

    default List<Integer> getResponseLocations(MultiGetShardResponse response) {
        return (List<Integer>) ReflectionUtil.getObject(responseLocationsField, response);
    }

    default List<GetResponse> getResponses(MultiGetShardResponse response) {
        return (List<GetResponse>) ReflectionUtil.getObject(responsesField, response);
    }

    default List<MultiGetResponse.Failure> getFailures(MultiGetShardResponse response) {
        return (List<MultiGetResponse.Failure>) ReflectionUtil.getObject(failuresField, response);
    }

    /**
     * The index name given here is what dispatch later reads back through shardRequest.index() to
     * choose a shard action.
     */
    default MultiGetShardRequest newShardRequest(MultiGetRequest multiGetRequest, String index, int shardId) {
        return ReflectionUtil.newInstance(shardRequestConstructor,
                multiGetRequest,
                index,
                shardId
        );
    }

    default List<MultiGetRequest.Item> getItems(MultiGetShardRequest request) {
        return (List<MultiGetRequest.Item>) ReflectionUtil.getObject(itemsField, request);
    }

    /**
     * Invokes the request's add method, which takes the item's position in the original multi-get
     * together with the item; the getters then return the position and the item at the same index
     * of their lists.
     */
    default void addItem(MultiGetShardRequest shardRequest, int index, MultiGetRequest.Item item) {
        ReflectionUtil.invokeMethod(addItemMethod, shardRequest, index, item);
    }
}
