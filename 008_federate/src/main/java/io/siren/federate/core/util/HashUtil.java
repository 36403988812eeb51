package io.siren.federate.core.util;

import org.apache.arrow.memory.ArrowBuf;
import org.elasticsearch.common.hash.MurmurHash3;

/**
 * 64-bit hashes of byte ranges: the first half of the 128-bit MurmurHash3 (x64) of the bytes.
 * All methods give the same value for the same bytes and seed.
 */
public final class HashUtil {

    private HashUtil() {
    }

    public static long hash64(byte[] bytes, int offset, int length, long seed) {
        return MurmurHash3.hash128(bytes, offset, length, seed, new MurmurHash3.Hash128()).h1;
    }

    public static long hash(byte[] bytes, int offset, int length, int seed) {
        return hash64(bytes, offset, length, seed);
    }

    public static long hash(ArrowBuf buffer, int offset, int length, int seed) {
        byte[] bytes = new byte[length];
        buffer.getBytes(offset, bytes, 0, length);
        return hash64(bytes, 0, length, seed);
    }
}
