/*
 * Checks two rules of the in-memory staging store. A job goes away once its last data entry is
 * deleted, whether entries go one by one or all at once. Releasing a partition closes every packet
 * even when closing throws.
 */
package io.siren.federate.core.staging;

import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.vector.ValueVector;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.test.ESTestCase;

public class InMemoryDataStoreTests extends ESTestCase {

    public void testJobIsDroppedWithItsLastEntry() {
        InMemoryDataStore store = new InMemoryDataStore();
        store.createDataEntry("job", "a");
        store.createDataEntry("job", "b");

        store.deleteDataEntry("job", "a");
        assertEquals(1, store.size());
        // Only the named entry goes; the job's other entry stays.
        assertFalse(store.findDataEntry("job", "a").isPresent());

        store.deleteDataEntry("job", "b");
        assertEquals(0, store.size());

        // The same names can be created again once the job is gone, and deleteJobEntries removes
        // only that job's entries while other jobs keep theirs.
        store.createDataEntry("job", "a");
        store.createDataEntry("job", "b");
        store.createDataEntry("other", "c");
        store.deleteJobEntries("job");
        assertEquals(1, store.size());
        assertFalse(store.findDataEntry("job", "b").isPresent());
        assertTrue(store.findDataEntry("other", "c").isPresent());
    }

    public void testReleaseTriesEveryPacketAndRethrowsTheFirstFailure() {
        AtomicInteger released = new AtomicInteger();
        DataStore.DataPartition partition = new InMemoryDataStore().createDataEntry("job", "a")
            .createPartition(List.of("0"));
        // Three packets, each counting its close and then throwing "failure 0", "failure 1" and
        // "failure 2".
        for (int i = 0; i < 3; i++) {
            final String message = "failure " + i;
            partition.addPacket("source", new Batch() {
                @Override
                public int size() {
                    // The batches are empty; only close matters for release.
                    return 0;
                }

                @Override
                public long getSizeInBytes() {
                    return 0;
                }

                @Override
                public ValueVector getVector(int index) {
                    throw new IndexOutOfBoundsException();
                }

                @Override
                public ValueVector getVectorByName(String name) {
                    throw new IllegalArgumentException(name);
                }

                @Override
                public void close() {
                    released.incrementAndGet();
                    throw new IllegalStateException(message);
                }
            });
        }

        // release keeps closing after a failure. The first packet's exception is thrown with the
        // other two attached as suppressed, all three closes run, and no sources are left.
        IllegalStateException e = expectThrows(IllegalStateException.class, partition::release);
        assertEquals("failure 0", e.getMessage());
        assertEquals(2, e.getSuppressed().length);
        assertEquals(3, released.get());
        assertEquals(0, partition.getSourceIds().length);
    }
}
