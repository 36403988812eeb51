/*
 * Serializes the values at selected positions, in the order the filter array lists them, as raw
 * fixed-width bytes for long, int and short readers. Each method passes filter[offset] to
 * filter[offset + len - 1] to the reader, packs the results into a scratch array one block of
 * BLOCK_SIZE values at a time with hand-unrolled calls, and writes each full block. Leftover
 * values are packed into the front of the same scratch array and written once at the end. No count
 * or header is written, so the output is exactly len times the value width and the reader must
 * know both.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.common.Alignment;
import io.siren.federate.core.io.unsafe.reader.UnsafeIntReader;
import io.siren.federate.core.io.unsafe.reader.UnsafeLongReader;
import io.siren.federate.core.io.unsafe.reader.UnsafeShortReader;
import io.siren.federate.core.util.ByteUtils;

public class VectorPacker {
    // number of values packed per block
    static final int BLOCK_SIZE = 32; 
    
    private VectorPacker() {
        
    }
    
    /**
     * Writes 8 bytes per selected value; filter entries are positions handed to unsafeReader, not
     * the values themselves.
     */
    public static void writeLongs(UnsafeLongReader unsafeReader, int[] filter, int offset, int len, StreamOutput out) throws IOException {
        // Holds one block: 8 bytes times 32 values is 256 bytes. The 32
        // unrolled calls below must stay equal to BLOCK_SIZE.
        byte[] scratch = new byte[Long.BYTES * BLOCK_SIZE]; 
        
        // Full blocks cover the first roundedLen selected values and the tail loop covers
        // roundedLen to len, so together they write each value once only if roundedLen is a
        // multiple of BLOCK_SIZE no greater than len.
        int roundedLen = Alignment.roundUp(len);
        
        // index is absolute in filter, starting at offset, while roundedLen is relative to it,
        // hence the offset + roundedLen bound.
        for(int index = offset; index < offset + roundedLen; index += BLOCK_SIZE) {         
            // Slot j of the block goes to byte j * 8 of scratch; changing BLOCK_SIZE or the value
            // width means redoing every offset below.
            ByteUtils.putLong(unsafeReader.read(filter[index]), scratch, 0);
            ByteUtils.putLong(unsafeReader.read(filter[index + 1]), scratch, 8);
            ByteUtils.putLong(unsafeReader.read(filter[index + 2]), scratch, 16);
            ByteUtils.putLong(unsafeReader.read(filter[index + 3]), scratch, 24);
            
            ByteUtils.putLong(unsafeReader.read(filter[index + 4]), scratch, 32);
            ByteUtils.putLong(unsafeReader.read(filter[index + 5]), scratch, 40);
            ByteUtils.putLong(unsafeReader.read(filter[index + 6]), scratch, 48);
            ByteUtils.putLong(unsafeReader.read(filter[index + 7]), scratch, 56);

            ByteUtils.putLong(unsafeReader.read(filter[index + 8]), scratch, 64);
            ByteUtils.putLong(unsafeReader.read(filter[index + 9]), scratch, 72);
            ByteUtils.putLong(unsafeReader.read(filter[index + 10]), scratch, 80);
            ByteUtils.putLong(unsafeReader.read(filter[index + 11]), scratch, 88);

            ByteUtils.putLong(unsafeReader.read(filter[index + 12]), scratch, 96);
            ByteUtils.putLong(unsafeReader.read(filter[index + 13]), scratch, 104);
            ByteUtils.putLong(unsafeReader.read(filter[index + 14]), scratch, 112);
            ByteUtils.putLong(unsafeReader.read(filter[index + 15]), scratch, 120);

            ByteUtils.putLong(unsafeReader.read(filter[index + 16]), scratch, 128);
            ByteUtils.putLong(unsafeReader.read(filter[index + 17]), scratch, 136);
            ByteUtils.putLong(unsafeReader.read(filter[index + 18]), scratch, 144);
            ByteUtils.putLong(unsafeReader.read(filter[index + 19]), scratch, 152);

            ByteUtils.putLong(unsafeReader.read(filter[index + 20]), scratch, 160);
            ByteUtils.putLong(unsafeReader.read(filter[index + 21]), scratch, 168);
            ByteUtils.putLong(unsafeReader.read(filter[index + 22]), scratch, 176);
            ByteUtils.putLong(unsafeReader.read(filter[index + 23]), scratch, 184);

            ByteUtils.putLong(unsafeReader.read(filter[index + 24]), scratch, 192);
            ByteUtils.putLong(unsafeReader.read(filter[index + 25]), scratch, 200);
            ByteUtils.putLong(unsafeReader.read(filter[index + 26]), scratch, 208);
            ByteUtils.putLong(unsafeReader.read(filter[index + 27]), scratch, 216);

            ByteUtils.putLong(unsafeReader.read(filter[index + 28]), scratch, 224);
            ByteUtils.putLong(unsafeReader.read(filter[index + 29]), scratch, 232);
            ByteUtils.putLong(unsafeReader.read(filter[index + 30]), scratch, 240);
            ByteUtils.putLong(unsafeReader.read(filter[index + 31]), scratch, 248);
            
            // Every byte of scratch was just overwritten, so writing the whole array carries
            // nothing over from the previous block.
            out.writeBytes(scratch, 0, scratch.length);
        }
        
        // The tail counter is relative to offset, unlike the block loop. Example: len 70 with
        // roundedLen 64 writes two 256-byte blocks, then packs 6 values into bytes 0 to 47 and
        // writes those 48 bytes, 560 in all.
        int offsetRest = 0;
        for(int index = roundedLen; index < len; index++) {
        	ByteUtils.putLong(unsafeReader.read(filter[offset + index]), scratch, offsetRest);
        	offsetRest += Long.BYTES;
        }
        
        // When len is a whole number of blocks, offsetRest stays 0 and this writes zero bytes.
        out.writeBytes(scratch, 0, offsetRest);
    }

    /**
     * Same scheme as writeLongs with 4 bytes per value, so one block is 128 bytes.
     */
    public static void writeInts(UnsafeIntReader unsafeReader, int[] filter, int offset, int len, StreamOutput out) throws IOException {
        byte[] scratch = new byte[Integer.BYTES * BLOCK_SIZE]; 

        // Subject to the same rule as in writeLongs: a multiple of BLOCK_SIZE no greater than len,
        // or the loops miss or repeat values.
        int roundedLen = Alignment.roundUp(len);

        for(int i = offset; i < offset + roundedLen; i += BLOCK_SIZE) {  
                        
            ByteUtils.putInt(unsafeReader.read(filter[i]), scratch, 0);
            ByteUtils.putInt(unsafeReader.read(filter[i + 1]), scratch, 4);
            ByteUtils.putInt(unsafeReader.read(filter[i + 2]), scratch, 8);
            ByteUtils.putInt(unsafeReader.read(filter[i + 3]), scratch, 12);
            
            ByteUtils.putInt(unsafeReader.read(filter[i + 4]), scratch, 16);
            ByteUtils.putInt(unsafeReader.read(filter[i + 5]), scratch, 20);
            ByteUtils.putInt(unsafeReader.read(filter[i + 6]), scratch, 24);
            ByteUtils.putInt(unsafeReader.read(filter[i + 7]), scratch, 28);

            ByteUtils.putInt(unsafeReader.read(filter[i + 8]), scratch, 32);
            ByteUtils.putInt(unsafeReader.read(filter[i + 9]), scratch, 36);
            ByteUtils.putInt(unsafeReader.read(filter[i + 10]), scratch, 40);
            ByteUtils.putInt(unsafeReader.read(filter[i + 11]), scratch, 44);

            ByteUtils.putInt(unsafeReader.read(filter[i + 12]), scratch, 48);
            ByteUtils.putInt(unsafeReader.read(filter[i + 13]), scratch, 52);
            ByteUtils.putInt(unsafeReader.read(filter[i + 14]), scratch, 56);
            ByteUtils.putInt(unsafeReader.read(filter[i + 15]), scratch, 60);
            
            ByteUtils.putInt(unsafeReader.read(filter[i + 16]), scratch, 64);
            ByteUtils.putInt(unsafeReader.read(filter[i + 17]), scratch, 68);
            ByteUtils.putInt(unsafeReader.read(filter[i + 18]), scratch, 72);
            // From slot 19 on the offsets are spelled as 72 plus a step but still equal slot * 4:
            // 72 + 4 is 76 for slot 19, and 72 + 52 is 124 for slot 31.
            ByteUtils.putInt(unsafeReader.read(filter[i + 19]), scratch, 72 + 4);

            ByteUtils.putInt(unsafeReader.read(filter[i + 20]), scratch, 72 + 8);
            ByteUtils.putInt(unsafeReader.read(filter[i + 21]), scratch, 72 + 12);
            ByteUtils.putInt(unsafeReader.read(filter[i + 22]), scratch, 72 + 16);
            ByteUtils.putInt(unsafeReader.read(filter[i + 23]), scratch, 72 + 20);
            
            ByteUtils.putInt(unsafeReader.read(filter[i + 24]), scratch, 72 + 24);
            ByteUtils.putInt(unsafeReader.read(filter[i + 25]), scratch, 72 + 28);
            ByteUtils.putInt(unsafeReader.read(filter[i + 26]), scratch, 72 + 32);
            ByteUtils.putInt(unsafeReader.read(filter[i + 27]), scratch, 72 + 36);

            ByteUtils.putInt(unsafeReader.read(filter[i + 28]), scratch, 72 + 40);
            ByteUtils.putInt(unsafeReader.read(filter[i + 29]), scratch, 72 + 44);
            ByteUtils.putInt(unsafeReader.read(filter[i + 30]), scratch, 72 + 48);
            ByteUtils.putInt(unsafeReader.read(filter[i + 31]), scratch, 72 + 52);
            
            // Writing all of scratch is exactly one full block of 128 bytes.
            out.writeBytes(scratch);
        }

        // Tail values reuse the start of scratch. Example: len 40 with roundedLen 32 writes one
        // 128-byte block, then 8 values in 32 bytes.
        int offsetRest = 0;
        for(int i = roundedLen; i < len; i++) {
        	ByteUtils.putInt(unsafeReader.read(filter[offset + i]), scratch, offsetRest);
        	offsetRest += Integer.BYTES;
        }
        
        out.writeBytes(scratch, 0, offsetRest);
    }

    /**
     * Same scheme with 2 bytes per value, a 64-byte block, and the value for each filtered
     * position going to byte slot * 2.
     */
    public static void writeShorts(UnsafeShortReader unsafeReader, int[] filter, int offset, int len, StreamOutput out) throws IOException {
        byte[] scratch = new byte[Short.BYTES * BLOCK_SIZE]; 

        // Needs the same multiple-of-BLOCK_SIZE, at-most-len property as in writeLongs for the two
        // loops to cover each value once.
        int rounded = Alignment.roundUp(len);

        for(int i = offset; i < offset + rounded; i += BLOCK_SIZE) {  
                        
            ByteUtils.putShort(unsafeReader.read(filter[i]), scratch, 0);
            ByteUtils.putShort(unsafeReader.read(filter[i + 1]), scratch, 2);
            ByteUtils.putShort(unsafeReader.read(filter[i + 2]), scratch, 4);
            ByteUtils.putShort(unsafeReader.read(filter[i + 3]), scratch, 6);
            
            ByteUtils.putShort(unsafeReader.read(filter[i + 4]), scratch, 8);
            ByteUtils.putShort(unsafeReader.read(filter[i + 5]), scratch, 10);
            ByteUtils.putShort(unsafeReader.read(filter[i + 6]), scratch, 12);
            ByteUtils.putShort(unsafeReader.read(filter[i + 7]), scratch, 14);

            ByteUtils.putShort(unsafeReader.read(filter[i + 8]), scratch, 16);
            ByteUtils.putShort(unsafeReader.read(filter[i + 9]), scratch, 18);
            ByteUtils.putShort(unsafeReader.read(filter[i + 10]), scratch, 20);
            ByteUtils.putShort(unsafeReader.read(filter[i + 11]), scratch, 22);

            ByteUtils.putShort(unsafeReader.read(filter[i + 12]), scratch, 24);
            ByteUtils.putShort(unsafeReader.read(filter[i + 13]), scratch, 26);
            ByteUtils.putShort(unsafeReader.read(filter[i + 14]), scratch, 28);
            ByteUtils.putShort(unsafeReader.read(filter[i + 15]), scratch, 30);

            ByteUtils.putShort(unsafeReader.read(filter[i + 16]), scratch, 32);
            ByteUtils.putShort(unsafeReader.read(filter[i + 17]), scratch, 34);
            ByteUtils.putShort(unsafeReader.read(filter[i + 18]), scratch, 36);
            ByteUtils.putShort(unsafeReader.read(filter[i + 19]), scratch, 38);

            ByteUtils.putShort(unsafeReader.read(filter[i + 20]), scratch, 40);
            ByteUtils.putShort(unsafeReader.read(filter[i + 21]), scratch, 42);
            ByteUtils.putShort(unsafeReader.read(filter[i + 22]), scratch, 44);
            ByteUtils.putShort(unsafeReader.read(filter[i + 23]), scratch, 46);

            ByteUtils.putShort(unsafeReader.read(filter[i + 24]), scratch, 48);
            ByteUtils.putShort(unsafeReader.read(filter[i + 25]), scratch, 50);
            ByteUtils.putShort(unsafeReader.read(filter[i + 26]), scratch, 52);
            ByteUtils.putShort(unsafeReader.read(filter[i + 27]), scratch, 54);

            ByteUtils.putShort(unsafeReader.read(filter[i + 28]), scratch, 56);
            ByteUtils.putShort(unsafeReader.read(filter[i + 29]), scratch, 58);
            ByteUtils.putShort(unsafeReader.read(filter[i + 30]), scratch, 60);
            ByteUtils.putShort(unsafeReader.read(filter[i + 31]), scratch, 62);
            
            // All 64 bytes of scratch were refilled by the 32 calls above.
            out.writeBytes(scratch, 0, scratch.length);
        }

        // Tail: for example, 5 leftover values fill bytes 0 to 9, and only those 10 bytes are
        // written below.
        int offsetRest = 0;
        for(int i = rounded; i < len; i++) {
        	ByteUtils.putShort(unsafeReader.read(filter[offset + i]), scratch, offsetRest);
        	offsetRest += Short.BYTES;
        }
        
        out.writeBytes(scratch, 0, offsetRest);
    }
}
