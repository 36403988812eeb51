package io.siren.federate.core.staging;

import io.siren.federate.core.memory.ByteRefBuffer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.test.ESTestCase;

public class InMemoryDataStoreTests extends ESTestCase {

    public void testJobIsDroppedWithItsLastEntry() {
        InMemoryDataStore store = new InMemoryDataStore();
        store.getOrCreateEntry("job", "a");
        store.getOrCreateEntry("job", "b");

        store.deleteEntry("job", "a");
        assertEquals(1, store.jobCount());
        assertFalse(store.findEntry("job", "a").isPresent());

        store.deleteEntry("job", "b");
        assertEquals(0, store.jobCount());
    }

    public void testReleaseTriesEveryPacketAndRethrowsTheFirstFailure() {
        AtomicInteger released = new AtomicInteger();
        DataStore.DataPartition partition = new InMemoryDataStore().getOrCreateEntry("job", "a")
            .getOrCreatePartition(List.of("0"));
        for (int i = 0; i < 3; i++) {
            final String message = "failure " + i;
            partition.addPacket("source", new ByteRefBuffer(new byte[1]) {
                @Override
                public void release() {
                    released.incrementAndGet();
                    throw new IllegalStateException(message);
                }
            });
        }

        IllegalStateException e = expectThrows(IllegalStateException.class, partition::release);
        assertEquals("failure 0", e.getMessage());
        assertEquals(2, e.getSuppressed().length);
        assertEquals(3, released.get());
        assertEquals(0, partition.getSourceIds().length);
    }
}
