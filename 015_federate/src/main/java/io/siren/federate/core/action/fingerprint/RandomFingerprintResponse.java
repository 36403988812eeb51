/*
 * Response with no shards whose fingerprint is a random value drawn once per instance, so it
 * repeats on the same object but almost surely differs from any other response.
 */
package io.siren.federate.core.action.fingerprint;

import java.io.IOException;
import java.util.Collections;
import java.util.Random;


public class RandomFingerprintResponse extends FingerprintResponse {

    private final long nonce = new Random().nextLong();

    private RandomFingerprintResponse() {
        super(0, 0, 0, 0, Collections.emptyList());
    }

    /**
     * A response without shards.
     */
    public static RandomFingerprintResponse createEmpty() throws IOException {
        return new RandomFingerprintResponse();
    }

    @Override
    public long computeFingerprint() {
        return nonce;
    }
}
