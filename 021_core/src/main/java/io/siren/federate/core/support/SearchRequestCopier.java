/*
 * Abstracts deep-copying of a SearchRequest, with a factory that picks the implementation. The
 * factory prefers UnsafeRequestCloner's cloneRequest. It falls back to the serialization-based
 * SearchRequestCloner when the Unsafe class is missing or that cloner's construction fails with a
 * reflection error.
 */
package io.siren.federate.core.support;

import java.security.AccessController;
import java.security.PrivilegedAction;

import io.siren.federate.core.util.UnsafeRequestCloner;

import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;

public interface SearchRequestCopier {

    SearchRequest copy(SearchRequest searchRequest);

    static SearchRequestCopier createCopier(NamedWriteableRegistry namedWriteableRegistry) {
        // The caller must hold Elasticsearch's special permission before the privileged block
        // runs.
        SpecialPermission.check();
        return AccessController.doPrivileged((PrivilegedAction<SearchRequestCopier>) () -> {
            try {
                // fall back to the serialization-based copier when Unsafe is not usable
                Class.forName("sun.misc.Unsafe");
                // Besides a missing Unsafe class, only the NoSuchFieldException or
                // IllegalAccessException thrown while constructing UnsafeRequestCloner triggers
                // the fallback. Any other exception propagates.
                return new UnsafeRequestCloner(namedWriteableRegistry)::cloneRequest;
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
                return new SearchRequestCloner(namedWriteableRegistry);
            }
        });
    }

}
