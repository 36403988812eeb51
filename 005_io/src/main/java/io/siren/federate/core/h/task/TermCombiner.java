/*
 * Enumerates, for one document at a time, every combination of value indices across several term
 * producers, like an odometer whose rightmost digit turns fastest. For counts 2 and 3 it returns
 * (0,0), (0,1), (0,2), (1,0), (1,1), (1,2) and then reports no more.
 */
package io.siren.federate.core.h.task;

import io.siren.federate.core.h.search.terms.BaseProducer;

public class TermCombiner {
  private final BaseProducer[] termProducers;
  private final BaseProducer primaryTermProducer;
  private final int termCount;

  private final int[] termMatchCounts;
  private final int[] termIndices;

  /**
   * Returned by nextTermIndices and overwritten by the next call, so callers read it before
   * advancing.
   */
  private final int[] termSnapshot;

  private boolean hasNext;

  public TermCombiner(BaseProducer[] termProducers) {
    this.termProducers = termProducers;
    this.termCount = termProducers.length;
    this.primaryTermProducer = termProducers[0];

    this.termMatchCounts = new int[termCount];
    this.termIndices = new int[termCount];

    this.termSnapshot = new int[termCount];
  }

  public void setDocId(int atomicDocId) {
    this.primaryTermProducer.advance(atomicDocId);
    // Only the first producer decides whether the document yields any combination.
    if (primaryTermProducer.isSet(0)) {
      this.hasNext = true;
      termMatchCounts[0] = primaryTermProducer.getValueCount();

      for (int i = 1; i < termCount; i++) {
        BaseProducer secondaryTermProducer = this.termProducers[i];
        secondaryTermProducer.advance(atomicDocId);
        termMatchCounts[i] = secondaryTermProducer.getValueCount();
      }
    } else {
      this.hasNext = false;
    }
  }

  public boolean hasNext() {
    return hasNext;
  }

  public int[] nextTermIndices() {
    System.arraycopy(termIndices, 0, termSnapshot, 0, termCount);

    // increment indices for next combination
    for (int i = termCount - 1; i >= 0; i--) {
      if (termIndices[i] != termMatchCounts[i] - 1) {
        termIndices[i]++;
        break;
      } else {
        // A full run wraps every index back to zero, which is why setDocId need not reset them.
        termIndices[i] = 0;

        if (i == 0) {
          this.hasNext = false;
        }
      }
    }
    return termSnapshot;
  }
}
