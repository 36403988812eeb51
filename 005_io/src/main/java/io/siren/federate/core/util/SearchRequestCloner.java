/*
 * Clones search requests through one of two implementations, chosen once when create is called.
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
    return AccessController.doPrivileged((PrivilegedAction<SearchRequestCloner>) () -> {
      try {
        // Prefers the Unsafe-based cloner; if the class is missing or its constructor cannot read
        // the Unsafe singleton, the serializing cloner is used instead.
        Class.forName("sun.misc.Unsafe");
        return new UnsafeRequestCloner(namedWriteableRegistry);
      } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
        return new SerializingRequestCloner(namedWriteableRegistry);
      }
    });
  }
}
