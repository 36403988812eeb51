package io.siren.federate.core.io.collector.broadcast;

import com.carrotsearch.hppc.LongScatterSet;

import io.siren.federate.core.io.tuple.Tuple;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt8Holder;

/**
 * Drops tuples whose column-0 key was already written to the current output.
 */
public class DistinctBroadcastTupleCollector extends BroadcastTupleCollector {

    private final LongScatterSet seenKeys;
    private final NullableUInt8Holder keyHolder = new NullableUInt8Holder();

    public DistinctBroadcastTupleCollector(final BroadcastTupleCollectorManager broadcastTupleCollectorManager) {
        super(broadcastTupleCollectorManager);

        // Sized for the most keys one output can hold, at 8 bytes per key. For example, 4096 / 8 =
        // 512.
        seenKeys = new LongScatterSet(maxOutputSize / 8, 0.99f);
    }

    @Override
    public void uploadTo(final Tuple tuple) throws IOException {
        tuple.getNullableUInt8(0, keyHolder);

        final long key = keyHolder.value;
        final int keyIndex = seenKeys.indexOf(key);
        if (keyIndex < 0) {

            super.uploadTo(tuple);

            // Add the key only after a successful uploadTo above. If an exception is thrown,
            // the key will remain "absent" from seenKeys, allowing a subsequent attempt to add the tuple.
            seenKeys.indexInsert(keyIndex, key);
        }
    }

    @Override
    public void finish() {
        try {
            super.finish();
        } finally {
            // Keys are remembered per output only, so the same key can appear again in a later
            // output.
            seenKeys.clear();
        }
    }

    @Override
    public void close() {
        try {
            super.close();
        } finally {
            seenKeys.release();
        }
    }
}
