/*
 * Deep-copies a search request; create picks the off-heap UnsafeRequestCloner when sun.misc.Unsafe
 * and its instance can be reached, or the byte-array StreamRequestCloner otherwise.
 */
package io.siren.federate.core.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;

public interface SearchRequestCloner {
  SearchRequest cloneRequest(SearchRequest searchRequest);

  static SearchRequestCloner create(NamedWriteableRegistry namedWriteableRegistry) {
    SpecialPermission.check();
    return AccessController.doPrivileged(
        (PrivilegedAction<SearchRequestCloner>)
            () -> {
              try {
                // An absent class throws ClassNotFoundException, and the constructor's reflective
                // lookup can throw the other two; each selects the fallback.
                Class.forName("sun.misc.Unsafe");
                return new UnsafeRequestCloner(namedWriteableRegistry);
              } catch (NoSuchFieldException | IllegalAccessException | ClassNotFoundException e) {
                return new StreamRequestCloner(namedWriteableRegistry);
              }
            });
  }
}
