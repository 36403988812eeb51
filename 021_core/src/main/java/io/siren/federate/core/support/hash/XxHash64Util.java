/*
 * One-shot 64-bit xxHash of a byte range, using the pure-Java safe factory instance on each call,
 * with no state kept between calls.
 */
package io.siren.federate.core.support.hash;

import net.jpountz.xxhash.XXHashFactory;

public final class XxHash64Util {

    private XxHash64Util() {
    }

    /**
     * 64-bit xxHash of bytes[offset, offset + length).
     */
    public static long hash(byte[] bytes, int offset, int length, long seed) {
        return XXHashFactory.safeInstance().hash64().hash(bytes, offset, length, seed);
    }
}
