/*
 * Producers that buffer the current document's values in an array of 64-bit nullable holders;
 * advance fills them and all getters copy or narrow holders[index]. The doc values variant asks a
 * DocValuesReader for the document's values and grows the array to fit them. The null variant
 * reports one unset value for every document. Callers advance to a document, then read indexes
 * below getValueCount.
 */
package io.siren.federate.core.h.search.terms;

import io.siren.federate.core.h.task.DocValuesReader;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.ElasticsearchException;

/**
 * Producer that keeps the values of the current document in an array of
 * <code>NullableUInt8Holder</code>. Whether a value is present is given by
 * <code>isSet(index)</code>.
 */
public  abstract class HolderProducer extends BaseProducer {

  /**
   * Starts with one slot because even a document without values reports a single, unset value.
   */
  protected NullableUInt8Holder[] holders = new NullableUInt8Holder[1];

  protected HolderProducer(LeafReaderContext reader) {
    super(reader);
    holders[0] = new NullableUInt8Holder();
  }

  @Override
  public boolean isSet(int index) {
    // Reads the slot without a bounds check against valueCount, so an index below the array length
    // but at or above valueCount returns what an earlier document left there.
    return holders[index].isSet > 0;
  }

  @Override
  public void getValue(int index, ValueHolder holder) {
    this.getNullableUInt8(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void getNullableUInt8(int index, NullableUInt8Holder holder) {
    this.setNullableUInt8(index, holder);
  }


  @Override
  public void setNullableUInt8(int index, NullableUInt8Holder holder) {
    NullableUInt8Holder term = holders[index];
    holder.isSet = term.isSet;
    holder.value = term.value;
  }


  @Override
  public void getNullableUInt2(int index, NullableUInt2Holder holder) {
    NullableUInt8Holder term = holders[index];
    holder.isSet = term.isSet;
    // Narrowing keeps the low 16 bits; a stored 70000 becomes 4464.
    holder.value = (char)term.value;
  }

  @Override
  public void setNullableUInt4(int index, NullableUInt4Holder holder) {
    NullableUInt8Holder term = holders[index];
    holder.isSet = term.isSet;
    holder.value = (int)term.value;
  }

  @Override
  public void getUInt8(int index, UInt8Holder holder) {
    NullableUInt8Holder term = holders[index];
    holder.value = term.value;
  }

  @Override
  public void getUInt4(int index, UInt4Holder holder) {
    NullableUInt8Holder term = holders[index];
    holder.value = (int)term.value;
  }

  @Override
  public void setUInt2(int index, UInt2Holder holder) {
    NullableUInt8Holder term = holders[index];
    holder.value = (char)term.value;
  }


  /**
   * Grows to exactly size, keeping the existing holder objects and creating new ones only for new
   * slots; it never shrinks. Example: length 1 and size 3 gives a length 3 array with the old
   * holder at 0.
   */
  final NullableUInt8Holder[] ensureCapacity(int size, NullableUInt8Holder[] valueHolders) {
    if(valueHolders.length < size) {
      NullableUInt8Holder[] copy = new NullableUInt8Holder[size];
      System.arraycopy(valueHolders, 0, copy, 0, valueHolders.length);
      for(int i = valueHolders.length; i< size; i++) {
        copy[i] = new NullableUInt8Holder();
      }
      return copy;
    }
    return valueHolders;
  }

  public static class DocValuesProducer extends HolderProducer {

    private final DocValuesReader docValues;

    DocValuesProducer(LeafReaderContext leafReaderContext, DocValuesReader docValues) {
      super(leafReaderContext);
      this.docValues = docValues;
    }

    @Override
    public void advance(int atomicDocId) {
      try {
        // The reader must be positioned on the document before hasValue, valueCount and write are
        // consulted.
        docValues.setDocId(atomicDocId);
        if (docValues.hasValue()) {
          this.valueCount = docValues.valueCount();
          // Reassigned because ensureCapacity may return a new array; each write then fills the
          // next holder in order, one per value.
          holders = ensureCapacity(valueCount, holders);
          for (int i = 0; i < valueCount; i++) {
            docValues.write(holders[i]);
          }
        } else {
          // A document without values still reports one value whose flag is cleared, so callers
          // see it as null rather than as empty.
          this.valueCount = 1;
          holders[0].isSet = 0;
        }
      } catch (IOException e1) {
        // Wrapped because advance declares no checked exceptions.
        throw new ElasticsearchException(e1);
      }
    }
  }

  public static class NullProducer extends HolderProducer {

    public NullProducer(LeafReaderContext reader) {
      super(reader);
    }

    @Override
    public void advance(int atomicDocId) {
      // Every document reads as a single null value whatever its id.
      this.valueCount = 1;
      this.holders[0].isSet = 0;
    }

  }
}
