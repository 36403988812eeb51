package io.siren.federate.core.hash;

import io.siren.federate.core.util.ByteUtils;

/**
 * A Streaming Hash Algorithm.
 * You batch the calls to update the hash with the different parts.
 * Used to compute a hash over multiple incoming byte[].
 */
public final class XxHash32ByteStream {

    private static final int PRIME32_1 = 0x9E3779B1;
    private static final int PRIME32_2 = 0x85EBCA77;
    private static final int PRIME32_3 = 0xC2B2AE3D;
    private static final int PRIME32_4 = 0x27D4EB2F;
    private static final int PRIME32_5 = 0x165667B1;

    // we use 16 bytes blocks
    private static final int BLOCK_SIZE = 16;

    private final int seed;
    private int v1;
    private int v2;
    private int v3;
    private int v4;
    private int bufferSize;
    private long totalLength;
    private final byte[] buffer;

    public XxHash32ByteStream(int seed) {
        this.buffer = new byte[BLOCK_SIZE];
        this.seed = seed;
        reset();
    }

    public void reset() {
        v1 = seed + PRIME32_1 + PRIME32_2;
        v2 = seed + PRIME32_2;
        v3 = seed;
        v4 = seed - PRIME32_1;
        totalLength = 0;
        bufferSize = 0;
    }

    public int digest() {
        int h32;
        // Under 16 bytes in total no block was processed, so the seed starts the hash instead.
        if (totalLength >= BLOCK_SIZE) {
            // process with the 4 accumulators
            h32 = Integer.rotateLeft(v1, 1) + Integer.rotateLeft(v2, 7)
                    + Integer.rotateLeft(v3, 12) + Integer.rotateLeft(v4, 18);
        }
        else {
            // process the seed if less than 16 bytes
            h32 = seed + PRIME32_5;
        }

        // The total is a long, but only its low 32 bits reach the int hash.
        h32 += totalLength;

        // finalize the remaining bytes
        int off = 0;
        // Leftover bytes are mixed as 4-byte words first, then one at a time: 7 left means one
        // word and three single bytes.
        for(; off <= bufferSize - Integer.BYTES; off += Integer.BYTES) {
            h32 += ByteUtils.readInt(buffer, off) * PRIME32_3;
            h32 = Integer.rotateLeft(h32, 17) * PRIME32_4;
        }

        for(; off < bufferSize; ++off) {
            // The mask keeps byte values in 0 to 255, not sign-extended.
            h32 += (buffer[off] & 0xFF) * PRIME32_5;
            h32 = Integer.rotateLeft(h32, 11) * PRIME32_1;
        }

        h32 ^= h32 >>> 15;
        h32 *= PRIME32_2;
        h32 ^= h32 >>> 13;
        h32 *= PRIME32_3;
        h32 ^= h32 >>> 16;
        return h32;
    }

    /**
     * An empty array only buffers nothing; a null array fails at buf.length before any state
     * changes.
     */
    public void update(final byte[] buf) {

        // Use a buffer of 16 bytes. We compute the hash every 16 bytes for blocks of 4 bytes.
        int off = 0;
        int len = buf.length;

        // update the total length
        totalLength += len;

        final int bufferEnd = off + len;
        // Example: 10 bytes buffered plus 10 new. The first 6 complete a block, the limit of -6
        // skips the main loop, and the last 4 become the new buffer.
        if (bufferSize + len < BLOCK_SIZE) {
            // Not enough new data to reach the minimum size for the buffer
            System.arraycopy(buf, off, buffer, bufferSize, len);
            bufferSize += len;
        } else {
            final int limit = bufferEnd - BLOCK_SIZE;
            // The accumulators are worked on in locals and written back once after all blocks.
            int acc1 = v1;
            int acc2 = v2;
            int acc3 = v3;
            int acc4 = v4;
            int position = off;

            // Complete the block
            if (bufferSize > 0) {
                // Update last buffer values
                System.arraycopy(buf, position, buffer, bufferSize, BLOCK_SIZE - bufferSize);
                // Update the accumulators with the buffer
                acc1 += ByteUtils.readInt(buffer, 0) * PRIME32_2;
                acc1 = Integer.rotateLeft(acc1, 13) * PRIME32_1;
                acc2 += ByteUtils.readInt(buffer, 4) * PRIME32_2;
                acc2 = Integer.rotateLeft(acc2, 13) * PRIME32_1;
                acc3 += ByteUtils.readInt(buffer, 8) * PRIME32_2;
                acc3 = Integer.rotateLeft(acc3, 13) * PRIME32_1;
                acc4 += ByteUtils.readInt(buffer, 12) * PRIME32_2;
                acc4 = Integer.rotateLeft(acc4, 13) * PRIME32_1;
                position += (BLOCK_SIZE - bufferSize);
                bufferSize = 0;
            }
            // Each pass consumes 16 bytes: three increments inside the reads plus the loop step.
            // Position <= limit ensures all 16 are present.
            for (; position <= limit; position += Integer.BYTES) {
                acc1 += ByteUtils.readInt(buf, position) * PRIME32_2;
                acc1 = Integer.rotateLeft(acc1, 13) * PRIME32_1;

                acc2 += ByteUtils.readInt(buf, position += Integer.BYTES) * PRIME32_2;
                acc2 = Integer.rotateLeft(acc2, 13) * PRIME32_1;

                acc3 += ByteUtils.readInt(buf, position += Integer.BYTES) * PRIME32_2;
                acc3 = Integer.rotateLeft(acc3, 13) * PRIME32_1;

                acc4 += ByteUtils.readInt(buf, position += Integer.BYTES) * PRIME32_2;
                acc4 = Integer.rotateLeft(acc4, 13) * PRIME32_1;
            }
            v1 = acc1;
            v2 = acc2;
            v3 = acc3;
            v4 = acc4;

            // copy the remaining bytes into the buffer
            if (position < bufferEnd) {
                System.arraycopy(buf, position, buffer, 0, bufferEnd - position);
                bufferSize = bufferEnd - position;
            }
        }
    }
}
