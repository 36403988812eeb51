/*
 * Reads a document's binary doc values from one index segment: setDocId positions on a document
 * and records its value count, and each write call fills a holder with the next value.
 */
package io.siren.federate.core.h.task;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;

import io.siren.federate.core.io.vector.VarBinaryHolder;

public class SortedBytesDocValuesReader implements DocValuesReader {

  private final SortedBinaryDocValues sortedValues;

  private int valueCount;
  private boolean hasValue = false;

  public SortedBytesDocValuesReader(LeafReaderContext leafReaderContext, IndexFieldData fieldData) {
    this.sortedValues = fieldData.load(leafReaderContext).getBytesValues();
  }

  @Override
  public void setDocId(int atomicDocId) {
    try {
      if (sortedValues.advanceExact(atomicDocId)) {
        valueCount = sortedValues.docValueCount();
        hasValue = true;
      } else {
        // A document without values still reports a count of one, matching EmptyDocValuesReader.
        valueCount = 1;
        hasValue = false;
      }
    } catch (IOException e) {
      throw new ElasticsearchException(e);
    }
  }

  @Override
  public boolean hasValue() {
    return hasValue;
  }

  @Override
  public int valueCount() {
    return valueCount;
  }

  @Override
  public void write(VarBinaryHolder holder) throws IOException {
    // Each call consumes one value, so after setDocId it must run at most valueCount times.
    if (hasValue) {
      holder.bytesRef = sortedValues.nextValue();
      holder.isSet = 1;
    } else {
      holder.isSet = 0;
    }
  }
}
