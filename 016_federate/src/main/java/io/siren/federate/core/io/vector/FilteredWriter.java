/*
 * Writes a filtered selection of a vector's positions as two fields: a validity segment in
 * BitPacking's layout built from the selected positions, then a data buffer whose encoding each
 * subclass supplies through writeBuffer. The filtered bitset and its count are built lazily on
 * first use and shared by writeValidity and validityBufferSize, so both see the same values.
 */
package io.siren.federate.core.io.vector;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.FieldVector;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.util.ByteUtils;

public abstract class FilteredWriter extends BitPacking {

	private FilteredWriter() {
	
	}

	protected static abstract class FilteredVectorWriter<V extends FixedWidthVectorBase & FieldVector> implements FieldWriter {
    	private final int valueCount;
    	protected final V vector;
    	protected final Supplier<FixedBitSet> filterBits;
    	protected final Supplier<Integer> notNullCount;
    	
    	/**
    	 * Output position i takes the validity of source position filter[offset + i], for len
    	 * positions. Example: filter [5, 2, 9], offset 0 and source bits set at 2 and 9 give
    	 * output bits 1 and 2, a count of 2, and a FLAG_PARTIAL segment.
    	 */
    	public FilteredVectorWriter(int[] filter, int offset, int len, V vector, FixedBitSet bits) {
    		this.valueCount = len;
    		this.vector = vector;
    		this.filterBits = Suppliers.memoize(() -> {
    	    	FixedBitSet filteredBitset = new FixedBitSet(len);
    	    	for(int i = 0; i < len; i++) {
    	    		if(bits.get(filter[offset + i]))
    	    			filteredBitset.set(i);
    	    		}
    	    	return filteredBitset;
			});
    		this.notNullCount = Suppliers.memoize(() -> filterBits.get().cardinality());
    	}

    	protected abstract void writeBuffer(ArrowBuf buffer, StreamOutput out) throws IOException;
    	
		@Override
		public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
			switch(field) {
				case 0: 
					writeValidity(out);
					break;
				case 1: 
					writeBuffer(vector.getDataBuffer(), out);
					break;
				default: 
					throw new IllegalArgumentException();
			}
			
		}
		
		/**
		 * Same segment layout as NullableVectorWriter, but counted over the len filtered positions
		 * rather than the vector's own value count.
		 */
		private void writeValidity(StreamOutput out) throws IOException {
			int totalValues = valueCount;
	    	int notNullValues = notNullCount.get();
	    	
	        ByteUtils.writeInt(totalValues, out);
	        
	        if(notNullValues == 0) {
	        	out.writeByte(FLAG_EMPTY);
	        } else if(totalValues == notNullValues) {
	        	out.writeByte(FLAG_ALL_SET);
	        } else {
	        	out.writeByte(FLAG_PARTIAL);
	        	int nWords = FixedBitSet.bits2words(totalValues);
		        for (int i = 0; i < nWords; i++) {
		            ByteUtils.writeLong(this.filterBits.get().getBits()[i], out);
		          }
	        }
		}
    
    	/**
    	 * Must match the length writeValidity emits: 5 bytes for an empty or full segment,
    	 * otherwise 5 plus 8 for each word needed by len bits.
    	 */
    	protected int validityBufferSize() {
    		int totalValues = valueCount;
        	int notNullValues = notNullCount.get();
        	assert totalValues >= notNullValues;
        	
        	if(notNullValues == 0) {
        		return HEADER_SIZE;
        	} else if(totalValues == notNullValues) {
 				return HEADER_SIZE;
        	} else {
	        	// we pack the header + set bits (considering also the bits in the last byte)
	        	
	        	int nWords = FixedBitSet.bits2words(totalValues);
	        	return HEADER_SIZE + nWords * Long.BYTES; 
        	}
    	}
	}
}
