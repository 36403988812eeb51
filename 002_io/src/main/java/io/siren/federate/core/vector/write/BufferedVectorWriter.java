/*
 * Appends fixed-width values into a growing list of allocated Arrow buffers. Subclasses call
 * ensureCapacity with the value width before each write, and it opens a new buffer once the
 * current one is full. merge appends another writer's buffers, toByteBuf exposes the list as one
 * view, and release frees them all.
 */
package io.siren.federate.core.vector.write;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.CompositeBuffer;
import io.siren.federate.core.memory.ManagedArrowBuffer;
import io.siren.federate.core.memory.ManagedBufferManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.memory.ArrowBuf;

public abstract class BufferedVectorWriter implements BufferColumn<BufferedVectorWriter> {
    private final PayloadKind.GrowingStrategy growingStrategy;
    private final List<ManagedArrowBuffer> buffers = new ArrayList<>();
    private final ManagedBufferManager bufferManager;
    protected ArrowBuf currentBuffer;
    /**
     * Counts the bytes that ensureCapacity has reserved so far in currentBuffer.
     */
    private long position;

    protected BufferedVectorWriter(PayloadKind.GrowingStrategy growingStrategy, ManagedBufferManager bufferManager, int initialCapacity) {
        this.growingStrategy = growingStrategy;
        this.bufferManager = bufferManager;

        // With a capacity of 0, nothing is allocated until the first write.
        if (initialCapacity != 0) {
            ManagedArrowBuffer byteBuffer = bufferManager.allocate(initialCapacity);
            buffers.add(byteBuffer);
            currentBuffer = byteBuffer.getBuffer();
        }
    }

    @VisibleForTesting
    int getBufferCount() {
        return buffers.size();
    }

    @Override
    public void merge(BufferedVectorWriter vector) {
        for(ManagedArrowBuffer byteBuffer : vector.buffers) {
            buffers.add(byteBuffer);
        }
        // Writes then continue in the other writer's last buffer at its position. Merging an empty
        // writer leaves this writer's state unchanged.
        if (!vector.buffers.isEmpty()) {
            currentBuffer = vector.currentBuffer;
            position = vector.position;
        }
    }

    protected abstract int getMaxCapacity();

    protected void ensureCapacity(int bytesToWrite) {
        // once the current buffer is full, continue in a newly allocated one
        if (currentBuffer == null || position >= currentBuffer.capacity()) {
            // A buffer opens only when position has reached capacity. With capacity 8 and 4-byte
            // ints, positions 0 and 4 fit and the third write opens a new buffer. When there is no
            // buffer yet, the value width is passed to the growing strategy as the old capacity.
            int oldCapacity = currentBuffer == null ? bytesToWrite : (int) currentBuffer.capacity();

            int newCapacity = Math.min(getMaxCapacity(), growingStrategy.newCapacity(oldCapacity));

            buffers.add(bufferManager.allocate(newCapacity));

            currentBuffer = buffers.get(buffers.size() - 1).getBuffer();

            position = 0;
        }

        position += bytesToWrite;
    }

    @Override
    public ByteView toByteBuf() throws IOException {
        // A single buffer is returned as is; otherwise all the buffers go into a composite in
        // write order.
        if (buffers.size() == 1)
            return buffers.get(0);

        CompositeBuffer compositeByteBuffer = new CompositeBuffer(buffers.size());

        for (ManagedArrowBuffer byteBuffer : buffers) {
            compositeByteBuffer.addComponent(byteBuffer);
        }

        return compositeByteBuffer;
    }

    @Override
    public void release() {
        Throwable throwable = null;
        // Every buffer is released even if some throw. The list is cleared, then the first failure
        // is rethrown with the later ones suppressed.
        for (ManagedArrowBuffer buffer : buffers) {
            try {
                buffer.release();
            } catch (Throwable e) {
                if (throwable == null)
                    throwable = e;
                else
                    throwable.addSuppressed(e);
            }
        }

        buffers.clear();

        if (throwable != null)
            throw Throwables.propagate(throwable);
    }
}
