/*
 * Lets callers read the context id from either shard search request type through one Long getter.
 */
package io.siren.federate.core.search.request;

public interface ContextIdSource {

    Long getContextId();
}
