package io.siren.federate.core.h.search.terms;

import io.siren.federate.core.io.vector.VectorAccessor;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Base class of term producers.
 */
public abstract class BaseProducer implements VectorAccessor {

  protected final LeafReaderContext leafContext;
  /**
   * Set by advance; it stays 0 until the first advance in producers that do not set it earlier.
   */
  protected int valueCount;

  protected BaseProducer(LeafReaderContext leafReaderContext) {
    this.leafContext = leafReaderContext;
  }


  /**
   * Advances to the given document, making its values available.
   *
   * @param atomicDocId the document id within the leaf reader
   */
  public abstract void advance(int atomicDocId);


  /**
   * Returns the number of values in the currently loaded document.
   *
   * @return the number of values
   */
  public int getValueCount() {
    // Only checked when assertions are enabled; otherwise a 0 is returned as is.
    assert valueCount > 0;
    return valueCount;
  }


}
