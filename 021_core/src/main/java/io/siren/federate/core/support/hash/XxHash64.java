package io.siren.federate.core.support.hash;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

/**
 * Streaming 64-bit xxHash: the bytes given to successive update calls are hashed as one sequence.
 */
public final class XxHash64 {

    private final StreamingXXHash64 hash;

    public XxHash64(long seed) {
        this.hash = XXHashFactory.safeInstance().newStreamingHash64(seed);
    }

    public void update(byte[] bytes) {
        hash.update(bytes, 0, bytes.length);
    }

    /**
     * The hash of every byte given so far. Further updates extend the same sequence.
     */
    public long digest() {
        return hash.getValue();
    }
}
