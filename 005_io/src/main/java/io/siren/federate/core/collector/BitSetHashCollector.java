/*
 * Adds a hash over the collected bits, so two collections that set the same bits can be compared
 * by value.
 */
package io.siren.federate.core.collector;

import org.apache.lucene.index.LeafReaderContext;

public class BitSetHashCollector extends BitSetCollector {
  public BitSetHashCollector(LeafReaderContext context) {
    super(context);

  }

  public int bitsHashCode() {
    return bits.hashCode();
  }
}
