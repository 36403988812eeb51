package io.siren.federate.core.action.fingerprint;

import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * The fingerprint is a random nonce fixed at construction, so two instances practically never
 * report the same value.
 */
public class RandomFingerprintResponse extends FingerprintResponse {

    private final long nonce = new Random().nextLong();

    private RandomFingerprintResponse(StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Writes an empty broadcast header and then an empty shard list, matching the layout the
     * stream constructor reads.
     */
    public static RandomFingerprintResponse createEmpty() throws IOException {
        BroadcastResponse template = new BroadcastResponse();
        BytesStreamOutput out = new BytesStreamOutput();
        template.writeTo(out);
        out.writeCollection(Collections.emptyList());
        out.flush();
        return new RandomFingerprintResponse(out.bytes().streamInput());
    }

    @Override
    public long computeFingerprint() {
        return nonce;
    }
}
