/*
 * Serializes selected long, int or short values to a stream as one contiguous byte run, taking the
 * values at positions filter[offset] to filter[offset + len - 1] in order. Each method reads
 * through its reader into a scratch buffer of 32 values and writes each full block. It then writes
 * the leftover values in one shorter write. The output is len times the value width, with no
 * header or padding, so the reader must already know len and the width.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.io.accessor.IntReader;
import io.siren.federate.core.io.accessor.LongReader;
import io.siren.federate.core.io.accessor.ShortReader;
import io.siren.federate.core.util.ByteUtils;
import io.siren.federate.core.util.NumericUtils2;

@SuppressWarnings({"checkstyle:magicnumber", "checkstyle:magicname"})
public class PackedVectorWriter {

    // Values per block. The unrolled loops below fill exactly this many slots, so changing it
    // means changing every method body.
    static final int BLOCK_SIZE = 32;

    private PackedVectorWriter() {
    }

    // Writes 8 bytes per value. Example: with len 70 and roundedLen 64, two 256-byte blocks are
    // written, then the 6 leftover values as 48 bytes.
    public static void writeLongs(final LongReader unsafeReader, final int[] filter, final int offset, final int len, final StreamOutput out) throws IOException {
        // Holds one block of 32 longs and is reused for the tail, where only the bytes just filled
        // are written.
        final byte[] scratch = new byte[BLOCK_SIZE * 8];
        // The values covered by full blocks; the tail loop handles the rest, which must fit in the
        // 32-slot scratch.
        final int roundedLen = NumericUtils2.roundDownTo32(len);
        // i indexes filter directly, starting at offset, while the tail loop counts from
        // roundedLen and adds offset itself.
        for (int i = offset; i < offset + roundedLen; i += BLOCK_SIZE) {
            // Slot k of the block goes to byte 8 * k; each filter entry is the index passed to the
            // reader.
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i]), scratch, 0);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 1]), scratch, 8);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 2]), scratch, 16);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 3]), scratch, 24);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 4]), scratch, 32);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 5]), scratch, 40);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 6]), scratch, 48);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 7]), scratch, 56);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 8]), scratch, 64);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 9]), scratch, 72);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 10]), scratch, 80);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 11]), scratch, 88);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 12]), scratch, 96);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 13]), scratch, 104);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 14]), scratch, 112);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 15]), scratch, 120);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 16]), scratch, 128);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 17]), scratch, 136);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 18]), scratch, 144);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 19]), scratch, 152);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 20]), scratch, 160);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 21]), scratch, 168);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 22]), scratch, 176);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 23]), scratch, 184);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 24]), scratch, 192);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 25]), scratch, 200);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 26]), scratch, 208);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 27]), scratch, 216);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 28]), scratch, 224);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 29]), scratch, 232);
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 30]), scratch, 240);
            // Slot 31 ends at byte 256, so every byte of scratch is overwritten before each block
            // write.
            ByteUtils.putLong(unsafeReader.readLongAt(filter[i + 31]), scratch, 248);
            out.writeBytes(scratch, 0, scratch.length);
        }
        // Byte position in scratch for the next leftover value; it ends at (len - roundedLen) * 8.
        int offsetRest = 0;
        for (int i = roundedLen; i < len; i++, offsetRest += 8) {
            ByteUtils.putLong(unsafeReader.readLongAt(filter[offset + i]), scratch, offsetRest);
        }
        // Writes only the leftover bytes, so bytes from the last full block that lie past
        // offsetRest are not sent. With no leftovers this write has length zero.
        out.writeBytes(scratch, 0, offsetRest);
    }

    // Same scheme as writeLongs, with 4-byte slots: 128 bytes per block, slot k at byte 4 * k.
    // Example: with len 40 and roundedLen 32, one 128-byte block is written, then 8 leftover ints
    // as 32 bytes.
    public static void writeInts(final IntReader unsafeReader, final int[] filter, final int offset, final int len, final StreamOutput out) throws IOException {
        // Sized for one block of 32 ints; the tail reuses its front part.
        final byte[] scratch = new byte[BLOCK_SIZE * 4];
        final int roundedLen = NumericUtils2.roundDownTo32(len);
        // Block starts are absolute filter indexes, offset included, as in writeLongs.
        for (int i = offset; i < offset + roundedLen; i += BLOCK_SIZE) {
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i]), scratch, 0);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 1]), scratch, 4);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 2]), scratch, 8);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 3]), scratch, 12);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 4]), scratch, 16);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 5]), scratch, 20);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 6]), scratch, 24);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 7]), scratch, 28);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 8]), scratch, 32);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 9]), scratch, 36);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 10]), scratch, 40);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 11]), scratch, 44);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 12]), scratch, 48);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 13]), scratch, 52);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 14]), scratch, 56);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 15]), scratch, 60);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 16]), scratch, 64);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 17]), scratch, 68);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 18]), scratch, 72);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 19]), scratch, 76);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 20]), scratch, 80);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 21]), scratch, 84);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 22]), scratch, 88);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 23]), scratch, 92);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 24]), scratch, 96);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 25]), scratch, 100);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 26]), scratch, 104);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 27]), scratch, 108);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 28]), scratch, 112);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 29]), scratch, 116);
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 30]), scratch, 120);
            // Slot 31 ends at byte 128, filling the scratch exactly.
            ByteUtils.putInt(unsafeReader.readIntAt(filter[i + 31]), scratch, 124);
            // Writes the whole 128-byte array, the same byte count the other methods pass
            // explicitly.
            out.writeBytes(scratch);
        }
        int offsetRest = 0;
        // Leftover values restart at byte 0, and offsetRest grows by the int width.
        for (int i = roundedLen; i < len; i++, offsetRest += 4) {
            ByteUtils.putInt(unsafeReader.readIntAt(filter[offset + i]), scratch, offsetRest);
        }
        // Sends only the filled leftover bytes; this is a zero-length write when len is a multiple
        // of 32.
        out.writeBytes(scratch, 0, offsetRest);
    }

    // Same scheme with 2-byte slots: 64 bytes per block, slot k at byte 2 * k. Example: with len
    // 31 and roundedLen 0, the block loop is skipped and the tail loop writes all 31 shorts as 62
    // bytes.
    public static void writeShorts(final ShortReader unsafeReader, final int[] filter, final int offset, final int len, final StreamOutput out) throws IOException {
        // Sized for one block of 32 shorts, which also bounds the tail at 31 values.
        final byte[] scratch = new byte[BLOCK_SIZE * 2];
        final int roundedLen = NumericUtils2.roundDownTo32(len);
        for (int i = offset; i < offset + roundedLen; i += BLOCK_SIZE) {
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i]), scratch, 0);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 1]), scratch, 2);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 2]), scratch, 4);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 3]), scratch, 6);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 4]), scratch, 8);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 5]), scratch, 10);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 6]), scratch, 12);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 7]), scratch, 14);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 8]), scratch, 16);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 9]), scratch, 18);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 10]), scratch, 20);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 11]), scratch, 22);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 12]), scratch, 24);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 13]), scratch, 26);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 14]), scratch, 28);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 15]), scratch, 30);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 16]), scratch, 32);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 17]), scratch, 34);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 18]), scratch, 36);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 19]), scratch, 38);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 20]), scratch, 40);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 21]), scratch, 42);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 22]), scratch, 44);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 23]), scratch, 46);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 24]), scratch, 48);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 25]), scratch, 50);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 26]), scratch, 52);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 27]), scratch, 54);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 28]), scratch, 56);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 29]), scratch, 58);
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 30]), scratch, 60);
            // Slot 31 ends at byte 64, filling the scratch exactly.
            ByteUtils.putShort(unsafeReader.readShortAt(filter[i + 31]), scratch, 62);
            out.writeBytes(scratch, 0, scratch.length);
        }
        // Tail positions in scratch start at 0 and step by 2 bytes.
        int offsetRest = 0;
        for (int i = roundedLen; i < len; i++, offsetRest += 2) {
            ByteUtils.putShort(unsafeReader.readShortAt(filter[offset + i]), scratch, offsetRest);
        }
        // Sends only the leftover bytes, never stale bytes from the last full block.
        out.writeBytes(scratch, 0, offsetRest);
    }

}
