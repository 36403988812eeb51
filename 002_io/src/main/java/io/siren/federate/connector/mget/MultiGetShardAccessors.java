/*
 * Gives the multi get actions reflective access to the members of shard requests and responses
 * that Elasticsearch keeps package protected: building a shard request, adding items with their
 * positions, and reading back items, positions, responses and failures. The reflective handles are
 * interface constants, resolved once when the interface is initialized, and implementing classes
 * use them through the default methods. A shard request's locations list runs parallel to its
 * items list. A shard response's locations list runs parallel to its responses and failures lists.
 * Each location is the item's index in the original MultiGetRequest.
 */
package io.siren.federate.connector.mget;

import com.carrotsearch.hppc.IntArrayList;

import io.siren.federate.core.reflection.ReflectionAccessor;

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
 * Reflective access to the package protected members of {@link MultiGetShardRequest} and
 * {@link MultiGetShardResponse}. The lookups are cached in static fields.
 */
interface MultiGetShardAccessors {

    /**
     * Matches the constructor that takes the parent request, the index name and the shard number,
     * which is the order of the arguments createShardRequest passes.
     */
    Constructor<MultiGetShardRequest> shardRequestCtor  = ReflectionAccessor.getConstructor(MultiGetShardRequest.class,
        MultiGetRequest.class, String.class, int.class);

    /**
     * Used by addItem; the int argument is the position that later comes back as a location.
     */
    Method addItemMethod = ReflectionAccessor.getMethod(MultiGetShardRequest.class, "add", int.class, MultiGetRequest.Item.class);

    Field itemsField = ReflectionAccessor.getField(MultiGetShardRequest.class, "items");
    Field requestLocationsField = ReflectionAccessor.getField(MultiGetShardRequest.class, "locations");

    /**
     * Read by the coordinating action to put each shard result back into its original slot.
     */
    Field responseLocationsField = ReflectionAccessor.getField(MultiGetShardResponse.class, "locations");
    Field responsesField = ReflectionAccessor.getField(MultiGetShardResponse.class, "responses");
    Field failuresField = ReflectionAccessor.getField(MultiGetShardResponse.class, "failures");

    default IntArrayList getRequestLocations(MultiGetShardRequest request) {
        return ReflectionAccessor.getFieldValue(requestLocationsField, request);
    }

    default IntArrayList getResponseLocations(MultiGetShardResponse response) {
        return ReflectionAccessor.getFieldValue(responseLocationsField, response);
    }

    default List<GetResponse> getResponses(MultiGetShardResponse response) {
        return ReflectionAccessor.getFieldValue(responsesField, response);
    }

    default List<MultiGetResponse.Failure> getFailures(MultiGetShardResponse response) {
        return ReflectionAccessor.getFieldValue(failuresField, response);
    }

    default MultiGetShardRequest createShardRequest(MultiGetRequest multiGetRequest, String index, int shardId) {
        return ReflectionAccessor.newInstance(shardRequestCtor, multiGetRequest, index, shardId);
    }

    default List<MultiGetRequest.Item> getItems(MultiGetShardRequest request) {
        return ReflectionAccessor.getFieldValue(itemsField, request);
    }

    default void addItem(MultiGetShardRequest shardRequest, int location, MultiGetRequest.Item item) {
        ReflectionAccessor.invoke(addItemMethod, shardRequest, location, item);
    }
}
