/*
 * Moves bytes between Arrow buffers and Elasticsearch streams through small scratch arrays, and
 * allocates zero-filled buffers. Writes carry no length prefix, so readIntoBuffer needs the byte
 * count from elsewhere.
 */
package io.siren.federate.core.util;

import java.io.IOException;
import java.util.Objects;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class ArrowBuffers {

    private ArrowBuffers() {

    }

    public static ArrowBuf allocateZeroed(BufferAllocator allocator, long size) {
        final ArrowBuf buf = Objects.requireNonNull(allocator.buffer(size));
        // Clears the whole capacity, which may be larger than the requested size.
        buf.setZero(0, buf.capacity());
        return buf;
    }

    public static void writeBuffer(final ArrowBuf arrowBuf, final StreamOutput out) throws IOException {
        writeBufferFrom(arrowBuf, 0, out);
    }

    /**
     * Sends the bytes from offset up to the writer index in 8 KiB chunks, and none if offset is
     * already there; writerIndex 20000 from offset 0 gives chunks of 8192, 8192 and 3616.
     */
    public static void writeBufferFrom(final ArrowBuf arrowBuf, long offset, final StreamOutput out) throws IOException {
        final byte[] tmp = new byte[8192];
        final long writerIndex = arrowBuf.writerIndex();
        while (writerIndex > offset) {
            final int len = (int) Math.min(writerIndex - offset, tmp.length);
            arrowBuf.getBytes(offset, tmp, 0, len);
            offset += len;
            out.write(tmp, 0, len);
        }
    }

    /**
     * Stops at length bytes or at the writer index, whichever comes first; writerIndex 100, offset
     * 10, length 50 and a 32-byte holder write 32 bytes, then 18.
     */
    public static void writeBufferRange(final ArrowBuf arrowBuf, long offset, int length, final StreamOutput out,
            final byte[] holder) throws IOException {
        final long writerIndex = arrowBuf.writerIndex();
        while (writerIndex > offset && length > 0) {
            int len = (int) Math.min(writerIndex - offset, holder.length);
            if (len < length) {
                length -= len;
            } else {
                len = length;
                length = 0;
            }
            arrowBuf.getBytes(offset, holder, 0, len);
            offset += len;
            out.write(holder, 0, len);
        }
    }

    /**
     * Appends exactly toRead bytes at the writer index, 8 KiB at a time.
     */
    public static void readIntoBuffer(final StreamInput in, final ArrowBuf arrowBuf, long toRead)
            throws IOException {
        final byte[] tmp = new byte[8192];
        while (toRead > 0) {
            final int len = (int) Math.min(toRead, tmp.length);
            in.readBytes(tmp, 0, len);
            arrowBuf.writeBytes(tmp, 0, len);
            toRead -= len;
        }
    }
}
