package io.siren.federate.core.util;

import org.elasticsearch.common.hash.MurmurHash3;

/**
 * 64-bit hashes of byte ranges: the first half of the 128-bit MurmurHash3 (x64) of the bytes.
 * Both methods give the same value for the same bytes and seed.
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
}
