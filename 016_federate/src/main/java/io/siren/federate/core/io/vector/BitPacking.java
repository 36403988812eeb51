/*
 * Encodes and decodes vector validity bits as segments: a HEADER_SIZE header holding a value count
 * and a flag, followed by 64-bit words only for FLAG_PARTIAL. NullableVectorWriter emits one
 * segment as field 0 and the data buffer as field 1, and validityBufferSize predicts that
 * segment's length. BitSetDecoder reads segments back to back into one FixedBitSet at running bit
 * positions, then gives the bytes after them to the vector as its data.
 */
package io.siren.federate.core.io.vector;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.FieldVector;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.util.ArrowBuffers;
import io.siren.federate.core.util.ByteUtils;

/**
 * Bit packing utility.
 */
public abstract class BitPacking {
  /**
   * Entry i keeps the low i + 1 bits, so BIT_MASKS[n - 1] masks n bits; index 3 is 0xF and index
   * 63 is all 64 bits. There is no entry for a mask of zero bits.
   */
  static final long[] BIT_MASKS = new long[] {
      0x00000001,
      0x00000003,
      0x00000007,
      0x0000000F,
      0x0000001F,
      0x0000003F,
      0x0000007F,
      0x000000FF,
      0x000001FF,
      0x000003FF,
      0x000007FF,
      0x00000FFF,
      0x00001FFF,
      0x00003FFF,
      0x00007FFF,
      0x0000FFFF,
      0x0001FFFF,
      0x0003FFFF,
      0x0007FFFF,
      0x000FFFFF,
      0x001FFFFF,
      0x003FFFFF,
      0x007FFFFF,
      0x00FFFFFF,
      0x01FFFFFF,
      0x03FFFFFF,
      0x07FFFFFF,
      0x0FFFFFFF,
      0x1FFFFFFF,
      0x3FFFFFFF,
      0x7FFFFFFF,
      0xFFFFFFFFL,
      0x1FFFFFFFFL,
      0x3FFFFFFFFL,
      0x7FFFFFFFFL,
      0xFFFFFFFFFL,
      0x1FFFFFFFFFL,
      0x3FFFFFFFFFL,
      0x7FFFFFFFFFL,
      0xFFFFFFFFFFL,
      0x1FFFFFFFFFFL,
      0x3FFFFFFFFFFL,
      0x7FFFFFFFFFFL,
      0xFFFFFFFFFFFL,
      0x1FFFFFFFFFFFL,
      0x3FFFFFFFFFFFL,
      0x7FFFFFFFFFFFL,
      0xFFFFFFFFFFFFL,
      0x1FFFFFFFFFFFFL,
      0x3FFFFFFFFFFFFL,
      0x7FFFFFFFFFFFFL,
      0xFFFFFFFFFFFFFL,
      0x1FFFFFFFFFFFFFL,
      0x3FFFFFFFFFFFFFL,
      0x7FFFFFFFFFFFFFL,
      0xFFFFFFFFFFFFFFL,
      0x1FFFFFFFFFFFFFFL,
      0x3FFFFFFFFFFFFFFL,
      0x7FFFFFFFFFFFFFFL,
      0xFFFFFFFFFFFFFFFL,
      0x1FFFFFFFFFFFFFFFL,
      0x3FFFFFFFFFFFFFFFL,
      0x7FFFFFFFFFFFFFFFL,
      0xFFFFFFFFFFFFFFFFL,
  };
  
  /**
   * Five bytes: a four-byte value count, then one flag byte.
   */
  public static final int HEADER_SIZE =
		  Integer.SIZE / Byte.SIZE +  // number of entries
		  1;                          // flags, useful to optimize the loading step

  /* Extra flags to optimize the compression scheme */
  static final byte FLAG_EMPTY = 0; // all bits unset
  static final byte FLAG_ALL_SET = 1;  // all bits set
  /**
   * Only this flag is followed by words: bits2words(count) of them, eight bytes each.
   */
  static final byte FLAG_PARTIAL = 2; // mix of unset and set bits
	  
  // forbidden to instantiate
  protected BitPacking() {}
  
  
  protected static class BitSetDecoder {  
	  
	  /**
	   * Reads the validity segments at the start of arrowBuf, then loads the rest of the buffer
	   * into the vector as the data for valueCount values.
	   */
	  protected static <V extends FixedWidthVectorBase & FieldVector> FixedBitSet decode(String typeName, V vector, ArrowBuf arrowBuf, int valueCount) {
			
	    	// Out-parameter: readBitSet leaves here the byte offset just past the last segment,
	    	// where the data slice begins.
	    	int pointer[] = new int[1];
	    	
	    	FixedBitSet bitSet = readBitSet(arrowBuf, valueCount, pointer);  
	        
	        vector.loadBuffer(valueCount, arrowBuf.slice(pointer[0], arrowBuf.capacity() - pointer[0]));  
	        
	        return bitSet;
	    }
	    
	  /**
	   * ORs the low wordBits bits of word into the stream at bit setBits of words[wordOffset],
	   * spilling the rest into the next word. Example: setBits 60 and wordBits 10 put 4 bits at
	   * bits 60 to 63 and the other 6 at bits 0 to 5 of the next word. With setBits 0 nothing can
	   * spill, so the mask at index -1 is never read.
	   */
	  private static void orWord(long[] words, int wordOffset, long word, int wordBits, int setBits) {
		  int unsetBits = Long.SIZE - setBits;
	  
		  words[wordOffset] |= (word & BIT_MASKS[unsetBits - 1]) << setBits;
	  
		  if(wordBits > unsetBits)
			  words[wordOffset + 1] = (word >>> unsetBits) & BIT_MASKS[setBits - 1];
	  }
	    
