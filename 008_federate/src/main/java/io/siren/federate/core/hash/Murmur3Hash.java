/*
 * Computes a 64-bit hash over a byte range, read either from a Java byte array or from an Arrow
 * buffer at its native memory address. Both hash128 overloads run the same steps. Full 16-byte
 * blocks are read as two 8-byte words through getBlock or getBlockFromAddress and mixed into two
 * running states. The 0 to 15 leftover bytes are gathered into two words. Both states are then
 * finalized with fmix64, and only the first state is returned. No state is kept between calls.
 */
package io.siren.federate.core.hash;

import io.siren.federate.core.util.ByteUtils;
import io.siren.federate.core.util.Reflect;

import org.apache.arrow.memory.ArrowBuf;

import sun.misc.Unsafe;

/**
 *  16 byte block version of the murmur3 hash implementation. (Fixed block size)
 */
public class Murmur3Hash {

    /**
     * Used for raw reads at the Arrow buffer's native address; these reads do no bounds checking.
     */
    private static final Unsafe UNSAFE = Reflect.getUnsafe();

    // Reads the 8 byte block at the given index
    protected static long getBlock(final byte[] key, int offset, int index) {
        // Turns a word index into a byte offset: index 3 becomes 24, so the word starts 24 bytes
        // past offset.
        int indexOffset = index << 3;
        int blockOffset = offset + indexOffset;
        return ByteUtils.readLong(key, blockOffset);
    }

    // Reads the 8 byte block at the given index
    protected static long getBlockFromAddress(final long keyBufferAddress, int offset, int index) {
        int indexOffset = index << 3;
        int blockOffset = offset + indexOffset;
        // Reads 8 bytes at the absolute address plus offset; the caller must make sure those bytes
        // lie inside the buffer.
        return UNSAFE.getLong(keyBufferAddress + blockOffset);
    }

    protected static long rotateLeft64( long value, int shift ) {
        return ( value << shift ) | ( value >>> ( 64 - shift ) );
    }

    /** Force unit mixing */
    protected static long fmix64( long k )
    {
        k ^= k >>> 33;
        k *= 0xff51afd7ed558ccdL;
        k ^= k >>> 33;
        k *= 0xc4ceb9fe1a85ec53L;
        k ^= k >>> 33;
        return k;
    }

