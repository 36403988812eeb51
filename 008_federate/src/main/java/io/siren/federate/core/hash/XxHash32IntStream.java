/*
 * Hashes a stream of int values fed one at a time. update groups every four values into a round
 * that mixes the four accumulators. digest combines the accumulators with up to three pending
 * values without changing state. reset restores the seeded start so an instance can be reused.
 */
package io.siren.federate.core.hash;

public final class XxHash32IntStream {

    private static final int PRIME32_1 = 0x9E3779B1;
    private static final int PRIME32_2 = 0x85EBCA77;
    private static final int PRIME32_3 = 0xC2B2AE3D;
    private static final int PRIME32_4 = 0x27D4EB2F;
    private static final int PRIME32_5 = 0x165667B1;

    private final int seed;
    private int v1;
    private int v2;
    private int v3;
    private int v4;
    private int bufferPos;
    private long count;
    private final int buffer[];

    public XxHash32IntStream(int seed) {
        this.buffer = new int[4];
        this.seed = seed;
        reset();
    }

    public void reset() {
        v1 = seed + PRIME32_1 + PRIME32_2;
        v2 = seed + PRIME32_2;
        v3 = seed;
        v4 = seed - PRIME32_1;
        count = 0;
        bufferPos = 0;
    }

    public int digest() {
        int h32;
        // Once any round has completed (4 or more values), the hash starts from the accumulators.
        if (count >= buffer.length) {
            // process with the 4 accumulators
            h32 = Integer.rotateLeft(v1, 1) + Integer.rotateLeft(v2, 7)
                    + Integer.rotateLeft(v3, 12) + Integer.rotateLeft(v4, 18);
        }
        else {
            // process the seed if less than 4 keys
            h32 = seed + PRIME32_5;
        }

        // count is in values, so multiplying by 4 turns it into a byte length: 5 values add 20.
        h32 += count * buffer.length;

        // finalize the remaining keys
        for(int off = 0; off <= bufferPos - 1; ++off) {
            h32 += buffer[off] * PRIME32_3;
            h32 = Integer.rotateLeft(h32, 17) * PRIME32_4;
        }

        h32 ^= h32 >>> 15;
        h32 *= PRIME32_2;
        h32 ^= h32 >>> 13;
        h32 *= PRIME32_3;
        h32 ^= h32 >>> 16;
        return h32;
    }

    public void update(int value) {
        ++count;

        // With bufferPos at 3, the fourth value is stored at index 3, all four slots are mixed,
        // and bufferPos returns to 0; so at most three values are ever pending.
        if((bufferPos + 1) < buffer.length) {
            this.buffer[bufferPos++] = value;
        }
        else {
            buffer[bufferPos] = value;
            v1 += buffer[0] * PRIME32_2;
            v1 = Integer.rotateLeft(v1, 13);
            v1 *= PRIME32_1;
            v2 += buffer[1] * PRIME32_2;
            v2 = Integer.rotateLeft(v2, 13);
            v2 *= PRIME32_1;
            v3 += buffer[2] * PRIME32_2;
            v3 = Integer.rotateLeft(v3, 13);
            v3 *= PRIME32_1;
            v4 += buffer[3] * PRIME32_2;
            v4 = Integer.rotateLeft(v4, 13);
            v4 *= PRIME32_1;
            bufferPos = 0;
        }
    }
}