	  /**
	   * Stops only when the segment counts add up exactly to valueCount, so they must. pointer[0]
	   * is the byte position in arrowBuf and advances past each header and each word read.
	   */
	  private static FixedBitSet readBitSet(ArrowBuf arrowBuf, int valueCount, int[] pointer) {
		  long[] words = new long[FixedBitSet.bits2words(valueCount)];
		  
		  int currentValueCount = 0;
	
		  int wordOffset = 0;
		  int setBits = 0;
		  
		  while(currentValueCount != valueCount) {
			  int count = arrowBuf.getInt(pointer[0]); 
			  
			  currentValueCount += count;
			  
		      byte flag = arrowBuf.getByte(pointer[0] + Integer.SIZE / Byte.SIZE); 
		      
		      pointer[0] += HEADER_SIZE;
	
		      switch(flag) {
		      		case FLAG_EMPTY:
		      			// Words start zeroed, so unset bits are just skipped. Example: setBits 10
		      			// and count 150 skip 2 whole words and leave count 22, so the shared
		      			// advance below ends at bit 32.
		      			wordOffset += count / Long.SIZE;
		      			count %= Long.SIZE;
		      			break;
		      		case FLAG_ALL_SET:
		                // Each 64-bit run of ones crosses exactly one word boundary, so it moves
		                // wordOffset by one; a shorter tail is ORed as a mask of count ones.
		                while(count >= Long.SIZE) {
		              	  orWord(words, wordOffset++, BIT_MASKS[Long.SIZE - 1], Long.SIZE, setBits);
		              	  count -= Long.SIZE;
		                }
		                if(count != 0) {
		                  orWord(words, wordOffset, BIT_MASKS[count - 1], count, setBits);
		                }
		                break;
		      		case FLAG_PARTIAL:
		      			// ceil(count / 64) words follow; all but the last are full, and the last
		      			// holds only the remaining count bits.
		      			int nWords = FixedBitSet.bits2words(count);
		      			for(int i = 0; i < nWords - 1; i++) {
		                  long word = arrowBuf.getLong(pointer[0]);
		                  orWord(words, wordOffset++, word, Long.SIZE, setBits);
		                  pointer[0] += Long.SIZE / Byte.SIZE;
		                  count -= Long.SIZE;
		                }
		      		   long word = arrowBuf.getLong(pointer[0]); 
		                 orWord(words, wordOffset, word, count, setBits);
		                 pointer[0] += Long.SIZE / Byte.SIZE;
		      		   break;
		             default: throw new IllegalArgumentException("Unexpected bitset case");
		      }
		      // Shared advance for the bits still in count: step into the next word if they reach
		      // its end, then keep the offset within the word. Example: setBits 60 plus count 10
		      // gives wordOffset + 1 and setBits 6.
		      if(setBits + count >= Long.SIZE) 
		    	  wordOffset++;
	
		      setBits = (setBits + count) % Long.SIZE;     
		  }    
		  return new FixedBitSet(words, valueCount);
	  }
    }

  protected static abstract class NullableVectorWriter<V extends FixedWidthVectorBase & FieldVector> implements FieldWriter {  
		  protected final V vector;
		  protected final FixedBitSet bits;
		  /**
		   * Memoized so the size estimate and the written segment share one count.
		   */
		  private final Supplier<Integer> cardinality;
	
	      public NullableVectorWriter(V vector, FixedBitSet bitSet) {
	    	  this.vector = vector;
	    	  this.bits = bitSet;
	    	  this.cardinality = Suppliers.memoize(bitSet::cardinality);
	      }
	
	       
	      /**
	       * Must match the length writeValidity emits: the header alone when no bit or every bit
	       * is set, else the header plus every word. Example: 100 values with 40 set gives 2 words
	       * and 5 + 16 = 21 bytes.
	       */
	      protected int validityBufferSize() {
	    	  int totalValues = vector.getValueCount();
	      	  int notNullValues = cardinality.get();
	      	  assert totalValues >= notNullValues : String.format("totalValues = %d, notNullValues = %s", totalValues,  notNullValues);
	      	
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
	      
	      @Override
	      public void writeField(int field, boolean isFirst, StreamOutput out) throws IOException {
	    	  // Field 0 is validity and field 1 the data buffer; any other index throws, and
	    	  // isFirst is not used.
	    	  switch(field) {
	    	  	case 0: writeValidity(out);
	    	  	break;
	    	  	case 1: ArrowBuffers.writeBuffer(this.vector.getDataBuffer(), out);
	    	  	break;
				default:{
					throw new IllegalArgumentException();
				}
	    	  }
	      }
	      
	      /**
	       * Writes one segment covering all getValueCount() values of the vector.
	       */
	      private void writeValidity(StreamOutput out) throws IOException {
	    	  int totalValues = vector.getValueCount();
	      	  int notNullValues = this.cardinality.get();
	      	
	          ByteUtils.writeInt(totalValues, out);
	          
	          if(notNullValues == 0) {
	          	out.writeByte(FLAG_EMPTY);
	          } else if(totalValues == notNullValues) {
	          	out.writeByte(FLAG_ALL_SET);
	          } else {
	          	out.writeByte(FLAG_PARTIAL);
	          	int nWords = FixedBitSet.bits2words(totalValues);
		        for (int i = 0; i < nWords; i++) { 
		              ByteUtils.writeLong(this.bits.getBits()[i], out);
		          }
	          }
	      }
	      
	      
	  }
}