    /**
     * Compute the first 64 bits of the Murmur3 128 bit hash.
     */
    public static long hash128(final byte[] key, int offset, int length, final long seed) {

        // For example, length 37 gives 2 full blocks (32 bytes) and a 5-byte tail.
        final int nblocks = length >> 4; // block of 16 bytes

        long h1 = seed;
        long h2 = seed;

        long c1 = 0x87c37b91114253d5L;
        long c2 = 0x4cf5ad432745937fL;

        // body
        for(int i = 0; i < nblocks; i++ ) {
            // Block i covers words 2i and 2i+1, that is bytes 16i to 16i+15 past offset.
            long k1 = getBlock(key, offset, i*2+0);
            long k2 = getBlock(key, offset, i*2+1);

            k1 *= c1;
            k1 = rotateLeft64(k1,31);
            k1 *= c2;
            h1 ^= k1;

            h1 = rotateLeft64(h1,27);
            h1 += h2;
            h1 = h1*5+0x52dce729;

            k2 *= c2;
            k2 = rotateLeft64(k2,33);
            k2 *= c1;
            h2 ^= k2;

            h2 = rotateLeft64(h2,31);
            h2 += h1;
            h2 = h2*5+0x38495ab5;
        }

        // Moves offset to the start of the tail; for length 37 it advances by 32.
        offset += nblocks * 16;
        long k1 = 0;
        long k2 = 0;

        // The cases fall through with no break. A 5-byte tail enters at case 5 and collects bytes
        // 4 down to 0 into k1. A 12-byte tail first fills and mixes k2 with bytes 8 to 11, then
        // falls into case 8 for k1. A length that is a multiple of 16 matches no case and leaves
        // both states untouched.
        switch(length & 15) {
            case 15: k2 ^= ((long)key[offset+14]) << 48;
            case 14: k2 ^= ((long)key[offset+13]) << 40;
            case 13: k2 ^= ((long)key[offset+12]) << 32;
            case 12: k2 ^= ((long)key[offset+11]) << 24;
            case 11: k2 ^= ((long)key[offset+10]) << 16;
            case 10: k2 ^= ((long)key[offset+9]) << 8;
            case  9: k2 ^= ((long)key[offset+8]) << 0;
                k2 *= c2;
                k2 = rotateLeft64(k2,33);
                k2 *= c1;
                h2 ^= k2;

            case  8: k1 ^= ((long)key[offset+7]) << 56;
            case  7: k1 ^= ((long)key[offset+6]) << 48;
            case  6: k1 ^= ((long)key[offset+5]) << 40;
            case  5: k1 ^= ((long)key[offset+4]) << 32;
            case  4: k1 ^= ((long)key[offset+3]) << 24;
            case  3: k1 ^= ((long)key[offset+2]) << 16;
            case  2: k1 ^= ((long)key[offset+1]) << 8;
            case  1: k1 ^= ((long)key[offset]);
                k1 *= c1;
                k1 = rotateLeft64(k1,31);
                k1 *= c2;
                h1 ^= k1;
        }
        // Folding in the length keeps inputs that differ only in the zero-filled part of the tail
        // words, such as one byte 1 versus bytes 1 and 0, from colliding.
        h1 ^= length; h2 ^= length;
        h1 += h2;
        h2 += h1;
        h1 = fmix64( h1 );
        h2 = fmix64( h2 );
        h1 += h2;
        h2 += h1;
        // Only the first 64-bit half is returned; h2 still feeds into it through the additions
        // above.
        return h1;
    }
    /**
     * Compute the first 64 bits of the Murmur3 128 bit hash.
     */
    public static long hash128(final ArrowBuf key, int offset, int length, final long seed) {

        final int nblocks = length >> 4; // block of 16 bytes

        // offset is relative to the buffer start, so every read is at this base address plus
        // offset; the range from offset to offset+length must fit inside the buffer.
        final long keyBufferAddress = key.memoryAddress();
        long h1 = seed;
        long h2 = seed;

        long c1 = 0x87c37b91114253d5L;
        long c2 = 0x4cf5ad432745937fL;

        // body
        for(int i = 0; i < nblocks; i++ ) {
            long k1 = getBlockFromAddress(keyBufferAddress, offset, i*2+0);
            long k2 = getBlockFromAddress(keyBufferAddress, offset, i*2+1);

            k1 *= c1;
            k1 = rotateLeft64(k1,31);
            k1 *= c2;
            h1 ^= k1;

            h1 = rotateLeft64(h1,27);
            h1 += h2;
            h1 = h1*5+0x52dce729;

            k2 *= c2;
            k2 = rotateLeft64(k2,33);
            k2 *= c1;
            h2 ^= k2;

            h2 = rotateLeft64(h2,31);
            h2 += h1;
            h2 = h2*5+0x38495ab5;
        }

        offset += nblocks * 16;
        long k1 = 0;
        long k2 = 0;

        switch(length & 15) {
            case 15: k2 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 14)) << 48;
            case 14: k2 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 13)) << 40;
            case 13: k2 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 12)) << 32;
            case 12: k2 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 11)) << 24;
            case 11: k2 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 10)) << 16;
            case 10: k2 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 9)) << 8;
            case  9: k2 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 8)) << 0;
                k2 *= c2;
                k2 = rotateLeft64(k2,33);
                k2 *= c1;
                h2 ^= k2;

            case  8: k1 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 7)) << 56;
            case  7: k1 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 6)) << 48;
            case  6: k1 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 5)) << 40;
            case  5: k1 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 4)) << 32;
            case  4: k1 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 3)) << 24;
            case  3: k1 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 2)) << 16;
            case  2: k1 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset + 1)) << 8;
            case  1: k1 ^= ((long)UNSAFE.getByte(keyBufferAddress + offset));
                k1 *= c1;
                k1 = rotateLeft64(k1,31);
                k1 *= c2;
                h1 ^= k1;
        }
        h1 ^= length; h2 ^= length;
        h1 += h2;
        h2 += h1;
        h1 = fmix64( h1 );
        h2 = fmix64( h2 );
        h1 += h2;
        h2 += h1;
        return h1;
    }
}
